/*
 * Binds a paged list of explore items, given as JSON, to card views, with an optional ad view that
 * the base adapter places at position 2. View holders come from the superclass first; when it
 * returns null, a card holder is built. Each card is bound by parsing its item with a Model1_2
 * that is resolved once and then cached. The single AdView instance is moved into whichever ad
 * holder is being bound. The card holder derives its rating, title, image, price or download
 * badge, type label and distance from the parsed IMTGObject, and reveals the info background only
 * after its image has loaded.
 */
package travel.opas.client.ui.explore.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.base.widget.network_image.UriImagePath;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.ValueFormat;

/** Adapter class for Explore view objects list */
public class ExploreRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {
    private static final String LOG_TAG = ExploreRecyclerAdapter.class.getSimpleName();
    private Model1_2 mModel;
    /**
     * One AdView shared by all ad holders; setting it to null disables the ad slot.
     */
    private AdView mAdView;

    public ExploreRecyclerAdapter(Context context, IPager dataRetriever, int defaultPageSize, IErrorStrategy erroStrategy, ItemClickListener listener, Bundle savedInstanceState) {
        super(context, dataRetriever, defaultPageSize, erroStrategy, listener, savedInstanceState);
    }

    /**
     * Sets the AdView which is placed at the second position in the data list (after second tour
     * item). Sending <code>null</code> removes the AdView from that position.
     */
    public void setAdView(AdView adView) {
        mAdView = adView;
        // A full refresh is needed because getCustomViewPosition depends on whether the ad is set,
        // so item positions shift.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof CardViewHolder) {
            // The model is resolved from the data model on the first card bind and reused after
            // that.
            if (mModel == null) {
                mModel = Models.ensureModel(getDataModel(), Model1_2.class);
            }
            ((CardViewHolder) holder).setData(mModel, getItemAs(JsonElement.class, position), 0);
        } else if (holder instanceof AdViewHolder) {
            // Remove the AdView from it's previous parent!
            RelativeLayout.LayoutParams adViewParams;
            // A View can have only one parent, and addView throws IllegalStateException if it is
            // still attached, so the ad is first detached from any holder it was in.
            ViewGroup oldParent = (ViewGroup) mAdView.getParent();
            if (oldParent != null) {
                oldParent.removeView(mAdView);
            }
            // The ad fills the container and is centered in it.
            adViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) holder.itemView).addView(mAdView, adViewParams);
        }
    }

    @Override
    protected int getCustomViewPosition() {
        // Position 2 when an ad is set; -1 means there is no custom view.
        return mAdView != null ? 2 : -1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateCustomViewHolder(ViewGroup viewGroup) {
        return new AdViewHolder(mLayoutInflater.inflate(R.layout.list_item_ad_view_container, viewGroup, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A null result from the superclass means the view type is not one it handles, so every
        // remaining type becomes a tour card.
        RecyclerView.ViewHolder vh = super.onCreateViewHolder(viewGroup, viewType);
        if (vh == null) {
            vh = new CardViewHolder(mLayoutInflater.inflate(R.layout.list_item_museum_tour_card, viewGroup, false), mErrorStrategy);
        }
        return vh;
    }

    public final class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final class CardViewHolder extends ListItemViewHolder implements NetworkImageListener {
        NetworkImageView icon;
        TextView downloadIndicator;
        TextView title;
        TextView contentProviderName;
        View locationIcon;
        TextView distance;
        View cardInfoBackground;
        View bullet;
        TextView rating;
        View ratingDivider;
        View ratingContainer;
        RatingWidget ratingWidget;
        TextView price;
        TextView type;

        public CardViewHolder(View itemView, IErrorStrategy erroStrategy) {
            super(itemView);
            icon = itemView.findViewById(android.R.id.icon);
            // The holder listens to image loading so onLoadingComplete can show the info
            // background.
            icon.setImageListener(this);
            icon.setErrorStrategy(erroStrategy);
            downloadIndicator = itemView.findViewById(R.id.card_downloaded_indicator);
            title = itemView.findViewById(android.R.id.title);
            contentProviderName = itemView.findViewById(R.id.card_content_provider_name);
            locationIcon = itemView.findViewById(R.id.card_geo_icon);
            distance = itemView.findViewById(R.id.card_distance);
            cardInfoBackground = itemView.findViewById(R.id.card_info_layout);
            price = itemView.findViewById(R.id.card_price);
            type = itemView.findViewById(R.id.card_type);
            bullet = itemView.findViewById(R.id.bullet);
            rating = itemView.findViewById(R.id.rating);
            ratingWidget = itemView.findViewById(R.id.rating_widget);
            ratingDivider = itemView.findViewById(R.id.rating_divider);
            ratingContainer = itemView.findViewById(R.id.rating_container);
        }

        @Override
        public void onLoadingCancel(INetworkImagePath imagePath) {
        }

        @Override
        public void onLoadingComplete(INetworkImagePath imagePath) {
            // The info background is shown only once a non-null image path has loaded into a
            // visible icon; setData hides it again on every bind.
            if (icon.getVisibility() == View.VISIBLE && imagePath != null) {
                cardInfoBackground.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingError(INetworkImagePath imagePath) {
        }

        @Override
        public void onLoadingStart(INetworkImagePath imagePath) {
        }

        /**
         * Set data to this card.
         * 
         * @param model data model for parsing jsonElement
         * @param jsonElement item to bind
         * @param imageIndex value passed on to the icon together with its image path
         */
        public void setData(Model1_2 model, JsonElement jsonElement, long imageIndex) {
            IMTGObject data = model.getMTGObject(jsonElement);
            // A negative distance means none is known; see the check further down.
            final float distanceTo = data.getDistanceTo();
            // Rating
            if (data.isCity()) {
                ratingDivider.setVisibility(View.INVISIBLE);
                ratingContainer.setVisibility(View.INVISIBLE);
            } else {
                ratingDivider.setVisibility(View.VISIBLE);
                ratingContainer.setVisibility(View.VISIBLE);
                IRating rating = data.getRating();
                // A missing rating object gives an average of 0 and a count of 0.
                float avg = rating != null ? rating.getRatingAverage() : 0;
                int num = rating != null ? rating.getRatingsCount() : 0;
                // With no public ratings, the user's own review counts as one rating, and its
                // score becomes the average.
                if (num == 0) {
                    JsonObject myReview = data.getMyReview();
                    if (myReview != null) {
                        ModelReview mr = Models.mInstance.getModel(ModelReview.class);
                        avg = mr.getRating(myReview);
                        num = 1;
                    }
                }
                if (num > 0) {
                    this.rating.setVisibility(View.VISIBLE);
                    // The label shows half the average, so an average of 7 is displayed as "3.5".
                    String rounded = Float.toString(avg / 2);
                    if (rounded.length() == 1) {
                        rounded += ".0";
                    }
                    this.rating.setText(rounded);
                    // The widget receives the raw average and the count as a string; the else
                    // branch passes a count of "0".
                    ratingWidget.setData(avg, Integer.toString(num), null);
                } else {
                    this.rating.setVisibility(View.GONE);
                    ratingWidget.setData(avg, Integer.toString(0), null);
                }
            }

            // Content - data needed for depending UI elements.
            String title = null;
            IMedia titleImage = null;
            String titleImageUuid = null;
            int contentDownloadState = 0;
            int contentUpdateState = 0;
            boolean purchased = false;
            String priceText = null;
            // When no content is found, the title stays null, both states stay 0 and the image
            // path ends up null; the case is only logged.
            IContent content = IMTGObjectUtils.findBestContent(data, itemView.getContext(), true);
            if (content != null) {
                title = content.getTitle();
                contentDownloadState = content.getDownloadState();
                contentUpdateState = content.getUpdateState();
                titleImage = content.getFirstImage();
                if (titleImage != null) {
                    titleImageUuid = titleImage.getUuid();
                }
            } else {
                Log.e(LOG_TAG, "The incoming item doens't have any content object");
            }

            // Purchase data
            IPurchase purchaseObject = data.getPurchase();
            if (purchaseObject != null) {
                // Purchased items show the purchased string; otherwise the text is the currency
                // symbol, a space, then the price.
                if (data.isPurchased()) {
                    priceText = itemView.getResources().getString(R.string.purchased);
                    purchased = true;
                } else {
                    priceText = PurchaseResourcesHelper.getCurrencySymbol(purchaseObject.getCurrency()) + " " + purchaseObject.getPrice();
                }
            }

            // ContentProvider or Publisher data
            IContentProvider contentProviderObject = data.getContentProvider();
            IPublisher publisher = data.getPublisher();
            // A publisher's name takes precedence over the content provider's name; the name is
            // null when neither exists.
            String contentProviderName = publisher != null ? publisher.getName() : (contentProviderObject != null ? contentProviderObject.getName() : null);

            INetworkImagePath iconPath = null;
            // If City, get the image from Content
            if (data.isCity() && titleImage != null) {
                iconPath = new UriImagePath(Uri.parse(titleImage.getUri()), titleImage.getUuid());
            }
            // Else load the image through the ContentProvider
            else if (titleImageUuid != null && contentProviderObject != null) {
                iconPath = new NetworkImagePath(titleImageUuid, contentProviderObject.getUuid());
            }

            String distance = null;
            // Distance, bullet and location icon are shown only for a distance of 0 or more.
            if (distanceTo >= 0) {
                distance = ValueFormat.distanceToString(itemView.getContext(), distanceTo);
            }
            String tourCategory = null;

            if (data.isTour()) {
                tourCategory = data.getCategory();

            }

            // set type
            int typeText = -1;
            if (data.isMuseum()) {
                type.setText(R.string.object_type_museum);
                type.setVisibility(View.VISIBLE);
            } else if (data.isQuest()) {
                type.setText(R.string.object_type_quest);
                type.setVisibility(View.VISIBLE);
            } else if (data.isTour()) {
                // -1 means the category has no specific name, so the generic tour label is used
                // instead.
                typeText = IMTGObjectUtils.getNameByTourCategory(tourCategory);
                type.setText(typeText == -1 ? R.string.object_type_tour : typeText);
                type.setVisibility(View.VISIBLE);
            } else if (data.isCity()) {
                type.setText(R.string.object_type_city);
                type.setVisibility(View.VISIBLE);
            } else {
                type.setVisibility(View.INVISIBLE);
            }
            // set price
            if (contentUpdateState == 1 || contentUpdateState == 2) {
                downloadIndicator.setVisibility(View.VISIBLE);
                downloadIndicator.setText(R.string.icon_sync);
                price.setVisibility(View.GONE);
            } else if (contentDownloadState == 4 || contentDownloadState == 3 || contentDownloadState == 2) {
                downloadIndicator.setText(R.string.icon_downloaded);
                downloadIndicator.setVisibility(View.VISIBLE);
                price.setVisibility(View.GONE);
            } else if (priceText == null) {
                price.setVisibility(View.GONE);
                downloadIndicator.setVisibility(View.GONE);
            } else if (purchased) {
                price.setVisibility(View.GONE);
                downloadIndicator.setVisibility(View.VISIBLE);
                downloadIndicator.setText(R.string.icon_purchased);
            } else {
                downloadIndicator.setVisibility(View.GONE);
                price.setVisibility(View.VISIBLE);
                price.setText(priceText);
            }

            // Holders are recycled, so the background is hidden on each bind and shown again by
            // onLoadingComplete.
            this.cardInfoBackground.setVisibility(View.INVISIBLE);
            // imageIndex is passed through unchanged; onBindViewHolder always passes 0.
            this.icon.setImagePath(iconPath, imageIndex);
            this.title.setText(title);

            // For the city cards. Show special text for city cards instead of publisher info
            if (data.isCity()) {
                // City cards show a fixed subtitle in place of the publisher or provider name.
                this.contentProviderName.setText(R.string.city_card_subtitle);
            } else {
                this.contentProviderName.setText(contentProviderName);
            }

            if (distance != null) {
                this.distance.setText(distance);
                this.distance.setVisibility(View.VISIBLE);
                bullet.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.VISIBLE);
            } else {
                this.distance.setVisibility(View.GONE);
                bullet.setVisibility(View.GONE);
                locationIcon.setVisibility(View.GONE);
            }
        }

    }
}
