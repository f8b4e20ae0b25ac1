/*
 * Shows the reviews of one object in a list whose header holds the average rating, the user's own
 * review or a button to leave one. The host activity must implement IReviewsActivity, which owns
 * two canisters: the server reviews and the user's own review. Listeners are registered on both in
 * onActivityCreated and removed in onDestroyView. Server data feeds both the list adapter and a
 * listener that fills the header from metadata, while the own-review listener switches between the
 * leave button and MyRatingWidget. Clicks open RateDialogFragment, sharing or UserVoice, and
 * mCurrentRating decides whether the own rating may fill the header.
 */
package travel.opas.client.ui.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonReview;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.ListGridCanisterAdapter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;

import travel.opas.client.R;
import travel.opas.client.data.adapter.ListGrid3ColumnsCanisterAdapter;
import travel.opas.client.data.review.ReviewListCanister;
import travel.opas.client.ui.base.fragment.BaseListFragment;
import travel.opas.client.ui.base.widget.MyRatingWidget;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;

/**
 * A fragment representing a list of reviews.
 * <p/>
 * This fragment should be hosted by an activity implementing {@link IReviewsActivity}
 */
public class ReviewsListFragment extends BaseListFragment {

    private static final String LOG_TAG = ReviewsListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = ReviewsListFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * Argument keys are prefixed with the class name; getInstance writes them, and the listeners,
     * click handlers and menu read them back through getArguments.
     */
    private static final String EXTRA_URI = ReviewsListFragment.class
            .getSimpleName() + "#EXTRA_URI";
    private static final String EXTRA_HASH = ReviewsListFragment.class
            .getSimpleName() + "#EXTRA_HASH";
    private static final String EXTRA_TITLE =
            ReviewsListFragment.class.getSimpleName() + "#EXTRA_TITLE";

    /**
     * Set in onAttach and cleared in onDetach; every canister call and refresh goes through it.
     */
    private IReviewsActivity mReviewsActivity;

    /**
     * Forwards the adapter's three callbacks to the private handlers further down.
     */
    private ReviewsListAdapter.ReviewListAdapterListener mAdapterListener = new ReviewsListAdapter.ReviewListAdapterListener() {

        @Override
        public void onReviewListAdapterSendFeedback(ReviewsListAdapter adapter) {
            showSendFeedback();
        }

        @Override
        public void onReviewListAdapterRefresh(ReviewsListAdapter adapter) {
            onRefresh();
        }

        @Override
        public void onReviewListAdapterOpenWirelessSettings(ReviewsListAdapter adapter) {
            showWirelessSettings();
        }
    };

    /**
     * Updates the header only when metadata carries both custom properties, both parse and both
     * are positive. For example "7.4" and "12" give setHeader(7.4, 12, false), which overwrites
     * whatever the header shows, the user's own rating included.
     */
    private SimpleCanisterListener mServerReviewsListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            if (!canister.hasError() && canister.hasData()) {
                ReviewListCanister reviewsCanister = (ReviewListCanister) canister;
                IDataRoot.IMetadata metadata = reviewsCanister.getData().getMetadata();
                if (metadata != null) {
                    String averageRating = metadata.getCustomPropertyAsString("rating_average");
                    String ratingsCount = metadata.getCustomPropertyAsString("ratings_count");
                    if (averageRating != null && ratingsCount != null) {
                        try {
                            float rating = Float.parseFloat(averageRating);
                            int ratings = Integer.parseInt(ratingsCount);
                            // Zero ratings or a zero average leave the header untouched, so an own
                            // rating shown earlier stays visible.
                            if (rating > 0 && ratings > 0) {
                                setHeader(rating, ratings,
                                        false);
                            }
                        } catch (NumberFormatException e) {
                            // A malformed number is only logged; the header keeps its previous
                            // content.
                            Log.e(LOG_TAG, e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Treats the own-review canister as a list that is either empty or has the user's review at
     * index 0.
     */
    private SimpleCanisterListener mMyReviewListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            if (!canister.hasError() && canister.hasData()) {
                ReviewListCanister reviewsCanister = (ReviewListCanister) canister;
                IDataRoot dataRoot = reviewsCanister.getData();
                int reviews = dataRoot.getListSize();
                // mHeaderView is used without a null check because this listener is only
                // registered between onActivityCreated and onDestroyView, while the header exists.
                View leaveButton = mHeaderView.findViewById(R.id.leaveMyReview);
                MyRatingWidget myRatingWidget = (MyRatingWidget) mHeaderView.findViewById(R.id.myRating);
                View buttonsLayout = mHeaderView.findViewById(R.id.buttonsLayout);

                // Empty list shows the leave button and hides the widget; otherwise the reverse,
                // with the widget filled from the first element.
                if (reviews == 0) {
                    leaveButton.setVisibility(View.VISIBLE);
                    myRatingWidget.setVisibility(View.GONE);
                } else {
                    leaveButton.setVisibility(View.GONE);
                    myRatingWidget.setVisibility(View.VISIBLE);
                    JsonElement review = dataRoot.getListElement(JsonElement.class, 0);
                    ModelReview mr = Models.mInstance.getModel(ModelReview.class);
                    Bundle args = getArguments();
                    String uri = args.getString(EXTRA_URI);
                    String hash = args.getString(EXTRA_HASH);
                    String title = args.getString(EXTRA_TITLE);
                    long localTime = mr.getLocalTime(review);
                    int rating = mr.getRating(review);
                    myRatingWidget.setData(uri, hash, rating, mr.getLocalTime(review), mr.getText(review), localTime, title);
                    // Passes ifEmpty=true, so the own rating reaches the header only while
                    // mCurrentRating is still 0, that is, when no server average has been shown
                    // yet.
                    setHeader(rating, 1, true);
                }
                // Set in both branches, so the buttons appear after the first error-free update
                // with data, whether or not a review exists.
                buttonsLayout.setVisibility(View.VISIBLE); // visible from first data update

            }
        }
    };

    /**
     * Inflated in onCreateView and nulled in onDestroyView; setHeader and setStars return early
     * when it is null.
     */
    private ViewGroup mHeaderView;
    /**
     * Last rating written by setHeader, 0 until the first write; it gates the ifEmpty case.
     */
    private float mCurrentRating;
    /**
     * Wraps mAdapter and is the adapter actually set on the list view; it delivers item clicks to
     * mOnListClickListener.
     */
    private ListGrid3ColumnsCanisterAdapter mGridAdapter;
    /**
     * Same view as R.id.myRating in the header; the share handler reads the widget through this
     * field and returns if it is null.
     */
    private View mMyReviewView;

    /**
     * Create a new instance of {@link ReviewsListFragment} for the given object uri, hash and title.
     */
    public static ReviewsListFragment getInstance(String uri, String hash, String title) {
        // The arguments bundle is the only place uri, hash and title are stored, so every later
        // reader depends on this factory being used.
        ReviewsListFragment f = new ReviewsListFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URI, uri);
        args.putString(EXTRA_HASH, hash);
        args.putString(EXTRA_TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * Created lazily in addCanisterListeners and nulled in onDestroyView, so each new view gets a
     * fresh adapter.
     */
    private ReviewsListAdapter mAdapter;
    /**
     * Treats the click position as an index into the adapter's data root and opens the dialog with
     * the short overload, passing only rating and text.
     */
    private ListGridCanisterAdapter.OnListClickListener mOnListClickListener
            = new ListGridCanisterAdapter.OnListClickListener() {
        @Override
        public void onListAdapterClick(View view, int position) {
                /* react on review block click */
            JsonElement review = mAdapter.getDataRoot().getListElement(JsonElement.class, position);
            // JsonReview needs a Model1_2, so the data root's model is converted or checked before
            // wrapping the element.
            Model1_2 model = Models.ensureModel(mAdapter.getDataRoot().getModel(), Model1_2.class);
            JsonReview jsonReview = new JsonReview(review, model);
            String text = jsonReview.getText();
            int rating = jsonReview.getRating();
            RateDialogFragment rateDialogFragment = RateDialogFragment
                    .newInstance(ReviewsListFragment.this, rating, text);
            rateDialogFragment.show(getFragmentManager(), "rate_dialog");
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast because every canister and refresh call relies on the host implementing the
        // interface.
        if (!(activity instanceof IReviewsActivity)) {
            throw new RuntimeException(
                    "Parent activity has to support IReviewsActivity interface");
        }

        mReviewsActivity = (IReviewsActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reviews, container, false);
        ListView lv = (ListView) v.findViewById(android.R.id.list);
        final int padding = getResources().getDimensionPixelSize(R.dimen.list_vertical_padding);
        lv.setPadding(0, padding, 0, padding);
        lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        lv.setDivider(null);
        // Inflated against the list for layout params but not attached, then added as a
        // non-selectable header. It is added here before addCanisterListeners sets the adapter,
        // the order ListView expects.
        mHeaderView = (ViewGroup) inflater.inflate(R.layout.fragment_reviews_header, lv, false);
        lv.addHeaderView(mHeaderView, null, false);
        // The leave button opens the full dialog with uri, hash and title from the arguments, and
        // -1 and null for rating and text.
        mHeaderView.findViewById(R.id.leaveMyReview).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                RateDialogFragment rateDialogFragment = RateDialogFragment
                        .newInstance(ReviewsListFragment.this,
                                args.getString(EXTRA_URI),
                                args.getString(EXTRA_HASH), -1, null,
                                args.getString(EXTRA_TITLE));
                rateDialogFragment.show(getFragmentManager(), "rate_dialog");
            }
        });

        mMyReviewView = mHeaderView.findViewById(R.id.myRating);
        // Picks the dialog form by the age of the own review. The full form with uri, hash and
        // title is used when now minus the widget's local time reaches review_block_expiration,
        // otherwise the short form. For example, with an expiration of 3600000 and a review saved
        // 1800000 ms ago, 1800000 < 3600000 selects the short form.
        mMyReviewView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MyRatingWidget myRatingWidget = (MyRatingWidget) view;
                int rate = myRatingWidget.getRate();
                String text = myRatingWidget.getText();
                long localTime = myRatingWidget.getLocalTime();
                long reviewExpiration =
                    view.getContext().getResources()
                            .getInteger(R.integer.review_block_expiration);
                long currentTime = System.currentTimeMillis();
                RateDialogFragment rateDialogFragment;
                if ((currentTime - localTime >= reviewExpiration)) {
                    String uri = myRatingWidget.getUri();
                    String hash = myRatingWidget.getHash();
                    String title = myRatingWidget.getTitle();
                    rateDialogFragment = RateDialogFragment
                            .newInstance(ReviewsListFragment.this, uri, hash, rate, text, title);
                } else {
                    rateDialogFragment = RateDialogFragment
                            .newInstance(ReviewsListFragment.this, rate, text);
                }
                rateDialogFragment.show(getFragmentManager(), "rate_dialog");
            }
        });
        // Builds a share from the own review: uuid and language come from the widget's uri, and
        // the rating is turned into a description string.
        mMyReviewView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards clicks arriving after onDestroyView has nulled the field.
                if (mMyReviewView == null) {
                    return;
                }
                final Context context = getActivity();
                MyRatingWidget myRatingWidget = (MyRatingWidget) ReviewsListFragment.this.mMyReviewView;
                int rate = myRatingWidget.getRate();
                String text = myRatingWidget.getText();
                String title = myRatingWidget.getTitle();
                Pair uuidLang = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(myRatingWidget.getUri()));
                String uuid = (String) uuidLang.first;
                String lang = (String) uuidLang.second;
                // Reads the rental-mode preference once per share and passes it on to ShareHelper.
                Boolean isRentalModeEnabled = PreferencesHelper.getInstance(context).isRentalModeEnabled();
                ShareHelper.shareReview(text, context.getString(IMTGObjectUtils.getDescriptionForRating(rate)), uuid, title, lang, null, ReviewsListFragment.this.getActivity(), isRentalModeEnabled, false, "object details");

            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // Must run here rather than in onCreate because addCanisterListeners calls getView(),
        // which exists only after onCreateView.
        addCanisterListeners();

        setHasOptionsMenu(true); // since user voice actions item is here
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.reviews, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the UserVoice item is handled here; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_user_voice:
                // Still returns true without an activity, so the click counts as consumed.
                if (getActivity() != null) {
                    UserVoiceHelper.startUserVoice(getActivity(), getArguments().getString(EXTRA_TITLE));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        // Listeners are removed first, so no canister update can reach code that touches
        // mHeaderView after it is nulled below.
        removeCanisterListeners();

        mHeaderView.findViewById(R.id.leaveMyReview).setOnClickListener(null);
        View myRatingView = mHeaderView.findViewById(R.id.myRating);
        myRatingView.setOnClickListener(null);
        myRatingView.findViewById(R.id.shareButton).setOnClickListener(null);

        // mGridAdapter is created together with mAdapter, so checking one covers both.
        if (mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.onDestroy();
            mGridAdapter.setOnListClickListener(null);
        }
        // Drops the adapter from the list so the old view hierarchy keeps no reference to it.
        setListAdapter(null);
        mAdapter = null;
        mGridAdapter = null;
        mHeaderView = null;
        mMyReviewView = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // onDestroyView has already removed the listeners while this reference was still set.
        mReviewsActivity = null;
    }

    /**
     * Registers three listeners: the list adapter itself and the metadata listener on the server
     * canister, plus the own-review listener. The same instances must be passed to
     * removeCanisterListeners.
     */
    private void addCanisterListeners() {
        if (mAdapter == null) {
            ListView listView = (ListView) getView()
                    .findViewById(android.R.id.list);
            mAdapter = new ReviewsListAdapter(getActivity(),
                    mReviewsActivity.getServerReviewsPager());
            mAdapter.setListener(mAdapterListener);
            listView.setAdapter(
                    mGridAdapter = new ListGrid3ColumnsCanisterAdapter(listView, R.layout.listview_grid_3columns_review_item,
                            mAdapter));
            mGridAdapter.setOnListClickListener(mOnListClickListener);
        }

        mReviewsActivity.addServerReviewsCanisterListener(mAdapter);
        mReviewsActivity.addServerReviewsCanisterListener(mServerReviewsListener);
        mReviewsActivity.addMyReviewCanisterListener(mMyReviewListener);
    }

    private void removeCanisterListeners() {
        mReviewsActivity.removeServerReviewsCanisterListener(mAdapter);
        mReviewsActivity.removeServerReviewsCanisterListener(mServerReviewsListener);
        mReviewsActivity.removeMyReviewCanisterListener(mMyReviewListener);
    }


    private void onRefresh() {
        Log.d(LOG_TAG, "Refresh called");

        mReviewsActivity.refreshServerReviews();
    }

    /**
     * Opens the general settings screen through Settings.ACTION_SETTINGS, and only when an
     * activity is attached.
     */
    private void showWirelessSettings() {
        Activity context = getActivity();
        if (context != null) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            Log.e(LOG_TAG, "Wireless settings cannot be displayed since there is no an activity attached");
        }
    }

    private void showSendFeedback() {
        Activity context = getActivity();
        if (context != null) {
            UserVoiceHelper.startUserVoice(getActivity(), getArguments().getString(EXTRA_TITLE));
        } else {
            Log.e(LOG_TAG, "Send feedback cannot be displayed since there is no an activity attached");
        }

    }

    /**
     * Shows rate halved as the average, colours it, draws the stars and sets the plural count
     * text. For example, rate 7.4 with 12 ratings shows "3.7". Requires both the header and an
     * activity.
     */
    private void setHeader(float rate, int numberRates, boolean ifEmpty) {
        if (mHeaderView == null || getActivity() == null) {
            return;
        }

        // Reduces to: skip when ifEmpty is set and a rating is already shown. ifEmpty=true with
        // mCurrentRating 6.0 returns; with mCurrentRating 0 it writes.
        if (ifEmpty && !(ifEmpty && mCurrentRating == 0)) {
            return;
        }
        mCurrentRating = rate;

        TextView rateValueTv = (TextView) mHeaderView.findViewById(R.id.rateValue);
        rateValueTv.setText(Float.toString(rate / 2));
        rateValueTv.setTextColor(getActivity().getResources().getColor(R.color.rate_rating_value));

        setStars(rate);

        TextView rateNumbersTv = (TextView) mHeaderView.findViewById(R.id.rateNumbers);
        rateNumbersTv.setVisibility(View.VISIBLE);
        // numberRates is passed both as plural quantity and as format argument, so the count
        // appears inside the chosen plural text.
        String ratingText = getActivity().getResources().getQuantityString(R.plurals.rating_numbers, numberRates, numberRates);
        rateNumbersTv.setText(ratingText);
    }

    /**
     * Maps the rounded rate onto five stars of two units each. Star k is hidden unless rounded >
     * 2k-2, and it is full when rounded > 2k-1, half otherwise. For example, 7.4 rounds to 7:
     * stars 1 to 3 are full, star 4 is half and star 5 is hidden. Below 0.5 all stars are hidden.
     */
    private void setStars(float rate) {

        if (mHeaderView == null) {
            return;
        }

        // Math.round rounds halves up, so 6.5 becomes 7 and adds a half star.
        int rounded = Math.round(rate);

        TextView star1Tv = (TextView) mHeaderView.findViewById(R.id.star1);

        if (rounded > 0) {
            star1Tv.setVisibility(View.VISIBLE);
            if (rounded > 1) {
                star1Tv.setText(R.string.icon_star);
            } else {
                star1Tv.setText(R.string.icon_half_star);
            }
        } else {
            star1Tv.setVisibility(View.GONE);
        }

        TextView star2Tv = (TextView) mHeaderView.findViewById(R.id.star2);

        if (rounded > 2) {
            star2Tv.setVisibility(View.VISIBLE);
            if (rounded > 3) {
                star2Tv.setText(R.string.icon_star);
            } else {
                star2Tv.setText(R.string.icon_half_star);
            }
        } else {
            star2Tv.setVisibility(View.GONE);
        }

        TextView star3Tv = (TextView) mHeaderView.findViewById(R.id.star3);

        if (rounded > 4) {
            star3Tv.setVisibility(View.VISIBLE);
            if (rounded > 5) {
                star3Tv.setText(R.string.icon_star);
            } else {
                star3Tv.setText(R.string.icon_half_star);
            }
        } else {
            star3Tv.setVisibility(View.GONE);
        }

        TextView star4Tv = (TextView) mHeaderView.findViewById(R.id.star4);

        if (rounded > 6) {
            star4Tv.setVisibility(View.VISIBLE);
            if (rounded > 7) {
                star4Tv.setText(R.string.icon_star);
            } else {
                star4Tv.setText(R.string.icon_half_star);
            }
        } else {
            star4Tv.setVisibility(View.GONE);
        }

        TextView star5Tv = (TextView) mHeaderView.findViewById(R.id.star5);

        if (rounded > 8) {
            star5Tv.setVisibility(View.VISIBLE);
            if (rounded > 9) {
                star5Tv.setText(R.string.icon_star);
            } else {
                star5Tv.setText(R.string.icon_half_star);
            }
        } else {
            star5Tv.setVisibility(View.GONE);
        }
    }
}
