/*
 * Runs the free-walking playback screen. It hosts a map child fragment and a details child
 * fragment, manages the "ta_details" drawer, and moves an auto-play button onto the main toolbar
 * while playback is being prepared. The playback binder comes from the host IFreeWalkingActivity,
 * either at once in onViewCreated or later through onPlaybackCreated; selections asked for before
 * then wait in mPlaybackReadyQueue until that callback drains it. The canister listener reacts to
 * loading and updates of the selected object, and AutoPlayStatusListener ties preparation
 * progress, button animation states and playback state changes together. The activity reference is
 * set in onAttach and cleared in onDetach; listeners registered in onActivityCreated and
 * onPlaybackCreated are removed again in onDestroyView.
 */
package travel.opas.client.ui.fwm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.FreeWalkingActivity;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.dialog.LocationNotAvailableDialog;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragmentNoAction;
import travel.opas.client.ui.base.widget.TwoPositionsViewContainer;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.fwm.details.FreeWalkingDetailsFragment;
import travel.opas.client.ui.fwm.dialog.FreeWalkingIntroductionDialog;
import travel.opas.client.ui.fwm.error.FreeWalkingErrorDialog;
import travel.opas.client.ui.outdoor.AOutdoorBasePlaybackFragment;
import travel.opas.client.ui.outdoor.AOutdoorBasePlaybackMapFragment;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.UIBackStackEntry;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsFragment;
import travel.opas.client.ui.outdoor.widget.OutdoorPlaybackToolbar;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.VideoHelper;

public class FreeWalkingPlaybackFragment extends AOutdoorBasePlaybackFragment implements
        IFreeWalkingPlaybackController, IFreeWalkingActivity.IPlaybackCreationListener, IDialogListener {

    private static final String LOG_TAG = FreeWalkingPlaybackFragment.class.getSimpleName();
    /**
     * The argument key is built from the canonical class name so it cannot clash with other keys
     * in the fragment's arguments bundle.
     */
    private static final String EXTRA_PLAYBACK_MODE = FreeWalkingPlaybackFragment.class.getCanonicalName() + ".EXTRA_PLAYBACK_MODE";
    /**
     * This is created in onPlaybackCreated for the binder received there and destroyed in
     * onDestroyView. It stays null until a binder arrives, which is why the toolbar click checks
     * it first.
     */
    private OutdoorBasePlaybackAdapter mPlaybackAdapter;
    /**
     * This is set only when the attaching context implements the interface, and it is reset to
     * null in onDetach.
     */
    private IFreeWalkingActivity mFreeWalkingActivity;
    /**
     * This is a weak cache of the binder. getPlaybackBinder refills it from the activity whenever
     * it is empty or has been cleared.
     */
    private WeakReference<IFreeWalkingPlaybackBinder> mPlaybackBinderRef;
    private TwoPositionsViewContainer mAutoPlayStartButton;
    /**
     * Holds actions that need the binder, such as pin selections from showSelectedPin.
     * onPlaybackCreated runs them in insertion order, and onDestroyView throws them away.
     */
    private Queue<Runnable> mPlaybackReadyQueue = new LinkedBlockingQueue<>();
    /**
     * A value of -1 means the theme size has not been looked up yet; getActionBarSize resolves it
     * once and caches it.
     */
    private int mActionBarSize = -1;
    private AutoPlayStatusListener mAutoPlayStatusListener;

    private SimpleCanisterListener mTACanisterListener = new SimpleCanisterListener(true) {

        // Uuid of the object whose audio action button is already set up. Repeated updates for the
        // same object therefore skip initAudioActionButton.
        private String mUuid;

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, @Nullable Bundle fetchExtras) {
            super.onCanisterLoading(canister, isLoading, fetchExtras);
            // While new data loads, the stale details are disabled: the action button is hidden,
            // manual drawer scrolling and the details menu are cleared, and a fully expanded
            // drawer is dropped to half-expanded without animation.
            if (isLoading) {
                mUuid = null;
                setActionButtonVisible(false);
                enableDrawerManualScrolling("ta_details", false);
                mDetailsToolbar.getMenu().clear();
                if (hasDrawerState("ta_details", DrawerBehaviour.State.EXPANDED))
                    halfExpandDrawer("ta_details", false);
            }
        }

        @Override
        public void onCanisterInvalidated(ICanister canister, @Nullable Bundle fetchExtras) {
            super.onCanisterInvalidated(canister, fetchExtras);
            // Clearing the uuid here makes the next update set up the audio button again, even
            // when it carries the same object.
            mUuid = null;
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // The cast expects this listener to be registered only on the activity's TA canister,
            // which is a DataRootCanister.
            DataRootCanister dataRootCanister = (DataRootCanister) canister;
            if (dataRootCanister.hasError()) {
                enableDrawerManualScrolling("ta_details", false);
                setActionButtonVisible(false);
                mDetailsToolbar.getMenu().clear();
            } else if (dataRootCanister.hasData()) {

                IDataRoot dataRoot = dataRootCanister.getData();
                if (dataRoot != null) {
                    IMTGObject taObject = Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));
                    // For a sequence of updates for objects A, A, B, the audio button is set up
                    // twice: once for A and once for B.
                    if (mUuid == null || !mUuid.equals(taObject.getUuid())) {
                        mUuid = taObject.getUuid();
                        initAudioActionButton(taObject);
                    }
                    setActionButtonVisible(true);
                }

                // This runs whenever the canister has data, even if getData returned null, so
                // scrolling is re-enabled in both cases.
                enableDrawerManualScrolling("ta_details", true);
                mDetailsToolbar.getMenu().clear();
            }
        }
    };

    /**
     * The playbackMode flag travels in the arguments bundle so it survives recreation.
     * onViewCreated reads it back for syncViewState.
     */
    public static FreeWalkingPlaybackFragment getInstance(boolean playbackMode) {
        FreeWalkingPlaybackFragment fragment = new FreeWalkingPlaybackFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_PLAYBACK_MODE, playbackMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFreeWalkingActivity)
            mFreeWalkingActivity = (IFreeWalkingActivity) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pairs with removeTACanisterListener in onDestroyView.
        mFreeWalkingActivity.addTACanisterListener(mTACanisterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only a fresh creation resets the screen name; a restored fragment keeps the one set
        // before recreation.
        if (savedInstanceState == null) {
            setCurrentScreenName(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP));
        }
        return view;
    }

    @Override
    protected DrawerBehaviour onCreateDrawerBehaviour(String type) {
        // Builds the drawer geometry for "ta_details"; any other type gets null. Example:
        // collapsed height 100, action bar 56 and screen width 1080 give expandedOffset -100, icon
        // height 720 and hiddenOffset -100 - 720 + 56 = -764.
        Resources res = getActivity().getResources();
        int detailsCollapsedHeight = res.getDimensionPixelSize(R.dimen.outdoor_quest_ta_details_collapsed_height);
        int actionBarSize = getActionBarSize();
        int expandedOffset = -detailsCollapsedHeight;
        int hiddenOffset = expandedOffset - getDetailsIconHeight() + actionBarSize;
        switch (type) {
            case "ta_details":
                return new DrawerBehaviour("ta_details", detailsCollapsedHeight, expandedOffset, ViewGroup.LayoutParams.MATCH_PARENT, hiddenOffset);
        }
        return null;
    }

    @Override
    protected int getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen screen) {
        switch (screen) {
            case SCREEN_PLAYBACK_MAP:
                return R.string.ga_screen_fwm_playback_map;
            case SCREEN_PLAYBACK_TA_COLLAPSED:
                return R.string.ga_screen_fwm_playback_map_ta;
            case SCREEN_PLAYBACK_TA_FULL:
                return R.string.ga_screen_fwm_playback_ta_details;
        }
        throw new RuntimeException("wrong screen name " + screen);
    }

    @Override
    protected void onOpenObjectDetails(IMTGObject object, String from) {
        IContent content = object.getFirstContent();
        StatisticHelper.onOpen(getContext(), object.getType(), content.getTitle(),
                object.getUuid(), content.getLanguage(), ".FWM", from,
                content.isDownloaded(), false);
    }

    @Override
    protected DialogFragment createLocationNotAvailableDialog() {
        return LocationNotAvailableDialog.newInstance(R.string.dlg_tour_location_not_available_title,
                R.string.free_walking_location_not_available_dialog_message);
    }

    @Override
    protected View onCreateOutdoorPlaybackView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fwm_playback, container, false);
    }

    @Override
    public void onMapClicked(boolean longClick) {
        FreeWalkingMapFragment freeWalkingMapFragment = (FreeWalkingMapFragment) getChildFragmentManager().findFragmentById(R.id.map_content);
        if (freeWalkingMapFragment != null)
            freeWalkingMapFragment.setSelectedTa(null, false);
        popUIBackStack(true);
    }

    @Override
    public void onTaSelected(String uuid, boolean moveMapToSelected) {
        AOutdoorBasePlaybackMapFragment freeWalkingMapFragment = (AOutdoorBasePlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_content);
        if (freeWalkingMapFragment != null)
            freeWalkingMapFragment.setSelectedTa(uuid, moveMapToSelected);

        if (uuid != null) {
            AOutdoorBaseDetailsFragment detailsFragment = (AOutdoorBaseDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details_content);
            if (detailsFragment != null) {
                requestTA(uuid, null);

                boolean applied = detailsFragment.setSelectedTa(uuid);

                // The back stack entry is pushed only when the drawer was hidden or hiding.
                // Picking another pin while the drawer is visible swaps its content without adding
                // an entry, so one back press still returns to the plain map.
                if (applied && hasDrawerState("ta_details",
                        DrawerBehaviour.State.HIDDEN, DrawerBehaviour.State.HIDING)) {
                    collapseDrawer("ta_details", true);

                    // The entry records the map screen's drawer states: TA details and playback
                    // details hidden, playback progress collapsed. Popping it restores that
                    // layout.
                    pushUIBackStack(new UIBackStackEntry(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP))
                            .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                            .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                            .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true)
                    );

                    int screenNameRes = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_TA_COLLAPSED);
                    setCurrentScreenName(screenNameRes);
                    StatisticHelper.sendScreenView(getContext(), screenNameRes);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The drawer starts hidden only on fresh creation; after recreation its saved state is
        // kept.
        if (savedInstanceState == null) {
            hideDrawer("ta_details", false);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Child fragments are added only when missing, so restored instances are not duplicated.
        // The map receives the mock-location preference and the inverse of the activity's playback
        // mode.
        if (fragmentManager.findFragmentById(R.id.map_content) == null) {
            transaction.add(R.id.map_content,
                    FreeWalkingMapFragment.getInstance(
                            PreferencesHelper.getInstance(getContext()).isMockLocationsEnabled(),
                            !mFreeWalkingActivity.isPlaybackMode()));
        }
        if (fragmentManager.findFragmentById(R.id.details_content) == null)
            transaction.add(R.id.details_content, FreeWalkingDetailsFragment.getInstance());

        // Nothing is committed when both children already exist.
        if (!transaction.isEmpty()) {
            transaction.commit();
        }

        String title = getString(R.string.free_walking);
        setTitle(title);

        mAutoPlayStartButton = (TwoPositionsViewContainer) view.findViewById(R.id.playback_button);
        mAutoPlayStartButton.setOnClickListener(this);

        // The status listener is created before the binder check below, because onPlaybackCreated
        // uses it right away.
        mAutoPlayStatusListener = new AutoPlayStatusListener(view);

        // If the binder is not available yet, the activity calls onPlaybackCreated once it has
        // been created.
        if (getPlaybackBinder() != null)
            onPlaybackCreated(getPlaybackBinder());
        else
            mFreeWalkingActivity.addPlaybackCreationListener(this);

        mMainToolbar.setOnClickListener(this);

        // The introduction dialog appears until the guide flag is stored, and the tag lookup keeps
        // it from being shown twice after recreation. Its request code 239408 is handled in
        // onActivityResult.
        if (!PreferencesHelper.getInstance(getContext()).isFwmStartingGuideShown() && fragmentManager.findFragmentByTag("fwm_introduction_dialog") == null) {
            FreeWalkingIntroductionDialog
                    .createInstance(239408)
                    .show(fragmentManager, "fwm_introduction_dialog");
        }

        Bundle arguments = getArguments();
        // Missing arguments count as non-playback mode.
        boolean playbackMode = arguments != null && arguments.getBoolean(EXTRA_PLAYBACK_MODE, false);
        syncViewState(playbackMode);
    }

    /**
     * In playback mode the toolbar switches straight to loading at progress 0, and the auto-play
     * button jumps to its second position without animation and is hidden. Outside playback mode
     * nothing changes.
     */
    private void syncViewState(boolean playbackMode) {
        if (playbackMode) {
            mMainToolbar.setState(OutdoorPlaybackToolbar.State.LOADING);
            mMainToolbar.setProgress(0);

            mAutoPlayStartButton.moveTo(false);
            mAutoPlayStartButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPlaybackCreated(IFreeWalkingPlaybackBinder playbackBinder) {
        if (playbackBinder.isPreparing()) {// playback is being prepared: hide the button and show progress on the toolbar
            mMainToolbar.setState(OutdoorPlaybackToolbar.State.LOADING);
            if (!mAutoPlayStartButton.isMovedTo()) {
                mAutoPlayStartButton.toggle(false);
            }
            mAutoPlayStatusListener.setLoading(false);
            mMainToolbar.setProgress(0);
            mFreeWalkingActivity.preparePlayback(mAutoPlayStatusListener);
        } else if (playbackBinder.getState() == PlaybackState.INIT && playbackBinder.isPrepared()) {
            mAutoPlayStatusListener.setLoading(false);
            mFreeWalkingActivity.preparePlayback(mAutoPlayStatusListener);
        } else if (playbackBinder.getState() == PlaybackState.PLAYING) {
            mAutoPlayStartButton.toggle(false);
            mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
        } else if (mFreeWalkingActivity.isPlaybackMode()) {
            mFreeWalkingActivity.preparePlayback(mAutoPlayStatusListener);
        }

        // A new adapter is made for every binder delivered.
        mPlaybackAdapter = new FreeWalkingPlaybackAdapter(playbackBinder);
        playbackBinder.registerOnPlaybackChangeStateListener(mAutoPlayStatusListener);

        // The binder is cached before the queue is drained, so deferred actions run with the
        // binder already known to the fragment.
        mPlaybackBinderRef = new WeakReference<>(playbackBinder);
        Runnable runnable;
        while ((runnable = mPlaybackReadyQueue.poll()) != null) runnable.run();

        // Until the introduction guide has been accepted, the location check is left to
        // onActivityResult, which runs it after the dialog.
        if (PreferencesHelper.getInstance(getContext()).isFwmStartingGuideShown()) {
            Log.w(LOG_TAG, "onPlaybackCreated:CHECK");
            if (checkLocationPermission())
                checkLocationServiceToastOnError();
        }
    }

    @Override
    public void addTACanisterListener(ICanisterListener canisterListener) {
        mFreeWalkingActivity.addTACanisterListener(canisterListener);
    }

    @Override
    public void removeTACanisterListener(ICanisterListener canisterListener) {
        mFreeWalkingActivity.removeTACanisterListener(canisterListener);
    }

    @Override
    public void requestTA(String uuid, String language) {
        mFreeWalkingActivity.requestTA(uuid, language);
    }

    /**
     * Picks the message: error source 7 with tanker error code 1, 2 or 6 gives the network
     * message. Source 7 with code 3, or any other source, gives the unknown-error message.
     */
    @Override
    public void showLoadingError(MTGObjectExError error) {
        int errorMessage;

        if (error.getErrorSource() == 7) {
            int errorCode = error.getTankerError().getErrorCode();
            if (errorCode == 1 ||
                    errorCode == 2 ||
                    errorCode == 6) {
                errorMessage = R.string.free_walking_map_objects_loading_error_network;
            } else
                errorMessage = R.string.free_walking_map_objects_loading_error_unknown;
        } else
            errorMessage = R.string.free_walking_map_objects_loading_error_unknown;

        Snackbar snackbar = Snackbar.make(mCoordinator, errorMessage, Snackbar.LENGTH_LONG);

        int color = getResources().getColor(R.color.primary);

        snackbar.setActionTextColor(color);
        // Retry asks the activity for a new search and dismisses the snackbar. It does nothing
        // once the fragment has been detached and the activity reference is null.
        snackbar.setAction(R.string.free_walking_map_objects_loading_error_retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFreeWalkingActivity != null) {
                    mFreeWalkingActivity.requestSearch();
                    snackbar.dismiss();
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 239408 is the request code passed to the introduction dialog. Accepting it stores the
        // flag, checks location and starts the search; declining it triggers the activity's back
        // press, leaving the screen.
        if (requestCode == 239408) {
            if (resultCode == Activity.RESULT_OK) {
                PreferencesHelper.getInstance(getContext()).setFwmStartingGuideShown();
                Log.w(LOG_TAG, "onActivityResult:CHECK");
                if (checkLocationPermission())
                    checkLocationServiceToastOnError();
                mFreeWalkingActivity.requestSearch();
            } else
                getActivity().onBackPressed();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First tries to pop the UI back stack. Only when nothing is left does it stop a playing
     * session, cancel a preparation, or report the press as not consumed. In playback mode the
     * activity is finished after that, whatever the binder's state.
     */
    public boolean onBackPressed() {
        boolean consumed = true;
        if ((!popUIBackStack(true))) {
            IFreeWalkingPlaybackBinder playbackBinder = getPlaybackBinder();
            if (playbackBinder != null) {
                if (playbackBinder.getState() == PlaybackState.PLAYING) {
                    mFreeWalkingActivity.stopPlayback();
                } else if (playbackBinder.isPreparing()) {
                    playbackBinder.cancelPreparing();
                } else consumed = false;
            } else consumed = false;

            if (mFreeWalkingActivity.isPlaybackMode())
                getActivity().finish();
        }
        return consumed;
    }

    @Override
    public void onNavigationUp() {
        onBackPressed();
    }

    @Override
    protected void onClose() {
        IFreeWalkingPlaybackBinder playbackBinder = getPlaybackBinder();
        if (playbackBinder != null && playbackBinder.getState() == PlaybackState.PLAYING) {
            mFreeWalkingActivity.stopPlayback();
        } else if (playbackBinder != null && playbackBinder.isPreparing()) {
            playbackBinder.cancelPreparing();
            if (mFreeWalkingActivity.isPlaybackMode())
                getActivity().finish();
        } else if (mFreeWalkingActivity != null && mFreeWalkingActivity.onHomeButtonPressed()) {

        } else
            super.onClose();
    }

    @Override
     public void doPositiveClick(String tag) {
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(tag)) {
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mFreeWalkingActivity.getAuthResultsListener());
        }
    }

    @Override
    public void doNegativeClick(String tag) {
        // Do nothing
    }

    @Override
    public boolean isTABookmarked(String uuid) {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFreeWalkingActivity.removeTACanisterListener(mTACanisterListener);
        if (mPlaybackAdapter != null) mPlaybackAdapter.destroy();
        IFreeWalkingPlaybackBinder playbackBinder = getPlaybackBinder();
        if (playbackBinder != null) {
            playbackBinder.unregisterOnPlaybackChangeStateListener(mAutoPlayStatusListener);
            playbackBinder.unregisterPlaybackPrepareListener(mAutoPlayStatusListener);
        }
        if (mAutoPlayStartButton != null)
            mAutoPlayStartButton.setOnClickListener(null);
        mPlaybackReadyQueue.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFreeWalkingActivity = null;
    }

    @Override
    public IPlaybackGroupBinder getPlaybackGroupBinder() {
        return getPlaybackBinder();
    }

    @Override
    protected AudioController createAudioController(Context context, IAudioWidget audioWidget, IMTGObject mtgObject, String language) {
        return new AudioController(context, audioWidget, mtgObject, language, ".FWM",
                FreeWalkingActivity.getLaunchIntentWithSelection(context, mtgObject.getUuid(), null),
                null,
                false, true);
    }

    @Override
    protected void startVideo(IMTGObject mtgObject, IContent content) {
        IMedia video = content.getFirstVideo();
        if (video.getUri() != null || Tankers.mInstance.isNetworkLoadingAllowed())
            VideoHelper.launchVideo(getActivity(), mtgObject, content, video, ".FWM");
    }

    @Override
    protected void onCreateDetailsOptionsMenu(Menu menu) {
        super.onCreateDetailsOptionsMenu(menu);
        FragmentActivity activity = getActivity();

        FragmentManager fragmentManager = null;
        if (activity != null && isAdded()) {
            fragmentManager = getChildFragmentManager();
        }

        AOutdoorBaseDetailsFragment detailsFragment = null;
        if (fragmentManager != null)
            detailsFragment = (AOutdoorBaseDetailsFragment) fragmentManager.findFragmentById(R.id.details_content);
        if (detailsFragment != null) {

            // A "now playing" item is added only when the now-playing button is visible and its
            // tagged uuid differs from the TA shown in the details. Tapping it pops one back stack
            // entry and then reuses the now-playing button's click path.
            if (mNowPlayingButton.getVisibility() == View.VISIBLE) {

                AOutdoorBaseDetailsFragment detailsContentFragment = (AOutdoorBaseDetailsFragment) getChildFragmentManager()
                        .findFragmentById(R.id.details_content);
                if (detailsContentFragment != null) {
                    String npUuid = (String) mNowPlayingButton.getTag();
                    String selectedTa = detailsContentFragment.getSelectedTA();
                    if (npUuid != null && !npUuid.equals(selectedTa))
                        menu.add(1, R.id.now_playing, Menu.CATEGORY_SECONDARY, R.string.now_playing)
                                .setIcon(R.drawable.ic_now_playing_white)
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        popUIBackStack(true);
                                        onClick(mNowPlayingButton);
                                        return true;
                                    }
                                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

            }

            // The details fragment adds its own items after the now-playing entry.
            detailsFragment.onCreateDetailsOptionsMenu(menu);
        }
    }

    @Override
    public void onDetailsTABookmarked(IMTGObject mtgObject) {
        IContent content = mtgObject.getFirstContent();
        boolean bookmarked = content.isBookmarked();
        if (bookmarked) {
            BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(), mtgObject.getUuid(), content.getLanguage());
            content.setBookmarked(false);
        } else {
            IMedia firstImage = content.getFirstImage();
            String imageUuid = firstImage != null ? firstImage.getUuid() : null;
            ILocation location = mtgObject.getLocation();
            BookmarksManager.getInstance(getActivity()).addRecord(getActivity(), mtgObject.getType(),
                    mtgObject.getUuid(), content.getLanguage(),
                    null, content.getTitle(), mtgObject.getContentProvider().getUuid(), imageUuid,
                    location,
                    false);
            content.setBookmarked(true);
            // Show dialog
            if (ConnectivityUtils.isOnline(getActivity())) {
                if (PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
                    PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
                    FragmentManager fm = getFragmentManager();
                    if (fm.findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
                        BookmarksSyncSignInDialog bookmarksSyncSignInDialog = BookmarksSyncSignInDialog.newInstance(this);
                        bookmarksSyncSignInDialog.show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
                    }
                }
            }
        }
        // Rebuilds the details menu so it shows the new bookmark state.
        invalidateDetailsOptionsMenu();
    }

    public int getActionBarSize() {
        // Reads the theme's actionBarSize once and recycles the TypedArray. If the attribute is
        // missing the value becomes 0, which is cached and not looked up again.
        if (mActionBarSize == -1) {
            TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            mActionBarSize = (int) typedArray.getDimension(0, 0f);
            typedArray.recycle();
        }
        return mActionBarSize;
    }

    private int getDetailsIconHeight() {
        // Two thirds of the screen width in pixels; for example, a width of 1080 gives 720.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels * 2 / 3;
    }

    /**
     * Uses the cached binder when it is still referenced; otherwise asks the activity and caches
     * the result. Returns null when neither has one, so a later call asks again.
     */
    private IFreeWalkingPlaybackBinder getPlaybackBinder() {
        IFreeWalkingPlaybackBinder playbackBinder = mPlaybackBinderRef != null ? mPlaybackBinderRef.get() : null;
        if (playbackBinder == null && mFreeWalkingActivity != null) {
            playbackBinder = mFreeWalkingActivity.getPlaybackBinder();
            mPlaybackBinderRef = new WeakReference<>(playbackBinder);
        }
        return playbackBinder;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.now_playing_button:
                onTaSelected((String) view.getTag(), true);
                StatisticHelper.onNowPlaying(getActivity());
                break;
            case R.id.toolbar:
                if (mPlaybackAdapter != null)
                    mPlaybackAdapter.resumeSinglePlayback();
                break;
            case R.id.playback_button:
                // unwind the whole UI back stack
                while (popUIBackStack(false)) ;
                onTaSelected(null, false);

                mFreeWalkingActivity.preparePlayback(mAutoPlayStatusListener);
                break;

        }
    }

    /**
     * Clears the back stack and selects the given pin. Without a binder, the same steps are queued
     * and run later by onPlaybackCreated.
     */
    public void showSelectedPin(final String selectedUUID) {
        if (getPlaybackBinder() == null) {
            mPlaybackReadyQueue.add(new Runnable() {
                @Override
                public void run() {
                    while (popUIBackStack(false)) ;
                    onTaSelected(selectedUUID, true);
                }
            });
        } else {
            while (popUIBackStack(false)) ;
            onTaSelected(selectedUUID, true);

        }
    }

    private void onAutoPlayStarted() {
        // The map fragment is expected to be present once auto-play starts; it is switched to
        // following the user's location.
        FreeWalkingMapFragment mapFragment = (FreeWalkingMapFragment) getChildFragmentManager().findFragmentById(R.id.map_content);
        mapFragment.forceFollowLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult");
        // 4851 is the request code sent by showPlaybackError, and 4850 is also accepted. An empty
        // grantResults array goes to the base class instead.
        if ((requestCode == 4851 ||
                requestCode == 4850) && grantResults.length > 0) {
            // The permission is read from the system rather than from grantResults. The stored
            // preferences then record whether it may be requested again and that the first request
            // has happened.
            boolean permissionGranted = PermissionsUtils.isLocationPermissionGranted(getContext());

            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
            preferencesHelper.setCanRequestLocationPermission(permissionGranted);
            preferencesHelper.setFirstLocationPermissionRequest(false);

            if (!permissionGranted) {
                Log.w(LOG_TAG, "Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
            } else {
                Log.i(LOG_TAG, "Location permission was granted.");
                checkLocationServiceToastOnError();
                StatisticHelper.onLocationPermissionGranted(getActivity());
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPlaybackError(PlaybackError error) {

        // Once the instance state is saved, showing a DialogFragment would fail, so the error is
        // dropped.
        if (isInstanceSaved())
            return;

        // For error codes 7 and 6 without location permission, it either requests the permission
        // directly (when a rationale is due or this is the first request) or shows the settings
        // dialog once, guarded by its tag.
        if ((error.mErrorCode == 7 || error.mErrorCode == 6)
                && !PermissionsUtils.isLocationPermissionGranted(getContext())) {
            Log.w(LOG_TAG, "showPlaybackError(location): Location permission not granted.");
            boolean shouldExplain = shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission())
                    || PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest();
            if (shouldExplain) {
                Log.w(LOG_TAG, "Request location permission.");
                StatisticHelper.onLocationPermissionRequest(getActivity());
                requestPermissions(new String[]{PermissionsUtils.locationPermission()}, 4851);
            } else {
                Log.w(LOG_TAG, "Show rationale settings dialog.");
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("location_permission_dialog") == null) {
                    LocationPermissionDialogFragmentNoAction.getInstance().show(
                            getActivity().getSupportFragmentManager(), "location_permission_dialog");
                }
            }
        } else {
            // Any other error opens the free-walking error dialog with this fragment and the
            // current binder.
            FreeWalkingErrorDialog dialog = FreeWalkingErrorDialog.newInstance(this, error, getPlaybackBinder());
            dialog.show(getFragmentManager(), FreeWalkingErrorDialog.FRAGMENT_TAG);
        }
    }

    private class FreeWalkingPlaybackAdapter extends OutdoorBasePlaybackAdapter {

        FreeWalkingPlaybackAdapter(IPlaybackGroupBinder playbackGroupBinder) {
            super(playbackGroupBinder);
        }

        @Override
        protected void onSinglePlaybackStateChanged(PlaybackDescriptor playbackDescriptor, IPlaybackBinder singlePlaybackBinder, PlaybackState oldState, PlaybackState state, Bundle bundle) {

            String uuid;

            FreeWalkingMapFragment freeWalkingMapFragment = (FreeWalkingMapFragment) getChildFragmentManager().findFragmentById(R.id.map_content);

            switch (state) {
                case PLAYING:
                    if (freeWalkingMapFragment != null)
                        freeWalkingMapFragment.setNowPlayingTA(singlePlaybackBinder.getMtgObject());

                    break;
                case STOPPED:
                    if (freeWalkingMapFragment != null)
                        freeWalkingMapFragment.setNowPlayingTA(singlePlaybackBinder.getMtgObject());

                    break;
                case DESTROYED:
                    uuid = (String) mNowPlayingButton.getTag();
                    if (uuid != null && uuid.equals(playbackDescriptor.mUuid)) {
                        if (freeWalkingMapFragment != null)
                            freeWalkingMapFragment.setNowPlayingTA(null);
                    }
                    break;
            }


            super.onSinglePlaybackStateChanged(playbackDescriptor, singlePlaybackBinder, oldState, state, bundle);
        }
    }

    private class AutoPlayStatusListener implements IPlaybackGroupBinder.IPlaybackPrepareListener,
            TwoPositionsViewContainer.StateListener, IPlaybackBinder.OnPlaybackStateChangeListener {

        private TwoPositionsViewContainer mAutoPlayStartButton;
        private View mAutoPlayButtonText;

        AutoPlayStatusListener(View v) {
            mAutoPlayStartButton = (TwoPositionsViewContainer) v.findViewById(R.id.playback_button);
            mAutoPlayButtonText = v.findViewById(R.id.playback_button_text);
            mAutoPlayStartButton.setStateListener(this);

            // The toolbar's screen position and size are known only after layout, so the button's
            // second position is set on the first global layout, and the listener then removes
            // itself. A toolbar at (0, 200) sized 1080x56 gives (-10, 200, 1090, 56).
            mMainToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMainToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int[] location = new int[2];
                    mMainToolbar.getLocationOnScreen(location);
                    mAutoPlayStartButton.setSecondPosition(location[0] - 10, location[1], mMainToolbar.getWidth() + 10, mMainToolbar.getHeight());
                }
            });

        }

        @Override
        public void onPlaybackPrepareStarted() {
            mMainToolbar.setProgress(0);
            setLoading(true);
        }

        @Override
        public void onPlaybackPrepareProgress(int progress) {
            mMainToolbar.setProgress(progress);
        }

        @Override
        public void onPlaybackPrepareCanceled() {
            mAutoPlayStartButton.moveBack(true);
        }

        @Override
        public void onPlaybackPrepareComplete() {
            mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
            mFreeWalkingActivity.startPlayback();
        }

        @Override
        public void onPlaybackPrepareError(PlaybackError error) {
            if (shouldShowPlaybackError(error)) {
                showPlaybackError(error);
                mAutoPlayStartButton.moveBack(true);
            }
        }

        @Override
        public void onViewNewState(TwoPositionsViewContainer.State state) {
            switch (state) {
                case MOVED_TO:
                    mMainToolbar.setState(OutdoorPlaybackToolbar.State.LOADING);
                    mMainToolbar.setProgress(0);
                    mAutoPlayStartButton.setVisibility(View.INVISIBLE);
                    break;
                case ORIGINAL:
                case CHANGE_ORIGINAL:
                    mAutoPlayStartButton.setVisibility(View.VISIBLE);
                    mMainToolbar.setState(OutdoorPlaybackToolbar.State.INIT);
                    if (state == TwoPositionsViewContainer.State.ORIGINAL)
                        mAutoPlayButtonText.setVisibility(View.VISIBLE);
                    else mAutoPlayButtonText.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private boolean shouldShowPlaybackError(PlaybackError error) {
            return true;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState newState, Bundle args) {
            switch (newState) {
                case PLAYING:
                    onAutoPlayStarted();
                    break;
                default:
                    mAutoPlayStartButton.moveBack(true);
            }
        }

        /**
         * Hides the label before moving the button; the animate flag chooses an animated or
         * immediate move.
         */
        public void setLoading(boolean animate) {
            mAutoPlayButtonText.setVisibility(View.INVISIBLE);
            mAutoPlayStartButton.moveTo(animate);
        }
    }

}
