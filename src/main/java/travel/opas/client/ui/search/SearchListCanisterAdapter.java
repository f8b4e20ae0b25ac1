/*
 * Shows each guide search result as a card row. For a position, onBindViewHolder takes the row's
 * JSON item and converts it into an IMTGObject through the data root's Model1_2 model.
 * SearchViewHolder.setData then fills the card's title, thumbnail, type label, price or status,
 * and distance. The base adapter is asked for a holder first, and this class inflates its own
 * guide row only when the base returns null.
 */
package travel.opas.client.ui.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.ValueFormat;

public class SearchListCanisterAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {

    private static final String LOG_TAG = SearchListCanisterAdapter.class.getSimpleName();
    public SearchListCanisterAdapter(Context context, IPager pager, IErrorStrategy errorStrategy, ItemClickListener recyclerViewClickListener) {
        super(context, pager, 1, errorStrategy, recyclerViewClickListener, null);
    }

    /**
     * Looks up each child view once per inflated row, so rebinding only sets values. content and
     * mtgObject keep the item that was last bound.
     */
    public class SearchViewHolder extends ListItemViewHolder {

        NetworkImageView icon;
        TextView title;
        TextView distance;
        TextView price;
        TextView objectType;
        View distanceIcon;
        TextView bullet;

        IContent content;
        IMTGObject mtgObject;

        public SearchViewHolder(View view) {
            super(view);
            icon = (NetworkImageView) view.findViewById(android.R.id.icon);
            title = (TextView) view.findViewById(android.R.id.title);
            distance = (TextView) view.findViewById(R.id.current_distance);
            // price is checked for null in setData before use, so it may be missing from the
            // layout. The other views are used without a check and must exist.
            price = (TextView) view.findViewById(R.id.price);
            objectType = (TextView) view.findViewById(R.id.tv_category);
            bullet = (TextView) view.findViewById(R.id.bullet);
            distanceIcon = view.findViewById(R.id.distance_icon);
        }

        /**
         * Holders are recycled, so the type label and the distance group are set in both branches
         * every time. This keeps a previous item's values from lingering.
         */
        public void setData(final Context context, IMTGObject mtgObject, IErrorStrategy errorStrategy) {
            this.mtgObject = mtgObject;
            // title, and thumbnail
            this.content = IMTGObjectUtils.findBestContent(mtgObject, icon.getContext(), true);
            icon.setErrorStrategy(errorStrategy);
            // distance
            float distanceToPOI = mtgObject.getDistanceTo();
            // These defaults apply when the object has no content: an empty title, no thumbnail,
            // and not shown as downloaded.
            boolean viewInDownloadFolder = false;
            String thumbnailUuid = null;
            String title = "";

            if (content != null) {
                title = content.getTitle();
                // download state 3 means the content is downloaded
                viewInDownloadFolder = (content.getDownloadState() == 3);
                IMedia firstImage = content.getFirstImage();
                if (firstImage != null) {
                    thumbnailUuid = firstImage.getUuid();
                }

            } else {
                Log.e(LOG_TAG, "The incoming item doesn't have any content object");
            }

            // The checks run in order (museum, then quest, then tour) and the first match wins.
            // INVISIBLE keeps the label's space in the row, unlike GONE.
            if (mtgObject.isMuseum()) {
                objectType.setText(R.string.object_type_museum);
                objectType.setVisibility(View.VISIBLE);
            } else if (mtgObject.isQuest()) {
                objectType.setText(R.string.object_type_quest);
                objectType.setVisibility(View.VISIBLE);
            } else if (mtgObject.isTour()) {
                // getNameByTourCategory returns -1 when the category has no label resource. That
                // falls back to the generic tour string: an unknown category gives -1, which shows
                // object_type_tour.
                int categoryName = IMTGObjectUtils.getNameByTourCategory(mtgObject.getCategory());
                objectType.setText(categoryName == -1 ? R.string.object_type_tour : categoryName);
                objectType.setVisibility(View.VISIBLE);
            } else {
                objectType.setVisibility(View.INVISIBLE);
            }

            NetworkImagePath thumbnailPath = null;
            // The path pairs the image uuid with the content provider's uuid. It stays null when
            // the content has no first image.
            if (thumbnailUuid != null) {
                thumbnailPath = new NetworkImagePath(thumbnailUuid, mtgObject.getContentProvider().getUuid());
            }

            icon.setImagePath(thumbnailPath, 0L);
            this.title.setText(title);
            if (this.price != null) {
                // Downloaded status takes priority over purchase info. After that, no purchase
                // means free, a purchased item shows "purchased", and anything else shows the
                // currency, a space and the price, such as "USD 1.99".
                if (viewInDownloadFolder) {
                    price.setText(R.string.downloaded);
                    price.setTextColor(ContextCompat.getColor(context, R.color.card_status_color));
                } else {
                    IPurchase purchase = mtgObject.getPurchase();
                    if (purchase == null) {
                        this.price.setTextColor(ContextCompat.getColor(context, R.color.card_price));
                        this.price.setText(R.string.price_free);
                    } else {
                        if (mtgObject.isPurchased()) {
                            this.price.setText(R.string.purchased);
                            price.setTextColor(ContextCompat.getColor(context, R.color.card_status_color));
                        } else {
                            this.price.setText(purchase.getCurrency() + " " + purchase.getPrice());
                        }
                    }
                }
            }

            // Only a positive distance is shown. With zero or a negative value, the distance, its
            // icon and the bullet are all set to GONE, so the row collapses.
            if (distanceToPOI > 0) {
                distance.setText(ValueFormat.distanceToString(context, distanceToPOI));
                distance.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
                bullet.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
                distanceIcon.setVisibility(View.GONE);
                bullet.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The base binds first. Only SearchViewHolder rows get item data here, and other holder
        // types are left to the base.
        super.onBindViewHolder(holder, position);

        if (holder instanceof SearchViewHolder) {
            // The JSON at this position is turned into an IMTGObject by the data root's model,
            // handled as Model1_2.
            IMTGObject mtgObject = Models.ensureModel(getDataRoot().getModel(), Model1_2.class).getMTGObject(getItemAs(JsonElement.class, position));
            // The context comes from the holder's own view and is used for colours and distance
            // formatting.
            Context context = ((SearchViewHolder) holder).bullet.getContext();
            ((SearchViewHolder) holder).setData(context, mtgObject, mErrorStrategy);
        }
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A null from the base means it does not build this view type. In that case the guide row
        // is inflated without attaching it, so RecyclerView can add it itself.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_guide, parent, false));
        }
        return holder;
    }
}
