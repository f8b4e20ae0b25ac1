/*
 * List adapter that turns each JSON item of a publisher's children list into a card view. getView
 * first lets the superclass answer. When the superclass returns null, getView reads the item as an
 * MTG object and gathers card fields from its rating, best content, purchase, publisher and
 * distance. It then hands all of these to CardViewAdapterHelper, which builds or reuses the view.
 */
package travel.opas.client.ui.publisher.details;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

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
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.adapter.CardViewAdapterHelper;
import travel.opas.client.ui.base.adapter.CardViewAdapterHelper.Type;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.ValueFormat;

public class PublisherChildrenListAdapter extends AListDataRootCanisterAdapter<ListDataRootCanister> {

	private final static String LOG_TAG = PublisherChildrenListAdapter.class.getSimpleName();

	/**
	 * Builds the card views and receives the error retry strategy given to the constructor.
	 */
	private final CardViewAdapterHelper mCardViewHelper;

	public PublisherChildrenListAdapter(final Context context, final IPager pager, final IErrorStrategy errorStrategy) {
		super(context, 1, pager, R.layout.list_item_loading, false, null);
		mCardViewHelper = new CardViewAdapterHelper(context);
		mCardViewHelper.setRetryOnErrorStrategy(errorStrategy);
	}

	@Override
	public View getView(final int position, final View v, final ViewGroup parent) {
		// A non-null view from the superclass is returned unchanged; only a null result means this
		// position needs a card.
		View result = super.getView(position, v, parent);
		if (result != null) {
			return result;
		}
		result = v;
		final IMTGObject mtgObject = Models.ensureModel(getDataRoot().getModel(), Model1_2.class).getMTGObject(getItemAs(JsonElement.class, position));
		Type type;
		// Museums and tours get their own card type; every other object is shown as a quest.
		if (mtgObject.isMuseum()) {
			type = Type.MUSEUM;
		} else if (mtgObject.isTour()) {
			type = Type.TOUR;
		} else {
			type = Type.QUEST;
		}
		final float distance = mtgObject.getDistanceTo();
		String title = null;
		String preview = null;
		String price = null;
		int downloadState = 0;
		int updateState = 0;
		boolean itemPurchased = false;
		String publisherName = null;
		NetworkImagePath image = null;
		String distanceString = null;
		String category = null;
		int ratingsCount = 0;
		float ratingAvg = 0;
		final IRating rating = mtgObject.getRating();
		if (rating != null) {
			ratingAvg = rating.getRatingAverage();
			ratingsCount = rating.getRatingsCount();
		}
		// With no rating or zero ratings, the user's own review is shown instead as a single
		// rating; for example, a review rated 4 gives average 4 and count 1.
		if (ratingsCount == 0) {
			final JsonObject review = mtgObject.getMyReview();
			if (review != null) {
				final ModelReview model = Models.mInstance.getModel(ModelReview.class);
				ratingAvg = model.getRating(review);
				ratingsCount = 1;
			}
		}
		// Without content the title and preview stay null and both states stay 0, but the card is
		// still built.
		final IContent content = IMTGObjectUtils.findBestContent(mtgObject, mContext, true);
		if (content != null) {
			title = content.getTitle();
			downloadState = content.getDownloadState();
			updateState = content.getUpdateState();
			final IMedia previewImage = content.getFirstImage();
			if (previewImage != null) {
				preview = previewImage.getUuid();
			}
		} else {
			Log.e(LOG_TAG, "The incoming item doens't have any content object");
		}
		final IPurchase purchase = mtgObject.getPurchase();
		// No purchase data leaves price null; a purchased item shows the purchased label, and any
		// other item shows the currency symbol, a space and the price.
		if (purchase != null) {
			if (mtgObject.isPurchased()) {
				price = mContext.getResources().getString(R.string.purchased);
				itemPurchased = true;
			} else {
				price = PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency()) + " " + purchase.getPrice();
			}
		}
		final IContentProvider contentProvider = mtgObject.getContentProvider();
		final IPublisher publisher = mtgObject.getPublisher();
		// The publisher's name is preferred, with the content provider's name as the fallback.
		if (publisher != null) {
			publisherName = publisher.getName();
		} else if (contentProvider != null) {
			publisherName = contentProvider.getName();
		}
		// The image path needs both the preview UUID and the provider UUID, so a missing provider
		// means no image.
		if (preview != null && contentProvider != null) {
			image = new NetworkImagePath(preview, contentProvider.getUuid());
		}
		// A negative distance gives no distance text.
		if (distance >= 0) {
			distanceString = ValueFormat.distanceToString(mContext, distance);
		}

		// Only tours carry a category on the card.
		if (mtgObject.isTour()) {
			category = mtgObject.getCategory();
		}
		return mCardViewHelper.getView(result, parent, type, title, image, getImagePolicy(preview), publisherName, category, distanceString, price,
				downloadState, updateState, itemPurchased, ratingAvg, ratingsCount);
	}

}
