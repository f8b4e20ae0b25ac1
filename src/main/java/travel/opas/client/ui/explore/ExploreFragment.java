/*
 * Runs the explore screen: a list/map container, an optional top bar and region chooser, a filter
 * drawer, a one-time region hint, and a banner area for museum-found or rate-the-app notices. All
 * data comes through the activity's IExplore interface. This fragment listens to its canisters
 * from onActivityCreated until onDestroyView. The visible layout is driven by a six-value state
 * machine in setState: user actions move to a transitional CHANGE_TO state that starts slide
 * animations, and the drawer animation listeners move to the matching stable state when the slide
 * ends. Region-selection and filter action modes follow those states, and ending either one
 * returns to the list.
 */
package travel.opas.client.ui.explore;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.animation.ReverseAlphaAnimation;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.data.explore.ExploreListDataRootCanister;
import travel.opas.client.data.region.search.recent.RegionRecentSearchProvider;
import travel.opas.client.rateapp.RateApp;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.ui.base.animation.SimpleAnimationListener;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.ui.explore.filter.ExploreFilterContainer;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.region.RegionListContainer;
import travel.opas.client.ui.search.RecentSearchQueryAdapter;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

/**
 * Only one instance of each drawer listener and canister listener exists per fragment, held in
 * final fields. The same object is registered and later unregistered, so removal matches the
 * earlier add.
 */
public class ExploreFragment extends Fragment implements IMainActivity.OnMenuDrawerStateChangeListener {
    private static final String LOG_TAG = ExploreFragment.class.getSimpleName();
    /**
     * Keys for the three values written in onSaveInstanceState and read back in onCreateView and
     * onViewStateRestored. They hold the UI state, the list/map choice and whether the region hint
     * is visible.
     */
    private static final String BUNDLE_FIELD_STATE = "travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_STATE";
    private static final String BUNDLE_FIELD_EXPLORE_STATE = "travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_EXPLORE_STATE";
    private static final String BUNDLE_FIELD_REGION_HINT_SHOWN = "travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_REGION_HINT_SHOWN";

    /**
     * With forRecreate true, the arguments carry explore state 1, so onCreateView opens the map
     * when no saved state exists. Saved state still takes priority over the arguments. With false,
     * no arguments are set and the list (state 0) is used.
     */
    public static ExploreFragment getInstance(boolean forRecreate) {
        ExploreFragment fragment = new ExploreFragment();
        if (forRecreate) {
            Bundle savedInstanceState = new Bundle();
            // explore state 1 is the map
            savedInstanceState.putInt(BUNDLE_FIELD_EXPLORE_STATE, 1);
            fragment.setArguments(savedInstanceState);
        }
        return fragment;
    }

    /**
     * Callbacks for picking a region or the current location; each returns whether the choice was
     * handled.
     */
    interface RegionListener {
        boolean onRegionSelected(RegionData region);

        boolean onCurrentLocationSelected();
    }

    /**
     * The constants run from 0 to 5, each one more than the last. Values 1, 2 and 4 are
     * transitional states that start an animation. Values 0, 3 and 5 are the stable states reached
     * when that animation finishes.
     */
    private static final int STATE_EXPLORE_SHOW = 0;
    private static final int STATE_CHANGE_TO_LIST = STATE_EXPLORE_SHOW + 1;
    private static final int STATE_CHANGE_TO_LOCATION = STATE_CHANGE_TO_LIST + 1;
    private static final int STATE_EXPLORE_AND_LOCATION_SHOW = STATE_CHANGE_TO_LOCATION + 1;
    private static final int STATE_CHANGE_TO_SET_FILTER = STATE_EXPLORE_AND_LOCATION_SHOW + 1;
    private static final int STATE_EXPLORE_FILTER_AND_LOCATION_SHOW = STATE_CHANGE_TO_SET_FILTER + 1;

    /**
     * Obtained in onAttach and cleared in onDetach. Nearly every request, cancel and listener
     * registration goes through it.
     */
    private IMainActivity.IExplore mExploreInterface;
    private ExploreListMapContainer mExploreListContainer;
    private ExploreTopContainer mExploreTopContainer;
    private RegionListContainer mRegionListContainer;
    private ExploreFilterContainer mFilterContainer;
    private ViewGroup mHintContainer;
    private RelativeLayout mNotificationContainer;
    private PreferencesHelper mPreferencesHelper;
    /**
     * Copy of the last saved bundle. onCreateView uses it when the view is rebuilt on this same
     * instance without a framework bundle. It is cleared after that use and again in onDestroy.
     */
    private Bundle mInternalSavedInstanceState;
    private RecentSearchQueryAdapter mQueryAdapter;
    private SearchableInfo mSearchableInfo;
    private LayoutInflater mLayoutInflater;

    /**
     * Written at the end of every setState call. It is read by the animation listeners,
     * onBackPressed and onSaveInstanceState to decide what may happen next.
     */
    private int mCurrentState = STATE_EXPLORE_SHOW;
    private ActionMode mSetFilterActionMode;
    private ActionMode mSelectRegionActionMode;
    /**
     * After each list update, shows the region hint when five conditions all hold. The hint view
     * must exist, which only happens with region support. The hint must not have been shown
     * before, and there must be no error. The list must have at least one item, and the current
     * region must still be the default one.
     */
    private final SimpleCanisterListener mExploreListCanisterListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle args) {
            super.onCanisterUpdated(canister, token, args);
            ExploreListDataRootCanister listCanister = (ExploreListDataRootCanister) canister;
            if (mHintContainer != null && !mPreferencesHelper.getRegionHintShown() && listCanister.getError() == null && listCanister.getData().getListSize() > 0 && ExplorePreferencesHelper.isDefaultCurrentRegion(getActivity())) {
                setRegionHintViewShown(true);
            }
        }
    };

    /**
     * On attach, a countries canister with neither data nor an error triggers a countries request.
     * This way the region list has content the first time it opens.
     */
    private final SimpleCanisterListener mRegionCountriesListener = new SimpleCanisterListener(true) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            if (!canister.hasData() && !canister.hasError()) {
                mExploreInterface.requestCountries(true, true);
            }
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle args) {
            super.onCanisterLoading(canister, loading, args);
            // The reload spinner follows this canister only while the region list is in mode 1.
            // The cities and search listeners below do the same for modes 2 and 3, so only the
            // canister feeding the visible list drives the indicator.
            if (mRegionListContainer != null && mRegionListContainer.getRegionListMode() == 1) {
                setRegionListRefreshActionState(loading);
            }
        }
    };

    private final SimpleCanisterListener mRegionCitiesListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle args) {
            super.onCanisterLoading(canister, loading, args);
            if (mRegionListContainer != null && mRegionListContainer.getRegionListMode() == 2) {
                setRegionListRefreshActionState(loading);
            }
        }
    };

    private final SimpleCanisterListener mRegionSearchCanisterListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle args) {
            super.onCanisterLoading(canister, loading, args);
            if (mRegionListContainer != null && mRegionListContainer.getRegionListMode() == 3) {
                setRegionListRefreshActionState(loading);
            }
        }
    };

    /**
     * Tells onDestroyActionMode whether ending the region action mode should start the return to
     * the list. It is set true when the mode starts. It is set false just before the code finishes
     * the mode itself, so that a finish caused by the code does not trigger a second state change.
     */
    private boolean mSelectRegionActionModeSwitchState = true;

    /**
     * Callback for the region-selection action mode. Its reload item refreshes the region list,
     * and the reload item's action view is swapped for a spinner by
     * setRegionListRefreshActionState.
     */
    private ActionMode.Callback mSelectLocationActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
            case R.id.reload:
                mRegionListContainer.onRefresh();
                return true;
            }
            return false;
        }

        // Runs both when the user dismisses the mode and when code calls finish(). The switch flag
        // tells the two cases apart, and the flag is reset here so a later destroy does not repeat
        // the transition.
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            mSelectRegionActionMode = null;
            if (mExploreTopContainer != null) {
                mExploreTopContainer.showLocationButton();
            }

            // Show explore container
            if (mSelectRegionActionModeSwitchState) {
                mSelectRegionActionModeSwitchState = false;
                setState(STATE_CHANGE_TO_LIST);
            }
        }
    };

    /**
     * Callback for the filter action mode. It only sets the title; closing the filter is handled
     * by onFilterClose, which finishes this mode.
     */
    private ActionMode.Callback mSetFilterActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.setTitle(R.string.filter_menu_item);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return true;
        }

        // Every end of the filter mode, whether by the user or by onFilterClose, slides back to
        // the list. The mode reference is cleared afterwards so setState can start a new one next
        // time.
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            setState(STATE_CHANGE_TO_LIST);
            mSetFilterActionMode = null;
        }
    };

    /**
     * Moves from the transitional list state to the stable one when the explore slide finishes
     * showing. The state check ignores an animation that ends after another transition has already
     * replaced the state.
     */
    private final DrawerContainer.EmptyAnimationListener mExploreAnimationListener = new DrawerContainer.EmptyAnimationListener() {
        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, DrawerContainer.State resultState) {
            if (resultState == DrawerContainer.State.SHOWN) {
                // Only Set State to STATE_EXPLORE_SHOW if State is STATE_CHANGE_TO_LIST
                if (mCurrentState == STATE_CHANGE_TO_LIST) {
                    setState(STATE_EXPLORE_SHOW);
                } else {
                    Log.w(LOG_TAG, "Explore drawer animation complete in the SHOW state but the UI state is not CHANGE_TO_LIST");
                }
            }
        }
    };

    private final DrawerContainer.EmptyAnimationListener mLocationAnimationListener = new DrawerContainer.EmptyAnimationListener() {
        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, DrawerContainer.State resultState) {
            if (resultState == DrawerContainer.State.SHOWN) {
                // Only Set State to STATE_EXPLORE_AND_LOCATION_SHOW if State is STATE_CHANGE_TO_LOCATION
                if (mCurrentState == STATE_CHANGE_TO_LOCATION) {
                    setState(STATE_EXPLORE_AND_LOCATION_SHOW);
                } else {
                    Log.w(LOG_TAG, "Location drawer animation complete in the SHOW state but the UI state is not CHANGE_TO_LOCATION");
                }
            }
        }
    };

    /**
     * Works like the explore and location listeners for the filter drawer. In addition, each time
     * the drawer finishes hiding, the filter view is resynced from the stored filter.
     */
    private final DrawerContainer.EmptyAnimationListener mFilterAnimationListener = new DrawerContainer.EmptyAnimationListener() {
        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, DrawerContainer.State resultState) {
            if (resultState == DrawerContainer.State.SHOWN) {
                // Only Set State to STATE_EXPLORE_FILTER_AND_LOCATION_SHOW if State is STATE_CHANGE_TO_SET_FILTER
                if (mCurrentState == STATE_CHANGE_TO_SET_FILTER) {
                    setState(STATE_EXPLORE_FILTER_AND_LOCATION_SHOW);
                } else {
                    Log.w(LOG_TAG, "Filter drawer animation complete in the SHOW state but the UI state is not CHANGE_TO_SET_FILTER");
                }
            }
            if (resultState == DrawerContainer.State.HIDDEN) {
                mFilterContainer.syncFilter();
            }
        }
    };

    /**
     * Forwards search text to the region list. Top-bar modes 2 and 3 open the location chooser,
     * and any other mode change is ignored.
     */
    private ExploreTopContainer.ExploreTopContainerListener mExploreTopContainerListener = new ExploreTopContainer.ExploreTopContainerListener() {
        @Override
        public void onExploreTopContainerRegionSearchTextChanged(String query) {
            if (mRegionListContainer != null) {
                mRegionListContainer.onQueryChanged(query);
            }
        }

        @Override
        public void onExploreTopContainerNewMode(int mode, int oldMode) {
            if (mode == 3 || mode == 2) {
                setState(STATE_CHANGE_TO_LOCATION);
            }
        }
    };

    /**
     * When closing the filter requires a reload, the view not currently shown is invalidated and
     * its running request cancelled. A new request is then made for the visible view. Example:
     * with the list visible (state 0), any map request is cancelled, the map is invalidated, and
     * initiateExploreRequest runs with requestList true and resetOffset true.
     */
    private ExploreFilterContainer.IExploreFilterViewListener mFilterContainerListener = new ExploreFilterContainer.IExploreFilterViewListener() {
        @Override
        public void onFilterClose(boolean needReload) {
            if (needReload) {
                boolean isList = mExploreListContainer.getExploreState() == 0;
                if (isList) {
                    if (mExploreInterface.isMapExploreRequestInProgress()) {
                        mExploreInterface.cancelMapRequestExplore();
                    }
                    mExploreInterface.invalidateExploreMap();
                } else {
                    if (mExploreInterface.isListExploreRequestInProgress()) {
                        mExploreInterface.cancelListRequestExplore();
                    }
                    mExploreInterface.invalidateExploreList();
                }
                initiateExploreRequest(false, true, isList, true);
            }

            // Finishing the filter mode triggers its onDestroyActionMode, which slides back to the
            // list.
            if (mSetFilterActionMode != null) {
                mSetFilterActionMode.finish();
            }
        }
    };

    /**
     * Both choices return true, because showRegion and showCurrentLocation themselves finish the
     * action mode and switch back to the list.
     */
    private RegionListContainer.RegionListContainerListener mRegionListContainerListener = new RegionListContainer.RegionListContainerListener() {
        @Override
        public boolean onRegionListContainerItemSelected(RegionListContainer container, RegionData item) {
            showRegion(item);
            return true;
        }

        @Override
        public boolean onRegionListContainerCurrentLocationSelected(RegionListContainer container) {
            showCurrentLocation();
            return true;
        }
    };

    /**
     * Handles the location-by-IP result. While the menu drawer is open, any banner is removed, and
     * onMenuDrawerClose re-inserts one later. Otherwise a museum found in the result is announced.
     * If there is no museum, or the result is an error, the rate-app banner is offered when
     * RateApp allows it. A null data root with no error shows nothing and is logged.
     */
    private ICanisterListener mLocationByIpListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterUpdated(final ICanister canister, final long token, final Bundle args) {
            DataRootCanister dataRootCanister = (DataRootCanister) canister;
            if (mExploreInterface.isMenuDrawerOpen()) {
                removeNotification();
            } else {
                if (dataRootCanister.getError() == null) {
                    IDataRoot dataRoot = dataRootCanister.getData();
                    if (dataRoot != null) {
                        // Converts the raw JSON of the data root into an object through the 1.2
                        // model. A null result means no museum matched.
                        IMTGObject mtgObject = Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));
                        if (mtgObject != null) {
                            insertMuseumFoundNotification(mtgObject, true);
                        } else if (RateApp.showRateAppDialog(getActivity())) {
                            insertRateAppNotification(true);
                        }
                    } else {
                        Log.e(LOG_TAG, "LocationByIpListener got null data");
                    }
                } else if (RateApp.showRateAppDialog(getActivity())) {
                    insertRateAppNotification(true);
                }
            }
        }
    };

    /**
     * Maps an explore error to a string resource for a toast. Sources 0, 1, 2 and unknown sources
     * all give the generic retrieval error. Source 3 depends on the location permission: if it is
     * not granted, the toast asks for it. Source 7 looks at the inner error code: codes 1 and 2
     * give the no-connection text, 6 gives the timeout text, and any other code gives the generic
     * text.
     */
    public static int getToastErrorMessageResId(MTGObjectExError error, Context context) {
        int resId;
        switch (error.getErrorSource()) {
        case 0:
            resId = R.string.error_retrieving_data;
            break;
        case 1:
            resId = R.string.error_retrieving_data;
            break;
        case 2:
            resId = R.string.error_retrieving_data;
            break;
        case 3:
            if (!PermissionsUtils.isLocationPermissionGranted(context)) {
                resId = R.string.explore_grant_location_permission_toast;
            } else {
                resId = R.string.explore_error_location_na_title;
            }
            break;
        case 7:
            switch (error.getTankerError().getErrorCode()) {
            case 1:
            case 2:
                resId = R.string.explore_error_no_connection_title;
                break;
            case 6:
                resId = R.string.explore_error_connection_timeout_title;
                break;
            default:
                resId = R.string.error_retrieving_data;
                break;
            }
            break;
        default:
            Log.w(LOG_TAG, "Unknown error source");
            resId = R.string.error_retrieving_data;
        }
        return resId;
    }

    public static int getDefaultFilterErrorTitleResourceId() {
        return R.string.explore_filter_error_no_audio_guides_title;
    }

    /**
     * The host must either implement IExplore itself or be an IMainActivity that provides one. Any
     * other host throws at once, so every later callback can assume mExploreInterface is set until
     * onDetach.
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);

        try {
            if (activity instanceof IMainActivity.IExplore) {
                mExploreInterface = (IMainActivity.IExplore) activity;
            } else if (activity instanceof IMainActivity) {
                mExploreInterface = ((IMainActivity) activity).getExploreInterface();
            } else {
                throw new RuntimeException("Parent activity has to support IExploreActivity interface");
            }
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ICommonLogic");
        }
    }

    /**
     * Builds the view and sets up every container in a fixed order. Each container gets its log
     * tag first, then its animation settings and listeners. The top container and region list are
     * only created when the host supports regions. Containers found in the activity view instead
     * of this layout are attached to the parent fragment manager rather than the child one.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When the view is rebuilt on the same instance without a framework bundle, the copy saved
        // in onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            savedInstanceState = mInternalSavedInstanceState;
        }

        // A host may give its own layout. Zero or a negative id falls back to the default explore
        // layout.
        int layoutId = mExploreInterface.getExploreLayoutId();
        if (layoutId <= 0) {
            layoutId = R.layout.fragment_explore;
        }
        final View view = inflater.inflate(layoutId, container, false);

        // Explore List/Map Container
        mExploreListContainer = view.findViewById(R.id.explore);
        mExploreListContainer.setLogTag("LIST_MAP"); // Set log tag before performing ANY action on the container
        mExploreListContainer.setTop(false);
        mExploreListContainer.setSlideAnimationFactor(0.4F);
        mExploreListContainer.registerAnimationListener(mExploreAnimationListener);
        // Defaults to 0, the list. Saved state is checked first and the arguments only when
        // nothing was saved. For example, getInstance(true) opens the map on a fresh start, but
        // after a rotation the saved choice wins.
        int exploreState = 0;
        if (savedInstanceState != null) { // restored from saved state, get explore state from the saved state
            exploreState = savedInstanceState.getInt(BUNDLE_FIELD_EXPLORE_STATE, 0);
        } else if (getArguments() != null) { // not restored from saved state, get explore state from the arguments
            exploreState = getArguments().getInt(BUNDLE_FIELD_EXPLORE_STATE, 0);
        }
        mExploreListContainer.applyFragmentManager(getChildFragmentManager(), exploreState);
        mExploreListContainer.setSlideAnimationDuration(400L);

        if (mExploreInterface.hasRegionsSupport()) {
            // Explore top container
            mExploreTopContainer = view.findViewById(R.id.explore_top);
            mExploreTopContainer.setLogTag("TOP");
            mExploreTopContainer.setTop(true);
            mExploreTopContainer.setSlideAnimationDuration(300L);
            mExploreTopContainer.show(false);
            mExploreTopContainer.applyFragmentManager(getChildFragmentManager());
            mExploreTopContainer.setListener(mExploreTopContainerListener);
        }

        // Explore Filter Container
        mFilterContainer = view.findViewById(R.id.left_menu);
        // The filter drawer may live in the activity layout, so it is looked up there when it is
        // missing here. If it exists in neither place, every filter call below is skipped through
        // the null checks.
        if (mFilterContainer == null) { // if not found in the local view, look on the activity view
            mFilterContainer = (ExploreFilterContainer) getActivity().findViewById(R.id.left_menu);
        }
        if (mFilterContainer != null) {
            mFilterContainer.setLogTag("FILTER"); // Set log tag before performing ANY action on the container
            mFilterContainer.setSlideAnimationDuration(300L);
            mFilterContainer.setTop(false);
            mFilterContainer.registerAnimationListener(mFilterAnimationListener);
            mFilterContainer.setExploreFilterListener(mFilterContainerListener);

            // This drawer may belong to the activity view, so it uses the parent fragment manager,
            // not the child manager used by the explore containers.
            mFilterContainer.applyFragmentManager(getFragmentManager());

            updateFilterStatus();
        }

        if (mExploreInterface.hasRegionsSupport()) {
            mRegionListContainer = view.findViewById(R.id.location_container);
            if (mRegionListContainer == null) {
                // if not found in the local view, look on the activity view
                mRegionListContainer = (RegionListContainer) getActivity().findViewById(R.id.location_container);
            }
            mRegionListContainer.setLogTag("REGION"); // Set log tag before performing ANY action on the container
            mRegionListContainer.applyFragmentManager(getFragmentManager());
            mRegionListContainer.setTop(false);
            mRegionListContainer.setSlideAnimationFactor(0.4F);
            mRegionListContainer.registerAnimationListener(mLocationAnimationListener);
            mRegionListContainer.setSlideAnimationDuration(400L);
            mRegionListContainer.setListener(mRegionListContainerListener);

            // The hint is visible after a restore only if it was visible when saved. A fresh view
            // starts with it hidden, and the list listener may show it later.
            mHintContainer = view.findViewById(R.id.location_hint);
            // check if the hint has been shown
            mHintContainer.setVisibility((savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_FIELD_REGION_HINT_SHOWN, false)) ? View.VISIBLE : View.GONE);

            // On touch the hint we hide it
            mHintContainer.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Touching the hint hides it, and the end of the hide animation records it as
                    // shown. Returning false lets the touch reach the views below.
                    setRegionHintViewShown(false);
                    return false;
                }
            });
        }

        // Make sure all pending transactions are processed before we perform state operations
        // on child elements.
        getChildFragmentManager().executePendingTransactions();

        // Clear internal saved instance state, it is not used anymore.
        mInternalSavedInstanceState = null;

        // Notifications
        mNotificationContainer = view.findViewById(R.id.notification_container);

        // Used later to inflate notification banners into the notification container.
        mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreferencesHelper = PreferencesHelper.getInstance(getActivity());

        // Only a fresh creation counts as an app launch for the rate-app logic; a view rebuilt
        // from saved state does not.
        if (savedInstanceState == null) {
            RateApp.addAppLaunchEvent(getActivity());
        }

        return view;
    }

    /**
     * Reverses onCreateView and onActivityCreated. Both explore requests are cancelled and the
     * canister listeners removed. Each container is detached from this fragment's listeners and
     * callbacks and then dropped. The query adapter is closed, so onActivityCreated builds a new
     * one for the next view.
     */
    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();

        mExploreInterface.cancelListRequestExplore();
        mExploreInterface.cancelMapRequestExplore();

        // Always remove state listeners etc.
        removeCanisterListeners();

        // The top container was added to the list container in onViewStateRestored; it is removed
        // here before either reference is dropped.
        mExploreListContainer.unregisterAnimationListener(mExploreAnimationListener);
        mExploreListContainer.setReadyCallback(null);
        if (mExploreTopContainer != null) {
            mExploreListContainer.removeContainer(mExploreTopContainer);
        }
        mExploreListContainer = null;

        if (mExploreTopContainer != null) {
            mExploreTopContainer.setListener(null);
            mExploreTopContainer.onDestroyView();
            mExploreTopContainer = null;
        }

        if (mRegionListContainer != null) {
            mRegionListContainer.unregisterAnimationListener(mLocationAnimationListener);
            mRegionListContainer.setReadyCallback(null);
            mRegionListContainer.setListener(null);
            mRegionListContainer.onDestroyView();
            mRegionListContainer = null;
        }

        if (mFilterContainer != null) {
            mFilterContainer.setReadyCallback(null);
            mFilterContainer.unregisterAnimationListener(mFilterAnimationListener);
            mFilterContainer.setExploreFilterListener(null);
            mFilterContainer = null;
        }

        mQueryAdapter.close();
        mQueryAdapter = null;

        mHintContainer = null;

        // Finish an active action mode and drop the reference to it
        if (mSelectRegionActionMode != null) {
            // The flag is cleared first so that finishing the mode does not ask setState to slide
            // back to the list.
            mSelectRegionActionModeSwitchState = false;
            mSelectRegionActionMode.finish();
            mSelectRegionActionMode = null;
        }
    }

    /**
     * Creates the search suggestion adapter once per view, since onDestroyView nulls it. It then
     * registers the canister listeners and the menu-drawer listener, which are removed in
     * onDestroyView and onDetach.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated() called");
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();

        setHasOptionsMenu(true);
        if (mQueryAdapter == null) {
            final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            mSearchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
            mQueryAdapter = new RecentSearchQueryAdapter(activity, mSearchableInfo);
        }

        if (mPreferencesHelper == null) {
            mPreferencesHelper = PreferencesHelper.getInstance(activity);
            if (!ExplorePreferencesHelper.isDefaultCurrentRegion(activity)) {
                mPreferencesHelper.setRegionHintShown(true);
            }
        }

        // Canister listeners are registered here, after the view exists, because their callbacks
        // touch views and containers.
        addCanisterListeners();

        mExploreInterface.setOnMenuDrawerStateChangeListener(this);
    }

    /**
     * Applies the saved state, or reapplies the current one when nothing was saved, so each
     * container is shown or hidden to match. Only then is the top container attached to the list
     * container.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            setState(savedInstanceState.getInt(BUNDLE_FIELD_STATE));
        } else {
            setState(mCurrentState); // Apply state to show/hide/etc. the containers correctly
        }

        // Matched by removeContainer in onDestroyView.
        if (mExploreTopContainer != null) {
            mExploreListContainer.addContainer(mExploreTopContainer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear internal restore state in case it was not restored
        mInternalSavedInstanceState = null;

        // Hands this fragment to the application's reference watcher once it is destroyed.
        OpasApplication.watchRef(getActivity(), this);
    }

    /**
     * Permission results go only to the list/map container. If the view is gone, the result is
     * only logged.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (mExploreListContainer != null) {
            Log.w(LOG_TAG, "onRequestPermissionsResult: Explore list");
            mExploreListContainer.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.w(LOG_TAG, "onRequestPermissionsResult: Not found");
        }
    }

    /**
     * The three region listeners are only added when the host supports regions.
     * removeCanisterListeners checks the same condition, so adds and removals stay paired.
     */
    private void addCanisterListeners() {
        mExploreInterface.addListExploreCanisterListener(mExploreListCanisterListener);
        mExploreInterface.addLocationByIpCanisterListener(mLocationByIpListener);
        if (mExploreInterface.hasRegionsSupport()) {
            mExploreInterface.addCitiesListCanisterListener(mRegionCitiesListener);
            mExploreInterface.addCountriesListCanisterListener(mRegionCountriesListener);
            mExploreInterface.addRegionSearchCanisterListener(mRegionSearchCanisterListener);
        }
    }

    private void removeCanisterListeners() {
        mExploreInterface.removeListExploreCanisterListener(mExploreListCanisterListener);
        mExploreInterface.removeLocationByIpCanisterListener(mLocationByIpListener);
        if (mExploreInterface.hasRegionsSupport()) {
            mExploreInterface.removeCitiesListCanisterListener(mRegionCitiesListener);
            mExploreInterface.removeCountriesListCanisterListener(mRegionCountriesListener);
            mExploreInterface.removeRegionSearchCanisterListener(mRegionSearchCanisterListener);
        }
    }

    /**
     * Starts an explore request for the list or the map. With clearFilters, a default filter is
     * stored first and the filter view resynced. The request then runs with the visible mode, and
     * the menu is refreshed so the filter icon matches the stored filter.
     */
    public void initiateExploreRequest(final boolean clearFilters, final boolean allowLastKnownLocation, final boolean requestList, final boolean resetOffset) {
        Log.d(LOG_TAG, "Start explore request, clearFilter=%s, allowLastLocation=%s", Boolean.toString(clearFilters), Boolean.toString(allowLastKnownLocation));

        final RegionData region = mExploreInterface.getCurrentRegion();

        // The stored bitmask is only written when the fragment is attached. Without an activity
        // the reset is skipped and a warning logged, but the request still runs.
        if (clearFilters) { // Reset the filter to its defaults
            final Filter filter = new Filter();
            filter.setDefault();
            if (getActivity() != null) {
                ExplorePreferencesHelper.storeFilterBitmask(getActivity(), filter.getValueAsBitmask());
            } else {
                Log.w(LOG_TAG, "Filter bitmask cannot be stored, the activity reference is null");
            }

            if (mFilterContainer != null) {
                mFilterContainer.syncFilter();
            }
        }

        // A region without a uuid and a missing region both give a null regionId.
        final String regionId = (region != null) ? region.getUuid() : null;

        // Check what type of request is used for the particular list or map request
        final boolean useExtraRequest;
        // The extra request is used in three cases: a region with no uuid, the map being visible,
        // or no region at all. Example: with the list visible and a region whose uuid is "r1",
        // useExtraRequest is false; if the map were visible, it would be true.
        if (region != null && regionId == null) {
            useExtraRequest = true;
        } else if (mExploreListContainer.getExploreState() != 0) { // the current visible explore container is not the list
            useExtraRequest = true;
        } else {
            useExtraRequest = regionId == null;
        }

        final boolean isListExploreMode = mExploreListContainer.getExploreState() == 0;

        // The fourth argument is always true here.
        mExploreInterface.requestExplore(isListExploreMode, resetOffset, allowLastKnownLocation, true, useExtraRequest, requestList);

        updateFilterStatus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Remove activity state listener
        mExploreInterface.setOnMenuDrawerStateChangeListener(null);
        // After detach, any callback that reaches mExploreInterface would find it null, so it must
        // be cleared only after the listener is removed.
        mExploreInterface = null;
    }

    // The state of the containers is saved explicitly here.
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the UI state, the list/map choice and the hint visibility. A copy of the resulting
        // bundle is also kept for onCreateView, for when the view is rebuilt without a framework
        // bundle.
        super.onSaveInstanceState(outState);

        // Do not store the state of temporary UI states. Only stable states can be resurected.
        if (mCurrentState == STATE_CHANGE_TO_LIST) {
            outState.putInt(BUNDLE_FIELD_STATE, STATE_EXPLORE_SHOW);
        } else if (mCurrentState == STATE_CHANGE_TO_LOCATION) {
            outState.putInt(BUNDLE_FIELD_STATE, STATE_EXPLORE_AND_LOCATION_SHOW);
        } else {
            // For all other states, dump them in the bundle
            outState.putInt(BUNDLE_FIELD_STATE, mCurrentState);
        }

        // Read back by onCreateView, where saved state takes priority over the arguments.
        outState.putInt(BUNDLE_FIELD_EXPLORE_STATE, mExploreListContainer.getExploreState());
        // Stores whether the hint is visible at the moment of saving; a missing hint view counts
        // as not visible.
        outState.putBoolean(BUNDLE_FIELD_REGION_HINT_SHOWN, mHintContainer != null && mHintContainer.getVisibility() == View.VISIBLE);

        // A deep copy of the bundle must be made, since it is used in onCreateView
        mInternalSavedInstanceState = new Bundle(outState);
    }

    /**
     * Public entry that starts the slide to the region chooser, in the same way as top-bar modes 2
     * and 3.
     */
    public void showLocationChooser() {
        setState(STATE_CHANGE_TO_LOCATION);
    }

    /**
     * Applies one of the six UI states by showing or hiding the explore, region and filter
     * drawers. It also starts or ends the matching action mode and turns the list gesture detector
     * on only in the stable list state. Transitional states animate and leave the last step to the
     * drawer animation listeners, while stable states apply without animation.
     */
    private void setState(int state) {
        Log.d(LOG_TAG, "Set new UI state %s (old state=%s)", Integer.toString(state), Integer.toString(mCurrentState));
        // Without a view only the state number is recorded. onViewStateRestored later applies it
        // through this method once the view exists.
        if (getView() != null) {
            switch (state) {
            case STATE_EXPLORE_SHOW: {
                setExploreContainerShowState(true, false, false);
                setRegionContainerShowState(false, false, false);
                setFilterContainerShowState(false, false, false);
                // Ending the region mode here must not trigger another slide to the list, so the
                // switch flag is cleared first.
                if (mSelectRegionActionMode != null) {
                    mSelectRegionActionModeSwitchState = false;
                    mSelectRegionActionMode.finish();
                }

                // Show the location button of the top container
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mExploreTopContainer != null) {
                            mExploreTopContainer.showLocationButton();
                        }
                    }
                });

                // The gesture detector runs only in this state; every other state turns it off.
                mExploreListContainer.enableDetector();

                if (mExploreListContainer.getExploreState() == 0) {
                    StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_explore_list);
                } else {
                    StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_explore_map);
                }
            }
                break;

            // Slides all three drawers to their list positions with animation. When the explore
            // drawer finishes showing, mExploreAnimationListener moves on to STATE_EXPLORE_SHOW.
            case STATE_CHANGE_TO_LIST: {
                mExploreListContainer.disableDetector();
                setExploreContainerShowState(true, false, true);
                setRegionContainerShowState(false, true, true);
                setFilterContainerShowState(false, true, true);
                mExploreListContainer.disableDetector();
            }
                break;

            // Starts the region mode only if none is active, and marks that a user dismissal of it
            // should slide back to the list.
            case STATE_CHANGE_TO_LOCATION: {
                mExploreListContainer.disableDetector();
                setRegionContainerShowState(true, true, true);
                setExploreContainerShowState(false, false, true);
                setFilterContainerShowState(false, true, true);

                if (mSelectRegionActionMode == null) {
                    mSelectRegionActionModeSwitchState = true;
                    mSelectRegionActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSelectLocationActionModeCallback);
                }
            }
                break;

            // The non-animated form of the location state, used when the slide finishes or a saved
            // state is restored. A restore also restarts the region action mode.
            case STATE_EXPLORE_AND_LOCATION_SHOW: {
                mExploreListContainer.disableDetector();
                setRegionContainerShowState(true, false, false);
                setExploreContainerShowState(false, false, false);
                setFilterContainerShowState(false, false, false);

                if (mSelectRegionActionMode == null) {
                    mSelectRegionActionModeSwitchState = true;
                    mSelectRegionActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSelectLocationActionModeCallback);
                }

                StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_explore_region);
            }
                break;

            // The filter action mode starts only once; onDestroyActionMode clears the reference so
            // it can start again.
            case STATE_CHANGE_TO_SET_FILTER: {
                mExploreListContainer.disableDetector();
                setRegionContainerShowState(false, true, true);
                setExploreContainerShowState(false, false, true);
                setFilterContainerShowState(true, true, true);

                if (mSetFilterActionMode == null) {
                    mSetFilterActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSetFilterActionModeCallback);
                }
            }
                break;

            case STATE_EXPLORE_FILTER_AND_LOCATION_SHOW: {
                mExploreListContainer.disableDetector();
                setRegionContainerShowState(false, false, false);
                setExploreContainerShowState(false, false, false);
                setFilterContainerShowState(true, false, false);

                if (mSetFilterActionMode == null) {
                    mSetFilterActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSetFilterActionModeCallback);
                }
            }
                break;

            // An unknown value throws before mCurrentState is written, so the previous state stays
            // in place.
            default:
                throw new IllegalArgumentException("Illegal value state=" + Integer.toString(state));
            }
        }

        mCurrentState = state;
    }

    /**
     * Shows or hides the explore drawer. When the drawer is not ready yet, the request is deferred
     * through a ready callback that repeats the same show or hide with the captured arguments.
     */
    private void setExploreContainerShowState(final boolean show, final boolean slideDirectionRight, final boolean animate) {
        if (mExploreListContainer.isReady()) {
            if (!show) {
                mExploreListContainer.hide(slideDirectionRight, animate);
            } else {
                mExploreListContainer.show(slideDirectionRight, animate);
            }
        } else {
            mExploreListContainer.setReadyCallback(new DrawerContainer.ReadyCallback() {
                @Override
                public void onDrawerContainerReady(DrawerContainer container) {
                    if (!show) {
                        container.hide(slideDirectionRight, animate);
                    } else {
                        container.show(slideDirectionRight, animate);
                    }
                }
            });
        }
    }

    /**
     * Does nothing without region support. On show, onShow is called before show both now and on
     * the deferred ready path, so the region list can prepare its content before it slides in.
     */
    public void setRegionContainerShowState(final boolean show, final boolean slideDirectionRight, final boolean animate) {
        if (mRegionListContainer == null) {
            return;
        }
        if (mRegionListContainer.isReady()) {
            if (!show) {
                mRegionListContainer.hide(slideDirectionRight, animate);
            } else {
                mRegionListContainer.onShow();
                mRegionListContainer.show(slideDirectionRight, animate);
            }
        } else {
            mRegionListContainer.setReadyCallback(new DrawerContainer.ReadyCallback() {
                @Override
                public void onDrawerContainerReady(DrawerContainer container) {
                    if (!show) {
                        container.hide(slideDirectionRight, animate);
                    } else {
                        mRegionListContainer.onShow();
                        container.show(slideDirectionRight, animate);
                    }
                }
            });
        }
    }

    /**
     * Same deferral as the explore drawer; it returns at once when no filter drawer was found.
     */
    public void setFilterContainerShowState(final boolean show, final boolean slideDirectionRight, final boolean animate) {
        if (mFilterContainer == null) {
            return;
        }
        if (mFilterContainer.isReady()) {
            if (!show) {
                mFilterContainer.hide(slideDirectionRight, animate);
            } else {
                mFilterContainer.show(slideDirectionRight, animate);
            }
        } else {
            mFilterContainer.setReadyCallback(new DrawerContainer.ReadyCallback() {
                @Override
                public void onDrawerContainerReady(DrawerContainer container) {
                    if (!show) {
                        container.hide(slideDirectionRight, animate);
                    } else {
                        container.show(slideDirectionRight, animate);
                    }
                }
            });
        }
    }

    /**
     * Shows or hides the top bar; without region support there is no top bar and nothing happens.
     */
    public void setTopContainerShowState(final boolean show, final boolean animate) {
        if (mExploreTopContainer != null) {
            if (show) {
                mExploreTopContainer.show(animate);
            } else {
                mExploreTopContainer.hide(animate);
            }
        }
    }

    /**
     * A request to show the hint is ignored once the preference records it as shown. A request
     * that matches the current visibility does nothing. Otherwise the hint fades over 250 ms.
     */
    private void setRegionHintViewShown(final boolean shown) {
        final boolean isVisible = mHintContainer.getVisibility() == View.VISIBLE;
        if (shown && mPreferencesHelper.getRegionHintShown()) {
            // should not show it again
            return;
        }

        // Example: hiding a visible hint plays the animation with the reverse flag true. When it
        // ends, the view becomes GONE and the hint is marked as shown, so it never returns.
        if (isVisible != shown) {
            final Animation hintAnimation = new ReverseAlphaAnimation(0.0F, 1.0F, !shown);
            hintAnimation.setDuration(250L);

            // For a show, the view is made visible when the fade begins so the fade can be seen.
            // When the animation ends, the final visibility is set.
            hintAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (shown) {
                        mHintContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHintContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
                    if (!shown) {
                        mPreferencesHelper.setRegionHintShown(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
            });

            mHintContainer.startAnimation(hintAnimation);
        }
    }

    /**
     * Builds no items while the menu drawer is open or the fragment is detached. Otherwise it adds
     * search, then a filter icon that shows whether the stored filter differs from the default.
     * Last comes a toggle to the view not shown: the map item while the list (state 0) is visible,
     * and the list item while the map (state 1) is visible.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (mExploreInterface != null) {
            if (mExploreInterface.isMenuDrawerOpen()) {
                return;
            }

            if (getActivity() != null) {
                addSearchMenuItem(menu, inflater);

                if (mExploreInterface.hasFiltersSupport()) {
                    long filter = ExplorePreferencesHelper.readFilterBitmask(getActivity());
                    // 130677 is the bitmask of the default filter
                    if (filter == 130677L) {
                        inflater.inflate(R.menu.explore_filter_inactive, menu);
                    } else {
                        inflater.inflate(R.menu.explore_filter_active, menu);
                    }
                }

                if (mExploreListContainer != null && mExploreListContainer.getExploreState() == 0) {
                    inflater.inflate(R.menu.explore_map, menu);
                }
                if (mExploreListContainer != null && mExploreListContainer.getExploreState() == 1) {
                    inflater.inflate(R.menu.explore_list, menu);
                }
            } else {
                Log.w(LOG_TAG, "unable to create options menu, activity not attached");
            }
        }
    }

    /**
     * The filter item starts the slide into the filter drawer. The map and list items switch the
     * explore view in place, with no state change.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemResourceId = item.getItemId();
        switch (itemResourceId) {
        case R.id.explore_filter: {
            // Filter
            setState(STATE_CHANGE_TO_SET_FILTER);
            return true;
        }

        // Switching to the map cancels any list request and turns off the list gesture detector.
        // The menu is rebuilt so the toggle now offers the list.
        case R.id.explore_map: {
            // Map
            mExploreInterface.cancelListRequestExplore();

            mExploreListContainer.disableDetector();
            mExploreListContainer.showMap();

            if (mExploreTopContainer != null) {
                mExploreListContainer.syncContainer(mExploreTopContainer);
            }

            getActivity().supportInvalidateOptionsMenu();
            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_explore_map);

            // A map request is only made when the map is invalidated, has an error, or is offline.
            // Otherwise the existing map data is kept. The request asks for the map with
            // resetOffset false.
            if (mExploreInterface.isMapExploreInvalidated() || mExploreInterface.hasExploreMapError() || mExploreInterface.isMapExploreOffline()) {
                initiateExploreRequest(false, true, false, false);
            }

            return true;
        }

        // Switching to the list cancels any map request and shows the top bar without animation.
        // The gesture detector is turned back on. The list is requested again only when it was
        // invalidated, for example by a region change made while the map was visible.
        case R.id.explore_list: {
            // List
            mExploreInterface.cancelMapRequestExplore();

            setTopContainerShowState(true, false);

            mExploreListContainer.showList();
            mExploreListContainer.enableDetector();

            if (mExploreTopContainer != null) {
                mExploreListContainer.syncContainer(mExploreTopContainer);
            }

            getActivity().supportInvalidateOptionsMenu();
            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_explore_list);

            if (mExploreInterface.isListExploreInvalidated()) {
                initiateExploreRequest(false, true, true, false);
            }

            return true;
        }

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only results carrying the language-selection action reach the filter drawer; all other
     * results are ignored here.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(LanguagesActivity.INTENT_ACTION_GET_SELECTED_LANGUAGE)) {
                mFilterContainer.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Resyncs the filter view from the stored filter, if a filter drawer exists.
     */
    public void syncFilter() {
        if (mFilterContainer != null) {
            mFilterContainer.syncFilter();
        }
    }

    /**
     * In the stable location state, the region list gets the first chance to handle back. In
     * either location state, if the region list did not handle it, an active action mode is then
     * finished, which returns to the list, and back is consumed. Otherwise this returns false.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mCurrentState == STATE_EXPLORE_AND_LOCATION_SHOW && mRegionListContainer != null) {
            handled = mRegionListContainer.onBackPressed();
        }

        if (mCurrentState == STATE_CHANGE_TO_LOCATION || mCurrentState == STATE_EXPLORE_AND_LOCATION_SHOW) {
            // The switch flag was left true when the mode started, so this finish makes
            // onDestroyActionMode slide back to the list.
            if (!handled && mSelectRegionActionMode != null) {
                mSelectRegionActionMode.finish();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Invalidates whichever explore view is not visible so it reloads when the user switches to
     * it. Regions with a uuid are added to recent searches. The region mode is ended without its
     * own transition, the region is passed to the container, and the slide back to the list
     * starts.
     */
    public void showRegion(final RegionData region) {
        final boolean isListMode = mExploreListContainer.getExploreState() == 0;
        if (isListMode) {
            mExploreInterface.invalidateExploreMap();
        } else {
            mExploreInterface.invalidateExploreList();
        }

        if (region.getUuid() != null) {
            RegionRecentSearchProvider.insert(getActivity(), region);
        }
        if (mSelectRegionActionMode != null) {
            mSelectRegionActionModeSwitchState = false;
            mSelectRegionActionMode.finish();
        }

        mExploreListContainer.onRegionSelected(region);
        setState(STATE_CHANGE_TO_LIST);
    }

    /**
     * Same as showRegion for the current location, minus the recent-search entry.
     */
    private void showCurrentLocation() {
        final boolean listMode = mExploreListContainer.getExploreState() == 0;
        if (listMode) {
            mExploreInterface.invalidateExploreMap();
        } else {
            mExploreInterface.invalidateExploreList();
        }

        if (mSelectRegionActionMode != null) {
            mSelectRegionActionModeSwitchState = false;
            mSelectRegionActionMode.finish();
        }

        mExploreListContainer.onCurrentLocationSelected();
        setState(STATE_CHANGE_TO_LIST);
    }

    /**
     * Adds the search item, using the suggestion adapter and searchable info created in
     * onActivityCreated and a width limited by a dimension resource.
     */
    private void addSearchMenuItem(final Menu menu, final MenuInflater inflater) {
        new SearchMenuBuilder().searchableInfo(mSearchableInfo).suggestionsAdapter(mQueryAdapter).maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width)).build(inflater, menu);
    }

    /**
     * Swaps the reload item for an indeterminate progress view while loading and restores it
     * afterwards. It does nothing when no region mode is active or the item is missing.
     */
    private void setRegionListRefreshActionState(final boolean refreshing) {
        if (mSelectRegionActionMode != null) {
            MenuItem miRefresh = mSelectRegionActionMode.getMenu().findItem(R.id.reload);
            if (miRefresh != null) {
                if (refreshing) {
                    miRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    miRefresh.setActionView(null);
                }
            }
        }
    }

    /**
     * Rebuilding the menu re-reads the stored filter bitmask, which switches the filter icon
     * between active and inactive.
     */
    private void updateFilterStatus() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows a banner for the museum found by IP location, only with region support. The container
     * tag holds the museum uuid, so a second call for the museum already shown does nothing. A
     * different museum, or a rate-app banner, is replaced.
     */
    private void insertMuseumFoundNotification(final IMTGObject museum, boolean playAnimation) {
        if (!mExploreInterface.hasRegionsSupport()) {
            return;
        }
        if (mNotificationContainer.getVisibility() == View.VISIBLE && museum.getUuid().equals(mNotificationContainer.getTag())) {
            return;
        }
        removeNotification();
        mNotificationContainer.setTag(museum.getUuid());

        final IContent content = museum.getContents()[0];

        final View messageLayout = mLayoutInflater.inflate(R.layout.widget_museum_found_message, mNotificationContainer, false);

        final TextView messageText = messageLayout.findViewById(R.id.notification_message);
        messageText.setText(Html.fromHtml(String.format(getString(R.string.you_are_at_museum_format_string), content.getTitle())));

        // Either button removes the banner, marks the IP museum as notified and invalidates the
        // location-by-IP data. Only the action button also opens the museum in its content
        // language.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeNotification();
                mPreferencesHelper.setIPAddressMuseumNotified(true);
                mExploreInterface.invalidateLocationByIp();
                if (v.getId() == R.id.action_button) {
                    final Intent intent = MuseumActivity.getLaunchIntent(getActivity(), museum.getUuid(), content.getLanguage(), true);
                    startActivity(intent);
                }
            }
        };

        final View messageClose = messageLayout.findViewById(R.id.notification_close);
        messageClose.setOnClickListener(onClickListener);

        final View readMoreButton = messageLayout.findViewById(R.id.action_button);
        readMoreButton.setOnClickListener(onClickListener);

        insertNotification(messageLayout, playAnimation);
    }

    /**
     * Unlike the museum banner, this one never replaces a visible banner. A museum notice shown
     * first therefore keeps its place.
     */
    private void insertRateAppNotification(boolean playAnimation) {
        if (mNotificationContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        removeNotification();

        final View messageLayout = mLayoutInflater.inflate(R.layout.widget_rate_app, mNotificationContainer, false);

        // Either button disables future rate-app prompts. The rate button opens the store page for
        // this package, and a missing store app is only logged. Each choice is reported to
        // statistics as "Open" or "Dismiss".
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeNotification();

                // Always dismiss the dialog after first interaction
                RateApp.setRateAppDialogEnabled(getActivity(), false);

                if (v.getId() == R.id.button_rate_app) {
                    StatisticHelper.onRateAppEvent(getActivity(), "Open");
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "unable to view application on Google Play");
                    }
                } else {
                    StatisticHelper.onRateAppEvent(getActivity(), "Dismiss");
                }
            }
        };

        final View messageCloseButton = messageLayout.findViewById(R.id.notification_close);
        messageCloseButton.setOnClickListener(onClickListener);

        final View rateAppButton = messageLayout.findViewById(R.id.button_rate_app);
        rateAppButton.setOnClickListener(onClickListener);

        insertNotification(messageLayout, playAnimation);
    }

    /**
     * Makes the container visible and adds the banner. With animation, the banner stays invisible
     * until after layout, so its measured height is known when the slide starts.
     */
    private void insertNotification(final View messageView, boolean playAnimation) {
        mNotificationContainer.setVisibility(View.VISIBLE);
        mNotificationContainer.addView(messageView);

        if (playAnimation) {
            messageView.setVisibility(View.INVISIBLE);
            messageView.post(new Runnable() {
                @Override
                public void run() {
                    animateNotification(messageView);
                }
            });
        }

    }

    /**
     * Only acts when the container is visible. Clearing the tag lets the same museum be announced
     * again later.
     */
    private void removeNotification() {
        if (mNotificationContainer.getVisibility() == View.VISIBLE) {
            mNotificationContainer.removeAllViews();
            mNotificationContainer.setTag(null);
            mNotificationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the banner down from its own height above its final place. Example: a 120 px banner
     * starts 120 px higher and reaches its place in 700 ms. It becomes visible as the slide
     * begins.
     */
    private void animateNotification(final View messageView) {
        final Animation slideInAnimation = new TranslateAnimation(0, 0, -messageView.getHeight(), 0);
        slideInAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                messageView.setVisibility(View.VISIBLE);
            }
        });
        slideInAnimation.setDuration(700);
        messageView.startAnimation(slideInAnimation);
    }

    @Override
    public void onMenuDrawerOpen() {
        // nothing to do when menu drawer opens
    }

    /**
     * When the menu drawer closes, a banner is restored. A cached location-by-IP museum takes
     * priority; otherwise the rate-app banner is offered if RateApp allows it.
     */
    @Override
    public void onMenuDrawerClose() {
        if (mExploreInterface != null && mExploreInterface.getLocationByIpObject() != null) {
            insertMuseumFoundNotification(mExploreInterface.getLocationByIpObject(), true);
        } else if (RateApp.showRateAppDialog(getActivity())) {
            insertRateAppNotification(true);
        }
    }
}
