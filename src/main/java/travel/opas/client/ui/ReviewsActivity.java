/*
 * Shows the reviews for one item whose uri, hash and title arrive as intent extras written by
 * getLaunchIntent. One UI feature hosts ReviewsListFragment, built from all three extras. One
 * canister fragment, built from the uri alone, holds the canisters tagged CANISTER_TAG_MY_REVIEW
 * and CANISTER_TAG_SERVER_REVIEWS. Through IReviewsActivity the activity offers its children
 * listener registration, the server-reviews pager and a refresh. Each of these resolves its target
 * through the base class by canister fragment tag plus canister tag.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.R;
import travel.opas.client.data.review.ReviewListCanister;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.review.IReviewsActivity;
import travel.opas.client.ui.review.ReviewsCanisterFragment;
import travel.opas.client.ui.review.ReviewsListFragment;
import travel.opas.client.util.Log;

public class ReviewsActivity extends ABaseUiFeatureFragmentActivity implements IReviewsActivity {

    private static final String LOG_TAG = ReviewsActivity.class.getSimpleName();

    /**
     * Keys are the class simple name plus a suffix, e.g. "ReviewsActivity#EXTRA_URI".
     * getLaunchIntent writes them and both fragment factories read them back.
     */
    private static String EXTRA_URI = ReviewsActivity.class.getSimpleName() + "#EXTRA_URI";
    private static String EXTRA_HASH = ReviewsActivity.class.getSimpleName() + "#EXTRA_HASH";
    private static String EXTRA_TITLE = ReviewsActivity.class.getSimpleName() + "#EXTRA_TITLE";

    private class ReviewsActivityMainFeature extends AUiFeatureOneFragment {
        public ReviewsActivityMainFeature() {
            super( 13, false );
        }


        @Override
        protected String getFragmentTag() {
            return ReviewsListFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            // Expects the intent built by getLaunchIntent: the extras Bundle is read directly,
            // three times, with no null check.
            return ReviewsListFragment.getInstance(ReviewsActivity.this.getIntent().getExtras().getString(EXTRA_URI),
                    ReviewsActivity.this.getIntent().getExtras().getString(EXTRA_HASH),
                    ReviewsActivity.this.getIntent().getExtras().getString(EXTRA_TITLE));
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // The navigation statistic is sent before delegating, so it is recorded whether or not
            // the superclass consumes the press.
            StatisticHelper.onNavigation( getContext(), "Back" );
            return super.onUiFeatureBackPressed();
        }

        @Override
        public boolean onUiFeatureHomeButtonPressed() {
            StatisticHelper.onNavigation( getContext(), "Up" );
            return super.onUiFeatureHomeButtonPressed();
        }
    }

    public static Intent getLaunchIntent(final Context context, final String uri, final String hash, final String title) {
        final Intent intent = new Intent( context, ReviewsActivity.class );
        intent.putExtra( EXTRA_URI, uri );
        intent.putExtra( EXTRA_HASH, hash );
        intent.putExtra( EXTRA_TITLE, title );
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setTitle( R.string.reviews );
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView( this, R.string.ga_screen_reviews );
    }

    @Override
    protected void requestUiFeatures( List<IUiFeature> requestedFeatures ) {
        requestedFeatures.add( new ReviewsActivityMainFeature() );
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // This tag must match the string tested in createCanisterFragment and the one passed to
        // every listener and lookup method below.
        return new String[] {"reviews_canister_fragment"};
    }

    @Override
    protected ICanisterFragment createCanisterFragment(final String tag) {
        if("reviews_canister_fragment".equals( tag ))
            return ReviewsCanisterFragment.getInstance( getIntent().getExtras().getString( EXTRA_URI ) );
        throw new RuntimeException();
    }

    @Override
    public void addMyReviewCanisterListener(ICanisterListener listener) {
        addCanisterListener( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_MY_REVIEW, listener );
    }

    @Override
    public void removeMyReviewCanisterListener(ICanisterListener listener) {
        removeCanisterListener( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_MY_REVIEW, listener );
    }

    @Override
    public void addServerReviewsCanisterListener(ICanisterListener listener) {
        addCanisterListener( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_SERVER_REVIEWS, listener );
    }

    @Override
    public void removeServerReviewsCanisterListener(ICanisterListener listener) {
        removeCanisterListener( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_SERVER_REVIEWS, listener );
    }

    @Override
    public IPager getServerReviewsPager() {
        // The cast assumes the server-reviews canister also implements IPager; a null lookup
        // result is returned as is.
        return (IPager) findCanister( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_SERVER_REVIEWS );
    }

    @Override
    public void refreshServerReviews() {
        final ReviewListCanister canister = (ReviewListCanister) findCanister( "reviews_canister_fragment", ReviewsCanisterFragment.CANISTER_TAG_SERVER_REVIEWS );
        if( canister != null ) {
            // The order matters: old data is invalidated, the offset goes back to 0 and paging is
            // reset, and only then is the request made. The reload therefore starts again from the
            // first page with fresh paging state.
            canister.invalidate(null);
            canister.setOffset( 0 );
            canister.resetPaging();
            canister.request(null);
        }
        else
            Log.e( LOG_TAG, "Fragment %s not found", ReviewsCanisterFragment.CANISTER_TAG_SERVER_REVIEWS );
    }

}
