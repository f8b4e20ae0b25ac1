/*
 * Renders rows of a museum's exhibit list from paged list data, resolving each row's JSON through
 * the list's model into an object. The title depends on the object's kind: a located exhibit gets
 * its number formatted with its title, the museum itself reads as the introduction, and anything
 * else shows its plain title. The first content image is loaded through the object's content
 * provider. Loading rows and recycling follow the same pattern as the collection adapter, with a
 * tagged ViewHolder.
 */
package travel.opas.client.ui.museum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.INetworkImage;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.util.HtmlHelper;

public class MuseumExhibitsListAdapter extends AListDataRootCanisterAdapter<ListDataRootCanister> {

    private final static class ViewHolder {

        TextView          title;
        INetworkImage icon;
    }

    private String mLanguage;

    public MuseumExhibitsListAdapter(Context context, IPager pager, String language, IErrorStrategy errorStrategy) {
        super(context, 1, pager, R.layout.list_item_loading, false, errorStrategy);
        this.mLanguage = language;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null result means the superclass rendered this row itself, so it is returned
        // unchanged.
        View view = super.getView(position, convertView, parent);

        if (view != null) {
            return view;
        }

        ViewHolder holder = null;

        // Only rows tagged with this adapter's holder are reused; anything else is inflated fresh.
        if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        if (holder == null) {

            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.list_item_museum_exhibit, parent, false);

            holder.icon = (INetworkImage) view.findViewById(android.R.id.icon);
            holder.icon.setErrorStrategy(getImageErrorStrategy());
            holder.title = (TextView) view.findViewById(android.R.id.title);
            view.setTag(holder);
        }

        @SuppressWarnings("unchecked")
        final Model1_2 model = Models.ensureModel(getAdapterData().getData().getModel(), Model1_2.class);
        final IMTGObject exhibit = model.getMTGObject(getItemAs(JsonElement.class, position));
        final IContent content = exhibit.getContent(mLanguage);

        String mediaUUID = null;

        // Without content in the adapter's language, the title is left as it was and the image
        // path stays null.
        if (content != null) {
            final ILocation location = exhibit.getLocation();
            // The location check applies only to exhibits. An exhibit without a location falls
            // through to the next checks and shows its plain title unless it is also a museum.
            if (exhibit.isExhibit() && (location != null)){
                // The formatted string combines the location number and the title and is passed
                // through HtmlHelper, which falls back to the original text when it is not parsed
                // as HTML.
                holder.title.setText(HtmlHelper.fromHtmlOrOriginal(mContext.getString(R.string.museum_exhibit_title_format_string, location.getNumber(), content.getTitle())));
            } else if (exhibit.isMuseum()){
                holder.title.setText(R.string.introduction);
            } else {
                holder.title.setText(content.getTitle());
            }
            final IMedia image = content.getFirstImage();
            mediaUUID = (image != null) ? image.getUuid() : null;
        }

        final IContentProvider contentProvider = exhibit.getContentProvider();

        NetworkImagePath path = null;

        if ((contentProvider != null) && (mediaUUID != null)) {
            path = new NetworkImagePath(mediaUUID, contentProvider.getUuid());
        }

        // The path is non-null only when both a provider and an image UUID exist. The image policy
        // is looked up from mediaUUID even when that is null.
        holder.icon.setImagePath(path, getImagePolicy(mediaUUID));

        return view;
    }

}
