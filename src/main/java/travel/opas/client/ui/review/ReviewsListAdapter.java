/*
 * Shows a paged list of user reviews, or in its place a single full-width row: a progress row
 * while the first load runs with nothing to show, an error panel when loading fails with no rows,
 * or a user-review-only row when the list is empty. The canister callbacks set mLoading and
 * mErrorState, and displayViewDirectly reads them. getCount, getItemViewType and getDirectView all
 * follow its answer. Clicks on error-panel buttons go through small inner listeners to the notify
 * methods, which forward them to the optional ReviewListAdapterListener. onDestroy detaches those
 * listeners and the adapter listener.
 */
package travel.opas.client.ui.review;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonReview;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.adapter.ListGridCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.util.Log;

/*
 * List adapter, containing reviews.
 */
public class ReviewsListAdapter extends AListDataRootCanisterAdapter<ListDataRootCanister> implements ListGridCanisterAdapter.IListGridCanisterWrappedAdapterExtension {

    private static final String LOG_TAG = ReviewsListAdapter.class.getSimpleName();

    /**
     * Set only while the data root is missing or empty, so the progress row appears only before
     * any review is present.
     */
    private boolean mLoading;
    /**
     * Reset to NO_ERROR on invalidation, on an update without error, and on an error whose first
     * page offset is above zero.
     */
    private ErrorState mErrorState = ErrorState.NO_ERROR;

    private ReviewListAdapterListener mListener;
    /**
     * Every error-panel button that is given a click listener is recorded here, so that
     * clearButtonListeners can detach them all later.
     */
    private LinkedList<View> mButtonViews = new LinkedList<>();

    /**
     * Output format for review dates: two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public ReviewsListAdapter(Context context, IPager pager) {
        // Hands the pager and the loading-row layout on to the base adapter.
        super(context, 1, pager, R.layout.list_item_loading, false, null);
    }

    @Override
    public boolean displayViewDirectly() {
        ListDataRootCanister canister = getAdapterData();

        // An error alone is not enough: the panel replaces the list only when there is also
        // nothing to show, so an error arriving with rows already loaded keeps the list on screen.
        boolean bDisplayDirectly = (mErrorState != ErrorState.NO_ERROR && (canister == null || !canister.hasData() || canister.getData().getListSize() == 0));
        bDisplayDirectly = bDisplayDirectly || mLoading;

        // Display directly when no reviews yet.
        bDisplayDirectly = bDisplayDirectly || (canister != null && canister.hasData() && canister.getData().getListSize() == 0);

        // Example: no error, not loading, and a canister holding zero reviews gives true, so
        // getCount returns 1 and getDirectView builds the user-review-only row.
        return bDisplayDirectly;
    }

    @Override
    public View getDirectView(ViewGroup parent, View convertView) {
        // The checks run in the same order as in displayViewDirectly: loading, then error, then
        // empty list.
        if (mLoading) {
            return mLayoutInflater.inflate(R.layout.list_item_progress, parent, false);
        } else if (mErrorState != ErrorState.NO_ERROR) {
            View view;
            int refreshButtonId = R.id.button_group_error_refresh;
            switch (mErrorState) {
                case NO_INTERNET_CONNECTION: {
                    // A recycled view may be an earlier error panel whose buttons still hold
                    // listeners. Those are detached, and a fresh panel is always inflated rather
                    // than reusing convertView.
                    if (convertView != null) {
                        View previousButtonSettings = convertView.findViewById(R.id.button_open_settings);
                        if (previousButtonSettings != null) {
                            previousButtonSettings.setOnClickListener(null);
                        }
                        View previousButtonRefresh = convertView.findViewById(refreshButtonId);
                        if (previousButtonRefresh != null) {
                            previousButtonRefresh.setOnClickListener(null);
                        }
                    }
                    view = mLayoutInflater.inflate(R.layout.fragment_explore_error_no_connection, parent, false);
                    view.findViewById(R.id.generic_error_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);

                    View buttonSettings = view.findViewById(R.id.button_open_settings);
                    buttonSettings.setOnClickListener(new OpenWirelessSettingsListener());
                    // Recorded so that onDestroy can detach this listener.
                    mButtonViews.add(buttonSettings);

                    View buttonRefresh = view.findViewById(refreshButtonId);
                    buttonRefresh.setOnClickListener(new RefreshClickListener());
                    mButtonViews.add(buttonRefresh);

                    break;
                }

                case UNKNOWN_ERROR: {
                    if (convertView != null) {
                        View previousButtonRefresh = convertView.findViewById(refreshButtonId);
                        if (previousButtonRefresh != null) {
                            previousButtonRefresh.setOnClickListener(null);
                        }
                        View previousButtonFeedback = convertView.findViewById(R.id.button_send_feedback);
                        if (previousButtonFeedback != null) {
                            previousButtonFeedback.setOnClickListener(null);
                        }
                    }
                    view = mLayoutInflater.inflate(R.layout.fragment_explore_error_unexpected, parent, false);
                    view.findViewById(R.id.generic_error_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);

                    View buttonRefresh = view.findViewById(refreshButtonId);
                    buttonRefresh.setOnClickListener(new RefreshClickListener());
                    mButtonViews.add(buttonRefresh);

                    View buttonFeedback = view.findViewById(R.id.button_send_feedback);
                    buttonFeedback.setOnClickListener(new SendFeedbackClickListener());
                    mButtonViews.add(buttonFeedback);

                    break;
                }

                default:
                    // NO_ERROR cannot reach this switch because of the enclosing else-if, so only
                    // an enum value added later would land here.
                    throw new RuntimeException("Unexpected error state value " + mErrorState);
            }
            return view;
        } else {
            ListDataRootCanister canister = getAdapterData();
            if (canister != null && canister.hasData() && canister.getData().getListSize() == 0) {
                return mLayoutInflater.inflate(R.layout.list_item_user_review_only, parent, false);
            }
            // Reached only if this is called while displayViewDirectly would return false.
            throw new RuntimeException("Unexpected state");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // Check the base view
        if ((view = super.getView(position, convertView, parent)) != null) {
            return view;

        } else {

            ViewHolder holder;

            // Only a view tagged with a ViewHolder is reused. Progress rows, error panels and
            // empty-list rows carry no such tag, so they are replaced by a freshly inflated review
            // row.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_review, parent, false);
                holder = new ViewHolder();

                holder.mReviewerName = (TextView) convertView.findViewById(android.R.id.title);
                holder.mReview = (TextView) convertView.findViewById(R.id.user_text);
                holder.mDate = (TextView) convertView.findViewById(R.id.date);
                holder.mStars = (ViewGroup) convertView.findViewById(R.id.stars);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row rebuilds a JsonReview from the raw list element at this position, using the
            // data root's model after ensuring it is Model1_2.
            JsonElement el = getDataRoot().getListElement(JsonElement.class, position);
            Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
            JsonReview review = new JsonReview(el, model);

            String reviewerName = review.getReviewerName();
            String text = review.getText();
            String date = review.getDate();
            int rating = review.getRating();

            if (reviewerName != null) {
                holder.mReviewerName.setText(reviewerName);
            } else {
                // A review without a name is shown under the default reviewer name string.
                holder.mReviewerName.setText(mContext.getText(R.string.dlg_review_default_name));
            }

            if (text != null) {
                holder.mReview.setVisibility(View.VISIBLE);
                holder.mReview.setText(text);
            } else {
                // INVISIBLE rather than GONE keeps the row height the same whether or not the
                // review has text.
                holder.mReview.setVisibility(View.INVISIBLE);
            }

            if (date != null) {
                holder.mDate.setVisibility(View.VISIBLE);
                try {
                    // Incoming dates are expected as year-month-day, a T, hours, minutes and
                    // seconds, then a literal Z. They are reformatted with mDateFormat.
                    SimpleDateFormat inDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    Date parsed = inDF.parse(date);
                    holder.mDate.setText(mDateFormat.format(parsed));
                } catch (ParseException e) {
                    // On a parse failure the error is logged and the date view keeps whatever text
                    // it already had.
                    Log.e(LOG_TAG, e);
                }
            } else {
                holder.mDate.setVisibility(View.INVISIBLE);
            }

            // The numeric rating is turned into up to five star icons by setRate.
            setRate(holder.mStars, rating);

            return convertView;
        }
    }

    /**
     * Caches the four child views of a review row, so a recycled row is rebound without looking
     * them up again.
     */
    private class ViewHolder {
        TextView mReviewerName;
        TextView mReview;
        TextView mDate;
        ViewGroup mStars;
    }

    /**
     * Reads rating on a scale where each unit is half a star. Star k is shown when rating is above
     * 2k-2, and it is full when rating is above 2k-1, otherwise half. Example: rating 7 gives
     * stars 1 to 3 full (7 is above 1, 3 and 5), star 4 half (above 6 but not above 7), and star 5
     * gone. A rating of 0 or less hides all five; above 10 still shows five full stars.
     */
    private void setRate(ViewGroup stars, int rating) {

        TextView star1 = (TextView) stars.findViewById(R.id.star1);
        if (rating > 0) {
            star1.setVisibility(View.VISIBLE);
            if (rating > 1) {
                star1.setText(R.string.icon_star);
            } else {
                star1.setText(R.string.icon_half_star);
            }
        } else {
            star1.setVisibility(View.GONE);
        }

        TextView star2 = (TextView) stars.findViewById(R.id.star2);
        if (rating > 2) {
            star2.setVisibility(View.VISIBLE);
            if (rating > 3) {
                star2.setText(R.string.icon_star);
            } else {
                star2.setText(R.string.icon_half_star);
            }
        } else {
            star2.setVisibility(View.GONE);
        }

        TextView star3 = (TextView) stars.findViewById(R.id.star3);
        if (rating > 4) {
            star3.setVisibility(View.VISIBLE);
            if (rating > 5) {
                star3.setText(R.string.icon_star);
            } else {
                star3.setText(R.string.icon_half_star);
            }
        } else {
            star3.setVisibility(View.GONE);
        }

        TextView star4 = (TextView) stars.findViewById(R.id.star4);
        if (rating > 6) {
            star4.setVisibility(View.VISIBLE);
            if (rating > 7) {
                star4.setText(R.string.icon_star);
            } else {
                star4.setText(R.string.icon_half_star);
            }
        } else {
            star4.setVisibility(View.GONE);
        }

        TextView star5 = (TextView) stars.findViewById(R.id.star5);
        if (rating > 8) {
            star5.setVisibility(View.VISIBLE);
            if (rating > 9) {
                star5.setText(R.string.icon_star);
            } else {
                star5.setText(R.string.icon_half_star);
            }
        } else {
            star5.setVisibility(View.GONE);
        }
    }


    /**
     * Releases the button listeners and the adapter listener;
     * should be called when this adapter is not needed anymore.
     */
    public void onDestroy() {
        // Detaches the panel buttons first, then drops the adapter listener, so later clicks reach
        // nobody.
        clearButtonListeners();
        mListener = null;
    }

    private void clearButtonListeners() {
        // Clears every listener recorded since the last clear, then empties the list so the views
        // are no longer referenced here.
        for (View button : mButtonViews) {
            button.setOnClickListener(null);
        }
        mButtonViews.clear();
    }

    /*
     * Add two extra view types here for the error and loading cases
     */
    @Override
    public int getViewTypeCount() {
        // The two extra types are the values 2 (error panel) and 3 (progress row) that
        // getItemViewType returns.
        return super.getViewTypeCount() + 2;
    }

    // Result is 1 if a view is displayed directly, otherwise super.getCount()
    @Override
    public int getCount() {
        // Any direct view, whether progress, error or empty list, fills the whole list as one row.
        if (displayViewDirectly()) {
            return 1;
        } else {
            return super.getCount();
        }
    }

    // To get the appropriate view type for view-by-view basis.
    @Override
    public int getItemViewType(int position) {
        // Loading is checked before error, as in getDirectView. The empty-list row is not given
        // its own type here, so it falls through to the base class's type.
        if (mLoading && displayViewDirectly()) {
            return 3;
        } else if (mErrorState != ErrorState.NO_ERROR && displayViewDirectly()) {
            return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle bundle) {
        // The error is cleared before the base class handles invalidation, so a reload does not
        // start from the old error panel.
        mErrorState = ErrorState.NO_ERROR;
        super.onCanisterInvalidated(canister, bundle);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, Bundle bundle) {
        // Set the error state value
        Canister certainCanister = (ListDataRootCanister) canister;
        // The cast assumes this adapter is only attached to list data root canisters.
        if (certainCanister.getError() != null) {
            int firstOffset = ((IPageable) canister).getFirstPageOffset();
            // When the first page offset is above zero, no error state is kept and only a short
            // toast is shown, so the rows already present stay visible.
            if (firstOffset > 0) {
                mErrorState = ErrorState.NO_ERROR;
                Toast.makeText(mContext, R.string.error_retrieving_data, Toast.LENGTH_SHORT).show();
            } else {
                // The canister error is cast to MTGObjectExError to reach its TankerError. A null
                // TankerError is treated as an unknown error.
                TankerError tankerError = ((MTGObjectExError) certainCanister.getError()).getTankerError();
                // Error code 1 means there is no internet connection
                if (tankerError != null && tankerError.getErrorCode() == 1) {
                    mErrorState = ErrorState.NO_INTERNET_CONNECTION;
                } else {
                    mErrorState = ErrorState.UNKNOWN_ERROR;
                }
            }
        } else {
            mErrorState = ErrorState.NO_ERROR;
        }
        // The error state has already been updated by the time the base class handles the update.
        super.onCanisterUpdated(canister, token, bundle);
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean loading, Bundle bundle) {
        super.onCanisterLoading(canister, loading, bundle);
        IDataRoot dataRoot = getDataRoot();

        // Loading is tracked only while there are no rows. Loading more reviews onto a non-empty
        // list leaves the list in place instead of switching to the progress row. The notify call
        // makes the list ask for its count and view types again.
        if (dataRoot == null || dataRoot.getListSize() == 0) {
            mLoading = loading;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list view that not every row is enabled, since direct views such as the error
        // panel share the list with review rows.
        return false;
    }

    /** Error states of this adapter's data */
    private enum ErrorState {
        /** No error. */
        NO_ERROR,
        /** No Internet connection. */
        NO_INTERNET_CONNECTION,
        /** Any other error. */
        UNKNOWN_ERROR
    }

    /**
     * Callbacks for the error-panel buttons. Each one receives the adapter that raised it.
     */
    public interface ReviewListAdapterListener {

        void onReviewListAdapterRefresh(ReviewsListAdapter adapter);

        void onReviewListAdapterOpenWirelessSettings(ReviewsListAdapter adapter);

        void onReviewListAdapterSendFeedback(ReviewsListAdapter adapter);
    }

    /**
     * The listener may be null, and onDestroy sets it back to null; the notify methods then do
     * nothing.
     */
    public void setListener(ReviewListAdapterListener listener) {
        mListener = listener;
    }

    // ---------------------------------------------------------------------------------------------
    // Error panel button listeners

    /** Click listener, triggering reload of data. */
    private class RefreshClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            notifyOnRefresh();
        }
    }

    /** Click listener, triggering opening the wireless settings. */
    private class OpenWirelessSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            notifyOnWirelessSettings();
        }
    }

    /** Click listener, triggering sending of feedback. */
    private class SendFeedbackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            notifyOnSendFeedback();
        }
    }

    public void notifyOnRefresh() {
        // The click is forwarded only while a listener is set, so clicks after onDestroy are
        // ignored.
        if (mListener != null) {
            mListener.onReviewListAdapterRefresh(this);
        }
    }

    public void notifyOnWirelessSettings() {
        if (mListener != null) {
            mListener.onReviewListAdapterOpenWirelessSettings(this);
        }
    }

    public void notifyOnSendFeedback() {
        if (mListener != null) {
            mListener.onReviewListAdapterSendFeedback(this);
        }
    }
}
