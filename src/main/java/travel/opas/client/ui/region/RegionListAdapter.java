/*
 * Presents a paged region list from a RegionListDataRootCanister as list rows. It can add an
 * optional header view at position 0, and one extra error row when the latest canister update
 * failed on its first page. getCount, getItemViewType, isEnabled and getView all account for these
 * extra rows, so they must stay in step with each other. The error state is set in
 * onCanisterUpdated and cleared by onCanisterInvalidated or clearError. The error row's buttons
 * forward clicks through the notify methods to a RegionListAdapterListener, and onDestroy detaches
 * those buttons and the listener.
 */
package travel.opas.client.ui.region;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.region.RegionListDataRootCanister;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.util.Log;

/**
 * The suppression covers the error-row inflations in getView, which pass a null parent.
 */
@SuppressLint("InflateParams")
public class RegionListAdapter extends AListDataRootCanisterAdapter<RegionListDataRootCanister> {

    private static final String LOG_TAG = RegionListAdapter.class.getSimpleName();

    // clang-format off
    private enum ErrorState {
        NO_ERROR,
        /**
         * Chosen when a first-page failure carries a tanker error whose code is 1; any other
         * first-page failure becomes UNKNOWN_ERROR.
         */
        NO_INTERNET_CONNECTION,
        UNKNOWN_ERROR
    }
    // clang-format on

    private View mHeaderView;
    private RegionListAdapterListener mListener;
    /**
     * Any value other than NO_ERROR adds exactly one row to getCount and turns every non-header
     * row into an error row.
     */
    private ErrorState mErrorState = ErrorState.NO_ERROR;

    /**
     * These hold the buttons of the most recently built error row so onDestroy can detach them;
     * each new error row overwrites them.
     */
    private TextView mOpenWirelessSettingsButton;
    private TextView mRefreshButton;
    private TextView mSendFeedbackButton;

    public RegionListAdapter(Context context, IPager pager) {
        super(context, 1, pager, R.layout.list_item_loading, false, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        boolean isHeaderAvailable = mHeaderView != null;

        // the header occupies the first row
        if (position == 0 && isHeaderAvailable) {
            return mHeaderView;
        }

        // The superclass gets the first chance to supply the row, and a non-null result is
        // returned unchanged. Only a null result falls through to the error or region row built
        // below.
        View v = super.getView(position, convertView, parent);

        if (v != null) {
            return v;
        }

        if (mErrorState != ErrorState.NO_ERROR) {

            switch (mErrorState) {
            case NO_INTERNET_CONNECTION: {
                v = mLayoutInflater.inflate(R.layout.fragment_explore_error_no_connection, null);
                mOpenWirelessSettingsButton = v.findViewById(R.id.open_wireless_settings_button);
                mOpenWirelessSettingsButton.setOnClickListener(new OpenWirelessSettingsListener());

                mRefreshButton = v.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());

                break;
            }
            case UNKNOWN_ERROR: {
                v = mLayoutInflater.inflate(R.layout.fragment_explore_error_unexpected, null);
                mRefreshButton = v.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());

                mSendFeedbackButton = v.findViewById(R.id.send_feedback_button);
                mSendFeedbackButton.setOnClickListener(new SendFeedbackClickListener());

                break;
            }
            default:
                // Unreachable while the outer check excludes NO_ERROR.
                throw new RuntimeException("Unexpected error state value " + mErrorState);
            }

            // The recycled view is not reused here, because the error row was inflated fresh. Its
            // old buttons are unhooked so the discarded row no longer forwards clicks to this
            // adapter.
            if (convertView != null) {
                View recycledView;
                recycledView = convertView.findViewById(R.id.refresh_button);
                if (recycledView != null) {
                    recycledView.setOnClickListener(null);
                }

                recycledView = convertView.findViewById(R.id.send_feedback_button);
                if (recycledView != null) {
                    recycledView.setOnClickListener(null);
                }

                recycledView = convertView.findViewById(R.id.open_wireless_settings_button);
                if (recycledView != null) {
                    recycledView.setOnClickListener(null);
                }
            }
        } else {
            RegionListAdapter.ViewHolder holder;
            // Error rows carry no tag, so a recycled view without a ViewHolder is not a region row
            // and a new one is inflated.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_region, parent, false);

                holder = new RegionListAdapter.ViewHolder();
                holder.title = convertView.findViewById(android.R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (RegionListAdapter.ViewHolder) convertView.getTag();
            }

            IDataRoot dataRoot = getDataRoot();

            // The header shifts data indexes by one. For example, list position 3 with a header
            // reads data element 2.
            if (isHeaderAvailable) {
                position--;
            }

            JsonElement value = dataRoot.getListElement(JsonElement.class, position);

            Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
            JsonArray contentArray = model.getMTGObjectContentArray(value);

            // Only the first content entry supplies the title. With no content array, the failure
            // is logged and the holder's text is left unchanged.
            if (contentArray != null) {
                String title = model.getContentTitle(contentArray.get(0));
                // update the view
                holder.title.setText(title);
            } else {
                Log.e(LOG_TAG, "Object content not found, uuid=" + model.getMTGObjectUuid(value));
            }

            return convertView;
        }

        // Reached only on the error path, with the freshly inflated error row.
        return v;
    }

    /**
     * Drops the button and listener references so the views and the listener are not held through
     * this adapter after teardown.
     */
    public void onDestroy() {
        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(null);
            mRefreshButton = null;
        }
        if (mOpenWirelessSettingsButton != null) {
            mOpenWirelessSettingsButton.setOnClickListener(null);
            mOpenWirelessSettingsButton = null;
        }
        if (mSendFeedbackButton != null) {
            mSendFeedbackButton.setOnClickListener(null);
            mSendFeedbackButton = null;
        }
        mListener = null;
    }

    @Override
    public int getCount() {
        // Adds the header and error rows to the data rows. For example, 0 data rows with a header
        // and an error gives 2, which shows the header and then the error row.
        return super.getCount() + (mHeaderView != null ? 1 : 0) + (mErrorState == ErrorState.NO_ERROR ? 0 : 1);
    }

    @Override
    public int getViewTypeCount() {
        // Reserves one extra view type for the error row.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        if (mErrorState != ErrorState.NO_ERROR) {
            if (position == 0 && mHeaderView != null) {
                return super.getItemViewType(position);
            } else {
                // While an error is set, every row other than the header reports type 2.
                return 2;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {

        // While an error is set, the error row cannot be selected; the header keeps the superclass
        // result.
        if (mErrorState != ErrorState.NO_ERROR) {
            if (position == 0 && mHeaderView != null) {
                return super.isEnabled(position);
            } else {
                return false;
            }
        }

        return super.isEnabled(position);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;

        // The row count and position offsets change with the header, so the list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle bundle) {
        // The error is reset before the superclass handles the invalidation, so any redraw it
        // triggers shows no error row.
        mErrorState = ErrorState.NO_ERROR;
        super.onCanisterInvalidated(canister, bundle);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, Bundle bundle) {
        RegionListDataRootCanister searchCanister = (RegionListDataRootCanister)canister;

        // A failure past the first page (offset > 0) keeps the list already loaded and only shows
        // a toast. A first-page failure replaces the content with an error row.
        if (searchCanister.getError() != null) {

            ISearchable searchable = (ISearchable)canister;

            if (searchable.getFirstPageOffset() > 0) {
                mErrorState = ErrorState.NO_ERROR;

                if (mContext != null) {
                    Toast.makeText(mContext, R.string.error_retrieving_data, Toast.LENGTH_SHORT).show();
                }
            } else {
                TankerError tankerError = searchCanister.getError().getTankerError();

                if (tankerError != null && tankerError.getErrorCode() == 1) {
                    mErrorState = ErrorState.NO_INTERNET_CONNECTION;
                } else {
                    mErrorState = ErrorState.UNKNOWN_ERROR;
                }
            }
        } else {
            mErrorState = ErrorState.NO_ERROR;
        }

        // The state is settled before the superclass runs, so the redraw it triggers sees the new
        // error state.
        super.onCanisterUpdated(canister, token, bundle);
    }

    /**
     * Notifies only on an actual change, which avoids needless redraws.
     */
    public void clearError() {
        if (mErrorState != ErrorState.NO_ERROR) {
            mErrorState = ErrorState.NO_ERROR;
            notifyDataSetChanged();
        }
    }

    public void setListener(RegionListAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Each notify method is a no-op when no listener is set, which includes any time after
     * onDestroy.
     */
    public void notifyOnRefresh() {
        if (mListener != null) {
            mListener.onRegionListAdapterRefresh(this);
        }
    }

    public void notifyOnWirelessSettings() {
        if (mListener != null) {
            mListener.onRegionListAdapterOpenWirelessSettings(this);
        }
    }

    public void notifyOnSendFeedback() {
        if (mListener != null) {
            mListener.onRegionListAdapterSendFeedback(this);
        }
    }

    public interface RegionListAdapterListener {
        void onRegionListAdapterRefresh(RegionListAdapter adapter);

        void onRegionListAdapterOpenWirelessSettings(RegionListAdapter adapter);

        void onRegionListAdapterSendFeedback(RegionListAdapter adapter);
    }

    // clang-format off
    private class ViewHolder {
      TextView title;
    }
    // clang-format on

    private class OpenWirelessSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            notifyOnWirelessSettings();
        }
    }

    /**
     * Attached to the refresh button on both error layouts.
     */
    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyOnRefresh();
        }
    }

    /**
     * Attached only to the unexpected-error layout.
     */
    private class SendFeedbackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyOnSendFeedback();
        }
    }
}
