/*
 * Loads the explore screen's data through two canisters of the same type, one feeding a paged list
 * and one feeding a map. onAddCanister builds both from the arguments written by getInstance, so
 * the fragment must be created through that factory. Each request method first cancels its
 * canister's running request, then rebuilds that canister's filter from the language preferences,
 * the stored filter bitmask and the current region, and starts a new request. The IPager methods
 * and most accessors act on the list canister only; the map canister is reached through the
 * map-specific methods.
 */
package travel.opas.client.ui.explore;

import android.location.Location;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.filter.Filter;

import travel.opas.client.data.explore.ExploreListDataRootCanister;
import travel.opas.client.ui.base.widget.network_image.ImagePolicyManager;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class ExploreCanisterFragment extends CanisterFragment implements IPager {
    /**
     * Tags under which the list and map canisters are registered with the base fragment.
     */
    public static final String CANISTER_TAG_EXPLORE_LIST = ExploreCanisterFragment.class.getName() + "#CANISTER_TAG_EXPLORE_LIST";
    public static final String CANISTER_TAG_EXPLORE_MAP = ExploreCanisterFragment.class.getName() + "#CANISTER_TAG_EXPLORE_MAP";
    private static final String LOG_TAG = ExploreCanisterFragment.class.getSimpleName();
    /**
     * Argument keys written by getInstance and read once in onAddCanister.
     */
    private static final String EXTRA_QUERY = ExploreCanisterFragment.class.getName() + "#EXTRA_QUERY";
    private static final String EXTRA_LOCATION = ExploreCanisterFragment.class.getName() + "#EXTRA_LOCATION";
    private static final String EXTRA_LIMIT = ExploreCanisterFragment.class.getName() + "#EXTRA_LIMIT";
    /**
     * Keys for the canister bundles written in onSaveInstanceState.
     */
    private static final String EXTRA_LIST_CANISTER = ExploreCanisterFragment.class.getName() + "#EXTRA_LIST_CANISTER";
    private static final String EXTRA_MAP_CANISTER = ExploreCanisterFragment.class.getName() + "#EXTRA_MAP_CANISTER";

    private ExploreListDataRootCanister mListCanister;
    private ExploreListDataRootCanister mMapCanister;
    private ImagePolicyManager mImagePolicyManager = new ImagePolicyManager();
    /**
     * Region set by the caller, where null means no region restriction; it is read at every
     * requestList and requestMap, so setRegionData takes effect only at the next request.
     */
    private RegionData mRegionData;

    /**
     * Stores the query, a possibly null default location and the list page size as the fragment
     * arguments; onAddCanister reads them without a null check, so a fragment not built here fails
     * there because getArguments() returns null.
     */
    public static ExploreCanisterFragment getInstance(String query, Location location, int limit) {
        ExploreCanisterFragment result = new ExploreCanisterFragment();
        Bundle extra = new Bundle();
        extra.putString(EXTRA_QUERY, query);
        extra.putParcelable(EXTRA_LOCATION, location);
        extra.putInt(EXTRA_LIMIT, limit);
        result.setArguments(extra);
        return result;
    }

    public static void addAllowCanisterSwitch(Bundle bundle) {
        ExploreListDataRootCanister.addAllowCanisterSwitch(bundle);
    }

    @Override
    protected void onAddCanister(Bundle savedInstance) {
        Log.v(LOG_TAG, "onAddCanister, savedInstance=" + savedInstance);
        super.onAddCanister(savedInstance);

        // EXPLORE LIST
        mListCanister = new ExploreListDataRootCanister(CANISTER_TAG_EXPLORE_LIST, LOG_TAG
                , true
                , true
                , null
                , -1);
        // This page size is replaced below by the limit from the arguments, so a missing limit
        // argument gives 0 (the Bundle.getInt default) rather than 20.
        mListCanister.setLimit(20);
        mListCanister.setIncludePaths(PredefinedPaths1_2.SET_MTGOBJECT_LIST_UI);

        // EXPLORE MAP
        mMapCanister = new ExploreListDataRootCanister(CANISTER_TAG_EXPLORE_MAP, LOG_TAG
                , false
                , false
                , null
                , -1);
        // The map canister keeps this 40 and receives neither the query nor the default location
        // from the arguments.
        mMapCanister.setLimit(40);
        mMapCanister.setIncludePaths(PredefinedPaths1_2.SET_MTGOBJECT_LIST_MAP_UI);

        Bundle args = getArguments();
        Location configDefaultLocation = args.getParcelable(EXTRA_LOCATION);
        int configLimit = args.getInt(EXTRA_LIMIT);
        String configQuery = args.getString(EXTRA_QUERY);

        mListCanister.setQuery(configQuery);
        mListCanister.setLimit(configLimit);

        // A null default location leaves the list canister's own search location unchanged.
        if (configDefaultLocation != null) {
            mListCanister.setSearchLocation(configDefaultLocation);
        }

        addCanister(mListCanister);
        addCanister(mMapCanister);
        addAllowCanisterSwitch(new Bundle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each canister's state is saved only if the canister has already been created.
        if (mListCanister != null) {
            Bundle canisterInstance = mListCanister.toBundle();
            outState.putBundle(EXTRA_LIST_CANISTER, canisterInstance);
        }
        if (mMapCanister != null) {
            Bundle canisterInstance = mMapCanister.toBundle();
            outState.putBundle(EXTRA_MAP_CANISTER, canisterInstance);
        }
    }

    public void setRegionData(RegionData regionData) {
        mRegionData = regionData;
    }

    public void requestList(Bundle extra) {
        // The running list request is cancelled even when no activity is attached and no new
        // request follows.
        cancelListRequest();
        FragmentActivity activity = getActivity();
        // Without an attached activity the language preferences and filter bitmask cannot be read,
        // so nothing is requested.
        if (activity != null) {
            Filter filter = mListCanister.getFilter();
            // update language
            filter.setLanguageFilter(Arrays.asList(PreferencesHelper.getInstance(activity).getLanguages()));
            long filterBitMask = ExplorePreferencesHelper.readFilterBitmask(getActivity());
            // A negative stored bitmask, for example -1, resets the filter to its defaults; zero
            // or any positive value is applied as a bitmask.
            if (filterBitMask < 0) {
                filter.setDefault();
            } else {
                filter.setValueAsBitmask(filterBitMask);
            }
            // The list never uses the region radius. A region with a uuid filters by the pair
            // (uuid, type as text) and clears the location. A region without a uuid searches
            // around its center, which may be null. The radius is 0 in every branch.
            if (mRegionData != null) {
                String uuid = mRegionData.getUuid();
                if (uuid != null) {
                    filter.setRegionFilter(new Pair<>(uuid, String.valueOf(mRegionData.getType())));
                    mListCanister.setSearchLocation(null);
                    mListCanister.setSearchRadius(0);
                } else {
                    filter.setRegionFilter(null);
                    Location location = mRegionData.getCenter();
                    mListCanister.setSearchLocation(location);
                    mListCanister.setSearchRadius(0);
                }
            } else {
                filter.setRegionFilter(null);
                mListCanister.setSearchLocation(null);
                mListCanister.setSearchRadius(0);
            }
            mListCanister.request(extra);
        }
    }

    public void requestMap(Bundle extra) {
        cancelMapRequest();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Filter filter = mMapCanister.getFilter();
            // update language
            filter.setLanguageFilter(Arrays.asList(PreferencesHelper.getInstance(activity).getLanguages()));
            long filterBitMask = ExplorePreferencesHelper.readFilterBitmask(getActivity());
            if (filterBitMask < 0) {
                filter.setDefault();
            } else {
                filter.setValueAsBitmask(filterBitMask);
            }
            // With a uuid, the map filters by (uuid, type) and clears location, radius and
            // bounding box. Without a uuid, a non-null center with a radius above 0 gives a circle
            // search; for example, radius 5000 sets the center and 5000. Otherwise the south-west
            // and north-east corners form a bounding box, and the radius, 0 or below, is still
            // passed on.
            if (mRegionData != null) {
                String uuid = mRegionData.getUuid();
                if (uuid != null) {
                    filter.setRegionFilter(new Pair<>(uuid, String.valueOf(mRegionData.getType())));
                    mMapCanister.setSearchLocation(null);
                    mMapCanister.setSearchRadius(0);
                    mMapCanister.setSearchBoundingBox(null);
                } else {
                    filter.setRegionFilter(null);
                    Location center = mRegionData.getCenter();
                    long radius = mRegionData.getRadius();
                    if (center != null && radius > 0) {
                        mMapCanister.setSearchLocation(center);
                        mMapCanister.setSearchRadius(radius);
                        mMapCanister.setSearchBoundingBox(null);
                    } else {
                        Location[] boundingBox = new Location[2];
                        boundingBox[0] = mRegionData.getBoundSouthWest();
                        boundingBox[1] = mRegionData.getBoundNorthEast();
                        mMapCanister.setSearchLocation(null);
                        mMapCanister.setSearchBoundingBox(boundingBox);
                        mMapCanister.setSearchRadius(radius);
                    }
                }
            } else {
                filter.setRegionFilter(null);
                mMapCanister.setSearchLocation(null);
                mMapCanister.setSearchBoundingBox(null);
            }
            mMapCanister.request(extra);
        }
    }

    /**
     * IPager paging is served by the list canister alone; the map canister is never paged through
     * this fragment.
     */
    @Override
    public boolean hasPreviousPage() {
        return mListCanister.hasPreviousPage();
    }

    public void setOffset(int offset) {
        mListCanister.setOffset(offset);
    }

    public void enableLastLocationExpirePeriod(boolean enable) {
        mListCanister.enableLastLocationExpirePeriod(enable);
    }

    public void calculateDistanceOnRequest(boolean enable) {
        mListCanister.calculateDistanceOnRequest(enable);
    }

    public boolean isListInvalidated() {
        return mListCanister.isInvalidated();
    }

    public boolean isMapInvalidated() {
        return mMapCanister.isInvalidated();
    }

    public boolean isMapOffline() {
        return mMapCanister.isOfflineActive();
    }

    public boolean hasMapError() {
        return mMapCanister.getError() != null;
    }

    @Override
    public boolean hasNextPage() {
        return mListCanister.hasNextPage();
    }

    @Override
    public void requestPreviousPage() {
        mListCanister.requestPreviousPage();
    }

    public void invalidateList(Bundle context) {
        mListCanister.invalidate(context);
    }

    public void invalidateMap(Bundle context) {
        mMapCanister.invalidate(context);
    }

    @Override
    public void requestNextPage() {
        mListCanister.requestNextPage();
    }

    @Override
    public int getPageMode() {
        return mListCanister.getPageMode();
    }

    @Override
    public void setPageMode(int pageMode) {
        mListCanister.setPageMode(pageMode);
    }

    @Override
    public int getFirstPageOffset() {
        return mListCanister.getFirstPageOffset();
    }

    @Override
    public void resetPaging() {
        mListCanister.resetPaging();
    }

    public void cancelListRequest() {
        mListCanister.cancelRequest();
    }

    public void cancelMapRequest() {
        mMapCanister.cancelRequest();
    }

    public boolean isListRequestInProgress() {
        return mListCanister.isRequestInProgress();
    }

    public boolean isMapRequestInProgress() {
        return mMapCanister.isRequestInProgress();
    }

    /**
     * requestMap sets the search location only for a circle search and the bounding box only for a
     * box search. After a request with a region, at most one of them is non-null.
     */
    public Location getMapCanisterLocation() {
        return mMapCanister.getSearchLocation();
    }

    public Location[] getMapCanisterBoundingBox() {
        return mMapCanister.getSearchBoundingBox();
    }
}
