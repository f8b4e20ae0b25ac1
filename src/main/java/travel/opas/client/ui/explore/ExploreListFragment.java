/*
 * Shows explore results as a grid inside a fragment nested in an ExploreFragment, driven by list
 * updates it receives through the activity's explore interface. Canister callbacks choose between
 * list, loading and error. Data moves the UI to a transitional state, setState slides the list or
 * error drawer container, and the containers' animation-end listeners finish the move into the
 * steady state. showError picks an error screen or, for failures on later pages, only a toast. A
 * second listener combines ad consent with purchase data to load or drop an ad view placed in the
 * adapter. Listeners follow visibility and view lifetime, and the UI state survives recreation
 * through saved bundles.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.ui.view.FadeProgressBar;
import org.tellevik.framework.ui.widget.drawer.ContainerDriverBehaviour;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainerDriver;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.data.explore.ExploreListDataRootCanister;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.PullToRefreshLayout;
import travel.opas.client.ui.base.widget.PullToRefreshProgressContainer;
import travel.opas.client.ui.explore.adapter.ExploreRecyclerAdapter;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * The drawer-driver methods forward to the behaviour taken from the progress bar in onCreateView,
 * so they work only once the view exists; the region callbacks store the choice and restart the
 * explore request from the first page.
 */
public class ExploreListFragment extends Fragment implements IDrawerContainerDriver, ExploreFragment.RegionListener {
    /**
     * Bundle keys. The saved-state key carries a whole earlier saved Bundle inside the fragment
     * arguments, and the two request keys are written only while the state is loading.
     */
    private static final String EXTRA_REQUESTED_CLEAR_FILTERS = ExploreListFragment.class.getCanonicalName() + ".EXTRA_REQUESTER_CLEAR_FILTERS";
    private static final String EXTRA_REQUESTER_ALLOW_LAST_KNOWN_LOCATION = ExploreListFragment.class.getCanonicalName() + ".EXTRA_REQUESTED_ALLOW_LAST_KNOWN_LOCATION";
    private static final String EXTRA_SAVED_STATE = ExploreListFragment.class.getCanonicalName() + ".EXTRA_SAVED_STATE";
    private static final String EXTRA_STATE = "travel.opas.client.ui.explore.ExploreListFragment.EXTRA_STATE";
    private static final String LOG_TAG = ExploreListFragment.class.getSimpleName();

    // UI states
    private static final int STATE_LOADING = 0;
    /**
     * Each CHANGE_TO state is held while a drawer container is still animating; an animation-end
     * listener then replaces it with the matching steady state.
     */
    private static final int STATE_CHANGE_TO_LIST = 1;
    private static final int STATE_LIST = 2;
    private static final int STATE_CHANGE_TO_ERROR_LIST = 3;
    private static final int STATE_ERROR_LIST = 4;
    private static final int STATE_CHANGE_TO_ERROR_LOCATION = 5;
    private static final int STATE_ERROR_LOCATION = 6;

    /**
     * Starts as the list state; onViewStateRestored may overwrite it from a saved bundle before
     * applying it with setState.
     */
    private int mCurrentState = STATE_LIST;
    private FadeProgressBar mFadeProgressBar;
    private PullToRefreshLayout mPullToRefreshLayout;
    private RecyclerView mExploreListView;
    private DrawerContainer mListContainer;
    /**
     * Set in onCreateView from the progress bar's coordinator behaviour; setState toggles its
     * detector and enables it only in the steady list state.
     */
    private IDrawerContainerDriver mDrawerContainerDriver;
    private ExploreErrorContainer mExploreErrorContainer;
    private IMainActivity.IExplore mExploreInterface;
    private AErrorStrategy mImageLoadErrorStrategy;
    /**
     * Fallback bundle for onViewStateRestored when the system passes none. It is filled from the
     * arguments in onCreate or copied in onSaveInstanceState, and cleared once it has been
     * applied.
     */
    private Bundle mInternalSavedInstanceState;
    /**
     * Last request flags, remembered so that a fragment restored in the loading state can repeat
     * the same request.
     */
    private boolean mRequestedClearFilters;
    private boolean mRequestedAllowLastKnownLocation = true;
    /**
     * Keeps the same listeners from being registered twice when onActivityCreated and
     * onHiddenChanged both run.
     */
    private boolean mCanisterListenersAdded;
    private ExploreRecyclerAdapter mRecyclerAdapter;

    /**
     * Built in onCreateView but not loaded there; the consent listener loads it, and the adapter
     * receives it only after a successful load.
     */
    private AdView mAdView = null;

    /**
     * This listener opens the clicked explore item in the best matching preferred language
     */
    private AListDataRootCanisterRecyclerAdapter.ItemClickListener mListClickListener = new AListDataRootCanisterRecyclerAdapter.ItemClickListener() {
        @Override
        public boolean onItemClick(int position) {
            // Only view type 0 opens an object; clicks on any other item type return false.
            int type = mRecyclerAdapter.getItemViewType(position);
            // Only basic object items are clickable
            if (type == 0) {

                // The raw JSON item at this position is read through the adapter's data model as a
                // 1.2 model object.
                IMTGObject mtgObject = Models.ensureModel(mRecyclerAdapter.getDataModel(), Model1_2.class).getMTGObject(mRecyclerAdapter.getItemAs(JsonElement.class, position));
                // Looking for language match
                String resultLanguage = null;
                String[] languages = PreferencesHelper.getInstance(getActivity()).getLanguages();
                // Checking the data support at least 1 IContent object and 1 language match
                IContent[] contents = mtgObject.getContents();
                if (contents == null || contents.length <= 0)
                    throw new RuntimeException("Contents not found, uuid=" + mtgObject.getUuid());
                for (String preferredLanguage : languages) { // we favor our preferred languages in UX order
                    for (IContent content : contents) {
                        if (content.getLanguage().equalsIgnoreCase(preferredLanguage)) {
                            resultLanguage = content.getLanguage();
                            break;
                        }
                    }
                    // Leaving the outer loop here keeps the earliest preferred language that any
                    // content offers.
                    if (resultLanguage != null)
                        break;
                }
                // If at this moment the language not defined we fallback to the 1st object language
                if (resultLanguage == null) {
                    Log.w(LOG_TAG, "Language from the setting not found, take the first one");
                    resultLanguage = contents[0].getLanguage();
                }
                mExploreInterface.onExploreItemSelected(mtgObject, resultLanguage);
                return true;
            }

            return false;
        }

        @Override
        public boolean onItemLongClick(int position) {
            return false;
        }
    };

    /**
     * This listener watches the explore canister and changes list/error state based on whether an error occurred during the last
     * explore request
     */
    private final SimpleCanisterListener mExploreCanisterListener = new SimpleCanisterListener(true) {
        // Each update has one of three outcomes. Items present move the UI toward the list. An
        // empty but present data root shows an empty-result error built from offline mode, a copy
        // of the filter and the total count. A canister error shows that error together with the
        // first-page offset. A null data root without an error changes nothing on screen, while
        // statistics and the push location are still updated after every outcome.
        @SuppressWarnings("unchecked")
        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle extras) {
            super.onCanisterUpdated(canister, updateId, extras);
            // The cast holds because this listener is registered only on the list explore
            // canister.
            ExploreListDataRootCanister exploreCanister = (ExploreListDataRootCanister) canister;
            MTGObjectExError error = exploreCanister.getError();
            boolean hasObjects = false;

            if (error == null) {
                IDataRoot dataRoot = exploreCanister.getData();
                if (dataRoot != null && dataRoot.getListSize() > 0) {
                    boolean eventFromRemoteUpdate = true;
                    // Without extras, or when the source field is absent or 0, the update counts
                    // as remote; any other source value skips the adapter reset below.
                    if (extras != null)
                        eventFromRemoteUpdate = extras.getInt(AExtendedDataRootPumpGroup.UPDATE_BUNDLE_FIELD_SINGLE_UPDATE_SOURCE, 0) == 0;
                    if (eventFromRemoteUpdate) {
                        // -1 when metadata is missing, which fails the check below.
                        int serverReturnedSize = dataRoot.getMetadata() != null ? dataRoot.getMetadata().getLastPageSize() : -1;
                        // Example: limit 20, offset 0, 15 items and a last page of 15 pass, so the
                        // adapter is set again and the parent's top container is shown; a later
                        // page at offset 20, or a list holding 35 items, does not.
                        if (serverReturnedSize > 0 && exploreCanister.getFirstPageOffset() == 0 && dataRoot.getListSize() <= exploreCanister.getLimit()) {
                            // A fresh first page: reattach the adapter and show the top container
                            mExploreListView.setAdapter(mRecyclerAdapter);
                            ((ExploreFragment) getParentFragment()).setTopContainerShowState(true, false);
                        }
                    }

                    // Skipping the change while already in the list state keeps further pages from
                    // re-running the container animation.
                    if (mCurrentState != STATE_LIST) {
                        setState(STATE_CHANGE_TO_LIST);
                    }
                    hasObjects = true;
                } else {
                    // A null data root without an error leaves the current state as it is.
                    if (dataRoot != null) {
                        Log.d(LOG_TAG, "Explore data updated, but there is no any items to display");
                        ErrorStatus status = new ErrorStatus(
                                exploreCanister.isOfflineActive(),
                                new Filter(exploreCanister.getFilter()),
                                dataRoot.getMetadata() != null ? dataRoot.getMetadata().getTotalCount() : -1
                        );
                        showError(status);
                    }
                }
            } else {
                Log.d(LOG_TAG, "Error occurred: source=" + error.getErrorSource());
                // The offset lets showError treat a failure while loading more pages as a toast
                // instead of an error screen.
                int offset = exploreCanister.getFirstPageOffset();
                if (error.getLocationError() != null)
                    Log.d(LOG_TAG, "Location error code=" + error.getLocationError().getCode());
                showError(new ErrorStatus(error, offset));
            }
            // Reports the offset, whether objects were shown, the error source text if any, and
            // whether a non-default filter is set.
            StatisticHelper.onExploreList(
                    getActivity(),
                    exploreCanister.getFirstPageOffset(),
                    hasObjects,
                    error != null ? error.getErrorSourceString() : null,
                    (exploreCanister.getFilter() != null && !exploreCanister.getFilter().isDefault())
            );

            // The canister's search location is handed to the push installation after every
            // update, errors included.
            PushInstallation.saveLocationInBackground(getActivity(), exploreCanister.getSearchLocation());
        }

        // Only first-page loads (offset 0) touch the UI. Starting one enters the loading state;
        // finishing one only resets the progress indicators to the current state and leaves the
        // containers for the update callback to switch.
        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle extras) {
            super.onCanisterLoading(canister, isLoading, extras);
            ISearchable canisterWrapper = (ISearchable) canister;
            if (canisterWrapper.getFirstPageOffset() == 0) {
                if (isLoading) {
                    setState(STATE_LOADING);
                } else {
                    syncMainProgressState(mCurrentState);
                }
            }
        }

        // When attached to a canister that has neither data nor an error, a first-page request is
        // started with filters kept and the last known location disallowed.
        @Override
        public void onAttachedToCanister(ICanister canister) {
            if (!canister.hasData() && !canister.hasError()) {
                initiateExploreRequest(false, false, true);
            }
        }
    };

    /**
     * Registered on both the user consent canister and the ad-free nudge canister. It keeps the
     * latest value from each in its own fields and acts only once both are known. A purchase
     * removes the ad. Otherwise, when online, the consent status picks a personalized request, a
     * non-personalized request or no ad, and when offline the ad is removed.
     */
    private final SimpleCanisterListener mUserConsentListener = new SimpleCanisterListener(true) {

        private ConsentStatus status = null;
        private AdFreeNudgeData adFreeNudgeData = null;

        @Override
        public void onCanisterUpdated(ICanister canister, long version, Bundle bundle) {
            super.onCanisterUpdated(canister, version, bundle);
            if (canister instanceof UserConsentCanister) {
                status = ((UserConsentCanister) canister).getData();
            } else if (canister instanceof AdFreeNudgeCanister) {
                adFreeNudgeData = ((AdFreeNudgeCanister) canister).getData();
            }

            // A null context skips the connectivity check, so ad loading proceeds as if online.
            Context context = getContext();
            if (status != null && adFreeNudgeData != null) {
                if (adFreeNudgeData.mHasPurchase) {
                    if (mRecyclerAdapter != null) {
                        mRecyclerAdapter.setAdView(null);
                    }
                } else {
                    if (context == null || ConnectivityUtils.isOnline(context)) {
                        switch (status) {
                            case PERSONALIZED:
                                AdRequest request = new AdRequest.Builder().build();
                                // The outcome arrives in the listener set in onCreateAdView, which
                                // hands the view to the adapter or clears it.
                                mAdView.loadAd(request);
                                break;
                            case NON_PERSONALIZED:
                                // The "npa" extra with value "1", sent through the AdMob adapter,
                                // asks for non-personalized ads.
                                Bundle extras = new Bundle();
                                extras.putString("npa", "1");

                                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                                AdRequest adRequest = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

                                mAdView.loadAd(adRequest);
                                break;
                            // With unknown consent no request is made and any ad already in the
                            // list is removed.
                            case UNKNOWN:
                                if (mRecyclerAdapter != null) {
                                    mRecyclerAdapter.setAdView(null);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (mRecyclerAdapter != null) {
                            mRecyclerAdapter.setAdView(null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Completes the move into the list state when the list container finishes showing; any other
     * state at that point is only logged, and hide animations are ignored.
     */
    private final DrawerContainer.EmptyAnimationListener mExploreListAnimationListener = new DrawerContainer.EmptyAnimationListener() {
        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, DrawerContainer.State newState) {
            if (newState == DrawerContainer.State.SHOWN) {
                if (mCurrentState == STATE_CHANGE_TO_LIST) {
                    setState(STATE_LIST);
                } else {
                    Log.w(LOG_TAG, "Explore drawer animation complete in the SHOW state but the UI state is not CHANGE_TO_LIST");
                }
            }
        }
    };

    /**
     * Completes either error transition when the error container finishes showing, choosing the
     * steady error state that matches the pending one.
     */
    private final DrawerContainer.EmptyAnimationListener mErrorAnimationListener = new DrawerContainer.EmptyAnimationListener() {
        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, DrawerContainer.State newState) {
            if (newState == DrawerContainer.State.SHOWN) {
                if (mCurrentState == STATE_CHANGE_TO_ERROR_LIST) {
                    setState(STATE_ERROR_LIST);
                } else if (mCurrentState == STATE_CHANGE_TO_ERROR_LOCATION) {
                    setState(STATE_ERROR_LOCATION);
                } else {
                    Log.w(LOG_TAG, "Explore drawer animation complete in the SHOW state but the UI state is not CHANGE_TO_LIST");
                }
            }
        }
    };

    /**
     * Actions from the error screen. Refresh repeats the request from the first page with the
     * flags the screen supplies. Changing location opens the parent's location chooser when
     * regions are supported and the search otherwise.
     */
    private ExploreErrorContainer.ExploreErrorContainerListener mExploreErrorContainerListener = new ExploreErrorContainer.ExploreErrorContainerListener() {
        @Override
        public void onRefresh(boolean clearFilters, boolean allowLastKnownLocation) {
            initiateExploreRequest(clearFilters, allowLastKnownLocation, true);
        }

        @Override
        public void onChangeLocation() {
            if (mExploreInterface.hasRegionsSupport()) {
                // Show "Locations" dialog
                ((ExploreFragment) getParentFragment()).showLocationChooser();
            } else {
                mExploreInterface.showSearch();
            }
        }
    };

    /**
     * A non-null saved state is packed into the arguments so onCreate can restore it even when the
     * system bundle is missing; with null the fragment gets no arguments.
     */
    public static ExploreListFragment getInstance(Bundle savedInstanceState) {
        ExploreListFragment fragment = new ExploreListFragment();
        if (savedInstanceState != null) {
            Bundle args = new Bundle();
            args.putBundle(EXTRA_SAVED_STATE, savedInstanceState);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Listeners are added here rather than in onCreate because creating the adapter attaches it to
     * the list view, which exists only after onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addCanisterListeners();
    }

    /**
     * Throws unless the host implements the explore interface or can provide one, so later code
     * uses mExploreInterface without null checks.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof IMainActivity.IExplore)
            mExploreInterface = (IMainActivity.IExplore) activity;
        else if (activity instanceof IMainActivity)
            mExploreInterface = ((IMainActivity) activity).getExploreInterface();
        else
            throw new RuntimeException("Parent activity has to support IExploreActivity interface");
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same image error strategy is passed to every adapter created later, and it is
        // destroyed in onDestroy.
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        mInternalSavedInstanceState = getArguments() != null ? getArguments().getBundle(EXTRA_SAVED_STATE) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_explore_list, container, false);
        mExploreListView = (RecyclerView) content.findViewById(android.R.id.list);
        final int numColumns = getResources().getInteger(R.integer.tours_museums_grid_num_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        layoutManager.setAutoMeasureEnabled(true);
        // Item types 1, 2 and 3 span the whole row and all others take one cell. For example, with
        // 2 columns a type 2 item gets span 2 and a type 0 item gets span 1. Before an adapter
        // exists, every position spans the full row.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mRecyclerAdapter != null) {
                    int type = mRecyclerAdapter.getItemViewType(position);
                    // These item types take the full row
                    return type == 2 || type == 1 || type == 3 ? numColumns : 1;
                } else
                    return numColumns;
            }
        };
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        mExploreListView.setLayoutManager(layoutManager);

        // With region support the decoration also gets the top panel's default height; without it
        // that value is 0.
        if (mExploreInterface.hasRegionsSupport()) {
            mExploreListView.addItemDecoration(new ExploreListItemDecoration(
                    numColumns, getResources().
                    getDimensionPixelSize(R.dimen.grid_view_vertical_spacing),
                    getResources().getDimensionPixelSize(R.dimen.top_panel_default_height)));
        } else {
            mExploreListView.addItemDecoration(new ExploreListItemDecoration(
                    numColumns,
                    getResources().getDimensionPixelSize(R.dimen.grid_view_vertical_spacing),
                    0));
        }

        mFadeProgressBar = (FadeProgressBar) content.findViewById(R.id.progressBar);
        // Matches the 400 ms slide duration given to the list container below.
        mFadeProgressBar.setAnimationLength(400L);

        mPullToRefreshLayout = (PullToRefreshLayout) content.findViewById(R.id.progressLayout);
        mPullToRefreshLayout.setColorScheme(R.color.swipe_refresh_progress_color1, R.color.swipe_refresh_progress_color1, R.color.swipe_refresh_progress_color1, R.color.swipe_refresh_progress_color1);
        // The progress container lives in the activity's root view, not in this fragment's view
        PullToRefreshProgressContainer ptrContainer = (PullToRefreshProgressContainer) container.getRootView().findViewById(R.id.pull_to_refresh_layout_container);
        mPullToRefreshLayout.setProgressLayout(ptrContainer);
        // Refresh progress goes through the shared container found in the root view, with the
        // layout's own progress bar turned off.
        mPullToRefreshLayout.setUseProgressBar(false);
        mPullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the interface asks for it, the stored and current region are cleared first,
                // and then a first-page request follows.
                if (mExploreInterface.clearRegionOnRefresh()) {
                    ExplorePreferencesHelper.clearCurrentRegion(getActivity());
                    mExploreInterface.setCurrentRegion(null);
                }
                initiateExploreRequest(false, false, true);
            }
        });

        mListContainer = (DrawerContainer) content.findViewById(R.id.exploreListContainer);
        mListContainer.setLogTag("LIST");
        mListContainer.setTop(false);
        mListContainer.setSlideAnimationFactor(0.4f);
        // This listener turns the change-to-list transition into the steady list state once the
        // show animation ends.
        mListContainer.registerAnimationListener(mExploreListAnimationListener);
        mListContainer.setSlideAnimationDuration(400L);
        // Starts hidden without animation; setState shows it later.
        mListContainer.hide(false);

        mExploreErrorContainer = (ExploreErrorContainer) content.findViewById(R.id.exploreErrorView);
        mExploreErrorContainer.setLogTag("ERROR");
        mExploreErrorContainer.setTop(false);
        // Lets the final error state be set once the error view has been shown
        mExploreErrorContainer.registerAnimationListener(mErrorAnimationListener);
        mExploreErrorContainer.setListener(mExploreErrorContainerListener);
        mExploreErrorContainer.applyFragmentManager(getChildFragmentManager());

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFadeProgressBar.getLayoutParams();
        // The drawer containers are driven by the progress bar's coordinator behaviour
        mDrawerContainerDriver = (ContainerDriverBehaviour) params.getBehavior();

        // The ad view is only built here; loading waits for the consent listener.
        mAdView = onCreateAdView(inflater, container);

        return content;
    }

    /**
     * Sizes the ad to one grid cell's width. For example, a 360 dp wide screen with 2 columns
     * gives 180 dp wide and 120 dp (two thirds, integer division) plus 84 dp, so 204 dp high.
     */
    private AdView onCreateAdView(LayoutInflater inflater, final ViewGroup container) {
        Context context = container.getContext();
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        int columnsCount = res.getInteger(R.integer.tours_museums_grid_num_columns);
        int adWidth = configuration.screenWidthDp / columnsCount;
        int adHeight = 2 * adWidth / 3;
        int adRequestButtonHeight = 84;
        String adUnitId = res.getString(R.string.ad_mob_explore_list_unit_id);
        final AdView adView = new AdView(container.getContext());
        AdSize adSize = new AdSize(adWidth, adHeight + adRequestButtonHeight);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        // A successful load places the view into the adapter and a failure removes it; both check
        // the adapter because it is null once the view has been destroyed.
        adView.setAdListener(new StatisticHelper.StatisticAdListener(context, adUnitId) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mRecyclerAdapter != null) {
                    mRecyclerAdapter.setAdView(adView);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (mRecyclerAdapter != null) {
                    mRecyclerAdapter.setAdView(null);
                }
            }
        });

        return adView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // AdView expects pause and resume to follow the host lifecycle; the null check covers
        // calls made before onCreateView.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Applies a state to both containers (shown, top, animated), the progress indicators and the
     * drawer detector, then records it; an unknown value throws before mCurrentState changes.
     * Transitional states animate the containers. The list state shows the list without animation
     * and is the only state that enables the detector. The location error state switches both
     * containers without animation.
     */
    private void setState(int state) {
        Log.d(LOG_TAG, "Set new UI state %s (old state=%s)", Integer.toString(state), Integer.toString(mCurrentState));
        switch (state) {
            case STATE_CHANGE_TO_LIST:
                setListContainerShowState(true, false, true);
                setErrorContainerShowState(false, false, true);
                syncMainProgressState(state);
                break;
            case STATE_CHANGE_TO_ERROR_LIST:
            case STATE_CHANGE_TO_ERROR_LOCATION:
                mDrawerContainerDriver.disableDetector();
                setListContainerShowState(false, false, true);
                setErrorContainerShowState(true, false, true);
                syncMainProgressState(state);
                break;
            case STATE_LOADING:
                mDrawerContainerDriver.disableDetector();
                setListContainerShowState(false, false, true);
                setErrorContainerShowState(false, false, true);
                syncMainProgressState(state);
                break;
            case STATE_LIST:
                setListContainerShowState(true, false, false);
                setErrorContainerShowState(false, false, true);
                mDrawerContainerDriver.enableDetector();
                syncMainProgressState(state);
                break;
            case STATE_ERROR_LIST:
                mDrawerContainerDriver.disableDetector();
                setListContainerShowState(false, false, true);
                setErrorContainerShowState(true, false, true);
                syncMainProgressState(state);
                break;
            case STATE_ERROR_LOCATION:
                mDrawerContainerDriver.disableDetector();
                setListContainerShowState(false, false, false);
                setErrorContainerShowState(true, false, false);
                syncMainProgressState(state);
                break;
            default:
                throw new IllegalArgumentException("Illegal value state=" + Integer.toString(state));
        }
        mCurrentState = state;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The strategy is created once in onCreate, so it is destroyed here rather than with the
        // view.
        mImageLoadErrorStrategy.destroy();
        mImageLoadErrorStrategy = null;
        OpasApplication.watchRef(getActivity(), this);
    }

    /**
     * Listeners are removed first, while mRecyclerAdapter still refers to the registered adapter.
     * The adapter is then dropped so the next view gets a new one from addCanisterListeners, and
     * the ad view is destroyed because onCreateView builds a new one.
     */
    @Override
    public void onDestroyView() {
        // Canister listeners are removed here rather than in onDestroy
        removeCanisterListeners();

        mFadeProgressBar = null;
        mExploreListView.setAdapter(null);
        mExploreListView = null;
        // Detach the adapter from the list before releasing it
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.removeHeaderView();
            mRecyclerAdapter.applyImagePolicyManager(null);
            mRecyclerAdapter = null;
        }
        mPullToRefreshLayout.setOnRefreshListener(null);
        mPullToRefreshLayout = null;
        mExploreErrorContainer.setListener(null);
        mExploreErrorContainer.unregisterAnimationListener(mErrorAnimationListener);
        mExploreErrorContainer.onDestroyView();
        mExploreErrorContainer = null;
        if (mAdView != null) {
            mAdView.setAdListener(null);
            mAdView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * A hidden fragment stops listening and registers again when shown; addCanisterListeners
     * itself refuses to register while hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            removeCanisterListeners();
        } else {
            addCanisterListeners();
        }
    }

    /**
     * The system bundle wins, and otherwise the internal copy is used. For example, a saved
     * loading state (0), with no request in progress and an invalidated list, repeats the saved
     * request without resetting the offset. Any state is then applied with setState, and the
     * internal copy is cleared so it is used only once.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null)
            savedInstanceState = mInternalSavedInstanceState;

        if (savedInstanceState != null) {
            mCurrentState = savedInstanceState.getInt(EXTRA_STATE, STATE_LIST);

            if (mCurrentState == STATE_LOADING) {
                // The request parameters are only saved while loading
                mRequestedClearFilters = savedInstanceState.getBoolean(EXTRA_REQUESTED_CLEAR_FILTERS, false);
                mRequestedAllowLastKnownLocation = savedInstanceState.getBoolean(EXTRA_REQUESTER_ALLOW_LAST_KNOWN_LOCATION, true);
            }
        }

        if (mCurrentState == STATE_LOADING && !mExploreInterface.isListExploreRequestInProgress() && mExploreInterface.isListExploreInvalidated())
            initiateExploreRequest(mRequestedClearFilters, mRequestedAllowLastKnownLocation, false);
        setState(mCurrentState);
        mInternalSavedInstanceState = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Transitional states are saved as the state they lead to
        if (mCurrentState == STATE_CHANGE_TO_ERROR_LIST) {
            outState.putInt(EXTRA_STATE, STATE_ERROR_LIST);
        } else if (mCurrentState == STATE_CHANGE_TO_ERROR_LOCATION) {
            outState.putInt(EXTRA_STATE, STATE_ERROR_LOCATION);
        } else if (mCurrentState == STATE_CHANGE_TO_LIST) {
            outState.putInt(EXTRA_STATE, STATE_LIST);
        } else {
            outState.putInt(EXTRA_STATE, mCurrentState);
        }
        // The request flags matter only for a fragment that is restored while loading.
        if (mCurrentState == STATE_LOADING) {
            outState.putBoolean(EXTRA_REQUESTED_CLEAR_FILTERS, mRequestedClearFilters);
            outState.putBoolean(EXTRA_REQUESTER_ALLOW_LAST_KNOWN_LOCATION, mRequestedAllowLastKnownLocation);
        }
        // Kept so that onViewStateRestored still has this state if it later receives no bundle.
        mInternalSavedInstanceState = new Bundle(outState);
    }

    /**
     * Each driver method forwards to the behaviour obtained in onCreateView, so the view must
     * exist.
     */
    @Override
    public int getReleasePolicy() {
        return mDrawerContainerDriver.getReleasePolicy();
    }

    @Override
    public void addContainer(IDrawerContainer container) {
        mDrawerContainerDriver.addContainer(container);
    }

    @Override
    public void removeContainer(IDrawerContainer container) {
        mDrawerContainerDriver.removeContainer(container);
    }

    /**
     * Keeps a container registered only while this fragment is visible.
     */
    @Override
    public void syncContainer(IDrawerContainer container) {
        if (isHidden()) {
            removeContainer(container);
        } else {
            addContainer(container);
        }
    }

    @Override
    public void enableDetector() {
        mDrawerContainerDriver.enableDetector();
    }

    @Override
    public void disableDetector() {
        mDrawerContainerDriver.disableDetector();
    }

    /**
     * Clears the stored region and reloads from the first page; always reports the selection as
     * handled.
     */
    @Override
    public boolean onCurrentLocationSelected() {
        ExplorePreferencesHelper.clearCurrentRegion(getActivity());
        initiateExploreRequest(false, false, true);
        return true;
    }

    /**
     * Stores the region on the explore interface, then reloads from the first page; always returns
     * true.
     */
    @Override
    public boolean onRegionSelected(@NonNull RegionData region) {
        mExploreInterface.setCurrentRegion(region);
        initiateExploreRequest(false, false, true);
        return true;
    }

    /**
     * Does nothing when already registered or hidden. The adapter is created lazily on first
     * registration, attached to the list view and registered before the explore listener. The
     * consent listener is registered on two canisters.
     */
    private void addCanisterListeners() {
        // The list adapter is added as a listener before the explore listener
        if (!mCanisterListenersAdded && !isHidden()) {
            if (mRecyclerAdapter == null) {
                mRecyclerAdapter = new ExploreRecyclerAdapter(getActivity(), mExploreInterface.getExplorePager(), 1, mImageLoadErrorStrategy, mListClickListener, null);
                mExploreListView.setAdapter(mRecyclerAdapter);
            }
            mExploreInterface.addListExploreCanisterListener(mRecyclerAdapter);
            mExploreInterface.addListExploreCanisterListener(mExploreCanisterListener);
            mExploreInterface.addUserConsentCanisterListener(mUserConsentListener);
            mExploreInterface.addAdFreeNudgeDataListener(mUserConsentListener);
            mCanisterListenersAdded = true;
        }
    }

    /**
     * Unregisters the same instances, so it must run while mRecyclerAdapter still holds the
     * registered adapter.
     */
    private void removeCanisterListeners() {
        if (mCanisterListenersAdded) {
            mExploreInterface.removeListExploreCanisterListener(mRecyclerAdapter);
            mExploreInterface.removeListExploreCanisterListener(mExploreCanisterListener);
            mExploreInterface.removeUserConsentListener(mUserConsentListener);
            mExploreInterface.removeAddFreeNudgeDataListener(mUserConsentListener);
            mCanisterListenersAdded = false;
        }
    }

    /**
     * Records the flags for onSaveInstanceState, then delegates to the parent, which must be an
     * ExploreFragment; the third argument passed is always true.
     */
    private void initiateExploreRequest(boolean clearFilters, boolean allowLastKnownLocation, boolean resetOffset) {
        mRequestedClearFilters = clearFilters;
        mRequestedAllowLastKnownLocation = allowLastKnownLocation;
        ExploreFragment parentFragment = (ExploreFragment) getParentFragment();
        parentFragment.initiateExploreRequest(clearFilters, allowLastKnownLocation, true, resetOffset);
    }

    /**
     * A ready container is switched at once; otherwise the arguments are captured in a ready
     * callback and applied when the container becomes ready.
     */
    private void setListContainerShowState(final boolean shown, final boolean top, final boolean animated) {
        if (mListContainer.isReady()) {
            if (!shown) {
                mListContainer.hide(top, animated);
            } else {
                mListContainer.show(top, animated);
            }
        } else {
            mListContainer.setReadyCallback(new DrawerContainer.ReadyCallback() {
                @Override
                public void onDrawerContainerReady(DrawerContainer container) {
                    if (!shown) {
                        container.hide(top, animated);
                    } else {
                        container.show(top, animated);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as for the list container, applied to the error view.
     */
    private void setErrorContainerShowState(final boolean shown, final boolean top, final boolean animated) {
        Log.v(LOG_TAG, "setErrorContainerShowState called, shown=%s sliding=%s fading=%s",
                Boolean.toString(shown), Boolean.toString(top), Boolean.toString(animated));
        if (mExploreErrorContainer.isReady()) {
            if (!shown) {
                mExploreErrorContainer.hide(top, animated);
            } else {
                Log.v(LOG_TAG, "Container is ready, call show");
                mExploreErrorContainer.show(top, animated);
            }
        } else {
            Log.v(LOG_TAG, "Container is not ready, waiting");
            mExploreErrorContainer.setReadyCallback(new DrawerContainer.ReadyCallback() {
                @Override
                public void onDrawerContainerReady(DrawerContainer container) {
                    if (!shown) {
                        container.hide(top, animated);
                    } else {
                        container.show(top, animated);
                    }
                }
            });
        }
    }

    /**
     * The target is CHANGE_TO_ERROR_LIST unless a filtered search found nothing, which uses
     * CHANGE_TO_ERROR_LOCATION. For error sources 0, 1, 2 and 7, a failure on a later page (offset
     * above 0) only shows a toast and keeps the current state, while a first-page failure fills
     * the error container. Location errors always fill it according to their code. An unknown
     * source is logged and still switches state without new error content.
     */
    @SuppressWarnings("deprecation")
    private void showError(ErrorStatus status) {
        Log.w(LOG_TAG, "Show error called, status=" + status);
        int state = STATE_CHANGE_TO_ERROR_LIST;
        boolean onError = true;
        if (status.mMTGObjectExError != null) {
            // The error occurred
            switch (status.mMTGObjectExError.getErrorSource()) {
                case 0:
                case 1:
                case 2:
                    // Example: offset 20 shows the toast; offset 0 shows the unknown-error screen.
                    if (status.mOffset > 0) {
                        onError = false;
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), ExploreFragment.getToastErrorMessageResId(status.mMTGObjectExError, getContext()), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mExploreErrorContainer.showUnknownError();
                    }
                    break;
                case 7: // tanker error
                    if (status.mOffset > 0) {
                        onError = false;
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), ExploreFragment.getToastErrorMessageResId(status.mMTGObjectExError, getContext()), Toast.LENGTH_SHORT).show();
                        }
                    } else { // real error screens
                        // Codes 1 and 2 map to the no-connection screen and 6 to the timeout
                        // screen; any other code shows the unknown error.
                        switch (status.mMTGObjectExError.getTankerError().getErrorCode()) {
                            case 1:
                            case 2:
                                mExploreErrorContainer.showNoConnectionError();
                                break;
                            case 6:
                                mExploreErrorContainer.showConnectionTimeoutError();
                                break;
                            default:
                                mExploreErrorContainer.showUnknownError();
                                break;
                        }
                    }
                    break;
                case 3: // location error
                    // Location errors ignore the offset and always replace the list with an error
                    // screen.
                    switch (status.mMTGObjectExError.getLocationError().getCode()) {
                        case 2:
                            mExploreErrorContainer.showLocationNotPermitted();
                            break;
                        case 1:
                            mExploreErrorContainer.showLocationTimeOut();
                            break;
                        case 0:
                            mExploreErrorContainer.showLocationNotAvailable();
                            break;
                        default:
                            mExploreErrorContainer.showUnknownError();
                            break;
                    }
                    break;
                default:
                    Log.w(LOG_TAG, "The error source is unknown " + status.mMTGObjectExError.getErrorSource());
                    break;
            }
        } else {
            // Example: offline with a non-default filter and a total count of 12 fails this test
            // and, since the filter is not default, reaches the filtered not-found screen; the
            // same case with a total of 0 shows no connection.
            if (status.mOffline && (status.isDefaultFilter() || status.mTotalCount <= 0)) {
                mExploreErrorContainer.showNoConnectionError();
            } else if (status.isDefaultFilter()) {
                mExploreErrorContainer.showDataNotFound();
            } else {
                // Data with filter not found
                mExploreErrorContainer.showDataWithFilterNotFound(ExploreFragment.getDefaultFilterErrorTitleResourceId());

                // This target leads to the location error state, which setState later applies
                // without animation.
                state = STATE_CHANGE_TO_ERROR_LOCATION;
            }
        }
        if (onError) {
            setState(state);
        }
    }

    /**
     * Loading fades the progress bar in only if it is hidden and starts refreshing only if not
     * already refreshing; every other state stops refreshing and fades the bar out.
     */
    private void syncMainProgressState(int state) {
        if (state == STATE_LOADING) {
            if (mFadeProgressBar.isHidden())
                mFadeProgressBar.fadein(true);
            if (!mPullToRefreshLayout.isRefreshing())
                mPullToRefreshLayout.setRefreshing(true);
        } else {
            if (mPullToRefreshLayout != null)
                mPullToRefreshLayout.setRefreshing(false);
            mFadeProgressBar.fadeout(false);
        }
    }

    /**
     * Built in one of two forms: a canister error with the first-page offset, or an empty result
     * described by offline mode, filter and total count. The error form sets neutral values for
     * the rest: not offline, a null filter that counts as default, and a total of -1.
     */
    private static class ErrorStatus {
        public final MTGObjectExError mMTGObjectExError;
        final boolean mOffline;
        final Filter mFilter;
        final int mOffset;
        final int mTotalCount;

        public ErrorStatus(MTGObjectExError mtgObjectExError, int offset) {
            mMTGObjectExError = mtgObjectExError;
            mOffset = offset;
            // Rest is not used
            mOffline = false;
            mFilter = null;
            mTotalCount = -1;
        }

        /**
         * This form always has offset 0.
         */
        public ErrorStatus(boolean offline, Filter filter, int totalCount) {
            mMTGObjectExError = null;
            mOffline = offline;
            mFilter = filter;
            mOffset = 0;
            mTotalCount = totalCount;
        }

        /**
         * A null filter counts as the default filter.
         */
        public boolean isDefaultFilter() {
            return mFilter == null || mFilter.isDefault();
        }

        @Override
        public String toString() {
            // Used for the log line in showError.
            return mMTGObjectExError != null ?
                    mMTGObjectExError.toString()
                    :
                    "offline=" + mOffline + " filter=" + mFilter + " offset=" + mOffset + " total count=" + mTotalCount;
        }
    }
}
