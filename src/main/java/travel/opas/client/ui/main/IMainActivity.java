/*
 * Declares what the main activity offers to its screens, split into nested interfaces for free
 * walking, featured content, explore, search and settings, plus a menu drawer listener. A screen
 * fetches its part through one of the four getters, registers ICanisterListener objects to hear
 * about data, then calls request, cancel or invalidate methods to drive loading. Only signatures
 * are declared, so what each call loads or reports depends on the implementing activity. ISettings
 * has no getter here, and OnMenuDrawerStateChangeListener is handed over through
 * IExplore.setOnMenuDrawerStateChangeListener.
 */
package travel.opas.client.ui.main;

import android.location.Location;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.region.search.RegionData;

import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.ui.fwm.IFreeWalkingActivity;

public interface IMainActivity {

    IFreeWalking getFreeWalkingInterface();

    interface IFreeWalking extends IFreeWalkingActivity {

        @Override
        void requestTA(String taUuid, String languageCode);

        @Override
        void requestSearch();

        @Override
        void addTACanisterListener(ICanisterListener listener);

        @Override
        void removeTACanisterListener(ICanisterListener listener);

        @Override
        IAuthResultListener getAuthResultsListener();

    }

    IFeaturedContent getFeaturedContentInterface();

    /**
     * Loading is driven by request with its invalidate flag, and results reach the registered
     * canister listeners; isMenuDrawerOpen is also declared in IExplore, so an activity
     * implementing both interfaces serves both with one method.
     */
    interface IFeaturedContent {

        void request(boolean invalidate);

        void addCanisterListener(ICanisterListener listener);

        void removeCanisterListener(ICanisterListener listener);

        void switchToExplore();

        boolean isMenuDrawerOpen();

    }

    IExplore getExploreInterface();

    /**
     * Explore list, map, region search, cities, countries, location by IP, user consent and
     * ad-free nudge data each have their own add and remove listener pair, and list and map
     * results also have separate in-progress, invalidated and cancel calls.
     */
    interface IExplore {

        boolean hasRegionsSupport();

        boolean hasFiltersSupport();

        void addAdFreeNudgeDataListener(ICanisterListener listener);

        /**
         * The remove name is spelled differently from the add name, so callers and implementers
         * must use these exact spellings.
         */
        void removeAddFreeNudgeDataListener(ICanisterListener listener);

        void addUserConsentCanisterListener(ICanisterListener canisterListener);

        void removeUserConsentListener(ICanisterListener canisterListener);

        void setOnMenuDrawerStateChangeListener(OnMenuDrawerStateChangeListener listener);

        boolean isMenuDrawerOpen();

        boolean hasExploreMapError();

        boolean clearRegionOnRefresh();

        int getExploreLayoutId();

        boolean isListExploreInvalidated();

        boolean isMapExploreInvalidated();

        boolean isListExploreRequestInProgress();

        boolean isMapExploreRequestInProgress();

        boolean isMapExploreOffline();

        boolean isCountriesRequestInProgress();

        Location[] getMapCanisterBoundingBox();

        Location getMapCanisterLocation();

        IPager getExplorePager();

        IPager getCitiesPager();

        IPager getCountriesPager();

        void addListExploreCanisterListener(ICanisterListener listener);

        void removeListExploreCanisterListener(ICanisterListener listener);

        void addMapExploreCanisterListener(ICanisterListener listener);

        void removeMapExploreCanisterListener(ICanisterListener listener);

        void addRegionSearchCanisterListener(ICanisterListener listener);

        void removeRegionSearchCanisterListener(ICanisterListener listener);

        void setRegionSearchQuery(String query);

        /**
         * The same fromUser and clearResults pair is taken by requestCities and requestCountries
         * below.
         */
        void requestRegionSearch(boolean fromUser, boolean clearResults);

        void cancelRegionSearchRequest();

        void addCitiesListCanisterListener(ICanisterListener listener);

        void removeCitiesListCanisterListener(ICanisterListener listener);

        void addCountriesListCanisterListener(ICanisterListener listener);

        void removeCountriesListCanisterListener(ICanisterListener listener);

        void cancelListRequestExplore();

        void cancelMapRequestExplore();

        void invalidateExploreList();

        void invalidateExploreMap();

        /**
         * Six positional booleans of one type mean the compiler cannot catch swapped arguments, so
         * callers must keep this exact order.
         */
        void requestExplore(boolean invalidate,
                            boolean resetOffset,
                            boolean changeLastAddressExpire,
                            boolean switchToStarredListOnError,
                            boolean calculateDistance,
                            boolean requestList);

        void invalidateLocationByIp();

        void requestCities(boolean fromUser, boolean clearResults);

        void requestCountries(boolean fromUser, boolean clearResults);

        /**
         * Here the cities region is set separately and requestCities takes no region, while
         * ISearch.requestCities takes a region code directly.
         */
        void setCitiesRegion(String region);

        String getCitiesRegion();

        /**
         * The language is passed alongside the object rather than read from it.
         */
        void onExploreItemSelected(IMTGObject mtgObject, String language);

        RegionData getCurrentRegion();

        void setCurrentRegion(RegionData region);

        void showRegion(RegionData region);

        void addLocationByIpCanisterListener(ICanisterListener canisterListener);

        void removeLocationByIpCanisterListener(ICanisterListener canisterListener);

        IMTGObject getLocationByIpObject();

        void showSearch();
    }

    ISearch getSearchInterface();

    interface ISearch {
        /** Request cities. */
        void requestCities(String regionCode, boolean invalidate);
        /** Request countries list. */
        void requestCountries(boolean invalidate);

        /**
         * Unlike IExplore, this interface also hands out the countries canister itself, not only
         * its listeners and pager.
         */
        ICanister getCountriesCanister();

        void addCountriesCanisterListener(ICanisterListener listener);

        void removeCountriesCanisterListener(ICanisterListener listener);

        IPager getCountriesPager();

        void addCitiesCanisterListener(ICanisterListener listener);

        void removeCitiesCanisterListener(ICanisterListener listener);

        IPager getCitiesPager();

        void invalidateCities();

        void invalidateCountries();

        void addUserConsentCanisterListener(ICanisterListener canisterListener);

        void removeUserConsentListener(ICanisterListener canisterListener);

        void addAdFreeNudgeDataListener(ICanisterListener listener);

        void removeAddFreeNudgeDataListener(ICanisterListener listener);

    }

    /** Settings actions. */
    interface ISettings {
        /** Perform user sign in. */
        void performSignIn();
        /** Perform user sign out. */
        void performSignOut();
        /** Return true if user is signed in. */
        boolean isSignedIn();
        /** Add sign in listener. */
        void addSignInListener(ISignInListener listener);
        /** Remove sign in listener. */
        void removeSignInListener(ISignInListener listener);
        /** Add or remove ad-free nudge data listener. */
        void addAdFreeNudgeDataListener(ICanisterListener listener);
        void removeAddFreeNudgeDataListener(ICanisterListener listener);
    }

    /**
     * Has one callback for each drawer state and is registered through IExplore.
     */
    public interface OnMenuDrawerStateChangeListener {
        void onMenuDrawerOpen();
        void onMenuDrawerClose();
    }

}
