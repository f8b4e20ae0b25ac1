/*
 * Turns the objects in an explore data root into map pins. Items are read as JSON and decoded
 * through the Model1_2 model. The base class supplies the item count, the items and the selected
 * index, and this class uses them to find objects by uuid, report the selected object's location
 * and build a PinOptions for each position. The icon and anchor of each pin depend on the object
 * type and on whether it is selected.
 */
package travel.opas.client.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.BaseMapDataRootAdapter;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.util.Log;

public class ExploreMapAdapter extends BaseMapDataRootAdapter  {
    private static final String LOG_TAG = "ExploreMapAdapter";

    protected Context mContext;

    public ExploreMapAdapter(Context context, IDataRoot dataRoot) {
        super(dataRoot);

        mContext = context;
    }

    /**
     * Linear scan from index 0 that returns the first item whose model uuid equals the argument,
     * or -1 when none does; a null argument never matches and gives -1.
     */
    public int findObjectIndex(String uuid) {
        Model1_2 model = Models.ensureModel(getModel(), Model1_2.class);

        for (int i = 0; i < getCount(); i++) {
            JsonElement element = getItem(JsonElement.class, i);
            if (model.getMTGObjectUuid(element).equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ILocation getSelectedItemLocation() {
        // A negative selected index means nothing is selected, so null is returned.
        int index = getSelectedItem();
        if (index >= 0) {
            JsonElement element = getItem(JsonElement.class, index);
            return Models.ensureModel(getModel(), Model1_2.class).getLocation(element);
        }
        return null;
    }

    @Override
    public PinOptions getMarkerOptions(int position) {
        JsonElement element = getItem(JsonElement.class, position);
        if (element == null) {
            Log.e(LOG_TAG, "Object with specified position %d not found", position);
            return null;
        }
        IMTGObject object = Models.ensureModel(getModel(), Model1_2.class).getMTGObject(element);
        boolean isSelected = getSelectedItem() == position;
        String objectType = object.getType();
        Bitmap icon = null;
        // Selected objects get the pin drawable and others the dot; a type that is not museum,
        // tour or quest is logged and drawn with the tour icons. Each call decodes a fresh bitmap
        // from resources.
        if (object.isMuseum()) {
            icon = BitmapFactory.decodeResource(mContext.getResources(),
                    isSelected ? R.drawable.ic_map_pin_museum : R.drawable.ic_map_dot_museum);

        } else if (object.isTour()) {
            icon = BitmapFactory.decodeResource(mContext.getResources(),
                    isSelected ? R.drawable.ic_map_pin_tour : R.drawable.ic_map_dot_tour);
        } else if (object.isQuest()) {
            icon = BitmapFactory.decodeResource(mContext.getResources(),
                    isSelected ? R.drawable.ic_map_pin_quest : R.drawable.ic_map_dot_quest);
        } else {
            Log.w(LOG_TAG, "Unexpected object type=" + objectType);
            icon = BitmapFactory.decodeResource(mContext.getResources(),
                    isSelected ? R.drawable.ic_map_pin_tour : R.drawable.ic_map_dot_tour);
        }
        Location coordinates = LocationUtils.getMtgObjectLocation(object);
        if (coordinates == null) {
            Log.e(LOG_TAG, "Location of the MTG object (uuid=%s) not found", object.getUuid());
            return null;
        }
        // Coordinates are narrowed to float, and near longitude 120 the float step is 2^-17, about
        // 7.6e-6 degrees, so finer position detail is lost.
        PinOptions markerOptions = new PinOptions(icon, (float) coordinates.getLatitude(), (float) coordinates.getLongitude());
        // The anchor pair goes with the icon chosen above, since selected pins and unselected dots
        // use different anchor constants.
        if (isSelected) {
            markerOptions.setAnchor(PinOptions.ANCHOR_PIN_SELECTED_U, PinOptions.ANCHOR_PIN_SELECTED_V);
        } else {
            markerOptions.setAnchor(PinOptions.ANCHOR_PIN_NORMAL_U, PinOptions.ANCHOR_PIN_NORMAL_V);
        }
        return markerOptions;
    }
}
