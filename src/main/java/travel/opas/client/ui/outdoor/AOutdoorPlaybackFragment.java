/*
 * Runs the screen for playing an outdoor tour. It places a map and four child fragments in
 * drawers: progress, TA details, playback details and results. As the user moves around, it
 * changes the drawer states and pushes entries onto a UI back stack, so Back can rebuild earlier
 * layouts. The host activity implements IOutdoorPlaybackActivity, and the fragment gets the
 * playback binder from it only when first needed. Work that needs the binder before playback
 * exists waits in a queue that onPlaybackCreated drains. A bookmarks canister listener keeps a set
 * of bookmarked UUIDs, which answers isTABookmarked and shapes the details options menu.
 * Subclasses supply the child fragments, the quit dialog and whether an offline map is available.
 */
package travel.opas.client.ui.outdoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.data.bookmark.BookmarksListCanister;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsFragment;
import travel.opas.client.ui.outdoor.details.AOutdoorPlaybackDetailsFragment;
import travel.opas.client.ui.outdoor.widget.OutdoorPlaybackToolbar;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.VideoHelper;

/**
 * The type parameter T ties the host activity, the binder and the child fragments from the
 * abstract factories to one binder type. Subclasses build the concrete tour screen by implementing
 * those factories.
 */
public abstract class AOutdoorPlaybackFragment<T extends IPlaybackGroupBinder> extends AOutdoorBasePlaybackFragment implements
        IOutdoorPlaybackController, IDialogListener, IOutdoorPlaybackActivity.IPlaybackCreationListener {
    private static final String LOG_TAG = AOutdoorPlaybackFragment.class.getSimpleName();

    /**
     * Set in onAttach only when the context implements IOutdoorPlaybackActivity, and cleared in
     * onDetach. Methods such as onViewCreated, onClose and getOutdoorObject use it without a null
     * check, so they rely on the fragment being attached to such a host.
     */
    protected IOutdoorPlaybackActivity<T> mOutdoorPlaybackActivity;
    /**
     * Keeps showQuitConfirmationDialog from opening a second dialog. It is reset when a result
     * with request code 222 reaches onActivityResult.
     */
    private boolean mIsQuitConfirmationDialogShown;
    private View mTourProgressIndicator;
    /**
     * Created in onPlaybackCreated and destroyed in onDestroyView. While it is null, the
     * pause/resume click does nothing.
     */
    private OutdoorBasePlaybackAdapter mOutdoorPlaybackAdapter;
    private Toolbar mProgressToolbar;
    /**
     * Cache filled by getPlaybackBinder and dropped in onDetach. getPlaybackGroupBinder and
     * onOpenObjectDetails read this field directly, without the lazy fetch.
     */
    private T mBinder;
    /**
     * Holds runnables that need the binder. It is drained in FIFO order by onPlaybackCreated and
     * emptied in onDestroyView, so queued work never outlives the view it was meant for.
     */
    private Queue<Runnable> mPlaybackReadyQueue;
    /**
     * Holds the restored bundle when no binder existed during onViewCreated.
     * initViewsAfterCreation reads the selected UUID from it and then nulls it, so it is used once
     * at most.
     */
    private Bundle mSavedInstanceState;

    /**
     * The value -1 means the theme dimension has not been resolved yet. getActionBarSize fills it
     * on first use.
     */
    private int mActionBarSize = -1;
    /**
     * Set in onSaveInstanceState and reset in onViewCreated. onDestroy checks it to decide whether
     * the map child fragment must be removed by hand.
     */
    private boolean mIsInstanceSaved;

    /**
     * UUIDs of bookmarked objects. The canister listener rebuilds this set, and
     * onDetailsTABookmarked changes it at once so the UI reacts before the canister reports back.
     */
    private HashSet<String> mBookmarks = new HashSet<String>();
    /**
     * Turns each bookmark record into a mtg URI and keeps only the object UUID part. Records whose
     * URI yields no UUID are skipped, so the language part of a bookmark is ignored here.
     */
    private SimpleCanisterListener mBookmarksCanisterListener = new SimpleCanisterListener(false) {
        private ModelBookmark mModel = Models.mInstance.getModel(ModelBookmark.class);

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            BookmarksListCanister bookmarksCanister = (BookmarksListCanister) canister;

            // The set is cleared first so that bookmarks removed elsewhere drop out. If the
            // canister has no data, the set stays empty.
            mBookmarks.clear();
            if (bookmarksCanister.hasData()) {
                IDataRoot data = bookmarksCanister.getData();
                for (Iterator<JsonElement> iter = data.getIterator(JsonElement.class); iter.hasNext(); ) {
                    Uri mtgUri = Uri.parse(mModel.getUri(iter.next()));
                    Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(mtgUri);
                    if (uuidAndLanguage.first != null) {
                        mBookmarks.add(uuidAndLanguage.first);
                    }

                }
            }
            // Rebuilds the details menu so the bookmark action matches the new set.
            invalidateDetailsOptionsMenu();
        }
    };
    // Taps on the progress drawer move it one step up
    private DrawerBehaviour.OnSingleTapUpHandler mProgressDrawerTapHandler = new DrawerBehaviour.OnSingleTapUpHandler() {
        @Override
        public DrawerBehaviour.State onSingleTapUp(View view, DrawerBehaviour.State state) {
            // Each tap moves the drawer one step up: COLLAPSED goes to HALF_EXPANDED and
            // HALF_EXPANDED goes to EXPANDED. Every other state, EXPANDED included, returns null
            // instead of a new state.
            switch (state) {
                case HALF_EXPANDED:
                    return DrawerBehaviour.State.EXPANDED;
                case COLLAPSED:
                    return DrawerBehaviour.State.HALF_EXPANDED;
                default:
                    return null;
            }
        }
    };
    private AudioController mAudioController;

    public AOutdoorPlaybackFragment() {
        // The queue exists from construction, so showSelectedPin and showReferences can enqueue
        // work even before the view or binder exists.
        mPlaybackReadyQueue = new LinkedBlockingQueue<Runnable>();
    }

    /**
     * Reads the theme's actionBarSize attribute once and caches it, with 0 as the fallback when
     * the attribute is missing. The first call needs an attached activity. The TypedArray is
     * recycled right after reading.
     */
    public int getActionBarSize() {
        if (mActionBarSize == -1) {
            TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }
        return mActionBarSize;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context does not implement the interface, the field stays null.
        if (context instanceof IOutdoorPlaybackActivity) {
            mOutdoorPlaybackActivity = (IOutdoorPlaybackActivity<T>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the cached binder makes getPlaybackBinder fetch it again from the next host
        // activity after reattachment.
        mBinder = null;
        mOutdoorPlaybackActivity = null;
    }

    /**
     * Returns the cached binder, or asks the host activity for one. A null result is not cached,
     * so later calls retry. It returns null before playback is created or while detached.
     */
    public final T getPlaybackBinder() {
        if (mBinder == null && mOutdoorPlaybackActivity != null) {
            mBinder = mOutdoorPlaybackActivity.getPlaybackBinder();
        }
        return mBinder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout. The main toolbar starts in the PLAYING state and
        // only switches to COMPLETE through onPlaybackGroupComplete.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);

        // This initial layout applies only to a new fragment: details and results hidden, progress
        // half-expanded. After recreation these steps are skipped, so the screen is not reset.
        if (savedInstanceState == null) {
            // Base state for new fragment
            hideDrawer("playback_details", false);
            hideDrawer("ta_details", false);
            hideDrawer("playback_results", false);
            halfExpandDrawer("playback_progress", false);

            // The pushed entry describes the plain map, with both details drawers hidden and
            // progress collapsed. Popping from the starting half-expanded progress screen
            // therefore lands on the map.
            pushUIBackStack(new UIBackStackEntry(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP))
                    .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                    .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                    .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true));
            setCurrentScreenName(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_PROGRESS_HALF_EXPANDED));
        }
        // Special handling for taps on half-expanded progress drawer
        DrawerBehaviour progressBehaviour = (DrawerBehaviour) getBehaviour("playback_progress");
        // The tap handler is attached on every view creation, because a recreated view comes with
        // a new behaviour instance.
        progressBehaviour.setOnSingleTapUpHandler(mProgressDrawerTapHandler);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each container is checked on its own, so children that the FragmentManager restored are
        // not added a second time.
        if (fm.findFragmentById(R.id.map_fragment_container) == null) {
            AOutdoorBasePlaybackMapFragment f = createPlaybackMapFragment(isOfflineMapAvailable(), false, null);
            ft.add(R.id.map_fragment_container, f);
        }
        if (fm.findFragmentById(R.id.progress_drawer) == null) {
            ft.add(R.id.progress_drawer, createPlaybackProgressFragment());
        }
        if (fm.findFragmentById(R.id.ta_details_fragment_container) == null) {
            ft.add(R.id.ta_details_fragment_container, createTADetailsFragment());
        }
        if (fm.findFragmentById(R.id.details_fragment_container) == null) {
            ft.add(R.id.details_fragment_container, createPlaybackDetailsFragment());
        }
        if (fm.findFragmentById(R.id.results_drawer) == null) {
            ft.add(R.id.results_drawer, createResultsFragment());
        }
        // The commit runs only when at least one child was added, which avoids empty transactions
        // on recreation.
        if (!ft.isEmpty()) {
            ft.commit();
        }
        // The progress toolbar and its indicator are looked up here. setProgressActionBarShown,
        // setTourProgress and enableTourProgress later use them without null checks.
        mProgressToolbar = view.findViewById(R.id.progress_toolbar);
        mTourProgressIndicator = mProgressToolbar.findViewById(R.id.tour_progress_indicator);

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new view means any saved state belongs to the past, so onDestroy must treat the
        // fragment as unsaved until the next save.
        mIsInstanceSaved = false;
        super.onViewCreated(view, savedInstanceState);
        initMainToolbar();
        if (savedInstanceState != null) {
            // Restore selected TA
            String activeUuid = savedInstanceState.getString("selected_uuid");
            FragmentManager fm = getChildFragmentManager();
            AOutdoorPlaybackMapFragment mapFragment = (AOutdoorPlaybackMapFragment) fm.findFragmentById(R.id.map_fragment_container);
            if (mapFragment != null) {
                mapFragment.setSelectedTa(activeUuid,false);
            }
            AOutdoorPlaybackDetailsFragment detailsFragment = (AOutdoorPlaybackDetailsFragment) fm.findFragmentById(R.id.ta_details_fragment_container);
            if (detailsFragment != null) {
                detailsFragment.setSelectedTa(activeUuid);
            }
            // If the binder is already there, the audio button and menu are restored right away.
            // Otherwise the bundle is kept so initViewsAfterCreation can do the same once playback
            // exists.
            T binder = getPlaybackBinder();
            if (binder != null) {
                if (activeUuid != null) {
                    IMTGObject activeObject = binder.getChildObject(activeUuid);
                    if (activeObject != null) {
                        initAudioActionButton(activeObject);
                        invalidateDetailsOptionsMenu();
                    }
                }
            } else {
                mSavedInstanceState = savedInstanceState;
            }
        }
        // Registered here and unregistered in onDestroyView, so creation callbacks only arrive
        // while a view exists.
        mOutdoorPlaybackActivity.addPlaybackCreationListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bookmark listener is added once the activity is created and removed in
        // onDestroyView.
        addCanisterListeners();
    }

    @Override
    public void doPositiveClick(String tag) {
        // Only the bookmark sync sign-in dialog is handled. Its "show again" preference is turned
        // off before requesting an auth token through the host's auth results listener.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(tag)) {
            //we've shown sign-in-for-bookmark-sync dialog, mark that it was shown
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1,
                    mOutdoorPlaybackActivity.getAuthResultsListener());
        }
    }

    @Override
    public void doNegativeClick(String tag) {
    }

    @Override
    public void onClick(View v) {
        // The now-playing button keeps the playing TA's UUID in its tag. Close pops one UI level
        // with animation. Stop goes through onBackPressed, so children and the back stack get
        // their turn before playback stops.
        switch (v.getId()) {
            case R.id.now_playing_button:
                onTaSelected((String) v.getTag(), true);
                break;
            case R.id.pause_resume:
                if (mOutdoorPlaybackAdapter != null) {
                    mOutdoorPlaybackAdapter.resumeSinglePlayback();
                }
                break;
            case R.id.close_button:
                StatisticHelper.onNavigation(getContext(), "Up");
                popUIBackStack(true);
                break;
            case R.id.stop_button:
                StatisticHelper.onNavigation(getContext(), "Up");
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapClicked(boolean longClick) {
        // Clear selection so you can select the same TA again
        AOutdoorPlaybackMapFragment mapFragment = (AOutdoorPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_container);
        if (mapFragment != null) {
            mapFragment.setSelectedTa(null,false);
        }
        popUIBackStack(true);
    }

    @Override
    public void onTaSelected(String selectedTAUuid, boolean moveToPosition) {
        IMTGObject selectedTA = null;
        AOutdoorPlaybackMapFragment mapFragment = (AOutdoorPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_container);
        if (mapFragment != null) {
            mapFragment.setSelectedTa(selectedTAUuid, moveToPosition);
        }
        if (hasDrawerState("playback_results", DrawerBehaviour.State.EXPANDED, DrawerBehaviour.State.EXPANDING)) {
            // In results mode - do not expand TA detailed view, deselect marker
            if (mapFragment != null) {
                mapFragment.setSelectedTa(null, false);
            }
        } else {
            if (selectedTAUuid != null) {
                AOutdoorPlaybackDetailsFragment detailsFragment = (AOutdoorPlaybackDetailsFragment) getChildFragmentManager().findFragmentById(R.id.ta_details_fragment_container);
                boolean taSelected = false;
                if (detailsFragment != null) {
                    taSelected = detailsFragment.setSelectedTa(selectedTAUuid);
                }
                if (taSelected) {
                    // The expanded progress drawer sits two back stack levels above the map, and
                    // the half-expanded one sits one level above. These pops bring the stack back
                    // to its map level before a new details entry is pushed.
                    if (hasDrawerState("playback_progress", DrawerBehaviour.State.EXPANDED)) {
                        // "Return" the UI to the previous state
                        popUIBackStack();
                        popUIBackStack();
                    }
                    if (hasDrawerState("playback_progress", DrawerBehaviour.State.HALF_EXPANDED)) {
                        popUIBackStack();
                    }

                    // Details open collapsed only when they were hidden. If details were already
                    // showing, only the selection changes and no new back stack entry is pushed.
                    if (hasDrawerState("ta_details", DrawerBehaviour.State.HIDDEN)) {
                        // We were on map, opening TA details
                        collapseDrawer("ta_details", true);
                        hideDrawer("playback_progress", true);
                        pushUIBackStack(new UIBackStackEntry(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP))
                                .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                                .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                                .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true));
                        int screenId = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_TA_COLLAPSED);
                        setCurrentScreenName(screenId);
                        StatisticHelper.sendScreenView(getContext(), screenId);
                    }
                }
                // This runs even when the details fragment refused the selection, so the audio
                // action button always follows the chosen TA when the binder knows it.
                selectedTA = getPlaybackBinder().getChildObject(selectedTAUuid);
                if (selectedTA != null) {
                    initAudioActionButton(selectedTA);
                }
            }
        }
    }


    @Override
    public void onShowResults() {
        // Runs only when results are hidden, so repeated calls push no duplicate entries. The
        // entry keeps the current screen name and hides results when popped.
        if (hasDrawerState("playback_results", DrawerBehaviour.State.HIDDEN)) {
            expandDrawer("playback_results", true);
            pushUIBackStack(new UIBackStackEntry(getCurrentScreenName())
                    .addDrawerState("playback_results", DrawerBehaviour.State.HIDDEN, true));
            int screenId = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_RESULT);
            setCurrentScreenName(screenId);
            StatisticHelper.sendScreenView(getContext(), screenId);
        }
    }

    @Override
    protected int getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen screenType) {
        switch (screenType) {
            case SCREEN_PLAYBACK_DETAILS:
                return R.string.ga_screen_tour_playback_details;
            case SCREEN_PLAYBACK_MAP:
                return R.string.ga_screen_tour_playback_map;
            case SCREEN_PLAYBACK_PROGRESS_EXPANDED:
                return R.string.ga_screen_tour_playback_progress;
            case SCREEN_PLAYBACK_PROGRESS_HALF_EXPANDED:
                return R.string.ga_screen_tour_playback_map_score;
            case SCREEN_PLAYBACK_RESULT:
                return R.string.ga_screen_tour_playback_results;
            case SCREEN_PLAYBACK_TA_COLLAPSED:
                return R.string.ga_screen_tour_playback_map_ta;
            case SCREEN_PLAYBACK_TA_FULL:
                return R.string.ga_screen_tour_playback_ta_details;
        }
        throw new RuntimeException("wrong screen name " + screenType);
    }

    @Override
    protected void onOpenObjectDetails(IMTGObject taObj, String source) {
        // Only TAs produce an open event. The event carries the TA's first content and the tour's
        // UUID taken from the cached binder.
        if (taObj.isTA()) {
            IContent content = taObj.getFirstContent();
            StatisticHelper.onOpen(getContext(), taObj.getType(), content.getTitle(),
                    taObj.getUuid(), content.getLanguage(), mBinder.getMtgObject().getUuid(), source,
                    content.isDownloaded(), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag tells onDestroy that the FragmentManager will restore the children. The details
        // fragment is expected to exist here; the UUID it returns may be null.
        mIsInstanceSaved = true;
        AOutdoorPlaybackDetailsFragment details =
                ((AOutdoorPlaybackDetailsFragment) getChildFragmentManager().findFragmentById(R.id.ta_details_fragment_container));
        String uuid = details.getSelectedTA();
        outState.putString("selected_uuid", uuid);
    }

    /**
     * Children that are AOutdoorFragment get the first chance, and the first one that returns true
     * consumes the press. Otherwise one UI level is popped. When the stack is empty, playback is
     * closed. The method always reports the press as handled.
     */
    public boolean onBackPressed() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AOutdoorFragment) {
                if (((AOutdoorFragment) f).onBackPressed()) {
                    return true;
                }
            }
        }
        if (!popUIBackStack(true)) {
            onClose();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The teardown undoes the registrations made in onViewCreated and onActivityCreated.
        // Clearing the queue keeps runnables queued for this view from running against a later
        // one.
        mSavedInstanceState = null;
        mOutdoorPlaybackActivity.removePlaybackCreationListener(this);
        if (mOutdoorPlaybackAdapter != null) {
            mOutdoorPlaybackAdapter.destroy();
            mOutdoorPlaybackAdapter = null;
        }
        removeCanisterListeners();
        if (mAudioController != null) {
            mAudioController.destroy();
            mAudioController = null;
        }
        mPlaybackReadyQueue.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When state was saved, the map child is left in place so the FragmentManager can restore
        // it with the rest.
        if (!mIsInstanceSaved) {
            // If fragment is destroyed without saving state, remove the map
            FragmentManager fm = getChildFragmentManager();
            Fragment mapFragment = fm.findFragmentById(R.id.map_fragment_container);
            if (mapFragment != null) {
                fm.beginTransaction().remove(mapFragment).commit();
            }
        }
    }

    @Override
    protected AudioController createAudioController(Context context, IAudioWidget audioWidget, IMTGObject mtgObject, String contentLanguage) {
        // The audio controller gets the tour object as its last argument. The other extra
        // arguments are fixed as null, null and false for this screen.
        return new AudioController(context, audioWidget, mtgObject, contentLanguage, null, null, false, getOutdoorObject());
    }

    @Override
    protected void startVideo(IMTGObject mtgObject, IContent content) {
        // The first video is launched only when its media has a URI or Tankers allows network
        // loading. Otherwise the request is ignored without feedback.
        IMedia media = content.getFirstVideo();
        if (media.getUri() != null || (Tankers.mInstance.isNetworkLoadingAllowed())) {
            VideoHelper.launchVideo(getActivity(), mtgObject, content, media, getOutdoorObject().getUuid());
        }
    }

    @Override
    protected DrawerBehaviour onCreateDrawerBehaviour(String drawerTag) {
        Resources res = getActivity().getResources();
        int taDetailsCollapsedHeight = res.getDimensionPixelSize(R.dimen.outdoor_quest_ta_details_collapsed_height);
        int actionBarSize = getActionBarSize();
        int topMargin = getDetailsIconHeight();
        int negativeTaDetailsHeight = -taDetailsCollapsedHeight;
        int negativeCollapsedHeight = negativeTaDetailsHeight - topMargin + actionBarSize;
        switch (drawerTag) {
            case "playback_details":
                return new DrawerBehaviour("playback_details",
                        taDetailsCollapsedHeight, negativeTaDetailsHeight,
                        -1, negativeCollapsedHeight);
            case "ta_details":
                return new DrawerBehaviour("ta_details",
                        taDetailsCollapsedHeight, negativeTaDetailsHeight,
                        -1, negativeCollapsedHeight);
            case "playback_progress":
                return new DrawerBehaviour("playback_progress",
                        res.getDimensionPixelSize(R.dimen.outdoor_tour_progress_drawer_collapsed_height_with_shadow),
                        -1,
                        res.getDimensionPixelSize(R.dimen.outdoor_tour_progress_half_expanded_height),
                        0);
            case "playback_results":
                return new DrawerBehaviour("playback_results",
                        -1, -1,
                        -1, 0);
        }
        return null;
    }

    @Override
    public void onPlaybackCreated() {
        // Does nothing until the binder is available. The location service is checked only for an
        // unfinished tour when location permission is granted.
        T group = getPlaybackBinder();
        if (group != null) {
            if (!group.isComplete() && checkLocationPermission()) {
                checkLocationService();
            }
            // The adapter exists before the queued runnables run, so they see a fully prepared
            // screen.
            mOutdoorPlaybackAdapter = new OutdoorPlaybackAdapter(group);
            initViewsAfterCreation();
            // Execute enqueued runnables
            do {
                Runnable r = mPlaybackReadyQueue.poll();
                if (r == null) break;
                r.run();
            } while (true);
        }
    }

    protected void onPlaybackGroupComplete() {
        // Skipped when the toolbar view is not created. Activating the progress toolbar marks the
        // finished state on it.
        if (mMainToolbar != null) {
            mMainToolbar.setState(OutdoorPlaybackToolbar.State.COMPLETE);
            mProgressToolbar.setActivated(true);
        }
    }

    protected void initViewsAfterCreation() {
        // The indicator background follows the tour category. The indicator is shown only when the
        // host reports the tour as free or paid.
        IMTGObject outdoorObject = mOutdoorPlaybackActivity.getOutdoorObject();
        if (outdoorObject != null) {
            if (mTourProgressIndicator != null) {
                mTourProgressIndicator.setBackgroundResource(getProgressIndicatorByTourCategory(outdoorObject.getCategory()));
            }
            boolean freeOrPaid = mOutdoorPlaybackActivity.isOutdoorObjectFreeOrPaid();
            mTourProgressIndicator.setVisibility(freeOrPaid ? View.VISIBLE : View.GONE);
        }
        T binder = getPlaybackBinder();
        // The title comes from the binder object's first content. The details drawer state decides
        // whether the audio button is restored from the saved selection.
        if (binder != null && binder.getMtgObject() != null) {
            setTitle(binder.getMtgObject().getFirstContent().getTitle());

            DrawerBehaviour.State drawerState = getDrawerState("playback_details");

            String lastSelectedQRUUID = null;

            if (mSavedInstanceState != null) {
                lastSelectedQRUUID = mSavedInstanceState.getString("selected_uuid");
            }

            IMTGObject object = null;
            if (lastSelectedQRUUID != null) {
                object = binder.getChildObject(lastSelectedQRUUID);
            }

            // With the playback details drawer open, only the menu is refreshed. Otherwise the
            // saved TA, if the binder still knows it, sets up the audio action button.
            if (drawerState == DrawerBehaviour.State.HALF_EXPANDED || drawerState == DrawerBehaviour.State.EXPANDED) {
                invalidateDetailsOptionsMenu();
            } else {
                if (object != null) {
                    initAudioActionButton(object);
                    invalidateDetailsOptionsMenu();
                }
            }
        }
        // The saved bundle is dropped whether or not it was used, so a later call cannot restore a
        // stale selection.
        mSavedInstanceState = null;
    }

    private static int getProgressIndicatorByTourCategory(String category) {
        // Any category not listed falls back to the walking icon. For example, "boat" selects the
        // boat drawable.
        switch (category) {
            case "walk" :
                return R.drawable.ic_tours_progress_track_walk_icon_white;
            case "car" :
                return R.drawable.ic_tours_progress_track_car_icon_white;
            case "bus" :
                return R.drawable.ic_tours_progress_track_bus_icon_white;
            case "bike" :
                return R.drawable.ic_tours_progress_track_bicycle_icon_white;
            case "train" :
                return R.drawable.ic_tours_progress_track_train_icon_white;
            case "boat" :
                return R.drawable.ic_tours_progress_track_boat_icon_white;
            case "running" :
                return R.drawable.ic_tours_progress_track_run_icon_white;
            case "horseriding" :
                return R.drawable.ic_tours_progress_track_horse_icon_white;

        }
        return R.drawable.ic_tours_progress_track_walk_icon_white;
    }


    @Override
    public void onPlaybackCreationError(PlaybackError error) {
        // Only logged; the screen stays as it is and no retry is made.
        Log.e(LOG_TAG, "Got playback creation error, %s", error);
    }

    @Override
    public void setProgressActionBarShown(boolean isShown) {
        // INVISIBLE rather than GONE, so the toolbar keeps its layout space.
        mProgressToolbar.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setTourProgress(final float progress) {
        if (mTourProgressIndicator.getWidth() > 0) {
            if (getActivity() != null) {
                int progressBarMinWidth = getResources().getDimensionPixelSize(R.dimen.outdoor_tour_min_progress_width);
                ViewCompat.setTranslationX(mTourProgressIndicator, -mTourProgressIndicator.getWidth() +
                        progressBarMinWidth +
                        (mTourProgressIndicator.getWidth() - progressBarMinWidth) * progress);
            }
        } else {
            ViewCompat.postOnAnimation(mTourProgressIndicator, new Runnable() {
                @Override
                public void run() {
                    setTourProgress(progress);
                }
            });
        }
    }

    @Override
    public void onNavigationUp() {
        onBackPressed();
    }

    @Override
    public void enableTourProgress(boolean enable) {
        mTourProgressIndicator.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void registerCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener locationListener) {
        FragmentManager fm = getChildFragmentManager();
        AOutdoorPlaybackMapFragment fragment = (AOutdoorPlaybackMapFragment) fm.findFragmentById(R.id.map_fragment_container);
        if (fragment != null) {
            fragment.registerCurrentLocationChangeListener(locationListener);
        }
    }

    @Override
    public void unregisterCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener locationListener) {
        FragmentManager fm = getChildFragmentManager();
        AOutdoorPlaybackMapFragment fragment = (AOutdoorPlaybackMapFragment) fm.findFragmentById(R.id.map_fragment_container);
        if (fragment != null) {
            fragment.unregisterCurrentLocationChangeListener(locationListener);
        }
    }

    @Override
    public boolean isTABookmarked(String taUuid) {
        // Answers from the local set, so it reflects taps made through onDetailsTABookmarked
        // before the canister updates.
        return mBookmarks != null && mBookmarks.contains(taUuid);
    }

    @Override
    public IMTGObject getOutdoorObject() {
        return mOutdoorPlaybackActivity.getOutdoorObject();
    }

    /**
     * Decides whether the map toggle menu item appears, and which map onCreateView prefers.
     */
    protected abstract boolean isOfflineMapAvailable();

    /**
     * Tells which map is currently shown, for the toggle item's title and for analytics.
     */
    protected abstract boolean isOfflineMapDisplayed();

    /**
     * Called in onCreateView with no trigger zone and no selection, and by toggleMap with the
     * current zone and selection carried over.
     */
    protected abstract AOutdoorPlaybackMapFragment<T> createPlaybackMapFragment(boolean preferOfflineMap, boolean showTriggerZone, String selectedTA);

    /**
     * Fragment placed in the progress drawer.
     */
    protected abstract AOutdoorFragment<T> createPlaybackProgressFragment();

    /**
     * Fragment placed in the results drawer.
     */
    protected abstract Fragment createResultsFragment();

    /**
     * Fragment for the playback details drawer container.
     */
    protected abstract AOutdoorPlaybackDetailsFragment<T> createPlaybackDetailsFragment();

    /**
     * Fragment for the TA details container. Selection and restore logic look it up there.
     */
    protected abstract AOutdoorPlaybackDetailsFragment<T> createTADetailsFragment();

    @Override
    public boolean isOutdoorObjectFreeOrPaid() {
        return mOutdoorPlaybackActivity.isOutdoorObjectFreeOrPaid();
    }

    @Override
    public void startOutdoorObjectPurchase() {
        mOutdoorPlaybackActivity.startOutdoorObjectPurchase();
    }

    /**
     * The dialog returns its answer through onActivityResult with request code 222.
     */
    protected abstract DialogFragment createQuitConfirmationDialog();


    /**
     * The flag and the tag lookup together prevent a second dialog, including one the
     * FragmentManager restored after recreation.
     */
    public void showQuitConfirmationDialog() {
        FragmentManager fm = getFragmentManager();
        if (!mIsQuitConfirmationDialogShown && fm.findFragmentByTag("quit_confirmation_fragment_tag") == null) {
            mIsQuitConfirmationDialogShown = true;
            DialogFragment quitConfirmationDialog = createQuitConfirmationDialog();
            quitConfirmationDialog.setTargetFragment(AOutdoorPlaybackFragment.this, 222);
            quitConfirmationDialog.show(fm, "quit_confirmation_fragment_tag");
        }
    }

    /**
     * Without a binder, the work waits for onPlaybackCreated. Either way, the back stack is popped
     * without animation until it is empty, then the TA is selected and centred on the map.
     */
    public void showSelectedPin(final String selectedUUID) {
        if (getPlaybackBinder() == null) {
            mPlaybackReadyQueue.add(new Runnable() {
                @Override
                public void run() {
                    // Return to main map
                    while (AOutdoorPlaybackFragment.this.popUIBackStack(false)) ;
                    onTaSelected(selectedUUID, true);
                }
            });
        } else {
            // Return to main map
            while (AOutdoorPlaybackFragment.this.popUIBackStack(false)) ;
            onTaSelected(selectedUUID, true);
        }
    }

    /**
     * Re-enqueues itself while no binder exists. Once playback exists, it returns to the main map,
     * selects the TA and fully expands the details drawer. The pushed entry reverts to collapsed
     * details with progress hidden. The details fragment is then scrolled to its bottom, where the
     * references are.
     */
    public void showReferences(final String selectedUUID) {
        if (getPlaybackBinder() == null) {
            mPlaybackReadyQueue.add(new Runnable() {
                @Override
                public void run() {
                    showReferences(selectedUUID);
                }
            });
        } else {
            // Return to main map
            while (AOutdoorPlaybackFragment.this.popUIBackStack(false)) ;
            onTaSelected(selectedUUID, true);
            // Expand into references
            expandDrawer("ta_details", true);
            pushUIBackStack(new UIBackStackEntry(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_TA_COLLAPSED))
                    .addDrawerState("ta_details", DrawerBehaviour.State.COLLAPSED, true)
                    .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                    .addDrawerState("playback_progress", DrawerBehaviour.State.HIDDEN, true));
            AOutdoorBaseDetailsFragment detailsFragment = (AOutdoorPlaybackDetailsFragment) getChildFragmentManager().findFragmentById(R.id.ta_details_fragment_container);
            if (detailsFragment != null) {
                detailsFragment.moveToBottom();
            }
            int screenId = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_TA_FULL);
            setCurrentScreenName(screenId);
            StatisticHelper.sendScreenView(getContext(), screenId);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 222) {
            mIsQuitConfirmationDialogShown = false;
            if (resultCode == Activity.RESULT_OK) {
                if (mOutdoorPlaybackActivity != null) {
                    mOutdoorPlaybackActivity.stopPlayback();
                }
            }
        }
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (mOutdoorPlaybackActivity != null) {
                    mOutdoorPlaybackActivity.startOutdoorObjectPurchase();
                }
            }
        }
    }

    @Override
    protected void onCreatePlaybackOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.outdoor_playback_read_details, Menu.NONE,
                        R.string.outdoor_playback_read_description
        );
        super.onCreatePlaybackOptionsMenu(menu);
        if (isOfflineMapAvailable()) {
            menu.add(Menu.NONE, R.id.view_mode, Menu.NONE,
                            isOfflineMapDisplayed()
                            ? R.string.online_map
                            : R.string.offline_map
            );
        }
    }

    @Override
    protected boolean onPlaybackOptionsMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.outdoor_playback_read_details: {
                if (getDrawerState("playback_details") == DrawerBehaviour.State.HIDDEN
                        && getDrawerState("playback_progress") != DrawerBehaviour.State.DRAGGING
                        && getDrawerState("ta_details") != DrawerBehaviour.State.DRAGGING
                        && getDrawerState("playback_results") != DrawerBehaviour.State.DRAGGING
                ) {
                    pushUIBackStack(new UIBackStackEntry(getCurrentScreenName())
                            .addDrawerState("ta_details", getDrawerStableState("ta_details"), true)
                            .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                            .addDrawerState("playback_progress", getDrawerStableState("playback_progress"), true)
                    );
                    int screenName = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_DETAILS);
                    setCurrentScreenName(screenName);
                    StatisticHelper.sendScreenView(getContext(), screenName);

                    // The main toolbar follows the details drawer from now on, then that drawer
                    // half-expands while the others hide.
                    mMainToolbarBehaviour.setActiveDependency(getDrawerContainer("playback_details"));
                    halfExpandDrawer("playback_details", true);
                    hideDrawer("ta_details", true);
                    hideDrawer("playback_progress", true);
                }
                return true;
            }
            case R.id.view_mode:
                // The analytics event records the map mode in use before the switch.
                StatisticHelper.onMapSwitch(mOutdoorPlaybackActivity.getOutdoorObject().getUuid(), isOfflineMapDisplayed());
                toggleMap();
                return true;
            default:
                return super.onPlaybackOptionsMenuItemSelected(item);
        }
    }

    @Override
    protected void onCreateDetailsOptionsMenu(Menu menu) {
        super.onCreateDetailsOptionsMenu(menu);
        AOutdoorPlaybackDetailsFragment detailsFragment;
        if (hasDrawerState("playback_details", DrawerBehaviour.State.EXPANDED, DrawerBehaviour.State.HALF_EXPANDED,
                DrawerBehaviour.State.EXPANDING, DrawerBehaviour.State.HALF_EXPANDING)) {
            detailsFragment = (AOutdoorPlaybackDetailsFragment) (isAdded()
                    ? getChildFragmentManager().findFragmentById(R.id.details_fragment_container) : null);
        } else {
            detailsFragment = (AOutdoorPlaybackDetailsFragment) (isAdded()
                    ? getChildFragmentManager().findFragmentById(R.id.ta_details_fragment_container) : null);
        }
        if (detailsFragment != null) {
            String nowPlayingUuid = (String) mNowPlayingButton.getTag();
            if (nowPlayingUuid != null && !nowPlayingUuid.equals(detailsFragment.getSelectedTA())) {
                menu.add(1, R.id.now_playing, Menu.CATEGORY_SECONDARY, R.string.now_playing)
                        .setIcon(R.drawable.ic_now_playing_white)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Pops one UI level, then reuses the now-playing button's click path to
                        // select the playing TA.
                        AOutdoorPlaybackFragment.this.popUIBackStack(true);
                        AOutdoorPlaybackFragment.this.onClick(mNowPlayingButton);
                        return true;
                    }
                })
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                ;
            }
            detailsFragment.onCreateDetailsOptionsMenu(menu);
        }
    }

    @Override
    protected void onClose() {
        mOutdoorPlaybackActivity.stopPlayback();
    }

    private void initMainToolbar() {
        // The pause/resume view is wired to onClick, which asks the adapter to resume single
        // playback.
        findViewById(R.id.pause_resume).setOnClickListener(this);
    }

    private int getDetailsIconHeight() {
        // Two thirds of the screen width, for example 720 px on a screen 1080 px wide.
        return getActivity().getResources().getDisplayMetrics().widthPixels * 2 / 3;
    }

    private void addCanisterListeners() {
        // Registered through the host activity, which owns the bookmarks canister.
        mOutdoorPlaybackActivity.addBookmarksCanisterListener(mBookmarksCanisterListener);
    }

    private void removeCanisterListeners() {
        mOutdoorPlaybackActivity.removeBookmarksCanisterListener(mBookmarksCanisterListener);
    }

    /**
     * Handles press on details bookmark button
     *
     * @param taObj YO or TA for which bookmark button was pressed
     */
    @Override
    public void onDetailsTABookmarked(IMTGObject taObj) {
        if (taObj != null) {
            IMTGObject baseObj = mOutdoorPlaybackActivity.getOutdoorObject();
            // When the TA is the tour itself, the tour object is used. The UUID is then the same,
            // so the membership test by taObj's UUID matches targetObj.
            IMTGObject targetObj = taObj.getUuid().equals(baseObj.getUuid()) ? baseObj : taObj;
            IContent content = targetObj.getFirstContent();
            String targetObjUuid = targetObj.getUuid();
            // A present UUID removes the record for the content's language. Otherwise a record is
            // added, with the parent UUID set to null for the tour itself or to the tour's UUID
            // for a TA.
            if (mBookmarks.contains(taObj.getUuid())) {
                BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(), targetObj.getUuid(), content.getLanguage());
                mBookmarks.remove(targetObjUuid);
                content.setBookmarked(false);
            } else {
                mBookmarks.add(targetObjUuid);
                content.setBookmarked(true);
                IMedia media = content.getFirstImage();
                String mediaUuid = media != null ? media.getUuid() : null;
                ILocation location = targetObj.getLocation();
                BookmarksManager.getInstance(getActivity()).addRecord(
                        getActivity(),
                        targetObj.getType(),
                        targetObj.getUuid(),
                        content.getLanguage(),
                        targetObj.getUuid().equals(baseObj.getUuid()) ? null : baseObj.getUuid(),
                        content.getTitle(),
                        targetObj.getContentProvider().getUuid(),
                        mediaUuid, location, false);

                // The sign-in offer appears only when online and only once. The preference is
                // turned off before the dialog shows, and the tag check stops a duplicate.
                if (ConnectivityUtils.isOnline(getActivity()) &&
                        PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
                    //on first bookmark add offer to sign in
                    PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
                    if (getFragmentManager().findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
                        BookmarksSyncSignInDialog.newInstance(this).show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
                    }
                }
            }
        }
        // The menu is refreshed even when taObj is null, so the bookmark icon matches the set.
        invalidateDetailsOptionsMenu();
    }

    @Override
    public IPlaybackGroupBinder getPlaybackGroupBinder() {
        // Returns the cached field without the lazy fetch, so this is null until getPlaybackBinder
        // has succeeded.
        return mBinder;
    }

    private void toggleMap() {
        // Replaces the map fragment with one in the other mode and carries over the trigger zone
        // flag and selected TA. Without an offline map, it only logs a warning.
        if (isOfflineMapAvailable()) {
            FragmentManager fm = getChildFragmentManager();
            AOutdoorPlaybackMapFragment mapFragment = (AOutdoorPlaybackMapFragment) fm.findFragmentById(R.id.map_fragment_container);
            boolean zoneShown = mapFragment != null && mapFragment.isTriggerZoneShown();
            String selectedTA = mapFragment != null ? mapFragment.getSelectedTA() : null;
            boolean newOfflineMode = !isOfflineMapDisplayed();
            fm.beginTransaction()
                    .replace(R.id.map_fragment_container,
                            (Fragment) createPlaybackMapFragment(
                                    newOfflineMode,
                                    zoneShown,
                                    selectedTA))
                    .commit();
        } else {
            Log.w(LOG_TAG, "Cannot toggle map, offline is not available");
        }
    }

    @Override
    protected void onDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State prevState, DrawerBehaviour.State newState, boolean manual) {
        super.onDrawerNewState(behaviour, view, prevState, newState, manual);
        // Only the playback details and progress drawers get extra handling; the others get only
        // the base class behaviour.
        switch (behaviour.getTag()) {
            case "playback_details":
                onPlaybackDetailsDrawerNewState(behaviour, view, prevState, newState, manual);
                break;
            case "playback_progress":
                onPlaybackProgressDrawerNewState(behaviour, view, prevState, newState, manual);
                break;
        }
    }

    private void onPlaybackDetailsDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State prevState, DrawerBehaviour.State newState, boolean manual) {
        // Half-expanded or expanded details rebuild the menu. When the drawer hides, the menu is
        // rebuilt only if TA details still hold a selection the binder knows, since the menu then
        // shows that TA's items.
        switch (newState) {
            case HALF_EXPANDED:
            case EXPANDED:
                invalidateDetailsOptionsMenu();
                break;
            case HIDDEN:
                AOutdoorPlaybackDetailsFragment detailsFragment =
                        (AOutdoorPlaybackDetailsFragment)getChildFragmentManager().findFragmentById(R.id.ta_details_fragment_container);
                if (detailsFragment != null){
                    String currentTA = detailsFragment.getSelectedTA();
                    if (currentTA != null && getPlaybackBinder().getChildObject(currentTA) != null){
                        invalidateDetailsOptionsMenu();
                    }
                }
        }
    }

    private void onPlaybackProgressDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State prevState, DrawerBehaviour.State newState, boolean manual) {
        // Only full expansion is reported, with the manual flag and a null UUID when there is no
        // binder.
        if (newState == DrawerBehaviour.State.EXPANDED) {
            IPlaybackBinder binder = getPlaybackBinder();
            StatisticHelper.onItineraryExpanded(binder != null ? binder.getObjectUuid() : null, manual);
        }
    }

    @Override
    protected boolean onPlayAudio() {
        if (!isOutdoorObjectFreeOrPaid()) {
            showPurchaseDialog();
            return false;
        }
        return true;
    }

    @Override
    protected boolean onPlayVideo() {
        return onPlayAudio();
    }

    /**
     * Adds one rule to the base adapter: when playback goes from PLAYING to STOPPED while the tour
     * is not complete, the host stops the whole playback.
     */
    private class OutdoorPlaybackAdapter extends OutdoorBasePlaybackAdapter {

        OutdoorPlaybackAdapter(IPlaybackGroupBinder group) {
            super(group);
        }

        @Override
        protected void onPlaybackGroupStateChanged(PlaybackDescriptor descriptor, IPlaybackGroupBinder group,
                                                   PlaybackState previousState, PlaybackState currentState,
                                                   Bundle data) {
            super.onPlaybackGroupStateChanged(descriptor, group, previousState, currentState, data);
            switch (currentState) {
                case STOPPED:
                    if (previousState == PlaybackState.PLAYING && !group.isComplete()) {
                        mOutdoorPlaybackActivity.stopPlayback();
                    }
                    break;
                default:
                    break;
            }
        }

    }

}
