/*
 * Supplies map pins for a growing list of MTG objects held in a JSON array data root, for a map
 * that asks for marker options by position. Objects are appended as JSON through add, which
 * notifies observers so the map can redraw. The selected position, taken from the base adapter,
 * chooses both the pin image and its anchor. The language given at construction picks which
 * content supplies pin titles and snippets.
 */
package travel.opas.client.ui.base.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.util.Log;

public class MTGObjectMapAdapter extends BaseMapDataRootAdapter {
    private final static String LOG_TAG = MTGObjectMapAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * The same root that was handed to the base class, so appending to its array is what the base
     * sees in counts and items.
     */
    private JsonRoot mDataRoot;
    private String mLanguage;

    public MTGObjectMapAdapter(Context context, String language) {
        // Starts from an empty JSON array under the 1.2 model.
        this(new JsonRoot(new JsonArray(), Models.mInstance.getModel(Model1_2.class)), context, language);
    }

    protected MTGObjectMapAdapter(JsonRoot dataRoot, Context context, String language) {
        super(dataRoot);
        mDataRoot = dataRoot;
        mContext = context;
        mLanguage = language;
    }

    public void add(IMTGObject item) {
        JsonElement json = item.getData(JsonElement.class);
        mDataRoot.getData(JsonArray.class).add(json);
        // Notifies after the append so observers re-query the count and pins.
        notifyDataSetChanged();
    }

    @Override
    public ILocation getSelectedItemLocation() {
        int item = getSelectedItem();
        // A negative selection means nothing is selected, which yields null.
        if (item >= 0) {
            JsonElement json = getItem(JsonElement.class, item);
            return Models.ensureModel(getModel(), Model1_2.class).getLocation(json);
        } else {
            return null;
        }
    }

    @Override
    public PinOptions getMarkerOptions(int position) {
        Model1_2 model = Models.ensureModel(getModel(), Model1_2.class);
        IMTGObject mtgObject = model.getMTGObject(getItem(JsonElement.class, position));
        // A missing object, missing content in mLanguage, or a missing location each logs and
        // throws IllegalArgumentException. Callers must ask only for positions whose objects have
        // both content in this language and a location.
        if (mtgObject == null) {
            Log.e(LOG_TAG, "Object with specified position %d not found", position);
            throw new IllegalArgumentException();
        }

        IContent content = mtgObject.getContent(mLanguage);
        if (content == null) {
            Log.e(LOG_TAG, "Content of the MTG object (uuid=%s) not found", mtgObject.getUuid());
            throw new IllegalArgumentException();
        }

        if (mtgObject.getLocation() == null) {
            Log.e(LOG_TAG, "Location of the MTG object (uuid=%s) not found", mtgObject.getUuid());
            throw new IllegalArgumentException();
        }

        // The selected position gets the pin image with the selected anchor, and every other
        // position gets the dot image with the normal anchor; the bitmap is decoded on every call.
        boolean selected = getSelectedItem() == position;
        PinOptions options = new PinOptions(BitmapFactory.decodeResource(mContext.getResources(), selected ? R.drawable.ic_map_pin_museum : R.drawable.ic_map_dot_museum),
                                            mtgObject.getLocation().getLatitude(),
                                            mtgObject.getLocation().getLongitude())
                .setTitle(content.getTitle()).setSnippet(content.getSummary());
        if (selected) {
            options.setAnchor(PinOptions.ANCHOR_PIN_SELECTED_U, PinOptions.ANCHOR_PIN_SELECTED_V);
        } else {
            options.setAnchor(PinOptions.ANCHOR_PIN_NORMAL_U, PinOptions.ANCHOR_PIN_NORMAL_V);
        }
        return options;
    }
}
