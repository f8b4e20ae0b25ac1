/*
 * Hosts an explore screen scoped to one region, which arrives in the launch intent and is kept
 * across recreation through the saved-state bundle. The base activity creates four canister
 * fragments from the tags returned by getCanisterFragmentTags. It also shows a single UI feature
 * that holds an ExploreFragment. Most of the IMainActivity.IExplore methods look up the explore
 * canister fragment by its tag and forward to it; when that fragment is absent they do nothing or
 * return false or null. requestExplore copies its flags and the current region into that canister
 * before asking for list or map data. Calls for countries, cities and region search throw
 * UnsupportedOperationException, and a selected item opens a museum, tour, quest or city screen.
 */
package travel.opas.client.ui.region;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.data.location.LocationByIpCanisterFragment;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.CityActivity;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.explore.ExploreCanisterFragment;
import travel.opas.client.ui.explore.ExploreFragment;
import travel.opas.client.ui.feature.ad.UserConsentCanisterFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;

public class RegionExploreActivity extends ABaseUiFeatureFragmentActivity implements IMainActivity.IExplore {
    private static final String LOG_TAG = "RegionExploreActivity";
    /**
     * Key built from the simple class name and used twice: as the intent extra in getLaunchIntent
     * and as the saved-state key, so both places read and write the same entry.
     */
    private static final String EXTRA_REGION_DATA = RegionExploreActivity.class.getSimpleName() + ".EXTRA_REGION_DATA";

    /**
     * Region this screen is scoped to. It may be null if the activity was started without the
     * extra. onStart reads it for the title, requestExplore passes it to the canister, and
     * setCurrentRegion can replace it.
     */
    private RegionData mRegionData;

    /**
     * Builds the intent that opens this screen for a region; onCreate reads the region back under
     * the same key. Passing null leaves mRegionData null, and the screen then uses the generic
     * explore title.
     */
    public static Intent getLaunchIntent(Context context, RegionData regionData) {
        Intent intent = new Intent(context, RegionExploreActivity.class);
        intent.putExtra(EXTRA_REGION_DATA, regionData);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved bundle is used instead of the intent, so a region set later
        // through setCurrentRegion is kept. onSaveInstanceState writes the key only when the
        // region is non-null, so a null region stays null here rather than falling back to the
        // intent extra.
        if (savedInstanceState != null) {
            mRegionData = savedInstanceState.getParcelable(EXTRA_REGION_DATA);
        } else {
            mRegionData = getIntent().getParcelableExtra(EXTRA_REGION_DATA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null region is not written, which is what lets onCreate restore null from the saved
        // bundle.
        if (mRegionData != null) {
            outState.putParcelable(EXTRA_REGION_DATA, mRegionData);
        }
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outFeatures) {
        // The screen has exactly one UI feature, and its fragment is an ExploreFragment.
        outFeatures.add(new MainFeature());
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag listed here must have a matching branch in createCanisterFragment, or creating
        // the fragments throws. The same strings are used as fragment-manager tags by the lookups
        // further down, so all of these places must change together.
        return new String[]{
                "location_by_ip_fragment",
                "mtg_object_explore_canister_fragment",
                "user_consent_canister_fragment",
                "ad_free_canister_fragment"
        };
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        if ("mtg_object_explore_canister_fragment".equals(tag)) {
            return ExploreCanisterFragment.getInstance(null, null, 20);
        } else if ("location_by_ip_fragment".equals(tag)) {
            return LocationByIpCanisterFragment.getInstance();
        } else if ("user_consent_canister_fragment".equals(tag)) {
            return UserConsentCanisterFragment.getInstance();
        } else if ("ad_free_canister_fragment".equals(tag)) {
            return AdFreeCanisterFragment.getInstance();
        }
        // Reached only for a tag that has no branch above, so the set of tags and this method must
        // stay in sync.
        throw new RuntimeException("Can't create fragment with tag " + tag);
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> features) {
        // The feature fragments are placed into the content frame of the toolbar layout.
        return new UiFeatureManager(this, features, R.layout.activity_toolbar, R.id.content_frame);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is set on every start, so a region changed through setCurrentRegion appears
        // the next time the activity starts. Without a region the generic explore string is shown.
        if (mRegionData != null) {
            setTitle(mRegionData.getTitle());
        } else {
            setTitle(getString(R.string.explore));
        }
    }

    @Override
    public void showRegion(RegionData regionData) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public RegionData getCurrentRegion() {
        return mRegionData;
    }

    @Override
    public void setCurrentRegion(RegionData regionData) {
        mRegionData = regionData;
    }

    @Override
    public void showSearch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IPager getExplorePager() {
        // Casts the explore canister fragment to IPager. If the fragment is not attached,
        // findFragmentByTag returns null and so does this method.
        return ((IPager) getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment"));
    }

    @Override
    public void addListExploreCanisterListener(ICanisterListener listener) {
        // The list and map listeners both attach to the same explore canister fragment and differ
        // only in the canister tag, list versus map, that they subscribe to.
        addCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_LIST, listener);
    }

    @Override
    public void removeListExploreCanisterListener(ICanisterListener listener) {
        removeCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_LIST, listener);
    }

    @Override
    public void addMapExploreCanisterListener(ICanisterListener listener) {
        addCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_MAP, listener);
    }

    @Override
    public void removeMapExploreCanisterListener(ICanisterListener listener) {
        removeCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_MAP, listener);
    }

    @Override
    public void addCountriesListCanisterListener(ICanisterListener listener) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void removeCountriesListCanisterListener(ICanisterListener listener) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void addCitiesListCanisterListener(ICanisterListener listener) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void removeCitiesListCanisterListener(ICanisterListener listener) {
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public IPager getCitiesPager() {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void addRegionSearchCanisterListener(ICanisterListener listener) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void removeRegionSearchCanisterListener(ICanisterListener listener) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void addUserConsentCanisterListener(ICanisterListener listener) {
        // Consent and ad-free canisters are addressed with literal canister-tag strings rather
        // than constants, so these strings must keep matching the tags those fragments publish.
        addCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener);
    }

    @Override
    public void removeUserConsentListener(ICanisterListener listener) {
        removeCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener);
    }

    @Override
    public void addAdFreeNudgeDataListener(ICanisterListener listener) {
        addCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener);
    }

    @Override
    public void removeAddFreeNudgeDataListener(ICanisterListener listener) {
        removeCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener);
    }

    @Override
    public void addLocationByIpCanisterListener(ICanisterListener listener) {
        // The location-by-IP canister is addressed by the fragment's own constant, paired with the
        // fragment tag from getCanisterFragmentTags.
        addCanisterListener("location_by_ip_fragment", LocationByIpCanisterFragment.CANISTER_TAG_MTG_OBJECT, listener);
    }

    @Override
    public void removeLocationByIpCanisterListener(ICanisterListener listener) {
        removeCanisterListener("location_by_ip_fragment", LocationByIpCanisterFragment.CANISTER_TAG_MTG_OBJECT, listener);
    }

    @Override
    public IPager getCountriesPager() {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void invalidateExploreList() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (fragment != null) {
            fragment.invalidateList(null);
        }
    }

    @Override
    public void invalidateExploreMap() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (fragment != null) {
            fragment.invalidateMap(null);
        }
    }

    @Override
    public void invalidateLocationByIp() {
        LocationByIpCanisterFragment fragment = ((LocationByIpCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "location_by_ip_fragment"));
        if (fragment != null) {
            // Asks the location-by-IP canister to refetch; does nothing if the fragment is
            // missing.
            fragment.invalidate();
        }
    }

    @Override
    public IMTGObject getLocationByIpObject() {
        LocationByIpCanisterFragment fragment = ((LocationByIpCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "location_by_ip_fragment"));
        return fragment != null ? fragment.getMtgObject() : null;
    }

    @Override
    public boolean isMapExploreInvalidated() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        return fragment != null && fragment.isMapInvalidated();
    }

    @Override
    public boolean hasExploreMapError() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        return fragment != null && fragment.hasMapError();
    }

    @Override
    public boolean isListExploreInvalidated() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        return fragment != null && fragment.isListInvalidated();
    }

    @Override
    public Location getMapCanisterLocation() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        return fragment != null ? fragment.getMapCanisterLocation() : null;
    }

    @Override
    public Location[] getMapCanisterBoundingBox() {
        ExploreCanisterFragment fragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        return fragment != null ? fragment.getMapCanisterBoundingBox() : null;
    }

    @Override
    public void requestExplore(boolean forceRefresh, boolean resetPaging, boolean lastLocationExpire, boolean sendUnknowLocImmediately, boolean calculateDistance, boolean isList) {
        Log.d(LOG_TAG, "requestExplore called");
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            // The arguments stay null unless sendUnknowLocImmediately is set; the list and map
            // requests accept null.
            Bundle argsObject = null;
            if (forceRefresh) {
                canisterFragment.invalidateList(null);
            }

            if (resetPaging) {
                // The offset is cleared before paging is reset, so the next request starts from
                // the first page.
                canisterFragment.setOffset(0);
                canisterFragment.resetPaging();
            }

            // Applied on every call, so a false value turns the expiry period off again even if an
            // earlier call turned it on.
            canisterFragment.enableLastLocationExpirePeriod(lastLocationExpire);

            if (sendUnknowLocImmediately) {
                argsObject = new Bundle();
                ExploreCanisterFragment.addAllowCanisterSwitch(argsObject);
            }
            canisterFragment.calculateDistanceOnRequest(calculateDistance);
            // The region is pushed on every request, so the latest value from setCurrentRegion or
            // the restored state always reaches the canister.
            canisterFragment.setRegionData(mRegionData);
            if (isList) {
                canisterFragment.requestList(argsObject);
            } else {
                canisterFragment.requestMap(argsObject);
            }
        } else {
            // A request made while the fragment is missing is only logged; it is neither queued
            // nor retried.
            Log.e(LOG_TAG, "requestExplore failed, the canister fragment not found");
        }
    }

    @Override
    public boolean isListExploreRequestInProgress() {
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            // Reports whether a list request is running. When the fragment is missing, it logs the
            // problem and answers false.
            return canisterFragment.isListRequestInProgress();
        } else {
            Log.e(LOG_TAG, "isListExploreRequestInProgress failed, the canister fragment not found");
            return false;
        }
    }

    @Override
    public boolean isMapExploreRequestInProgress() {
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            return canisterFragment.isMapRequestInProgress();
        } else {
            Log.e(LOG_TAG, "isMapExploreRequestInProgress failed, the canister fragment not found");
            return false;
        }
    }

    @Override
    public boolean isMapExploreOffline() {
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            // Returns the canister's offline flag for the map, or false when the fragment is
            // missing.
            return canisterFragment.isMapOffline();
        } else {
            Log.e(LOG_TAG, "isMapExploreRequestInProgress failed, the canister fragment not found");
            return false;
        }
    }

    @Override
    public void cancelListRequestExplore() {
        // Cancelling while the fragment is missing is logged at debug level rather than as an
        // error, because there is no request to cancel.
        Log.v(LOG_TAG, "cancelListRequestExplore called");
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            canisterFragment.cancelListRequest();
        } else {
            Log.d(LOG_TAG, "cancelRequestExplore failed, the canister fragment not found");
        }
    }

    @Override
    public void cancelMapRequestExplore() {
        Log.v(LOG_TAG, "cancelMapRequestExplore called");
        ExploreCanisterFragment canisterFragment = ((ExploreCanisterFragment) getSupportFragmentManager().findFragmentByTag(
                "mtg_object_explore_canister_fragment"));
        if (canisterFragment != null) {
            // Cancels only the map request; a running list request is left alone.
            canisterFragment.cancelMapRequest();
        } else {
            Log.d(LOG_TAG, "cancelRequestExplore failed, the canister fragment not found");
        }
    }

    @Override
    public void requestCountries(boolean forceRefresh, boolean calculateDistance) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public boolean isCountriesRequestInProgress() {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void requestCities(boolean forceRefresh, boolean calculateDistance) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void requestRegionSearch(boolean forceRefresh, boolean nextPage) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void setRegionSearchQuery(String query) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void cancelRegionSearchRequest() {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public String getCitiesRegion() {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void setCitiesRegion(String regionUuid) {
        Log.e(LOG_TAG, "Not supported from RegionExploreActivity");
        throw new UnsupportedOperationException("Not supported from RegionExploreActivity");
    }

    @Override
    public void onExploreItemSelected(IMTGObject exploreItem, String language) {
        Intent intent = null;
        // Checks run in order museum, tour, quest, city; an item matching several opens the first
        // match. Museums open by UUID with the language, the others by the URI of their first
        // content.
        if (exploreItem.isMuseum()) {
            intent = MuseumActivity.getLaunchIntent(this,
                    exploreItem.getUuid(), language, true);
        } else if (exploreItem.isTour()) {
            intent = OutdoorTourActivity.getLaunchIntent(this,
                    exploreItem.getFirstContent().getUri());
        } else if (exploreItem.isQuest()) {
            intent = OutdoorQuestActivity.getLaunchIntent(this,
                    exploreItem.getFirstContent().getUri());
        } else if (exploreItem.isCity()) {
            intent = CityActivity.getLaunchIntent(this,
                    exploreItem.getFirstContent().getUri());
        }

        // When the item matches none of the four kinds, no screen is opened and only the item's
        // UUID is logged.
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e(LOG_TAG, "Start intent cannot be created, %s", exploreItem.getUuid());
        }
    }

    @Override
    public boolean isMenuDrawerOpen() {
        return false;
    }

    @Override
    public void setOnMenuDrawerStateChangeListener(IMainActivity.OnMenuDrawerStateChangeListener listener) {}

    @Override
    public boolean hasRegionsSupport() {
        return false;
    }

    @Override
    public boolean clearRegionOnRefresh() {
        return false;
    }

    @Override
    public int getExploreLayoutId() {
        return R.layout.fragment_explore_no_regions;
    }

    @Override
    public boolean hasFiltersSupport() {
        return false;
    }

    /**
     * The single UI feature of this screen; it creates the ExploreFragment and records back
     * navigation.
     */
    private class MainFeature extends AUiFeatureOneFragment {

        public MainFeature() {
            super(13, false);
        }

        @Override
        protected Fragment createFragment() {
            // The false argument is passed as is to ExploreFragment.getInstance.
            return ExploreFragment.getInstance(false);
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // A "Back" navigation event is recorded before the base class handles the press, and
            // its return value decides whether the press was consumed.
            StatisticHelper.onNavigation(RegionExploreActivity.this, "Back");
            return super.onUiFeatureBackPressed();
        }

        @Override
        protected String getFragmentTag() {
            // Fixed tag under which the feature's fragment is registered with the fragment
            // manager.
            return "travel.opas.client.ui.explore.ExploreFragment.FRAGMENT_TAG";
        }
    }
}
