/*
 * Extends the search pump group with language, access-code, network-state, network-mode and city
 * canisters, so explore results follow user settings and connectivity. Network-mode and
 * network-state updates feed detectOnline, which sets mIsOnline. request does nothing until a
 * network-mode update has arrived while network data exists. When the caller allows it, request
 * picks tanker domains mask 13 when online or 2 when offline, then asks the city canister for the
 * filtered region if that region is a city. Finished results pass through onRunnableComplete,
 * which may set the city as the pager header. Language or access-code changes after the first full
 * update invalidate the data and reload it.
 */
package travel.opas.client.data.explore;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.List;

import org.tellevik.core2.DataRootPager;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.connectivity.NetworkCanister;
import org.tellevik.framework.data.connectivity.NetworkData;
import org.tellevik.framework.data.preference.PreferenceCanister;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.data.mtg.object.CityCanister;
import travel.opas.client.data.mtg.object.DataRootProcessing;
import travel.opas.client.data.preference.LanguagesPreferenceCanister;
import travel.opas.client.data.preference.NetworkModePreferenceCanister;
import travel.opas.client.data.search.SearchCanister;
import travel.opas.client.data.search.SearchExtendedDataRootPumpGroup;
import travel.opas.client.util.Log;

/**
 * Data feeding services for ListDataRootCanister in explore fragment
 */
public class ExploreExtendedDataRootPumpGroup extends SearchExtendedDataRootPumpGroup {
    private static final String LOG_TAG = "ExploreExtendedDataRootPumpGroup";
    private static final String CANISTER_TAG_ACCESS_CODE = ExploreExtendedDataRootPumpGroup.class.getName() + ".CANISTER_TAG_ACCESS_CODE";
    private static final String CANISTER_TAG_LANGUAGE_PREF = ExploreExtendedDataRootPumpGroup.class.getName() + ".CANISTER_TAG_LANGUAGE_PREF";
    private static final String CANISTER_TAG_NETWORK = ExploreExtendedDataRootPumpGroup.class.getName() + ".CANISTER_TAG_NETWORK";
    private static final String CANISTER_TAG_NETWORK_PREFERENCE = ExploreExtendedDataRootPumpGroup.class.getName() + ".CANISTER_TAG_NETWORK_PREFERENCE";
    private static final String CANISTER_TAG_CITY = ExploreExtendedDataRootPumpGroup.class.getName() + ".CANISTER_TAG_CITY";
    private static final String EXTRA_LANGUAGE_PREF = ExploreExtendedDataRootPumpGroup.class.getName() + ".EXTRA_LANGUAGE_PREF";
    private static final String EXTRA_ACCESS_CODE = ExploreExtendedDataRootPumpGroup.class.getName() + ".EXTRA_ACCESS_CODE";
    private static final String EXTRA_CANISTER_NETWORK = ExploreExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_NETWORK";
    private static final String EXTRA_CANISTER_CITY = ExploreExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_CITY";
    /**
     * Bundle key read by request(extra); only addAllowCanisterSwitch writes it, always as true.
     */
    private static final String LOAD_BUNDLE_FIELD_CANISTER_SWITCHING_IS_ALLOWED = ExploreExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_CANISTER_SWITCHING_IS_ALLOWED";

    private PreferenceCanister<String> mAccessCodeCanister;
    private LanguagesPreferenceCanister mLanguagePrefCanister;
    private NetworkCanister mNetworkCanister;
    private NetworkModePreferenceCanister mNetworkModePreferenceCanister;
    private CityCanister mCityCanister;
    /**
     * Becomes true only in the network-mode branch of onSingleCanisterUpdated, and only if the
     * network canister already has data. Until then request is ignored and network-state updates
     * are skipped.
     */
    private boolean mNetworkDataAvailable = false;
    /**
     * Written only by detectOnline. Read for the domains mask switch and for the location canister
     * policy.
     */
    private boolean mIsOnline = false;
    // Network mode preference: 0 - online, 1 - Wi-Fi only, 2 - offline
    private int mNetworkMode = 2;
    /**
     * Set on the first onAllCanistersUpdated. Before that, a language change only updates the
     * filter and an access-code change does nothing.
     */
    private boolean mInitialized;

    /**
     * @param restoreData Data from {@link #toBundle()} result, may be null
     */
    public ExploreExtendedDataRootPumpGroup(String name, String tag, boolean useReviewsCanister, boolean useRegionCanister, Bundle restoreData, int maxPageCount) {
        super(name, tag, useReviewsCanister, true, useRegionCanister, restoreData, maxPageCount);
        // 30000 ms, that is 30 seconds.
        setLocationTimeout(30000L);
    }

    /**
     * Marks a request bundle so request may change the tanker domains mask to match mIsOnline.
     * data must not be null.
     */
    public static void addAllowCanisterSwitch(Bundle data) {
        data.putBoolean(LOAD_BUNDLE_FIELD_CANISTER_SWITCHING_IS_ALLOWED, true);
    }

    /**
     * Adds preference and network canisters to the canisters of the group
     */
    @Override
    protected List<ICanister> getCanisterList(String parentLogTag, Bundle restoreData) {
        // The network-mode canister gets the whole restoreData, not a nested bundle as the other
        // canisters do.
        List<ICanister> canisters = super.getCanisterList(parentLogTag, restoreData);
        // Language preference
        canisters.add(mLanguagePrefCanister = new LanguagesPreferenceCanister(CANISTER_TAG_LANGUAGE_PREF, LOG_TAG, restoreData != null ? restoreData.getBundle(EXTRA_LANGUAGE_PREF) : null));
        // Access code
        canisters.add(mAccessCodeCanister = new PreferenceCanister<>(String.class, CANISTER_TAG_ACCESS_CODE, LOG_TAG, R.string.pref_access_code_key, restoreData != null ? restoreData.getBundle(EXTRA_ACCESS_CODE) : null));
        // Network state
        mNetworkCanister = new NetworkCanister(CANISTER_TAG_NETWORK, LOG_TAG, restoreData != null ? restoreData.getBundle(EXTRA_CANISTER_NETWORK) : null);
        // Network preference
        mNetworkModePreferenceCanister = new NetworkModePreferenceCanister(CANISTER_TAG_NETWORK_PREFERENCE, LOG_TAG, R.string.pref_network_mode_key, restoreData);
        mNetworkModePreferenceCanister.getDependencyBuilder().addDependency(mNetworkCanister).commit();
        canisters.add(mNetworkCanister);
        canisters.add(mNetworkModePreferenceCanister);
        return canisters;
    }

    /**
     * Ignores the passed tag and uses CANISTER_TAG_CITY, which addCityHeader and the loading
     * tracking look up. It keeps the instance in mCityCanister for request.
     */
    @Override
    protected Canister<?, ?> createRegionCanister(String canisterTag, String tag, Bundle restoreData) {
        // Create region canister
        mCityCanister = new CityCanister(CANISTER_TAG_CITY, LOG_TAG, restoreData);
        return mCityCanister;
    }

    /**
     * Request all fed or loaded data and fire once all the data is ready
     */
    @Override
    public void request(Bundle extra) {
        // Comes first because network data is needed to know whether the mask should be online or
        // offline.
        if (!mNetworkDataAvailable) {
            // We don't have network data - we can't request anything
            warningLog(LOG_TAG, "No network data, the request is ignored");
        } else {
            // A null extra or a missing flag leaves the current mask unchanged. With the flag set
            // and mIsOnline true the mask becomes 13; otherwise it becomes 2.
            boolean allowSwitch = extra != null && extra.getBoolean(LOAD_BUNDLE_FIELD_CANISTER_SWITCHING_IS_ALLOWED, false);
            debugLog(LOG_TAG, "Request called, allowedNetworkSwitch=" + Boolean.toString(allowSwitch));
            if (allowSwitch) {
                // Network canister update has been allowed,  switching tanker domains mask
                if (mIsOnline) {
                    setTankerDomainsMask(13);
                } else {
                    setTankerDomainsMask(2);
                }
            }
            // Call super
            super.request(extra);
            // Update city information if changed
            if (mCityCanister != null) {
                boolean updatedCity = false;
                // Get city from filter
                Filter filter = getFilter();
                if (filter != null) {
                    Pair<String, String> region = filter.getRegionFilterValue();
                    if (region != null) {
                        boolean isCity = false;
                        try {
                            // Integer.decode also accepts hex and octal forms, so "1" and "0x1"
                            // both give a city. A non-numeric type is logged and treated as not a
                            // city.
                            int type = Integer.decode(region.second);
                            // Region type 1 is a city
                            isCity = type == 1;
                        } catch (NumberFormatException e) {
                            Log.w(LOG_TAG, "NumberFormatException when decoding region type %s for region %s", region.second, region.first);
                        }
                        if (isCity) {
                            // Reuses the filter checked above. With an empty or null language list
                            // the city is not requested.
                            List<String> languages = getFilter().getLanguageFilterValue();
                            if (languages != null && languages.size() > 0) {
                                // Prepare city canister
                                mCityCanister.setUuid(region.first);
                                mCityCanister.setLanguages(languages.toArray(new String[languages.size()]));
                                mCityCanister.request(extra);
                                addLoadingTrackingCanisterTag(CANISTER_TAG_CITY);
                                updatedCity = true;
                            }
                        }
                    }
                }
                // Reached when there is no filter, no region filter, a region that is not a city,
                // or no languages.
                if (!updatedCity) {
                    // Put empty data
                    mCityCanister.invalidate(null);
                }
            }
        }
    }

    /**
     * If true, location canister should be loaded first
     */
    @Override
    protected boolean useLocationCanisterBeforeLoading() {
        // Loads the location first only when the parent allows it and the device counts as online.
        return super.useLocationCanisterBeforeLoading() && mIsOnline;
    }

    @Override
    protected boolean failOnLocationCanisterError() {
        // Location canister errors count as failures only while online.
        return mIsOnline;
    }

    /**
     * Plugin into single canister update
     * <br>
     * Calls {@link #onAllCanistersUpdated(Bundle)} once the objects canister has data or error
     */
    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle updaterBundle) {
        // Remember the source bundle of the canister
        addSourceBundle(canister, updaterBundle);
        String tag = canister.getTag();
        // Only this branch records mNetworkMode, so network-state updates that arrive earlier are
        // ignored through the flag check. If network data is still null, the mode is dropped until
        // the next preference update.
        if (CANISTER_TAG_NETWORK_PREFERENCE.equals(tag)) {
            // Network mode preference update
            int mode = ((NetworkModePreferenceCanister) canister).getData();
            NetworkData data = mNetworkCanister.getData();
            if (data != null) {
                detectOnline(mode, data);
                mNetworkMode = mode;
                mNetworkDataAvailable = true;
            }
        } else if (CANISTER_TAG_NETWORK.equals(tag) && mNetworkDataAvailable) {
            // Network changed, update online state
            NetworkData data = ((NetworkCanister) canister).getData();
            // Uses the stored mode. For example, mode 1 with a cellular connection makes mIsOnline
            // false.
            detectOnline(mNetworkMode, data);
        } else if (CANISTER_TAG_LANGUAGE_PREF.equals(tag) || CANISTER_TAG_ACCESS_CODE.equals(tag)) {
            // The setting was changed
            if (CANISTER_TAG_LANGUAGE_PREF.equals(tag)) {
                // Update content languages
                String[] languages = mLanguagePrefCanister.getData();
                // Wraps the preference array as the filter's language list. The next city request
                // converts this list back to an array.
                getFilter().setLanguageFilter(Arrays.asList(languages));
            }
            // The reload is skipped until the first full update, so preference values delivered
            // during startup don't trigger extra reloads.
            if (mInitialized) {
                // Invalidate and reload
                invalidateInternal(null);
                request(null);
            }
        } else {
            // Every other canister (objects, location, city and others) ends in
            // onAllCanistersUpdated only once the objects canister has data or an error.
            if (mMtgObjectsCanister.getData() != null || mMtgObjectsCanister.hasError()) {
                onAllCanistersUpdated(updaterBundle);
            }
        }
    }

    @Override
    protected void onAllCanistersUpdated(Bundle updaterBundle) {
        // Set before calling super, so later setting changes take the reload path.
        mInitialized = true;
        super.onAllCanistersUpdated(updaterBundle);
    }

    @Override
    protected void onRunnableComplete(int identifier, Runnable runnable) {
        // Identifier 0 is handled here, and its runnable must be a DataRootProcessing. Loading is
        // reported as finished before the result, with its city header, is sent.
        if (identifier != 0) {
            super.onRunnableComplete(identifier, runnable);
        } else {
            // We got data, stop all loading and propagate current data
            notifyOnLoading(false, null);
            DataRootProcessing data = (DataRootProcessing) runnable;
            notifyOnUpdate(addCityHeader(data.getResult()), data.getBundle());
        }
    }

    /**
     * Returns the same data object. The header is set only for a DataRootPager, when the objects
     * canister has no error, the city canister has data, the parsed object exists, and its first
     * content has a non-empty description and a first image.
     */
    private IDataRoot addCityHeader(IDataRoot data) {
        if (data instanceof DataRootPager) {
            DataRootPager pager = (DataRootPager) data;
            if (!((SearchCanister) findCanister("CANISTER_TAG_MTG_OBJECTS")).hasError()) {
                // Search has no error, header can be displayed
                CityCanister city = (CityCanister) findCanister(CANISTER_TAG_CITY);
                if (city.hasData()) {
                    // City data is available, we can show it
                    IDataRoot root = city.getData();
                    JsonElement rawData = root.getData(JsonElement.class);
                    IMTGObject object = Models.ensureModel(root.getModel(), Model1_2.class).getMTGObject(rawData);
                    if (object != null && !object.getFirstContent().getDescription().isEmpty() && object.getFirstContent().getFirstImage() != null) {
                        // City has description and image, show it
                        pager.setHeader(root, false);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Detect online state
     *
     * @param mode        Current mode
     * @param networkData Network data object
     */
    private void detectOnline(int mode, NetworkData networkData) {
        // 0 follows any connection, 1 needs Wi-Fi, and 2 is always offline. Any other value
        // throws, which also covers an unexpected stored preference.
        switch (mode) {
            case 0:
                mIsOnline = networkData.isConnected();
                break;
            case 2:
                mIsOnline = false;
                break;
            case 1:
                mIsOnline = networkData.isWiFi();
                break;
            default:
                throw new RuntimeException("Unexpected network mode preference value" + mode);
        }
    }

    /**
     * Convert configuration data to bundle
     *
     * @return Bundle object
     */
    @Override
    public Bundle toBundle() {
        // Starts from a new Bundle rather than super's result and saves only the language and
        // access-code canister states.
        Bundle result = new Bundle();
        result.putBundle(EXTRA_LANGUAGE_PREF, mLanguagePrefCanister.toBundle());
        result.putBundle(EXTRA_ACCESS_CODE, mAccessCodeCanister.toBundle());
        return result;
    }

    /**
     * true gives an expiry of one hour (3600000 ms); false passes 0.
     */
    public void enableLastLocationExpirePeriod(boolean enabled) {
        // One hour
        setLastLocationExpirePeriod(enabled ? DateUtils.HOUR_IN_MILLIS : 0L);
    }
}
