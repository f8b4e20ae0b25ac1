/*
 * Combines a list data-root canister with an ExploreExtendedDataRootPumpGroup, created in the
 * constructor and applied as its pump. Nearly every method forwards search settings or state to
 * that pump. toBundle stores the pump's state under EXTRA_PUMP, and the constructor reads that key
 * back on restore.
 */
package travel.opas.client.data.explore;

import android.location.Location;
import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.filter.Filter;

/**
 * Canister specific to explore fragment
 */
public class ExploreListDataRootCanister extends ListDataRootCanister implements ISearchable {
    private static final String LOG_TAG = "ExploreListDataRootCanister";
    /**
     * Key of the nested pump bundle inside this canister's saved state.
     */
    private static final String EXTRA_PUMP = ExploreListDataRootCanister.class.getName() + "#EXTRA_PUMP";
    private ExploreExtendedDataRootPumpGroup mPump;

    /**
     * Constructor
     *
     * @param canisterTag A tag used to access this canister in application scope
     * @param restoreData Data from instanceState to restore
     */
    public ExploreListDataRootCanister(String canisterTag, String tag, boolean useReviewsCanister, boolean useRegionCanister, Bundle restoreData, int maxPageCount) {
        // The same restoreData goes to super whole, while the pump receives only its nested
        // bundle, or null.
        super(canisterTag, tag, restoreData, maxPageCount);
        // Create pump
        mPump = new ExploreExtendedDataRootPumpGroup(canisterTag, LOG_TAG, useReviewsCanister, useRegionCanister, restoreData != null ? restoreData.getBundle(EXTRA_PUMP) : null, maxPageCount);
        // Apply pump
        applyPump(mPump);
    }

    /**
     * Lets callers mark a request bundle without referring to the pump class.
     */
    public static void addAllowCanisterSwitch(Bundle data) {
        ExploreExtendedDataRootPumpGroup.addAllowCanisterSwitch(data);
    }

    /**
     * Convert configuration data to bundle
     *
     * @return Bundle object
     */
    @Override
    public Bundle toBundle() {
        // Adds the pump state to the parent's saved state.
        Bundle result = super.toBundle();
        result.putBundle(EXTRA_PUMP, mPump.toBundle());
        return result;
    }

    /**
     * Returns whether is working in offline mode
     */
    public boolean isOfflineActive() {
        // Reports true for mask 2 (the pump's offline value) or 14. Mask 13, set by the pump when
        // online, gives false.
        return mPump.getTankerDomainsMask() == 2 || mPump.getTankerDomainsMask() == 14;
    }

    public void setQuery(String query) {
        mPump.setQuery(query);
    }

    public Filter getFilter() {
        return mPump.getFilter();
    }

    public Location getSearchLocation() {
        return mPump.getSearchLocation();
    }

    @Override
    public void setSearchLocation(Location searchLocation) {
        mPump.setSearchLocation(searchLocation);
    }

    public void setSearchRadius(long searchRadius) {
        mPump.setSearchRadius(searchRadius);
    }

    public Location[] getSearchBoundingBox() {
        return mPump.getSearchBoundingBox();
    }

    public void setSearchBoundingBox(Location[] searchBoundingBox) {
        mPump.setSearchBoundingBox(searchBoundingBox);
    }

    @Override
    public int getLimit() {
        return mPump.getLimit();
    }

    public void setLimit(int limit) {
        mPump.setLimit(limit);
    }

    @Override
    public void setOffset(int offset) {
        mPump.setOffset(offset);
    }

    @Override
    public int getFirstPageOffset() {
        return mPump.getFirstPageOffset();
    }

    /**
     * Delegates: true gives a one-hour last-location expiry, false gives 0.
     */
    public void enableLastLocationExpirePeriod(boolean enabled) {
        mPump.enableLastLocationExpirePeriod(enabled);
    }

    public void calculateDistanceOnRequest(boolean calculate) {
        mPump.calculateDistanceOnRequest(calculate);
    }

    public void setIncludePaths(Set<String> includePaths) {
        mPump.setIncludePaths(includePaths);
    }
}
