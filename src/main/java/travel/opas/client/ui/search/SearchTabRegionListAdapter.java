/*
 * Backs a RecyclerView that lists countries from the countries pager and lets one country at a
 * time expand into a nested list of its cities, which are loaded through a second pager.
 * ExpandableDataManager translates flat adapter positions into country and city indexes.
 * CitiesCanisterListener tracks the cities canister and feeds count changes back into that
 * manager, which issues the matching insert, remove and change notifications. A failed first page
 * of countries turns every row into a full error view whose buttons call back into a
 * RegionListAdapterListener. Country expansion and region clicks are reported through
 * CountrySelectionListener and RegionClickListener.
 */
package travel.opas.client.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.region.RegionListDataRootCanister;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

/**
 * The nested rows of the expanded country sit directly after that country's row: first an
 * all-country row, then the loaded cities, then a trailing row while loading continues or more
 * pages remain.
 */
@SuppressLint("InflateParams")
public class SearchTabRegionListAdapter
        extends
        AListDataRootCanisterRecyclerAdapter<RegionListDataRootCanister> {

    private final static String LOG_TAG = SearchTabRegionListAdapter.class.getSimpleName();

    // View types of this adapter, in addition to the ones of the base adapter
    private static final int VIEW_TYPE_ERROR = 5;
    /**
     * Values 6 to 11 are returned only for rows whose base view type is 0, and onCreateViewHolder
     * reaches them only after the base adapter returned no holder.
     */
    private static final int VIEW_TYPE_COUNTRY = 6;
    private static final int VIEW_TYPE_CITY = 7;
    private static final int VIEW_TYPE_CITY_FIRST = 8;
    private static final int VIEW_TYPE_CITY_LAST = 9;
    private static final int VIEW_TYPE_CITY_LOADING = 10;
    private static final int VIEW_TYPE_CITY_ERROR = 11;

    /**
     * While this is not NO_ERROR, getItemViewType reports the error type for every position and
     * getItemCount adds one row.
     */
    private ErrorState mErrorState = ErrorState.NO_ERROR;

    private CitiesCanisterListener mCitiesCanisterListener = new CitiesCanisterListener();
    /**
     * Installed as the base adapter's item click listener in the constructor, so it decides
     * whether a click expands, collapses or selects.
     */
    private ExpandableDataManager mExpandableDataManager = new ExpandableDataManager();
    private RegionClickListener mRegionClickListener;
    private RegionListAdapterListener mListener;
    /**
     * Title of the expanded country, read from its first content entry when the country is
     * selected; it fills the all-country row and that row's statistic.
     */
    private String mExpandedCountryName;

    private IPager mCitiesPager;
    /**
     * Buttons of the most recently created error view, kept so onDestroy can drop their click
     * listeners.
     */
    private TextView mOpenWirelessSettingsButton;
    private TextView mRefreshButton;
    private TextView mSendFeedbackButton;
    /**
     * Main-looper handler used to run cities loading callbacks on the UI thread before
     * RecyclerView is notified.
     */
    private Handler mUiThreadHandler;
    private CountrySelectionListener mCountryListener;

    /**
     * The countries pager goes to the base adapter; the cities pager is kept for the paging that
     * the loading and error rows trigger.
     */
    SearchTabRegionListAdapter(final Context context, final IPager countriesPager, final IPager citiesPager, final RegionClickListener regionClickListener) {
        super(context, countriesPager, R.layout.list_item_loading, null, null, null);
        mItemClickListener = mExpandableDataManager;
        mRegionClickListener = regionClickListener;
        mCitiesPager = citiesPager;
        mUiThreadHandler = new Handler(context.getMainLooper());
        mCitiesPager.setPageMode(1);
    }

    public void setCountrySelectionListener(final CountrySelectionListener listener) {
        mCountryListener = listener;
    }

    public void removeCountrySelectionListener() {
        mCountryListener = null;
    }

    /**
     * Callers attach this to the cities canister; once attached, the listener keeps that canister
     * as the source of city rows.
     */
    public ICanisterListener getCitiesCanisterListener() {
        return mCitiesCanisterListener;
    }

    /**
     * Every row becomes an error row while an error state is set. Otherwise the base type is
     * looked up at the country index, so rows after the expanded country map back to their
     * country. A base type of 0 means a list row and is refined into a country or city type; any
     * other base type is returned unchanged.
     */
    @Override
    public int getItemViewType(final int position) {
        if (mErrorState != ErrorState.NO_ERROR) {
            Log.w(LOG_TAG, "Returning error view type");
            return VIEW_TYPE_ERROR;
        }
        final int basicViewType = super.getItemViewType(mExpandableDataManager.getCountryPosition(position));
        if (basicViewType == 0) {
            return getRegionViewType(position);
        }
        return basicViewType;
    }

    /**
     * Example with the country expanded at position 2 and a nested count of 5 (all-country row,
     * three cities, trailing row): position 3 gives CITY_FIRST, positions 4 to 6 give CITY, and
     * position 7 gives the trailing type.
     */
    private int getRegionViewType(final int position) {

        if (mExpandableDataManager.isNestedItem(position)) {
            if (mExpandableDataManager.getCityPosition(position) == 0) {
                return VIEW_TYPE_CITY_FIRST;
            }

            // The last nested row shows the error row when the cities load failed, and the loading
            // row while loading or while more pages remain; otherwise it is a normal last city
            // row.
            if (mExpandableDataManager.getCityPosition(position) == mExpandableDataManager.getNestedItemsCount() - 1) {
                if (mCitiesCanisterListener.mDataErrorRequired) {
                    return VIEW_TYPE_CITY_ERROR;
                } else if (mCitiesCanisterListener.isLoading() || mCitiesCanisterListener.mDataLoadingRequired) {
                    return VIEW_TYPE_CITY_LOADING;
                } else {
                    return VIEW_TYPE_CITY_LAST;
                }
            } else {
                return VIEW_TYPE_CITY;
            }
        } else {
            return VIEW_TYPE_COUNTRY;
        }
    }

    /**
     * The base adapter is asked first. Only a null result falls through to this adapter's own
     * types, and an unknown type still returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Log.i(LOG_TAG, "onCreateViewHolder called for view type %d", viewType);

        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            switch (viewType) {
                // Now handle our special viewtypes
                case VIEW_TYPE_ERROR: {
                    if (mErrorState == ErrorState.NO_ERROR)
                    {
                        throw new RuntimeException("Requesting error view when there are no errors " + mErrorState);
                    }
                    // NO_INTERNET_CONNECTION and UNKNOWN_ERROR get different layouts with
                    // different buttons; any other state throws.
                    switch (mErrorState) {
                        case NO_INTERNET_CONNECTION:
                            holder = new ErrorConnectionViewHolder(
                                    mLayoutInflater.inflate(R.layout.fragment_explore_error_no_connection, parent, false));
                            break;
                        case UNKNOWN_ERROR:
                            holder = new ErrorUnknownViewHolder(mLayoutInflater.inflate(R.layout.fragment_explore_error_unexpected, parent, false));
                            break;
                        default:
                            throw new RuntimeException("Unexpected error state value " + mErrorState);
                    }
                    break;
                }
                case VIEW_TYPE_COUNTRY:
                    holder = new CountryViewHolder(mLayoutInflater.inflate(R.layout.list_item_region, parent, false));
                    break;
                case VIEW_TYPE_CITY_LAST:
                    Log.i(LOG_TAG, "Showing the last city");
                    holder = new CityViewHolder(mLayoutInflater.inflate(R.layout.list_item_region_city_last, parent, false));
                    break;
                case VIEW_TYPE_CITY_FIRST:
                    holder = new CityViewHolder(mLayoutInflater.inflate(R.layout.list_item_region_city_first, parent, false));
                    break;
                case VIEW_TYPE_CITY:
                    holder = new CityViewHolder(mLayoutInflater.inflate(R.layout.list_item_region_city, parent, false));
                    break;
                case VIEW_TYPE_CITY_LOADING:
                    holder = new CityLoadingViewHolder(mLayoutInflater.inflate(R.layout.list_item_region_city_loading, parent, false));
                    break;
                case VIEW_TYPE_CITY_ERROR:
                    holder = new CityErrorViewHolder(mLayoutInflater.inflate(R.layout.list_item_region_city_error, parent, false));
                    break;
                default:
                    break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        Log.v(LOG_TAG, "ViewHolder is being bound for position %d", position);
        // Country rows are bound from the country index, so in the example above position 8 binds
        // country 3.
        if (holder instanceof CountryViewHolder) {
            final int correctedPosition = mExpandableDataManager.getCountryPosition(position);
            Log.v(LOG_TAG, "Country position from %d to %d", position, correctedPosition);
            ((CountryViewHolder) holder).setData(getItemAs(JsonElement.class, correctedPosition));

        } else if (holder instanceof CityViewHolder) {
            // City row 0 is the all-country row; city row n binds loaded city n - 1.
            final int postitionInExpandedCountry = mExpandableDataManager.getCityPosition(position);
            if (postitionInExpandedCountry < 0) {
                Log.e(LOG_TAG, "City position is negative");
            }
            if (postitionInExpandedCountry == 0) {
                ((CityViewHolder) holder).setData(mContext.getString(R.string.region_all_country, mExpandedCountryName));
            } else {
                // The trailing loading/error item holds no city
                final int dataManagerCountOfCities = mExpandableDataManager.getNestedItemsCount() - (mCitiesCanisterListener.isLoading()
                        || mCitiesCanisterListener.mDataLoadingRequired || mCitiesCanisterListener.mDataErrorRequired ? 1 : 0);
                // With three cities loaded and loading on, the nested count of 5 minus 1 gives 4,
                // so city rows 1 to 3 bind list elements 0 to 2.
                if (postitionInExpandedCountry < dataManagerCountOfCities) {
                    ((CityViewHolder) holder).setData(mCitiesCanisterListener.mData.getData().getListElement(JsonElement.class,
                            postitionInExpandedCountry - 1));
                } else {
                    Log.e(LOG_TAG, "Unknown holder at position %d", position);
                }

            }
        } else if (holder instanceof CityLoadingViewHolder) {
            // This loading happens in cities paging mode
            if (mCitiesPager.hasNextPage()) {
                // Binding the trailing loading row is what asks for the next page of cities, so
                // scrolling it into view drives paging; the base bind has already run above.
                mCitiesPager.requestNextPage();
            } else {
                Log.e(LOG_TAG, "All cities has been loaded");
            }
        }
    }

    /**
     * Nested rows count only when the base adapter reports rows. Example: 10 base rows and a
     * nested count of 5 give 15, and an error state adds one more row. With 0 base rows the nested
     * count is ignored.
     */
    @Override
    public int getItemCount() {
        final int superCount = super.getItemCount();
        // Countries, the nested items of the expanded country and the error view
        final int count = superCount + ((superCount > 0) ? mExpandableDataManager.getNestedItemsCount() : 0) + (mErrorState != ErrorState.NO_ERROR ? 1: 0);
        // Logged because nested rows are never counted without base rows, so a nonzero nested
        // count here would be silently dropped.
        if (superCount == 0 && mExpandableDataManager.getNestedItemsCount() > 0) {
            Log.e(LOG_TAG, "Nested count is greater than zero while items count is zero!");
        }
        return count;
    }
    
    /**
     * Clears the error-view button listeners, releases the cities canister reference and drops
     * every callback, so none of them is called after this.
     */
    public void onDestroy() {
        if (mRefreshButton != null)
        {
            mRefreshButton.setOnClickListener(null);
            mRefreshButton = null;
        }
        if (mOpenWirelessSettingsButton != null)
        {
            mOpenWirelessSettingsButton.setOnClickListener(null);
            mOpenWirelessSettingsButton = null;
        }
        if (mSendFeedbackButton != null)
        {
            mSendFeedbackButton.setOnClickListener(null);
            mSendFeedbackButton = null;
        }
        mCitiesCanisterListener.destroy();
        mCitiesPager = null;
        mRegionClickListener = null;
        mCountryListener = null;
        mListener = null;
    }

    /**
     * The error is cleared and the country collapsed before the base handling, so view types and
     * counts no longer report an error row or nested cities when the base adapter reacts.
     */
    @Override
    public void onCanisterInvalidated(final ICanister canister, final Bundle extras) {
        mErrorState = ErrorState.NO_ERROR;
        if (mExpandableDataManager != null)
        {
            mExpandableDataManager.collapse();
        }
        super.onCanisterInvalidated(canister, extras);
    }

    /**
     * A failed later page (first page offset above 0) keeps the rows already shown and only shows
     * a toast, while a failed first page switches to a full error view. The state is set before
     * the base adapter handles the update, so counts and view types already reflect it.
     */
    @Override
    public void onCanisterUpdated(final ICanister canister, final long token, final Bundle extras) {
        final RegionListDataRootCanister countryCanister = (RegionListDataRootCanister) canister;
        if (countryCanister.getError() != null) {
            if (((ISearchable) canister).getFirstPageOffset() > 0) {
                // Showing the toast
                mErrorState = ErrorState.NO_ERROR;
                if (mContext != null) {
                    Toast.makeText(mContext, R.string.error_retrieving_data, Toast.LENGTH_SHORT).show();
                }
            } else {
                final TankerError error = countryCanister.getError().getTankerError();
                // Tanker error code 1 selects the no-connection view with its wireless settings
                // button; any other code, or no tanker error, selects the unknown-error view.
                if (error != null && error.getErrorCode() == 1) {
                    mErrorState = ErrorState.NO_INTERNET_CONNECTION;
                } else {
                    mErrorState = ErrorState.UNKNOWN_ERROR;
                }
            }
        } else {
            Log.i("SearchTabFragment", "Adapter got canister updated");
            mErrorState = ErrorState.NO_ERROR;
        }
        super.onCanisterUpdated(canister, token, extras);
    }

    public void setListener(final RegionListAdapterListener listener) {
        this.mListener = listener;
    }

    private void notifyOnRefresh() {
        if (mListener != null) {
            mListener.onRegionListAdapterRefresh(this);
        }
    }

    private void notifyOnWirelessSettings() {
        if (mListener != null) {
            mListener.onRegionListAdapterOpenWirelessSettings(this);
        }
    }

    private void notifyOnSendFeedback() {
        if (mListener != null) {
            mListener.onRegionListAdapterSendFeedback(this);
        }
    }

    /**
     * Does nothing without a country listener or a data root, and in that case
     * mExpandedCountryName keeps its earlier value. Otherwise it stores the country title for the
     * all-country row, passes the country uuid on and records a statistic.
     */
    private void notifyOnCountrySelected(final int position) {

        if (mCountryListener != null && getDataRoot() != null) {
            final JsonElement countryData = getDataRoot().getListElement(JsonElement.class, position);
            final Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
            mExpandedCountryName = model.getContentTitle(model.getMTGObjectContentArray(countryData).get(0));
            final String uuid = model.getMTGObjectUuid(countryData);
            mCountryListener.onCountrySelected(uuid);
            StatisticHelper.onSearchRegionSelection(mContext, mExpandedCountryName);
        }
    }

    private void notifyOnCountryUnselected() {
        if (mCountryListener != null) {
            mCountryListener.onCountryUnselected();
        }
    }

    /**
     * cityPosition is the row index inside the expanded country: 0 reports the whole country built
     * from the country element, and any other value reports city cityPosition - 1 from the cities
     * canister. Both cases use the countries data root's model.
     */
    private void notifyOnRegionSelected(final int countryPosition, final int cityPosition) {
        if (mRegionClickListener != null) {
            if (cityPosition == 0) {
                final JsonElement countryData = getDataRoot().getListElement(JsonElement.class, countryPosition);
                final Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
                mRegionClickListener.onAllCitiesItemClick(IMTGObjectUtils.createRegionData(mContext, model, countryData));
                StatisticHelper.onSearchRegionSelection(mContext, mContext.getString(R.string.region_all_country, mExpandedCountryName));
            } else {

                // The offset matches binding, because row 0 is the all-country entry and not a
                // city.
                final JsonElement cityData = mCitiesCanisterListener.mData.getData().getListElement(JsonElement.class, cityPosition - 1);
                final Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
                mRegionClickListener.onCityItemClick(IMTGObjectUtils.createRegionData(mContext, model, cityData));

                final JsonArray content = model.getMTGObjectContentArray(cityData);
                StatisticHelper.onSearchRegionSelection(mContext, model.getContentTitle(content.get(0)));
            }
        }
    }

    private DataRootCanister getCitiesData() {
        return mCitiesCanisterListener.mData;
    }

    /**
     * Only logs when no cities canister has been attached. Invalidating makes the nested count 0,
     * because both count methods treat an invalidated canister as empty.
     */
    private void invalidateCities() {
        if (mCitiesCanisterListener.mData != null) {
            mCitiesCanisterListener.mData.cancelRequest();
            mCitiesCanisterListener.mData.invalidate(null);
        } else {
            Log.w(LOG_TAG, "Attempted to invalidate cities when cities canister is null");
        }
    }

    /**
     * Selects the full-page error row; only the two error values have layouts.
     */
    private enum ErrorState {
        NO_ERROR, NO_INTERNET_CONNECTION, UNKNOWN_ERROR
    }

    /**
     * Callbacks for region clicks
     */
    public interface RegionClickListener {
        void onAllCitiesItemClick(RegionData data);

        void onCityItemClick(RegionData data);
    }

    /**
     * Use this to be notified on the adapter events.
     */
    public interface RegionListAdapterListener {
        void onRegionListAdapterRefresh(SearchTabRegionListAdapter adapter);

        void onRegionListAdapterOpenWirelessSettings(SearchTabRegionListAdapter adapter);

        void onRegionListAdapterSendFeedback(SearchTabRegionListAdapter adapter);
    }

    /**
     * Reports which country is expanded, by its uuid. Expanding another country first reports an
     * unselection through collapse and then the new selection.
     */
    public interface CountrySelectionListener {

        void onCountrySelected(String uuid);

        void onCountryUnselected();
    }

    /**
     * Keeps at most one expanded country. mExpandedPosition is both that country's flat row and
     * its country index, because rows before it are never nested, so the two coincide.
     */
    private class ExpandableDataManager implements AListDataRootCanisterRecyclerAdapter.ItemClickListener {

        // Position of the expanded country
        private int mExpandedPosition;
        /**
         * The other methods check both this flag and mExpandedPosition >= 0 before treating any
         * row as nested.
         */
        private boolean mIsExpanded = false;

        /**
         * Last nested count sent to RecyclerView. onDataSetChange reads it as the count
         * RecyclerView currently shows and updates it after each diff.
         */
        private int mPrevNestedCount = 0;

        /**
         * Diffs the nested count against the count last sent to RecyclerView and issues the
         * matching notifications. The count here depends only on the cities canister state, not on
         * mIsExpanded, so after a collapse it is the invalidated cities canister that brings it to
         * 0.
         */
        private void onDataSetChange() {
            final Canister citiesCanister = getCitiesData();
            final int previousNestedCount = mPrevNestedCount;
            int newNestedCount = 0;
            // A missing canister, an idle and empty one, or an invalidated one contributes no
            // nested rows.
            if (citiesCanister != null && (citiesCanister.isLoading() || citiesCanister.getData() != null) && !citiesCanister.isInvalidated()) {
                // Count all the loaded cities
                final int cityCount = citiesCanister.getData() != null ? ((IDataRoot) citiesCanister.getData()).getListSize() : 0;
                // Now we need extra room for "view all item" and "loading" item
                newNestedCount = 1 + cityCount + ((mCitiesCanisterListener.isLoading() || mCitiesCanisterListener.mDataLoadingRequired) ? 1 : 0);
            }
            Log.v(LOG_TAG, "Cities DataSetChange from %d to %d", previousNestedCount, newNestedCount);
            // Stored before notifying, so the next call diffs against the count just announced.
            mPrevNestedCount = newNestedCount;
            // We always need to repaint the parent
            notifyItemChanged(mExpandedPosition);
            // Example with the country at row 2: growing from 2 to 5 changes row 4, the old
            // trailing row, and inserts 3 rows from row 5, while shrinking from 5 to 0 removes 5
            // rows from row 3.
            if (newNestedCount > previousNestedCount) {
                // If we have new cities, let's repaint the loading/error view
                notifyItemChanged(mExpandedPosition + previousNestedCount);
                // Now insert the new cities
                notifyItemRangeInserted(mExpandedPosition + previousNestedCount + 1, newNestedCount - previousNestedCount);
                Log.v(LOG_TAG, "Cities DataSetChange - inserting %d items from %d", newNestedCount - previousNestedCount,
                        mExpandedPosition + previousNestedCount + 1);
            } else if (newNestedCount < previousNestedCount) {
                // Remove the extra cities
                notifyItemRangeRemoved(mExpandedPosition + newNestedCount + 1, previousNestedCount - newNestedCount);
                Log.v(LOG_TAG, "Cities DataSetChange - removing %d items from %d", previousNestedCount - newNestedCount, mExpandedPosition + newNestedCount + 1);
            } else {
                // Just update the loading view
                notifyItemChanged(mExpandedPosition + previousNestedCount);
                Log.v(LOG_TAG, "Cities DataSetChange - changing 1 item at %d", mExpandedPosition + previousNestedCount);
            }
        }

        // Get count of nested items in the canister
        private int getNestedItemsCount() {
            // Count queries leave mPrevNestedCount alone; only onDataSetChange moves the baseline
            // it diffs against.
            return (mIsExpanded ? (((getCitiesData() == null) || !(getCitiesData().isLoading() || getCitiesData().getData() != null)
                    || getCitiesData().isInvalidated())
                    ? 0: ((getCitiesData().getData() != null ? getCitiesData().getData().getListSize() : 0) + 1
                    + ((mCitiesCanisterListener.isLoading() || mCitiesCanisterListener.mDataLoadingRequired) ? 1: 0)))
                    : 0);
        }

        /**
         * Same as getNestedItemsCount but without the trailing row and without the mIsExpanded
         * check, so it counts only clickable rows: the all-country row plus the loaded cities.
         */
        private int getNestedRegionsCount() {
                return (((getCitiesData() == null) || !(getCitiesData().isLoading() || getCitiesData().getData() != null)
                        || getCitiesData().isInvalidated())
                        ? 0: ((getCitiesData().getData() != null ? getCitiesData().getData().getListSize() : 0) + 1));
        }

        /**
         * True for the rows from just after the expanded country to the end of its nested block,
         * including the trailing loading or error row.
         */
        boolean isNestedItem(final int position) {
            return mIsExpanded && mExpandedPosition >= 0 && position > mExpandedPosition && position <= (mExpandedPosition + getNestedItemsCount());
        }

        /**
         * Returns true if it is a clickable city item.
         *
         * @param position
         * @return true if position points to city or view all cities
         */
        boolean isCityItem(final int position) {
            // With three cities the clickable range is the four rows after the country; the
            // trailing row one further down is excluded.
            return mIsExpanded && mExpandedPosition >= 0 && position > mExpandedPosition && position <= (mExpandedPosition + getNestedRegionsCount());
        }

        /**
         * Removes the nested block from the rows after the expanded country; rows up to and
         * including that country stay unchanged. Example: with the country at 2 and 5 nested rows,
         * row 8 maps to 3.
         */
        int getCountryPosition(final int position) {
            return (mIsExpanded && mExpandedPosition >= 0 && position > mExpandedPosition ? position - getNestedItemsCount(): position);
        }

        /**
         * Returns -1 for rows at or before the expanded country, or when nothing is expanded. For
         * nested rows it yields 0 for the all-country row.
         */
        int getCityPosition(final int position) {
            if (mIsExpanded && mExpandedPosition >= 0 && position > mExpandedPosition) {
                final int cityPosition = (position - mExpandedPosition - 1);
                if (cityPosition < 0) {
                    Log.e(LOG_TAG, "Got negative city position, expanded pos = %d, position = %d", mExpandedPosition, position);
                }
                return cityPosition;
            }
            return -1;
        }

        /**
         * Nested clicks are reported only for clickable city rows, so the trailing row is not
         * reported here; its error holder retries paging through its own click handler. Clicking
         * the expanded country collapses it, and clicking any other country expands that one.
         * Always returns false.
         */
        @Override
        public boolean onItemClick(final int position) {
            if (isNestedItem(position)) {
                // This is a city click, notify about it
                if (isCityItem(position)) {
                    notifyOnRegionSelected(mExpandedPosition, getCityPosition(position));
                }
            } else {
                // This is a country click
                if (mIsExpanded && position == mExpandedPosition) {
                    collapse();
                } else {
                    // Country expand/replace with another country
                    expand(position);
                }
            }
            return false;
        }

        /**
         * Collapses and notifies the adapter that country was unselected
         */
        void collapse() {
            mIsExpanded = false;
            SearchTabRegionListAdapter.this.invalidateCities();
            SearchTabRegionListAdapter.this.notifyOnCountryUnselected();
        }

        /**
         * The country index is computed before collapsing, while the old nested block still shifts
         * positions; after the collapse it equals the country's flat row.
         */
        void expand(final int clickedPosition) {
            final int countryPosition = getCountryPosition(clickedPosition);
            this.collapse();
            this.mIsExpanded = true;
            this.mExpandedPosition = countryPosition;
            SearchTabRegionListAdapter.this.notifyOnCountrySelected(countryPosition);
        }

        @Override
        public boolean onItemLongClick(final int position) {
            return false;
        }
    }

    /**
     * Holds the cities canister and the two flags that decide the trailing nested row:
     * mDataLoadingRequired while more pages exist and mDataErrorRequired after a failed load. Each
     * change ends in onDataSetChange so RecyclerView sees the new count.
     */
    private class CitiesCanisterListener extends SimpleCanisterListener {

        ListDataRootCanister mData;
        boolean mDataErrorRequired = false;
        boolean mDataLoadingRequired = false;

        CitiesCanisterListener() {
            super(false);

        }

        @Override
        public void onAttachedToCanister(final ICanister aCanister) {
            super.onAttachedToCanister(aCanister);
            mData = (ListDataRootCanister) aCanister;

        }


        /**
         * Loading changes are posted to the main looper before diffing, so the row notifications
         * run on the UI thread.
         */
        @Override
        public void onCanisterLoading(final ICanister aCanister, final boolean loading, final Bundle extras) {
            super.onCanisterLoading(aCanister, loading, extras);
            Log.v(LOG_TAG, "City canister loading is %s", loading ? "true" : "false");
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mExpandableDataManager.onDataSetChange();
                }
            });
        }

        @Override
        public void onCanisterUpdated(final ICanister aCanister, final long token, final Bundle extras) {
            super.onCanisterUpdated(aCanister, token, extras);
            // Fall back to the updated canister if none was attached
            if (mData == null) {
                mData = (ListDataRootCanister) aCanister;
            }
            // Recomputed on every update, so the trailing loading row stays while hasNextPage is
            // true and goes away once the last page has arrived.
            mDataLoadingRequired = (mData != null && mData.hasNextPage());
            // An error sets the flag that renders the last nested row as the error row. An update
            // with neither an error nor data changes no rows.
            if (aCanister.hasError()) {
                Log.e(LOG_TAG, "Cities canister returned an error %s", mData.getError());
                mDataErrorRequired = true;
                mExpandableDataManager.onDataSetChange();
            } else if (aCanister.hasData()) {
                mDataErrorRequired = false;
                if (mData.getData() != null) {
                    mExpandableDataManager.onDataSetChange();
                } else {
                    mExpandableDataManager.onDataSetChange();
                }
            }
        }


        /**
         * Clears both flags so the recount after invalidation has no trailing row; the invalidated
         * canister itself contributes 0 nested rows.
         */
        @Override
        public void onCanisterInvalidated(final ICanister aCanister, final Bundle extras) {
            super.onCanisterInvalidated(aCanister, extras);
            mDataErrorRequired = false;
            mDataLoadingRequired = false;
            mExpandableDataManager.onDataSetChange();
        }

        /**
         * Drops the canister reference, after which the nested count is 0 and invalidateCities
         * only logs.
         */
        public void destroy() {
            Log.d(LOG_TAG, "Cities canister listener on destroy called");
            mData = null;
        }
    }

    /**
     * Trailing cities row shown after a failed cities load. Tapping it asks the cities pager for
     * the next page again, unless onDestroy has already cleared the pager.
     */
    public class CityErrorViewHolder extends ListItemViewHolder {
        CityErrorViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        protected void onItemClick(final int position) {
            super.onItemClick(position);
            if (mCitiesPager != null) {
                // Keep paging cities
                mCitiesPager.requestNextPage();
            }
        }
    }

    /**
     * Has no bound data; binding it in onBindViewHolder is what requests the next page of cities.
     */
    private class CityLoadingViewHolder extends ListItemViewHolder {

        CityLoadingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder serves the all-country, first, middle and last city row types, each with its own
     * layout, and shows its text in android.R.id.title.
     */
    private class CityViewHolder extends ListItemViewHolder {

        private TextView title;

        CityViewHolder(final View view) {
            super(view);
            title = view.findViewById(android.R.id.title);
        }

        public void setData(final String fixedString) {
            title.setText(fixedString);
        }

        /**
         * Reads the title from the first content entry using the cities canister's model; a city
         * without content only logs its uuid and leaves the title unset.
         */
        public void setData(final JsonElement city) {
            final Model1_2 model = Models.ensureModel(mCitiesCanisterListener.mData.getData().getModel(), Model1_2.class);
            final JsonArray contentArray = model.getMTGObjectContentArray(city);

            if (contentArray != null && contentArray.size() > 0) {
                final String localizedTitle = model.getContentTitle(contentArray.get(0));
                title.setText(localizedTitle);
            } else {
                Log.e(LOG_TAG, "No content for MTG object %s", model.getMTGObjectUuid(city));
            }
        }

    }

    /**
     * Country row whose title comes from the first content entry, read with the countries data
     * root's model.
     */
    private class CountryViewHolder extends ListItemViewHolder {

        private TextView title;

        CountryViewHolder(final View view) {
            super(view);
            title = view.findViewById(android.R.id.title);
        }

        public void setData(final JsonElement country) {
            final Model1_2 model = Models.ensureModel(getDataRoot().getModel(), Model1_2.class);
            final JsonArray contentArray = model.getMTGObjectContentArray(country);

            if (contentArray != null && contentArray.size() > 0) {
                final String localizedTitle = model.getContentTitle(contentArray.get(0));
                title.setText(localizedTitle);
            } else {
                Log.e(LOG_TAG, "No content for MTG object %s", model.getMTGObjectUuid(country));
            }
        }
    }

    /**
     * Stores its buttons in the adapter fields so onDestroy can clear their listeners; the
     * wireless settings and refresh buttons forward to RegionListAdapterListener.
     */
    private class ErrorConnectionViewHolder extends ListItemViewHolder {
        ErrorConnectionViewHolder(final View itemView) {
            super(itemView);
            mOpenWirelessSettingsButton = itemView.findViewById(R.id.open_wireless_settings_button);
            mOpenWirelessSettingsButton.setOnClickListener(new OpenWirelessSettingsListener());
            mRefreshButton = itemView.findViewById(R.id.refresh_button);
            mRefreshButton.setOnClickListener(new RefreshClickListener());
        }
    }

    /**
     * Same pattern as the connection error view, with refresh and send feedback buttons.
     */
    private class ErrorUnknownViewHolder extends ListItemViewHolder {
        ErrorUnknownViewHolder(final View itemView) {
            super(itemView);
            mRefreshButton = itemView.findViewById(R.id.refresh_button);
            mRefreshButton.setOnClickListener(new RefreshClickListener());
            mSendFeedbackButton = itemView.findViewById(R.id.send_feedback_button);
            mSendFeedbackButton.setOnClickListener(new SendFeedbackClickListener());
        }
    }

    /**
     * Each of these click listeners forwards to the matching adapter listener call, which is
     * skipped while no listener is set.
     */
    private class OpenWirelessSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            notifyOnWirelessSettings();
        }
    }

    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            notifyOnRefresh();
        }
    }

    private class SendFeedbackClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            notifyOnSendFeedback();
        }
    }
}
