/*
 * Builds and fills the card view for a museum, tour or quest list entry, for list adapters that
 * call getView with an optional recycled view. A recycled view is reused only when its tag is a
 * CardViewHolder. Otherwise a new card is inflated, and its child views are looked up once and
 * cached in a new holder, which is also registered as the image listener. Each call then sets the
 * type label, indicator, price, title, provider, distance and rating from the arguments, so the
 * card reflects the current entry. The info panel is hidden on every bind and revealed by the
 * holder only when the image finishes loading.
 */
package travel.opas.client.ui.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.IMTGObjectUtils;

public class CardViewAdapterHelper {
    public enum Type {MUSEUM, TOUR, QUEST}

    private LayoutInflater mLayoutInflater;

    /**
     * Passed only to the image view of a newly inflated card; set it before the first getView,
     * because recycled cards keep the strategy they were created with.
     */
    private IErrorStrategy mErrorStrategy;

    public CardViewAdapterHelper(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setRetryOnErrorStrategy(IErrorStrategy errorStrategy) {
        mErrorStrategy = errorStrategy;
    }

    public View getView(View convertView, ViewGroup parent, Type cardType, String mainTitle,
                        NetworkImagePath imagePath, long placeholderThumbnailResId, String contentProviderName, String tourCategory,
                        String distance, String price, int downloadStatus, int content_status, boolean isPurchased,
                        float rating, int polls_count) // distance can be null
    {
        NetworkImageView icon;
        TextView title;
        TextView contentProvider;
        TextView distanceView;
        View cardInfoBackground;
        View bulletItem;
        TextView precessIcon;
        TextView cardType_tv;
        TextView rating_tv;
        RatingWidget rating_widget;
        View geoIcon;
        CardViewHolder holder = null;
        View result = null;

        // reusing previously inflated view...
        if (convertView != null && convertView.getTag() instanceof CardViewHolder) {
            result = convertView;
        }

        // Only a view whose tag is a CardViewHolder gets here as result, so the cast always
        // matches.
        if (result != null && result.getTag() != null) {
            holder = (CardViewHolder) result.getTag();
        } else {
            // Inflated without attaching, so the parent's layout params apply while the caller
            // adds the view to the list.
            result = mLayoutInflater.inflate(R.layout.list_item_museum_tour_card, parent, false);

            holder = new CardViewHolder();

            icon = result.findViewById(android.R.id.icon);
            // The holder listens for image events so it can reveal the info panel when the picture
            // arrives.
            icon.setImageListener(holder);
            icon.setErrorStrategy(mErrorStrategy);
            holder.icon = icon;

            precessIcon = result.findViewById(R.id.card_downloaded_indicator);
            holder.downloadIndicator = precessIcon;

            title = result.findViewById(android.R.id.title);
            holder.title = title;

            contentProvider = result.findViewById(R.id.card_content_provider_name);
            holder.contentProviderName = contentProvider;

            geoIcon = result.findViewById(R.id.card_geo_icon);
            holder.locationIcon = geoIcon;

            distanceView = result.findViewById(R.id.card_distance);
            holder.distance = distanceView;

            cardInfoBackground = result.findViewById(R.id.card_info_layout);
            holder.cardInfoBackground = cardInfoBackground;

            // The distanceView local is reused for the price view; only the holder field matters
            // afterwards.
            distanceView = result.findViewById(R.id.card_price);
            holder.price = distanceView;

            cardType_tv = result.findViewById(R.id.card_type);
            holder.type = cardType_tv;

            bulletItem = result.findViewById(R.id.bullet);
            holder.bullet = bulletItem;

            rating_tv = result.findViewById(R.id.rating);
            holder.rating = rating_tv;

            rating_widget = result.findViewById(R.id.rating_widget);
            holder.ratingWidget = rating_widget;

            // The tag is what lets a later call recognise and reuse this card.
            result.setTag(holder);
        }

        if (cardType == Type.MUSEUM) {
            holder.type.setText(R.string.object_type_museum);
            holder.type.setVisibility(View.VISIBLE);
        } else if (cardType == Type.QUEST) {
            holder.type.setText(R.string.object_type_quest);
            holder.type.setVisibility(View.VISIBLE);
        } else if (cardType == Type.TOUR) {
            // A category with no mapped name gives -1, which falls back to the generic tour label.
            int resource_id = IMTGObjectUtils.getNameByTourCategory(tourCategory);
            if (resource_id == -1) {
                resource_id = R.string.object_type_tour;
            }
            holder.type.setText(resource_id);
            holder.type.setVisibility(View.VISIBLE);
        } else {
            // Reached only for a null cardType; INVISIBLE hides the label but keeps its space in
            // the layout.
            holder.type.setVisibility(View.INVISIBLE);
        }

        // Sync state wins over both download state and price: content_status 1 with downloadStatus
        // 4 still shows the sync icon, not the downloaded one.
        if (content_status == 1 || content_status == 2) {
            // sync icon
            holder.downloadIndicator.setVisibility(View.VISIBLE);
            holder.downloadIndicator.setText(R.string.icon_sync);
            // disabling price
            holder.price.setVisibility(View.GONE);
        } else if (downloadStatus == 4
                || downloadStatus == 3
                || downloadStatus == 2) {
            // Download statuses 2, 3 and 4 all count as downloaded, and a downloaded card shows no
            // price.
            holder.downloadIndicator.setText(R.string.icon_downloaded);
            holder.downloadIndicator.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.GONE);
        } else {
            // A null price shows neither price nor indicator; a purchased item with a price shows
            // the purchased icon in place of its price.
            if (price == null) {
                holder.price.setVisibility(View.GONE);
                holder.downloadIndicator.setVisibility(View.GONE);
            } else {
                if (isPurchased) {
                    holder.price.setVisibility(View.GONE);
                    holder.downloadIndicator.setVisibility(View.VISIBLE);
                    holder.downloadIndicator.setText(R.string.icon_purchased);
                } else {
                    holder.downloadIndicator.setVisibility(View.GONE);
                    holder.price.setVisibility(View.VISIBLE);

                    holder.price.setText(price);
                }
            }
        }

        // hidden until the image has loaded
        holder.cardInfoBackground.setVisibility(View.INVISIBLE);
        holder.icon.setImagePath(imagePath, placeholderThumbnailResId);
        holder.title.setText(mainTitle);
        holder.contentProviderName.setText(contentProviderName);

        // Distance, the bullet beside it and the location icon are shown or removed together; GONE
        // lets the other views take the freed space.
        if (distance != null) {
            holder.distance.setText(distance);
            holder.distance.setVisibility(View.VISIBLE);
            holder.bullet.setVisibility(View.VISIBLE);
            holder.locationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
            holder.bullet.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
        }
        if (polls_count > 0) {
            holder.rating.setVisibility(View.VISIBLE);
            // The shown rating is half the raw value: rating 9 gives "4.5" and rating 8 gives
            // "4.0", because Float.toString always prints a decimal point.
            String rating_str = Float.toString(rating / 2);
            if (rating_str.length() == 1) rating_str = rating_str + ".0";
            holder.rating.setText(rating_str);
            // The widget gets the raw rating, not the halved one, together with the poll count as
            // text.
            holder.ratingWidget.setData(rating, Integer.toString(polls_count), mainTitle);
        } else {
            holder.rating.setVisibility(View.GONE);
            // With no polls the text rating is removed, but the widget still gets data, with a
            // count of "0".
            holder.ratingWidget.setData(rating, Integer.toString(0), mainTitle);
        }

        return result;
    }

    /**
     * Caches the card's child views and reacts to image loading; of the four events, only
     * completion does anything.
     */
    private static class CardViewHolder implements NetworkImageListener {

        NetworkImageView icon;
        TextView title;
        View cardInfoBackground;
        TextView contentProviderName;
        TextView distance;
        View locationIcon;
        TextView downloadIndicator;
        TextView price;
        TextView type;
        View bullet;
        TextView rating;
        RatingWidget ratingWidget;

        @Override
        public void onLoadingError(INetworkImagePath path) {
        }

        @Override
        public void onLoadingCancel(INetworkImagePath path) {
        }

        @Override
        public void onLoadingStart(INetworkImagePath path) {
        }

        @Override
        public void onLoadingComplete(INetworkImagePath path) {
            // The panel appears only when the icon is visible and a non-null path completed; a
            // completion with a null path leaves the panel hidden.
            if (icon.getVisibility() == View.VISIBLE && path != null) {
                cardInfoBackground.setVisibility(View.VISIBLE);
            }
        }
    }
}
