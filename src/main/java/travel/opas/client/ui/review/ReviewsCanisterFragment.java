/*
 * Loads two review canisters for one item: the user's own review for the given URI and, unless
 * disabled, the server's review list. A listener on the own-review canister watches the dirty flag
 * of the first review. When that flag goes from set to clear, the listener reloads the server list
 * from the first page.
 */
package travel.opas.client.ui.review;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;

import travel.opas.client.data.review.ReviewListCanister;
import travel.opas.client.util.Log;

public class ReviewsCanisterFragment extends CanisterFragment {
	private static final String LOG_TAG = ReviewsCanisterFragment.class.getSimpleName();
	/**
	 * The server tag is registered only when server reviews are not disabled.
	 */
	public static final String CANISTER_TAG_MY_REVIEW = ReviewsCanisterFragment.class.getName() + "#CANISTER_TAG_MY_REVIEW";
	public static final String CANISTER_TAG_SERVER_REVIEWS = ReviewsCanisterFragment.class.getName() + "#CANISTER_TAG_SERVER_REVIEWS";
	private static String EXTRA_URI = ReviewsCanisterFragment.class.getSimpleName() + "#EXTRA_URI";
	private static String EXTRA_DISABLE_SERVER = ReviewsCanisterFragment.class.getSimpleName() + "#EXTRA_DISABLE_SERVER";

	private ReviewListCanister mMyReviewListCanister;
	private ReviewListCanister mServerReviewListCanister;

	public static ReviewsCanisterFragment getInstance(String uri) {
		return getInstance(uri, false);
	}

	public static ReviewsCanisterFragment getInstance(String uri, boolean disableServerReviews) {
		ReviewsCanisterFragment instance = new ReviewsCanisterFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_URI, uri);
		args.putBoolean(EXTRA_DISABLE_SERVER, disableServerReviews);

		instance.setArguments(args);

		return instance;
	}

	@Override
	protected void onAddCanister(Bundle savedInstance) {
		Log.v(LOG_TAG, "onAddCanister, savedInstance=" + savedInstance);
		super.onAddCanister(savedInstance);

		Uri uri = Uri.parse(getArguments().getString(EXTRA_URI));
		boolean disableServerReviews = getArguments().getBoolean(EXTRA_DISABLE_SERVER);

		mMyReviewListCanister = new ReviewListCanister(CANISTER_TAG_MY_REVIEW, LOG_TAG, null, true, true,
				uri.toString());
		addCanister(mMyReviewListCanister);
		addCanisterListener(mMyReviewListCanister, mMyReviewCanisterListener);
		mMyReviewListCanister.request(null);

		if (!disableServerReviews) {
			String reviewsUri = uri.toString();
			// When the matcher returns code 13, the server list uses an object URI rebuilt from
			// the scheme, authority and extracted UUID. Any other URI is logged and used
			// unchanged.
			if (Model1_2.sUriMatcher.match(uri) == 13) {
				reviewsUri = UrisModel1_2.getMtgObjectUri(uri.getScheme(), uri.getAuthority(),
						UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri).first).toString();
			} else {
				// Falls back to the given URI
				Log.e(LOG_TAG, "Unexpected URI %s", reviewsUri);
			}
			mServerReviewListCanister = new ReviewListCanister(CANISTER_TAG_SERVER_REVIEWS, LOG_TAG, null, false, false,
					reviewsUri);
			addCanister(mServerReviewListCanister);
			mServerReviewListCanister.request(null);
		}
	}

	private SimpleCanisterListener mMyReviewCanisterListener = new SimpleCanisterListener(false) {

		// Starts at -1, then holds 1 while the first own review is dirty and 0 once it is clean.
		// Because of the -1 start, the first update only records the flag.
		int mMyReviewDirtyFlag = -1;
		@Override
		public void onCanisterUpdated(ICanister sender, long token, Bundle extras) {
			super.onCanisterUpdated(sender, token, extras);
			ReviewListCanister reviewsCanister = (ReviewListCanister) sender;
            // An update with an error, no data or an empty list leaves the stored flag unchanged.
            if (!reviewsCanister.hasError() && reviewsCanister.hasData() && reviewsCanister.getData().getListSize() > 0) {

                int newDirtyFlag = Models.ensureModel(reviewsCanister.getData().getModel(), ModelReview.class).getDirtyFlag(reviewsCanister.getData().getListElement(JsonElement.class, 0)) ? 1 : 0;
				// So, have we seen a change in the dirty flag?
				if (mServerReviewListCanister != null && mMyReviewDirtyFlag == 1 && newDirtyFlag == 0) {
					// OK, we know that the review has been accepted on server
					mServerReviewListCanister.invalidate(extras);
					// Paging is reset and the offset set to zero before the request, so the reload
					// starts from the first page.
					mServerReviewListCanister.resetPaging();
					mServerReviewListCanister.setOffset(0);
					mServerReviewListCanister.request(null);
				}
				mMyReviewDirtyFlag = newDirtyFlag;
			}
		};
	};

}
