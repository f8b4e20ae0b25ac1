/*
 * Combines up to three sources of region matches under one query string: recent searches, a server
 * search limited to cities and countries, and geocoded addresses. The create methods build these
 * canisters; the server and recent ones each get an inner pump restored from a nested bundle saved
 * by the constructor. setQuery pushes the query into the server pump and the geocoding canister.
 * It then requests at once or, with auto update, after a 500 ms debounce on a Handler; an empty
 * query only refreshes the recent pump. requestInternal needs an attached context and tracks
 * loading for the canisters it starts. onCanisterUpdate merges every valid canister's data into a
 * RegionSearchSectionData for listeners.
 */
package travel.opas.client.data.region.search;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.geocoding.GeocodingListCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ILoaderManagerProvider;
import org.tellevik.framework.data.region.search.ARegionSearchPump;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.recent.RegionRecentSearchCanister;

import travel.opas.client.data.region.search.recent.RegionRecentSearchPump;
import travel.opas.client.data.search.SearchTankerPump;
import travel.opas.client.util.PreferencesHelper;

public class RegionSearchPump extends ARegionSearchPump {
    private static final String LOG_TAG = "RegionSearchPump";

    protected static final String EXTRA_QUERY = "travel.opas.client.data.region.search.RegionSearchExPump.EXTRA_QUERY";
    protected static final String EXTRA_CANISTER_RECENT_PUMP = "travel.opas.client.data.region.search.RegionSearchExPump.EXTRA_CANISTER_RECENT_PUMP";
    protected static final String EXTRA_CANISTER_SEARCH_PUMP = "travel.opas.client.data.region.search.RegionSearchExPump.EXTRA_CANISTER_SEARCH_PUMP";

    // Loader manager provider
    private final ILoaderManagerProvider mLoaderManager;
    // Whether query changes trigger a delayed request
    private final boolean mAutoUpdate;
    // Used with auto update functionality
    private final Handler mHandler;
    // Attached context, used to read language preferences
    private Context mContext;
    // Query string
    protected String mQuery;

    /**
     * Saved inner pump states, read by the create methods when they build the server and recent
     * pumps.
     */
    private Bundle mSearchPumpBundle;
    private Bundle mRegionRecentSearchPumpBundle;

    private ListDataRootCanister mServerCanister;
    private RegionRecentSearchCanister mRegionRecentSearchCanister;
    private GeocodingListCanister mGeocodingListCanister;

    /**
     * Inner pumps stay null until their create method runs, which is why setQuery and
     * requestInternal check them.
     */
    private SearchTankerPump mSearchPump;
    private RegionRecentSearchPump mRegionRecentSearchPump;

    /**
     * Creates the pump, restoring its state from the given bundle if present
     */
    public RegionSearchPump(
            @NonNull ILoaderManagerProvider loaderManager,
            @NonNull String pumpTag,
            @NonNull String logTag,
            @Nullable Bundle bundle,
            boolean hasRecent,
            boolean hasServer,
            boolean hasGeocoding,
            boolean autoUpdate)
    {
        super(pumpTag, logTag, hasRecent, hasServer, hasGeocoding);
        mLoaderManager = loaderManager;
        mAutoUpdate = autoUpdate;
        // The Handler exists only with auto update; new Handler() binds to the constructing
        // thread's Looper, so debounced requests run on that thread.
        if(mAutoUpdate) {
            mHandler = new Handler();
        } else {
            mHandler = null;
        }
        // Restore pump state
        if(bundle != null) {
            mQuery = bundle.getString(EXTRA_QUERY);
        }
        // The nested bundles are stored before initCanisterList is called, so they are in place
        // for the create methods that read them.
        if (bundle != null && bundle.containsKey(EXTRA_CANISTER_RECENT_PUMP)) {
            mRegionRecentSearchPumpBundle = bundle.getBundle(EXTRA_CANISTER_RECENT_PUMP);
        }
        if (bundle != null && bundle.containsKey(EXTRA_CANISTER_SEARCH_PUMP)) {
            mSearchPumpBundle = bundle.getBundle(EXTRA_CANISTER_SEARCH_PUMP);
        }
        // init canister list with base fields
        initCanisterList(logTag, bundle);
    }

    @Override
    protected Canister<?, ?> createServerCanister(@NonNull String pumpTag,
                                                     @NonNull String logTag,
                                                     @Nullable Bundle bundle)
    {
        // Create server canister and search pump instance
        mSearchPump = new SearchTankerPump(pumpTag, logTag, mSearchPumpBundle);
        // Server search set up
        // Set up filter - get objects by city or country
        mSearchPump.setTankerDomainsMask(1);
        List<String> typeFilter = new ArrayList<>(2);
        typeFilter.add("city");
        typeFilter.add("country");
        mSearchPump.getFilter().setTypeFilter(typeFilter);
        // At most five server results are requested.
        mSearchPump.setLimit(5);
        mSearchPump.setSearchRadius(0);

        // The server canister owns the search pump once applyPump is called, and its data and
        // error are later read in onCanisterUpdate.
        mServerCanister = new ListDataRootCanister(pumpTag, logTag, bundle, -1);
        // Apply pump to canister
        mServerCanister.applyPump(mSearchPump);

        return mServerCanister;
    }

    @Override
    protected RegionRecentSearchCanister createRecentCanister(@NonNull String pumpTag,
                                                              @NonNull String logTag,
                                                              @Nullable Bundle bundle)
    {
        // Create recent canister and search pump instance
        mRegionRecentSearchCanister = new RegionRecentSearchCanister(pumpTag, logTag, bundle);
        mRegionRecentSearchPump = new RegionRecentSearchPump(pumpTag, logTag, mRegionRecentSearchPumpBundle);
        // Apply pump to canister
        mRegionRecentSearchCanister.applyPump(mRegionRecentSearchPump);
        // The saved recent-pump state is dropped after use, so only the first recent pump created
        // is restored from it.
        mRegionRecentSearchPumpBundle = null;

        return mRegionRecentSearchCanister;
    }

    @Override
    protected GeocodingListCanister createGeocodingCanister(@NonNull String pumpTag,
                                                            @NonNull String logTag,
                                                            @Nullable Bundle bundle)
    {
        mGeocodingListCanister = new GeocodingListCanister(pumpTag, logTag, bundle, false,
                                                           true);
        // Geocoding returns at most five addresses, matching the server limit.
        mGeocodingListCanister.setMaxNumberOfResults(5);

        return mGeocodingListCanister;
    }

    @Override
    public void attachContext(Context context) {
        // The context is stored before the super call; requestInternal refuses to run without it
        // and uses it to read language preferences.
        mContext = context;
        super.attachContext(context);
    }

    @Override
    public void detachContext() {
        mContext = null;
        super.detachContext();
    }

    /**
     * Set new filter and generate new update
     */
    public void setQuery(String query) {
        mQuery = query;
        // Only a non-empty query reaches the server pump and geocoding canister; null and "" both
        // fall through to the recent branch.
        if (mQuery != null && !mQuery.isEmpty()) {
            if (mSearchPump != null){
                mSearchPump.setQuery(mQuery);
            }
            if (mGeocodingListCanister != null) {
                mGeocodingListCanister.setQuery(mQuery);
            }
            // Auto update call
            if(mAutoUpdate) {
                // Debounce: each call cancels the pending runnable and reposts it, so typing three
                // characters within 500 ms of each other gives one request 500 ms after the last.
                mHandler.removeCallbacks(mDelayedUpdate);
                mHandler.postDelayed(mDelayedUpdate, 500);
            } else {
                requestInternal(null);
            }
        }
        // If it's empty query, run recent canister request without delay
        else if (mRegionRecentSearchCanister != null) {
            // This path calls the recent pump directly, skipping requestInternal and its context
            // check; mQuery stays empty, so later requests skip geocoding and server.
            mRegionRecentSearchPump.request(null);
        }
    }

    @Override
    public void request(Bundle options) {
        debugLog(LOG_TAG, "Request called");
        // Public requests take the same path as debounced ones, including the context check.
        requestInternal(options);
    }

    private void requestInternal(Bundle options){
        debugLog(LOG_TAG, "Internal request called");
        // if auto update, reset pending request - we will restart it with new options
        if(mAutoUpdate) {
            // Cancelling the pending debounce stops an explicit request from being followed by a
            // duplicate 500 ms later.
            mHandler.removeCallbacks(mDelayedUpdate);
        }
        // Without a context nothing is requested, not even the base-class request.
        if(mContext == null) {
            errorLog(LOG_TAG, "Request failed, there is no context attached");
            return;
        }

        super.request(options);

        if (mQuery != null && !mQuery.isEmpty()) {
            // The tag array is sized to exactly the canisters present. With both present it is
            // {"CANISTER_TAG_GEOCODING", "CANISTER_TAG_SERVER"}.
            // The server search is narrowed to the languages set in preferences and is
            // skipped when none are set.
            List<String> langs = mSearchPump != null ? Arrays.asList(PreferencesHelper.getInstance(mContext).getLanguages()) : null;
            boolean serverRequest = langs != null && !langs.isEmpty();
            // Languages are null only when there is no search pump, so this error is logged only
            // when the pump exists but no language is set.
            if (langs != null && !serverRequest) {
                errorLog(LOG_TAG, "Server request failed, there is any language in the setting");
            }
            // With geocoding present and no language set, the count is 1, the tags are
            // {"CANISTER_TAG_GEOCODING"} and the server is not requested.
            int canisters = 0;
            if (mGeocodingListCanister != null) canisters++;
            if (serverRequest) canisters++;
            // With no geocoding canister and no server request, loading tracking is not started
            // for the query.
            if (canisters > 0) {
                String[] tags = new String[canisters];
                int i = 0;
                if (mGeocodingListCanister != null) {
                    tags[i++] = "CANISTER_TAG_GEOCODING";
                }
                if (serverRequest) {
                    tags[i++] = "CANISTER_TAG_SERVER";
                }
                // Start loading tracking with auto notification
                startLoadingTracking(tags, options);
                if (mGeocodingListCanister != null) {
                    mGeocodingListCanister.request(options);
                }
                if (serverRequest) {
                    // Set up client language filter
                    mSearchPump.getFilter().setLanguageFilter(langs);
                    // The language filter is set just before each server request, so preference
                    // changes apply on the next request.
                    mSearchPump.request(options);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove pending auto updates functionality
        if(mHandler != null) {
            // Removes a queued debounce so it cannot fire after destruction; the Handler is null
            // without auto update.
            mHandler.removeCallbacks(mDelayedUpdate);
        }
    }

    /**
     * Runs the delayed internal request unless the pump is destroyed
     */
    private Runnable mDelayedUpdate = new Runnable() {
        @Override
        public void run() {
            // The runnable may already be queued when the pump is destroyed, so it checks before
            // requesting.
            if(!isDestroyed()) {
                debugLog(LOG_TAG, "Initiate pending update");
                requestInternal(null);
            }

        }
    };

    @Override
    protected void onCanisterUpdate() {
        debugLog(LOG_TAG, "On canister update");
        ensureNotDestroyed("onCanisterUpdate");

        // An absent or invalidated canister contributes null for its section rather than stale
        // data.
        List<RegionData> recentData = mRecentCanister != null && !mRecentCanister.isInvalidated() ? mRecentCanister.getData() : null;
        IDataRoot serverData = mServerCanister != null && !mServerCanister.isInvalidated() ? mServerCanister.getData() : null;
        MTGObjectExError serverError = mServerCanister != null && !mServerCanister.isInvalidated() ? mServerCanister.getError() : null;
        List<Address> geocodingData = mGeocodingCanister != null && !mGeocodingCanister.isInvalidated() ? mGeocodingCanister.getData() : null;

        RegionSearchSectionData data = new RegionSearchSectionData(recentData, serverData, geocodingData, serverError);

        // Notify only if no more in loading state
        if (!isLoadingTracking()) {
            // The end of loading is reported only when isLoadingTracking is false; the update
            // itself is sent on every canister change, so partial results show as they arrive.
            notifyOnLoading(false, null);
        }

        notifyOnUpdate(data, null);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        // The query is always written, even when null, and the constructor reads it back with
        // getString.
        bundle.putString(EXTRA_QUERY, mQuery);
        if (mSearchPump != null) {
            bundle.putBundle(EXTRA_CANISTER_SEARCH_PUMP, mSearchPump.toBundle());
        }
        if (mRegionRecentSearchPump != null) {
            bundle.putBundle(EXTRA_CANISTER_RECENT_PUMP, mRegionRecentSearchPump.toBundle());
        }
        return bundle;
    }
}
