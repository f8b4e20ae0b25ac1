/*
 * Hosts the free-walking explore screen: a map child fragment and a tourist-attraction (TA)
 * details drawer, kept in step as the user selects TAs. Selecting a TA marks it on the map, asks
 * the host activity to load it, and slides the collapsed drawer in while pushing a UI back-stack
 * entry, so a map click or navigation up restores the plain map state. TA loading and results come
 * back through the host activity's canister, whose listener here toggles the audio action button,
 * drawer scrolling and the details toolbar menu. The host interface is taken in onAttach and
 * released in onDetach, and every forwarding call between those two points dereferences it
 * directly, so the attaching context has to implement IMainActivity. The fragment also handles the
 * one-time introduction dialog result, bookmarking, video launch and location permission results.
 */
package travel.opas.client.ui.fwm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonElement;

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
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.FreeWalkingActivity;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.dialog.LocationNotAvailableDialog;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.fwm.details.FreeWalkingDetailsFragment;
import travel.opas.client.ui.fwm.dialog.FreeWalkingIntroductionDialog;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.outdoor.AOutdoorBasePlaybackFragment;
import travel.opas.client.ui.outdoor.AOutdoorBasePlaybackMapFragment;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.UIBackStackEntry;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.behaviour.MainToolbarBehaviour;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsFragment;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.VideoHelper;

/**
 * Explore fragment for Free Walking Mode: shows the map with tourist attractions and their details drawer.
 */
public class FreeWalkingExploreFragment extends AOutdoorBasePlaybackFragment implements IDialogListener, IFreeWalkingPlaybackController {
    private final static String LOG_TAG = FreeWalkingExploreFragment.class.getSimpleName();

    // request code passed to the introduction dialog
    private static final int RC_INTRO_DLG_SHOWN = 239408;

    //The size of action bar, used for calculation of the drawer offsets; -1 until it is resolved
    private int mActionBarSize = -1;

    /**
     * Set only when the attaching context implements IMainActivity, and reset to null in onDetach.
     */
    private IMainActivity.IFreeWalking mFreeWalkingActivity;
    /**
     * Created in onCreateView; links the main toolbar and the activity's bottom layout to movement
     * of the ta_details drawer.
     */
    private MainToolbarBehaviour mMainToolbarBehaviour;
    /**
     * Starts the autoplay screen through onClick; its click listener is removed again in
     * onDestroyView.
     */
    private View mAutoPlayStartButton;

    /**
     * Listens to the host activity's TA canister; registered in onActivityCreated and removed in
     * onDestroyView.
     */
    private SimpleCanisterListener mTACanisterListener = new SimpleCanisterListener(true) {
        // Uuid of the TA whose audio action button was last initialised; cleared on loading and
        // invalidation so the next update always initialises it again.
        private String mUuid;

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, isLoading, fetchExtras);
            // While a TA loads, the drawer is locked, the action button hidden and the menu
            // emptied, and a fully expanded drawer drops back to half-expanded.
            if (isLoading) {
                mUuid = null;
                setActionButtonVisible(false);
                enableDrawerManualScrolling("ta_details", false);
                mDetailsToolbar.getMenu().clear();
                if (hasDrawerState("ta_details", DrawerBehaviour.State.EXPANDED)) {
                    halfExpandDrawer("ta_details", false);
                }
            }
        }

        @Override
        public void onCanisterInvalidated(ICanister canister, Bundle fetchExtras) {
            super.onCanisterInvalidated(canister, fetchExtras);
            mUuid = null;
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            DataRootCanister dataRootCanister = (DataRootCanister)canister;
            // An error leaves the drawer in the same locked state as loading, with no action
            // button.
            if (dataRootCanister.hasError()) {
                enableDrawerManualScrolling("ta_details", false);
                setActionButtonVisible(false);
                mDetailsToolbar.getMenu().clear();
            }
            else if (dataRootCanister.hasData()) {
                IDataRoot dataRoot = dataRootCanister.getData();
                if (dataRoot != null) {
                    // Parses the data root's JSON through the 1.2 model into the MTG object for
                    // the loaded TA.
                    IMTGObject poi = Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));
                    // Repeated updates for the same uuid with no loading or invalidation in
                    // between keep the existing audio button; only a new TA, or the first update
                    // after a reset, calls initAudioActionButton.
                    if (mUuid == null || !mUuid.equals(poi.getUuid())) {
                        mUuid = poi.getUuid();
                        initAudioActionButton(poi);
                    }
                    setActionButtonVisible(true);
                }
                // Scrolling is re-enabled whenever data is present, even if getData returned null
                // and the button stayed hidden.
                enableDrawerManualScrolling("ta_details", true);
                mDetailsToolbar.getMenu().clear();
            }
        }
    };

    /**
     * Creates the new instance of FreeWalkingExploreFragment and returns it.
     *
     * @return the new fragment instance
     */
    public static FreeWalkingExploreFragment getInstance() {
        return new FreeWalkingExploreFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IMainActivity) {
            // Any other context leaves the host interface null.
            mFreeWalkingActivity = ((IMainActivity)context).getFreeWalkingInterface();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Add listener for TA Details
        mFreeWalkingActivity.addTACanisterListener(mTACanisterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // Only reported on first creation, so a restored fragment does not send the screen name
        // again.
        if (savedInstanceState == null) {
            // send the screen name GA
            setCurrentScreenName(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP));
        }

        //Add behaviours (listeners) for toolbars
        //1. tie the main toolbar with the details drawer
        mMainToolbarBehaviour = new MainToolbarBehaviour(1, new int[]{R.id.ta_details_container}, getResources().getDimensionPixelSize(R.dimen.outdoor_main_toolbar_hide_threshold), true, true);
        // The behaviour follows the drawer layout of this fragment's own view.
        View drawerLayout = contentView.findViewById(R.id.drawer_layout);
        mMainToolbarBehaviour.attach(drawerLayout);
        //2. attach main toolbar
        mMainToolbarBehaviour.attachChild(mFreeWalkingActivity.getMainToolbarView());
        //3. attach bottom layout as well
        mMainToolbarBehaviour.attachChild(getActivity().findViewById(R.id.drawer_inner_layout));

        return contentView;
    }

    @Override
    protected DrawerBehaviour onCreateDrawerBehaviour(String drawerTag) {
        //Drawer offsets are calculated from the collapsed height, the details icon height and the action bar size

        int collapsedHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.outdoor_quest_ta_details_collapsed_height);
        // The local actionBarSize comes from getActionBarSize(), which caches the field.
        int detailsIconHeight = getDetailsIconHeight();
        int actionBarSize = getActionBarSize();

        // Example: collapsed height 200 px, screen width 1080 px giving an icon height of 720,
        // action bar 168 px: offset = -200 - 720 + 168 = -752.
        int defaultOffset = -collapsedHeight - detailsIconHeight + actionBarSize;
        // Only the "ta_details" drawer gets a behaviour here; any other tag gets null.
        switch (drawerTag) {
            case "ta_details":
                return new DrawerBehaviour("ta_details", collapsedHeight, -collapsedHeight, -1, defaultOffset);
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
            default:
                // Any screen other than the three free-walking screens is rejected with an
                // exception.
                throw new RuntimeException("wrong screen name " + screen);
        }
    }

    @Override
    protected void onOpenObjectDetails(IMTGObject mtgObject, String openMethod) {
        // The first content supplies title, language and download state for the statistics event.
        IContent defaultContent = mtgObject.getFirstContent();
        StatisticHelper.onOpen(getContext(), mtgObject.getType(), defaultContent.getTitle(), mtgObject.getUuid(),
                defaultContent.getLanguage(), ".FWM", openMethod,
                defaultContent.isDownloaded(), false);
    }

    @Override
    protected DialogFragment createLocationNotAvailableDialog() {
        return LocationNotAvailableDialog.newInstance(R.string.dlg_tour_location_not_available_title,
                R.string.free_walking_location_not_available_dialog_message);
    }

    @Override
    protected View onCreateOutdoorPlaybackView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fwm_explore, container, false);
    }

    @Override
    public void onNavigationUp() {
        popUIBackStack(true);
    }

    @Override
    public void onMapClicked(boolean longClick) {
        // Clears the selected marker before popping, so the map and the drawer both return to
        // their unselected state.
        FreeWalkingMapFragment fragment = (FreeWalkingMapFragment)getChildFragmentManager().findFragmentById(R.id.map_container);
        if (fragment != null) {
            // unselect the marker
            fragment.setSelectedTa(null, false);
        }

        popUIBackStack(true); // if it is TA details, it will be popped
    }

    @Override
    public void onTaSelected(String taUuid, boolean moveMapToSelected) {
        // The map selection is updated even for a null uuid, which then only affects the map.
        AOutdoorBasePlaybackMapFragment mapFragment = (AOutdoorBasePlaybackMapFragment)getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment != null) {
            mapFragment.setSelectedTa(taUuid, moveMapToSelected);
        }
        if (taUuid != null) {
            AOutdoorBaseDetailsFragment detailsFragment = (AOutdoorBaseDetailsFragment)getChildFragmentManager().findFragmentById(R.id.ta_details_container);
            if (detailsFragment != null) {
                // The TA is requested with a null language, leaving the choice of language to the
                // host activity.
                requestTA(taUuid, null);
                // Drawer and back-stack changes happen only when the details fragment reports that
                // it accepted this TA.
                if (detailsFragment.setSelectedTa(taUuid)) {
                    // show the collapsed details drawer if it is hidden and remember the previous UI state
                    if (hasDrawerState("ta_details", new DrawerBehaviour.State[]{DrawerBehaviour.State.HIDDEN, DrawerBehaviour.State.HIDING})) {
                        collapseDrawer("ta_details", true);
                        pushUIBackStack(new UIBackStackEntry(getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_MAP))
                                .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                                .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                                .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true));
                        int screenName = getScreenName(IBaseOutdoorPlaybackController.PlaybackScreen.SCREEN_PLAYBACK_TA_COLLAPSED);
                        setCurrentScreenName(screenName);
                        StatisticHelper.sendScreenView(getContext(), screenName);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore the drawer keeps its saved state instead of being hidden.
        if (savedInstanceState == null) {
            hideDrawer("ta_details", false);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // A single transaction adds only the child fragments that are missing; after a restore
        // both already exist, the transaction stays empty and is not committed.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //Add the map fragment
        if (fragmentManager.findFragmentById(R.id.map_container) == null) {
            FreeWalkingMapFragment freeWalkingMapFragment = FreeWalkingMapFragment.getInstance(
                    PreferencesHelper.getInstance(getContext()).isMockLocationsEnabled(), true);
            fragmentTransaction.add(R.id.map_container, freeWalkingMapFragment);
        }

        //Add the details fragment
        if (fragmentManager.findFragmentById(R.id.ta_details_container) == null) {
            fragmentTransaction.add(R.id.ta_details_container, FreeWalkingDetailsFragment.getInstance());
        }
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }

        setTitle(getString(R.string.free_walking));

        mAutoPlayStartButton = view.findViewById(R.id.autoplay_start_action);
        mAutoPlayStartButton.setOnClickListener(this);

        // mMainToolbar comes from the base class and may be null, so its click listener is set
        // only when it exists.
        View mainToolbar = mMainToolbar;
        if (mainToolbar != null) {
            mainToolbar.setOnClickListener(this);
        }

        // The introduction dialog appears until onActivityResult marks the guide as shown; the tag
        // lookup stops a second copy being shown when the view is recreated.
        if (!PreferencesHelper.getInstance(getContext()).isFwmStartingGuideShown()) {
            if (fragmentManager.findFragmentByTag("fwm_introduction_dialog") == null) {
                fragmentManager.beginTransaction().addToBackStack(null);
                FreeWalkingIntroductionDialog.createInstance(RC_INTRO_DLG_SHOWN).show(fragmentManager, "fwm_introduction_dialog");
            }
        }
    }

    @Override
    public void addTACanisterListener(ICanisterListener canisterListener) {
        // The listener methods and requestTA forward directly to the host activity's free-walking
        // interface.
        mFreeWalkingActivity.addTACanisterListener(canisterListener);
    }

    @Override
    public void removeTACanisterListener(ICanisterListener canisterListener) {
        mFreeWalkingActivity.removeTACanisterListener(canisterListener);
    }

    @Override
    public void requestTA(String taUuid, String language) {
        mFreeWalkingActivity.requestTA(taUuid, language);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isNotHandled = true;
        switch (requestCode) {
            // Any result from the introduction dialog, whatever its resultCode, marks the guide as
            // shown, checks location permission and service, then starts the search.
            case RC_INTRO_DLG_SHOWN: {
                PreferencesHelper.getInstance(getContext()).setFwmStartingGuideShown();
                Log.w(LOG_TAG, "onActivityResult:CHECK");
                if (checkLocationPermission())
                    checkLocationServiceToastOnError();
                mFreeWalkingActivity.requestSearch();
                isNotHandled = false;
                break;
            }
        }
        // Request codes not handled above go to the base class.
        if (isNotHandled)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void doPositiveClick(String dialogTag) {
        // Accepting the sign-in dialog turns it off for the future and requests an auth token,
        // reporting to the host's auth results listener.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(dialogTag)) {
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mFreeWalkingActivity.getAuthResultsListener());
        }
    }

    @Override
    public void doNegativeClick(String dialogTag) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onActivityCreated so the canister does not keep calling into
        // a destroyed view.
        mFreeWalkingActivity.removeTACanisterListener(mTACanisterListener);
        if (mAutoPlayStartButton != null) {
            mAutoPlayStartButton.setOnClickListener(null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released after super.onDetach so nothing later in this fragment uses the host interface.
        mFreeWalkingActivity = null;
    }

    @Override
    public void showLoadingError(MTGObjectExError error) {
    }

    @Override
    public boolean isTABookmarked(String uuid) {
        return false;
    }

    @Override
    protected AudioController createAudioController(Context context, IAudioWidget audioWidget, IMTGObject mtgObject, String language) {
        // Uses the same ".FWM" string as the statistics and video calls, and a launch intent that
        // selects this object's uuid.
        return new AudioController(context, audioWidget, mtgObject, language, ".FWM",
                FreeWalkingActivity.getLaunchIntentWithSelection(context, mtgObject.getUuid(), null), null, false, true);
    }

    @Override
    protected void startVideo(IMTGObject mtgObject, IContent content) {
        IMedia intro = content.getFirstVideo();
        // A video counts as cached when its media has a uri; if it is not cached and network
        // loading is not allowed, the method returns without any message.
        boolean isContentCached = intro.getUri() != null;
        boolean networkLoadingAllowed = Tankers.mInstance.isNetworkLoadingAllowed();
        if (!isContentCached && !networkLoadingAllowed) {
            return;
        }
        VideoHelper.launchVideo(getActivity(), mtgObject, content, intro, ".FWM");
    }

    @Override
    protected void onCreateDetailsOptionsMenu(final Menu menu) {
        super.onCreateDetailsOptionsMenu(menu);

        FragmentActivity activity = getActivity();
        // The child fragment manager is used only while an activity is present and the fragment is
        // added.
        FragmentManager fragmentManager = activity != null && isAdded() ? getChildFragmentManager() : null;
        AOutdoorBaseDetailsFragment fragment = fragmentManager != null ? (AOutdoorBaseDetailsFragment)fragmentManager.findFragmentById(R.id.ta_details_container) : null;
        if (fragment != null) {
            if (mNowPlayingButton != null && mNowPlayingButton.getVisibility() == View.VISIBLE) {
                String uuid = (String)mNowPlayingButton.getTag();
                // The now-playing item is offered only when the playing TA, held in the button's
                // tag, differs from the TA shown in the details; clicking it pops the back stack
                // and then behaves like a click on the now-playing button, which selects that TA.
                if (uuid != null && !uuid.equals(fragment.getSelectedTA())) {
                    menu.add(1, R.id.action_now_playing, Menu.CATEGORY_SECONDARY, R.string.now_playing).setIcon(R.drawable.ic_now_playing_white).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            popUIBackStack(true);
                            onClick(mNowPlayingButton);
                            return true;
                        }
                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
            fragment.onCreateDetailsOptionsMenu(menu);
        }
    }

    @Override
    public void onDetailsTABookmarked(IMTGObject mtgObject) {
        IContent content = mtgObject.getFirstContent();
        // Toggles the bookmark: an existing record is removed, otherwise a new one is added with
        // the first image's uuid when there is one.
        if (content.isBookmarked()) {
            BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(), mtgObject.getUuid(), content.getLanguage());
            content.setBookmarked(false);
        }
        else {
            IMedia image = content.getFirstImage();
            String imageUuid = null;
            if (image != null) {
                imageUuid = image.getUuid();
            }
            ILocation location = mtgObject.getLocation();
            BookmarksManager.getInstance(getActivity()).addRecord(getActivity(), mtgObject.getType(), mtgObject.getUuid(),
                    content.getLanguage(), null, content.getTitle(), mtgObject.getContentProvider().getUuid(), imageUuid, location, false);
            content.setBookmarked(true);

            // The add-bookmark sign-in prompt is shown at most once, only while online, and not
            // when a dialog with the same tag already exists.
            if (ConnectivityUtils.isOnline(getActivity()) && PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
                PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
                if (getFragmentManager().findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
                    BookmarksSyncSignInDialog.newInstance(this).show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
                }
            }
        }
        // Rebuilds the details menu so it reflects the new bookmark state.
        invalidateDetailsOptionsMenu();
    }

    /**
     * Returns size of current theme actionBar.
     *
     * @return the size of current theme {@link android.app.ActionBar}
     */
    public int getActionBarSize() {
        // Resolved lazily from the activity theme and cached; a missing attribute gives 0, which
        // is then cached and not looked up again.
        if (mActionBarSize == -1) {
            int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
            Resources.Theme theme = getActivity().getTheme();
            TypedArray ta = theme.obtainStyledAttributes(actionBarSizeAttr);
            mActionBarSize = (int)ta.getDimension(0, 0f/*defaultValue*/);
            ta.recycle();
        }
        return mActionBarSize;
    }

    /**
     * Returns the details icon height: two thirds of the screen width.
     */
    private int getDetailsIconHeight() {
        int detailsIconHeight;

        // Integer division, so a 1080 px wide screen gives 1080 * 2 / 3 = 720 px.
        detailsIconHeight = getActivity().getResources().getDisplayMetrics().widthPixels * 2 / 3;

        return detailsIconHeight;
    }

    @Override
    public void onClick(View v) {
        // The autoplay button starts playback mode; the now-playing button shows the playing story.
        if (v.getId() == R.id.autoplay_start_action) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The autoplay intent is started with a shared-element transition on the clicked
                // view, named by the shared toolbar string.
                Intent playIntent = FreeWalkingActivity.getLaunchIntentWithAutoStart(activity, true);

                // create the transition animation - the views should be the same on both the screens
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                v, getString(R.string.shared_fwm_toolbar));

                ContextCompat.startActivity(getActivity(), playIntent, options.toBundle());
            }
        } else if (v == mNowPlayingButton) {
            // The now-playing button's tag carries the uuid of the playing TA, which is selected
            // and centred on the map.
            onTaSelected((String) v.getTag(), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult");
        // For these two request codes with a non-empty result array, the grant state is re-read
        // from the system instead of from grantResults; every other case goes to the base class.
        if ((requestCode == 4851 || requestCode == 4850) && grantResults.length > 0) {
            boolean granted = PermissionsUtils.isLocationPermissionGranted(getContext());

            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
            // Stores whether permission may be requested again and marks the first request as
            // done.
            preferencesHelper.setCanRequestLocationPermission(granted);
            preferencesHelper.setFirstLocationPermissionRequest(false);
            if (!granted) {
                Log.w(LOG_TAG, "Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
            } else {
                Log.i(LOG_TAG, "Location permission was granted.");
                checkLocationServiceToastOnError();
                StatisticHelper.onLocationPermissionGranted(getActivity());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public IPlaybackGroupBinder getPlaybackGroupBinder() {
        // No playback group binder is provided on this screen.
        return null;
    }

}
