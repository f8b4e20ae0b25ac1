/*
 * Runs an outdoor playback screen on a CoordinatorLayout with a main toolbar, a details toolbar,
 * an audio action button with a skip button, a my-location button, and up to four drawer
 * containers keyed by the tags "ta_details", "playback_details", "playback_progress" and
 * "playback_results". onCreateView looks up these views, wraps each one that exists in a behaviour
 * object (drawer behaviours come from the subclass), restores saved drawer state and routes drawer
 * callbacks back into the fragment. Touch-driven drawer moves push or pop UIBackStackEntry
 * snapshots on mBackStack, and a pop reapplies the recorded drawer states and reports the restored
 * screen through StatisticHelper. The nested adapter reacts to single-playback state changes by
 * updating the now-playing button, the details menu and the toolbar status. onSaveInstanceState
 * writes bundle keys that onCreateView and onViewCreated read back, so both sides must use the
 * same keys.
 */
package travel.opas.client.ui.outdoor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Stack;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.APlaybackGroupAdapter;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragmentNoAction;
import travel.opas.client.ui.base.widget.audio.CircleAudioWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.behaviour.FABBehaviour;
import travel.opas.client.ui.outdoor.behaviour.ToolbarBehaviour;
import travel.opas.client.ui.outdoor.behaviour.VisibilityController;
import travel.opas.client.ui.outdoor.details.AOutdoorPlaybackDetailsFragment;
import travel.opas.client.ui.outdoor.widget.OutdoorPlaybackToolbar;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

/**
 * Subclasses supply the layout, one DrawerBehaviour per drawer tag, the AudioController, the int
 * screen ids for each PlaybackScreen, the location-unavailable dialog and the handling of opened
 * objects. The base class owns the wiring between those parts, the UI back stack, and location
 * permission and service checks.
 */
public abstract class AOutdoorBasePlaybackFragment extends Fragment implements IBaseOutdoorPlaybackController, VisibilityController.VisibilityChangeListener, View.OnClickListener {
    private final static String LOG_TAG = AOutdoorBasePlaybackFragment.class.getSimpleName();

    /**
     * May be null when the subclass layout has no R.id.toolbar. Every use outside the adapter is
     * guarded by a null check.
     */
    protected OutdoorPlaybackToolbar mMainToolbar;
    /**
     * Its tag holds the uuid of the single playback it stands for. The adapter sets the tag on
     * PLAYING or STOPPED and clears it on DESTROYED only when the uuid matches.
     */
    protected  View mNowPlayingButton;

    /**
     * Attached to the audio action button and registered as a "ta_details" drawer listener.
     * getBehaviour returns it for the tag "action_button", and the my-location controller listens
     * to it.
     */
    private FABBehaviour mFabBehavior;
    /**
     * Attached to the skip button. Its visibility controller stays disabled until the audio widget
     * reports DOWNLOADING, PLAYING or PAUSE.
     */
    private FABBehaviour mSkipBehaviour;
    private DrawerBehaviour mTaDetailsBehaviour;
    private DrawerBehaviour mPlaybackDetailsBehaviour;
    private DrawerBehaviour mPlaybackProgressBehaviour;
    private DrawerBehaviour mResultsBehaviour;

    private ViewGroup mTaDetailsContainer;
    private ViewGroup mPlaybackDetailsContainer;
    private ViewGroup mResultsContainer;
    private ViewGroup mPlaybackProgressContainer;

    protected Toolbar mDetailsToolbar;
    private VisibilityController<Toolbar> mDetailsToolbarController;
    private VisibilityController<TextView> mDetailsTitleController;
    private View mTaDetailsToolbarShadow;
    protected CoordinatorLayout mCoordinator;

    /**
     * Each entry records a screen id and the drawer states to return to. Entries are pushed when a
     * drawer is expanded by touch and popped on a manual collapse, on the skip button, or on the
     * details toolbar Up control.
     */
    private Stack<UIBackStackEntry> mBackStack = new Stack<>();

    /**
     * Each drawer gets its own listener instance so onDestroyView can unregister it by tag. All
     * four forward to the same onDrawerDragging and onDrawerNewState methods.
     */
    private DrawerStateChangeListener mTADetailsDrawerStateChangeListener = new DrawerStateChangeListener();
    private DrawerStateChangeListener mPlaybackDetailsDrawerStateChangeListener = new DrawerStateChangeListener();
    private DrawerStateChangeListener mPlaybackProgressStateChangeListener = new DrawerStateChangeListener();
    private DrawerStateChangeListener mPlaybackResultDrawerStateChangeListener = new DrawerStateChangeListener();

    private CircleAudioWidget mActionButton;
    private AudioController mAudioController;

    /**
     * An int screen id taken from getScreenName. It is reported on every onStart and after every
     * back-stack pop, and it is saved and restored with the instance state.
     */
    private int mCurrentScreenName;

    private MyLocationButtonController mMyLocationButtonController;
    private FloatingActionButton mMyLocationButton;

    /**
     * Set just before the location-unavailable dialog is shown. Because it is saved and restored,
     * the dialog appears at most once for the screen, across configuration changes too.
     */
    private boolean mIsLocationServiceDialogShown;

    /**
     * True from onSaveInstanceState until the next onResume.
     */
    private boolean mInstanceSaved;

    protected ToolbarBehaviour mMainToolbarBehaviour;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass inflates the layout. It must contain R.id.coordinator,
        // R.id.details_toolbar_actionbar with R.id.details_toolbar_title,
        // R.id.ta_details_toolbar_home_container and R.id.skip_button, because later lines use
        // those views without null checks. The toolbar, the drawers and the buttons handled below
        // may be absent.
        View result = onCreateOutdoorPlaybackView(inflater, container, savedInstanceState);

        // These uuids are how onOpenObjectDetails skips repeat "Preview" or "Full" callbacks for
        // the same object, so they are restored before any drawer can report a state.
        mPreviewedUUID = savedInstanceState != null ? savedInstanceState.getString("extra_previewed_uuid") : null;
        mFullyOpenedUUID = savedInstanceState != null ? savedInstanceState.getString("extra_fully_opened_uuid") : null;

        // findViewById below searches inside this view, so it must be assigned before the first
        // findViewById call.
        mCoordinator = (CoordinatorLayout) result.findViewById(R.id.coordinator);

        mMainToolbar = (OutdoorPlaybackToolbar) result.findViewById(R.id.toolbar);

        // The casts show the container types each layout must use. A missing container leaves its
        // field null, and that drawer is then skipped everywhere.
        mTaDetailsContainer = (FrameLayout) result.findViewById(R.id.ta_details_container);
        mPlaybackDetailsContainer = (FrameLayout) result.findViewById(R.id.playback_details_container);
        mResultsContainer = (FrameLayout) result.findViewById(R.id.results_container);
        mPlaybackProgressContainer = (LinearLayout) result.findViewById(R.id.playback_progress_container);

        mActionButton = (CircleAudioWidget) result.findViewById(R.id.action_button);
        FloatingActionButton skipButton = (FloatingActionButton) result.findViewById(R.id.skip_button);

        mMyLocationButton = (FloatingActionButton) result.findViewById(R.id.my_location_button);
        // Reads the FAB size and bottom margin once, then converts drawer and snackbar positions
        // into a translation for the my-location button.
        mMyLocationButtonController = new MyLocationButtonController(getResources());

        if (mActionButton != null) {
            mFabBehavior = new FABBehaviour();
            mFabBehavior.attach(mActionButton);
        }

        if (skipButton != null) {
            mSkipBehaviour = new FABBehaviour();
            mSkipBehaviour.attach(skipButton);
        }

        if (mActionButton != null) {
            mActionButton.addStateChangeListener(mAudioWiStateChangeListener);
        }

        // The toolbar behaviour tracks the three listed containers as dependencies, and its hide
        // threshold comes from a dimension resource. It is created even without a toolbar, because
        // onSaveInstanceState and onDrawerDragging call it unconditionally.
        mMainToolbarBehaviour = new ToolbarBehaviour(1,
                new int[]{R.id.playback_progress_container, R.id.ta_details_container, R.id.playback_details_container},
                getResources().getDimensionPixelSize(R.dimen.outdoor_main_toolbar_hide_threshold), true, true);
        if (mMainToolbar != null) {
            mMainToolbarBehaviour.attach(mMainToolbar);
            mMainToolbarBehaviour.setAnimationDuration(150);
        }

        if (savedInstanceState != null) {
            // The active dependency is restored by view id. An id missing from this layout gives
            // findViewById a null result, which is passed through as is.
            mMainToolbarBehaviour.setActiveDependency(result.findViewById(savedInstanceState.getInt("extra_main_toolbar_active_dependency")));
            mIsLocationServiceDialogShown = savedInstanceState.getBoolean("location_services_dialog_shown", false);
        }

        Resources resources = getResources();

        mTaDetailsToolbarShadow = result.findViewById(R.id.ta_details_toolbar_shadow);
        mDetailsToolbar = (Toolbar) result.findViewById(R.id.details_toolbar_actionbar);
        // A fresh ColorDrawable gives this toolbar its own background. setAlpha then changes only
        // this toolbar: it starts fully transparent, and setTAActionBarBackgroundShown switches it
        // between 0 and 255.
        mDetailsToolbar.setBackground(new ColorDrawable(resources.getColor(R.color.bright_blue)));
        mDetailsToolbar.getBackground().setAlpha(0);

        Drawable icon = mDetailsToolbar.getOverflowIcon();
        if (icon != null) {
            // mutate after wrap means the white tint applies only to this toolbar's overflow icon
            // and does not reach the shared drawable state that other views loading the same icon
            // use.
            Drawable drawableCompat = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(drawableCompat.mutate(), getResources().getColor(android.R.color.white));
            mDetailsToolbar.setOverflowIcon(drawableCompat);
        }

        // The fragment registers as a visibility listener so onVisibilityChangeListener can set
        // the toolbar INVISIBLE whenever the controller reports HIDDEN. The toolbar starts hidden
        // without animation.
        mDetailsToolbarController = new VisibilityController<>(mDetailsToolbar);
        mDetailsToolbarController.addVisibilityChangeListener(this);
        mDetailsToolbarController.hide(false, false);

        // The title controller works on an alpha range from 0 to 1 and starts HIDDEN.
        // setTATitleShown fades it in or out independently of the toolbar it sits in.
        mDetailsTitleController = new VisibilityController<>((TextView) mDetailsToolbar.findViewById(R.id.details_toolbar_title), 0.f, 1.f, VisibilityController.State.HIDDEN);
        mDetailsTitleController.hide(false, false);

        findViewById(R.id.ta_details_toolbar_home_container).setOnClickListener(mOnClickListener);
        // The options and close items live in the main toolbar layout, so their listeners are
        // bound only when that toolbar exists.
        if (mMainToolbar != null) {
            findViewById(R.id.menu_item_options).setOnClickListener(mOnClickListener);
            findViewById(R.id.menu_item_close).setOnClickListener(mOnClickListener);
        }

        findViewById(R.id.skip_button).setOnClickListener(mOnClickListener);

        // The title text is restored only after the title controller exists, because the text is
        // set through the controller's view.
        if (savedInstanceState != null) {
            mDetailsTitleController.getView().setText(savedInstanceState.getString("extra_details_title"));
            mCurrentScreenName = savedInstanceState.getInt("extra_current_screen_name");
        }

        // The FAB and skip behaviours listen to the ta_details drawer so they can react to its
        // moves. The skip controller is then disabled so the skip button stays out of view until
        // audio state enables it.
        if (mTaDetailsContainer != null) {
            mTaDetailsBehaviour = onCreateDrawerBehaviour("ta_details");
            mTaDetailsBehaviour.attach(mTaDetailsContainer);
            if (mFabBehavior != null) {
                registerDrawerStateChangeListener("ta_details", mFabBehavior);
            }
            if (mSkipBehaviour != null) {
                registerDrawerStateChangeListener("ta_details", mSkipBehaviour);
                mSkipBehaviour.enableVisibilityController(false);
            }
            // Saved drawer state is applied right after attach, so the behaviour knows its
            // container before it restores position.
            if (savedInstanceState != null) {
                mTaDetailsBehaviour.restoreFromBundle(mTaDetailsContainer, savedInstanceState.getBundle("ta_details"));
            }
        }
        if (mPlaybackProgressContainer != null) {
            mPlaybackProgressBehaviour = onCreateDrawerBehaviour("playback_progress");
            mPlaybackProgressBehaviour.attach(mPlaybackProgressContainer);
            if (savedInstanceState != null) {
                mPlaybackProgressBehaviour.restoreFromBundle(mPlaybackProgressContainer, savedInstanceState.getBundle("playback_progress"));
            }
        }
        if (mPlaybackDetailsContainer != null) {
            mPlaybackDetailsBehaviour = onCreateDrawerBehaviour("playback_details");
            mPlaybackDetailsBehaviour.attach(mPlaybackDetailsContainer);
            if (savedInstanceState != null) {
                mPlaybackDetailsBehaviour.restoreFromBundle(mPlaybackDetailsContainer, savedInstanceState.getBundle("playback_details"));
            }
        }
        if (mResultsContainer != null) {
            mResultsBehaviour = onCreateDrawerBehaviour("playback_results");
            mResultsBehaviour.attach(mResultsContainer);
            if (savedInstanceState != null) {
                mResultsBehaviour.restoreFromBundle(mResultsContainer, savedInstanceState.getBundle("playback_results"));
            }
        }

        // These calls do nothing for drawers that are absent. No case in onDrawerNewState handles
        // "playback_results", so state changes from the results drawer reach the fragment but
        // trigger nothing.
        registerDrawerStateChangeListener("ta_details", mTADetailsDrawerStateChangeListener);
        registerDrawerStateChangeListener("playback_details", mPlaybackDetailsDrawerStateChangeListener);
        registerDrawerStateChangeListener("playback_progress", mPlaybackProgressStateChangeListener);
        registerDrawerStateChangeListener("playback_results", mPlaybackResultDrawerStateChangeListener);

        // The my-location controller listens to the action-button behaviour, which calls it when a
        // ta_details, playback_progress or snackbar view changes.
        registerBehaviourListener("action_button", mMyLocationButtonController);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the current screen each time the fragment starts. After a restore this is the id
        // read back in onCreateView.
        StatisticHelper.sendScreenView(getContext(), getCurrentScreenName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set by onSaveInstanceState, because state changes are allowed again once
        // the fragment resumes.
        mInstanceSaved = false;
    }

    /**
     * Searches only inside the coordinator, not the whole inflated view. Calling it before
     * onCreateView assigns mCoordinator throws a NullPointerException.
     */
    protected View findViewById(int id) {
        return mCoordinator.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mMainToolbar != null) {
            mNowPlayingButton = mMainToolbar.findViewById(R.id.now_playing_button);
            mNowPlayingButton.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the toolbar layout stable. The adapter shows the
            // button once a single playback reaches PLAYING or STOPPED.
            mNowPlayingButton.setVisibility(View.INVISIBLE);
        }

        // The back stack is restored here rather than in onCreateView. A Stack iterates bottom to
        // top, so addAll keeps the order saved by onSaveInstanceState, with the last entry on top.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_back_stack")) {
            ArrayList<UIBackStackEntry> list = savedInstanceState.getParcelableArrayList("extra_back_stack");
            if (list != null) {
                mBackStack.addAll(list);
            }
        }
    }

    @Override
    public void setTAActionBarShown(boolean show) {
        if (show) {
            // The controller's listener callback, onVisibilityChangeListener, makes the toolbar
            // VISIBLE again when its state is no longer HIDDEN.
            mDetailsToolbarController.show(false, true);
        } else {
            mDetailsToolbarController.hide(false, false);
        }
    }

    @Override
    public void setTATitleShown(boolean show) {
        if (show) {
            mDetailsTitleController.show(false, true);
            // The shadow under the details toolbar follows the title: it shows while the title is
            // shown and is GONE while the title is hidden.
            mTaDetailsToolbarShadow.setVisibility(View.VISIBLE);
        } else {
            mDetailsTitleController.hide(false, true);
            mTaDetailsToolbarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTATitle(String title) {
        mDetailsTitleController.getView().setText(title);
    }

    @Override
    public void setTAActionBarBackgroundShown(boolean show) {
        // 255 paints the bright blue background fully opaque and 0 makes it fully transparent. No
        // values in between are used here.
        mDetailsToolbar.getBackground().setAlpha(show ? 255 : 0);
    }

    @Override
    public void onVisibilityChangeListener(View view, VisibilityController.State newState) {
        // Only the details toolbar is handled. The title controller does not register this
        // listener, so the title's view visibility is left to its own alpha.
        if (view == mDetailsToolbar) {
            if (newState == VisibilityController.State.HIDDEN) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ABehaviour getBehaviour(String tag) {
        ABehaviour behaviour = null;
        switch (tag) {
            case "playback_results":
                behaviour = mResultsBehaviour;
                break;
            case "playback_details":
                behaviour = mPlaybackDetailsBehaviour;
                break;
            case "ta_details":
                behaviour = mTaDetailsBehaviour;
                break;
            case "playback_progress":
                behaviour = mPlaybackProgressBehaviour;
                break;
            case "action_button":
                behaviour = mFabBehavior;
                break;
            default:
                throw new IllegalArgumentException("unknown behavior tag");
        }
        return behaviour;
    }

    @Override
    public void registerDrawerStateChangeListener(String behaviourTag, DrawerBehaviour.IDrawerStateChangeListener listener) {
        switch (behaviourTag) {
            case "playback_results":
                if (mResultsBehaviour != null) {
                    mResultsBehaviour.registerDrawerStateChangeListener(listener);
                }
                break;
            case "playback_details":
                if (mPlaybackDetailsBehaviour != null) {
                    mPlaybackDetailsBehaviour.registerDrawerStateChangeListener(listener);
                }
                break;
            case "ta_details":
                if (mTaDetailsBehaviour != null) {
                    mTaDetailsBehaviour.registerDrawerStateChangeListener(listener);
                }
                break;
            case "playback_progress":
                if (mPlaybackProgressBehaviour != null) {
                    mPlaybackProgressBehaviour.registerDrawerStateChangeListener(listener);
                }
                break;
        }
    }

    @Override
    public void unregisterDrawerStateChangeListener(String behaviourTag, DrawerBehaviour.IDrawerStateChangeListener listener) {
        switch (behaviourTag) {
            case "playback_results":
                if (mResultsBehaviour != null) {
                    mResultsBehaviour.unregisterDrawerStateChangeListener(listener);
                }
                break;
            case "playback_details":
                if (mPlaybackDetailsBehaviour != null) {
                    mPlaybackDetailsBehaviour.unregisterDrawerStateChangeListener(listener);
                }
                break;
            case "ta_details":
                if (mTaDetailsBehaviour != null) {
                    mTaDetailsBehaviour.unregisterDrawerStateChangeListener(listener);
                }
                break;
            case "playback_progress":
                if (mPlaybackProgressBehaviour != null) {
                    mPlaybackProgressBehaviour.unregisterDrawerStateChangeListener(listener);
                }
                break;
        }
    }

    @Override
    public void registerBehaviourListener(String behaviourTag, ABehaviour.IDrawerBehaviourCallback callback) {
        switch (behaviourTag) {
            case "playback_results":
                if (mResultsBehaviour != null) {
                    mResultsBehaviour.registerBehaviourListener(callback);
                }
                break;
            case "playback_details":
                if (mPlaybackDetailsBehaviour != null) {
                    mPlaybackDetailsBehaviour.registerBehaviourListener(callback);
                }
                break;
            case "ta_details":
                if (mTaDetailsBehaviour != null) {
                    mTaDetailsBehaviour.registerBehaviourListener(callback);
                }
                break;
            case "playback_progress":
                if (mPlaybackProgressBehaviour != null) {
                    mPlaybackProgressBehaviour.registerBehaviourListener(callback);
                }
                break;
            case "action_button":
                if (mFabBehavior != null) {
                    mFabBehavior.registerBehaviourListener(callback);
                }
                break;
        }
    }

    @Override
    public void unregisterBehaviourListener(String behaviourTag, ABehaviour.IDrawerBehaviourCallback callback) {
        switch (behaviourTag) {
            case "playback_results":
                if (mResultsBehaviour != null) {
                    mResultsBehaviour.unregisterBehaviourListener(callback);
                }
                break;
            case "playback_details":
                if (mPlaybackDetailsBehaviour != null) {
                    mPlaybackDetailsBehaviour.unregisterBehaviourListener(callback);
                }
                break;
            case "ta_details":
                if (mTaDetailsBehaviour != null) {
                    mTaDetailsBehaviour.unregisterBehaviourListener(callback);
                }
                break;

            case "playback_progress":
                if (mPlaybackProgressBehaviour != null) {
                    mPlaybackProgressBehaviour.unregisterBehaviourListener(callback);
                }
                break;

            case "action_button":
                if (mFabBehavior != null) {
                    mFabBehavior.unregisterBehaviourListener(callback);
                }
                break;
        }
    }

    @Override
    public void onOpenObjectDetails(@NonNull IMTGObject tourAlongObject) {
        if (mTaDetailsBehaviour != null) {
            String uuid = tourAlongObject.getUuid();
            switch (mTaDetailsBehaviour.getStableState()) {
                case COLLAPSED: {
                    if (mPreviewedUUID == null || !mPreviewedUUID.equals(uuid)) {
                        onOpenObjectDetails(tourAlongObject, "Preview");
                        mPreviewedUUID = uuid;
                    }
                    break;
                }
                case HALF_EXPANDED:
                case EXPANDED: {
                    if (mFullyOpenedUUID == null || !mFullyOpenedUUID.equals(uuid)) {
                        onOpenObjectDetails(tourAlongObject, "Full");
                        mFullyOpenedUUID = uuid;
                    }
                    break;
                }
            }
        }
    }


    /**
     * Maps a drawer tag to its container, or returns null for "action_button", unknown tags and
     * missing containers. The drawer helpers use this to pass the view their behaviour moves.
     */
    public View getDrawerContainer(String tag) {
        switch (tag) {
            case "playback_results":
                return mResultsContainer;
            case "playback_details":
                return mPlaybackDetailsContainer;
            case "ta_details":
                return mTaDetailsContainer;
            case "playback_progress":
                return mPlaybackProgressContainer;
        }
        return null;
    }

    /**
     * Does nothing when there is no main toolbar or it has no R.id.menu_item_title.
     */
    protected void setTitle(String title) {
        TextView textView = (TextView) (mMainToolbar != null ? mMainToolbar.findViewById(R.id.menu_item_title) : null);
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override
    public void setStatus(String status) {
        if (mMainToolbar != null) {
            mMainToolbar.setStatus(status);
        }
    }

    /**
     * Each of these drawer helpers does nothing when the drawer is absent. Pass only drawer tags:
     * "action_button" fails the DrawerBehaviour cast and unknown tags throw in getBehaviour.
     */
    protected void hideDrawer(String tag, boolean animate) {
        View view = getDrawerContainer(tag);
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        if (view != null && behaviour != null) {
            behaviour.hide(mCoordinator, view, animate);
        }
    }

    protected void collapseDrawer(String tag, boolean animate) {
        View view = getDrawerContainer(tag);
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        if (view != null && behaviour != null) {
            behaviour.collapse(mCoordinator, view, animate);
        }
    }

    protected void halfExpandDrawer(String tag, boolean animate) {
        View view = getDrawerContainer(tag);
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        if (view != null && behaviour != null) {
            behaviour.halfExpand(mCoordinator, view, animate);
        }
    }

    protected void expandDrawer(String tag, boolean animate) {
        View view = getDrawerContainer(tag);
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        if (view != null && behaviour != null) {
            behaviour.expand(mCoordinator, view, animate);
        }
    }

    /**
     * Returns null when the drawer is absent. Callers compare the result with == against State
     * values, so a null result simply matches nothing.
     */
    protected DrawerBehaviour.State getDrawerState(String tag) {
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        return behaviour != null ? behaviour.getState() : null;
    }

    protected DrawerBehaviour.State getDrawerStableState(String tag) {
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        return behaviour != null ? behaviour.getStableState() : null;
    }

    /**
     * Returns false when the drawer is absent, and otherwise whether its current state is one of
     * the given states. The adapter uses it to decide whether playback may change the selected
     * object.
     */
    protected boolean hasDrawerState(String tag, DrawerBehaviour.State... states) {
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        return behaviour != null && behaviour.hasState(states);

    }

    protected void enableDrawerManualScrolling(String tag, boolean enable) {
        DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
        if (behaviour != null) {
            behaviour.enableManualScrolling(enable);
        }
    }

    /**
     * Dragging a drawer makes its container the main toolbar's active dependency, so the toolbar
     * follows the drawer being moved.
     */
    protected void onDrawerDragging(DrawerBehaviour behaviour, View view) {
        mMainToolbarBehaviour.setActiveDependency(view);
    }

    protected abstract DrawerBehaviour onCreateDrawerBehaviour(String tag);

    /**
     * Calls the handler for the drawer's tag. Results-drawer changes fall through without any
     * handling.
     */
    protected void onDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        switch (behaviour.getTag()) {
            case "ta_details":
                onTADetailsDrawerNewState(behaviour, view, oldState, newState, manual);
                break;
            case "playback_details":
                onPlaybackDetailsDrawerNewState(behaviour, view, oldState, newState, manual);
                break;
            case "playback_progress":
                onPlaybackProgressDrawerNewState(behaviour, view, oldState, newState, manual);
                break;
        }
    }

    /**
     * Shows or hides the action button (FAB). When hiding, the skip button is hidden too and
     * the visibility controllers of both are disabled.
     *
     * @param isVisible
     */
    protected void setActionButtonVisible(boolean isVisible) {
        // When shown, the FAB appears only if the ta_details drawer is not HIDDEN, and the skip
        // button is left to the audio-state listener. When hidden, each controller hides before it
        // is disabled, so the hide still runs while the controller is enabled.
        if (isVisible) {
            if (mFabBehavior != null) {
                mFabBehavior.enableVisibilityController(true);
            }
            VisibilityController<View> controller = mFabBehavior != null ? mFabBehavior.getViewVisibilityController() : null;
            if (controller != null && !hasDrawerState("ta_details", DrawerBehaviour.State.HIDDEN)) {
                controller.show(true, true);
            }
        } else {
            VisibilityController<View> fabVisibilityController = mFabBehavior != null ? mFabBehavior.getViewVisibilityController() : null;
            VisibilityController<View> skipVisibilityController = mSkipBehaviour != null ? mSkipBehaviour.getViewVisibilityController() : null;
            if (fabVisibilityController != null) {
                fabVisibilityController.hide(true, true);
            }
            if (mFabBehavior != null) {
                mFabBehavior.enableVisibilityController(false);
            }
            if (skipVisibilityController != null) {
                skipVisibilityController.hide(true, true);
            }
            if (mSkipBehaviour != null) {
                mSkipBehaviour.enableVisibilityController(false);
            }
        }
    }

    /**
     * The skip button follows the audio widget: it shows while audio is downloading, playing or
     * paused, and hides on INIT or NO_AUDIO. Enabling comes before show and hiding before
     * disabling, so the controller is always enabled when asked to move. Other widget states leave
     * it unchanged.
     */
    private IAudioWidget.StateChangeListener mAudioWiStateChangeListener = new IAudioWidget.StateChangeListener() {
        @Override
        public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State newState) {
            switch (newState) {
                case DOWNLOADING:
                case PLAYING:
                case PAUSE: {
                    mSkipBehaviour.enableVisibilityController(true);
                    VisibilityController<View> controller = mSkipBehaviour.getViewVisibilityController();
                    if (controller != null) {
                        controller.show(true, true);
                    }
                    break;
                }

                case INIT:
                case NO_AUDIO: {
                    VisibilityController<View> controller = mSkipBehaviour.getViewVisibilityController();
                    if (controller != null) {
                        controller.hide(true, true);
                    }
                    mSkipBehaviour.enableVisibilityController(false);
                    break;
                }
            }
        }
    };

    protected void initAudioActionButton(final IMTGObject object) {
        // Before replacing the controller, the widget is set to INIT. That makes the state
        // listener hide the skip button, and only then is the old controller destroyed.
        if (mAudioController != null) {
            mActionButton.setState(IAudioWidget.State.INIT);
            mAudioController.destroy();
            mAudioController = null;
        }
        // getFirstContent must not return null here. The first audio decides the branch, and a
        // video is checked only when there is no audio.
        final IContent content = object.getFirstContent();
        if (content.getFirstAudio() != null) {
            mActionButton.init();
            // With audio, clicks are handled by the controller, which asks onPlayAudio before
            // playing. Without audio, a click either starts video through onPlayVideo and
            // startVideo or half-expands the ta_details drawer.
            mAudioController = createAudioController(getContext(), mActionButton, object, content.getLanguage());
            mAudioController.setListener(new AudioController.IAudioControllerListener() {
                @Override
                public boolean onPlayButtonClick() {
                    return AOutdoorBasePlaybackFragment.this.onPlayAudio();
                }
            });
        } else {
            if (content.getFirstVideo() != null) {
                mActionButton.setImageResource(R.drawable.ic_quests_video);
                mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AOutdoorBasePlaybackFragment.this.onPlayVideo()) {
                            AOutdoorBasePlaybackFragment.this.startVideo(object, content);
                        }
                    }
                });
            } else {
                mActionButton.setImageResource(R.drawable.ic_quests_float_button_details);
                mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        halfExpandDrawer("ta_details", true);
                    }
                });
            }
        }
    }

    /**
     * Called when the play audio button (FAB) is pressed.
     * This method is only called if content have audio.
     *
     * @return true if playback is permitted otherwise false.
     */
    protected boolean onPlayAudio() {
        // Returning false stops the controller from playing. The default always allows playback.
        return true;
    }

    /**
     * This method is only called when content have not audio track and have video track. Implement this to apply play video
     * (eg. check user rights, display alert dialogs or info). This method is called after mActionButton pressed.
     *
     * @return true if play action permitted otherwise false.
     */
    protected boolean onPlayVideo() {
        // Returning false skips startVideo for that click.
        return true;
    }

    /**
     * Override this method in subclasses to play video TA's content. Called if TA doesnt contains audio track but has video track.
     *
     * @param object
     * @param content
     */
    protected void startVideo(@NonNull IMTGObject object, @NonNull IContent content) {

    }

    protected void onClose() {
        // The default closes the whole host activity. It runs from the close item in the main
        // toolbar.
        getActivity().finish();
    }

    /**
     * type is "Preview" when the ta_details drawer is stably COLLAPSED, and "Full" when it is
     * HALF_EXPANDED or EXPANDED.
     */
    protected abstract void onOpenObjectDetails(@NonNull IMTGObject object, String type);

    /**
     * Forwards drawer callbacks to the fragment's protected methods, so subclasses can override
     * onDrawerDragging and onDrawerNewState.
     */
    private class DrawerStateChangeListener extends DrawerBehaviour.ADrawerStateChangeListenerAdadpter {
        @Override
        public void onDrawerDragging(DrawerBehaviour behaviour, View view) {
            AOutdoorBasePlaybackFragment.this.onDrawerDragging(behaviour, view);
        }

        @Override
        public void onDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
            AOutdoorBasePlaybackFragment.this.onDrawerNewState(behaviour, view, oldState, newState, manual);
        }
    }

    /**
     * Keeps the my-location button above the highest of three edges: the ta_details drawer, the
     * playback progress drawer and a visible snackbar. It stores the last known edge of each and
     * recomputes the button's translationY whenever one of them moves.
     */
    private class MyLocationButtonController implements ABehaviour.IDrawerBehaviourCallback<ABehaviour> {
        private final int mFabMarginBottom;
        private final int mFabSize;
        private int mTaDetailsTop;
        /**
         * Integer.MAX_VALUE means this edge has not been reported, so it never wins the Math.min
         * in onDependentViewChanged.
         */
        private int mPlaybackProgressTop = Integer.MAX_VALUE;
        private int mSnackBarTop = Integer.MAX_VALUE;

        private ValueAnimator mFabTranslationYAnimator;

        MyLocationButtonController(Resources res) {
            mFabSize = res.getDimensionPixelSize(R.dimen.outdoor_quest_fab_size);
            mFabMarginBottom = res.getDimensionPixelOffset(R.dimen.outdoor_quest_fab_margin_default);
        }

        @Override
        public boolean layoutDependsOn(View dependentView) {
            return dependentView.getId() == R.id.ta_details_container
                    || dependentView.getId() == R.id.playback_progress_container
                    || dependentView instanceof Snackbar.SnackbarLayout;
        }

        @Override
        public void onDependentViewChanged(CoordinatorLayout parent, ABehaviour behaviour, View dependentView) {
            // A running animation is cancelled first, so the new target starts from the button's
            // current translation rather than from a stale endpoint.
            if (mFabTranslationYAnimator != null && mFabTranslationYAnimator.isRunning()) {
                mFabTranslationYAnimator.cancel();
            }

            boolean animate;
            if (dependentView instanceof Snackbar.SnackbarLayout) {
                if (dependentView.getVisibility() == View.GONE) {
                    mSnackBarTop = Integer.MAX_VALUE;
                } else {
                    // The snackbar's on-screen top is its layout top plus its translation, less
                    // the margin. A GONE snackbar resets the edge to MAX_VALUE so it stops holding
                    // the button up. Only snackbar changes request animation.
                    mSnackBarTop = dependentView.getTop() + (int) dependentView.getTranslationY() - mFabMarginBottom;
                }
                animate = true;
            } else {
                switch (dependentView.getId()) {
                    case R.id.ta_details_container: {
                        DrawerBehaviour drawerBehaviour = (DrawerBehaviour) getBehaviour("ta_details");
                        // Updates only while the drawer is at or below its collapsed top, so
                        // expanding it further does not push the button up. Example: collapsed top
                        // 1500, FAB size 112, margin 32 gives 1500 - 56 - 32 = 1412.
                        if (dependentView.getTop() >= drawerBehaviour.getCollapsedTop()) {
                            mTaDetailsTop = dependentView.getTop() - mFabSize / 2 - mFabMarginBottom;
                        }
                        animate = false;
                        break;
                    }
                    case R.id.playback_progress_container: {
                        DrawerBehaviour drawerBehaviour = (DrawerBehaviour) getBehaviour("playback_progress");
                        // Clamps the drawer's top at its half-expanded top, so the button rises
                        // with the progress drawer only until the drawer reaches half expansion.
                        int top = dependentView.getTop() >= drawerBehaviour.getHalfExpandedTop() ? dependentView.getTop() : drawerBehaviour.getHalfExpandedTop();
                        mPlaybackProgressTop = top - mFabMarginBottom;
                        animate = false;
                        break;
                    }
                    default:
                        animate = false;
                }
            }

            int minDependencyTop = Math.min(Math.min(mTaDetailsTop, mPlaybackProgressTop), mSnackBarTop);
            // The button view can be taller than the FAB graphic. fabMargin is where the graphic's
            // top sits, with half the extra height taken as padding above it.
            int diff = mMyLocationButton.getHeight() - mFabSize;
            int fabMargin = mMyLocationButton.getTop() + diff / 2;

            // Example: button top 1800, height 120, FAB size 112, so diff is 8 and fabMargin is
            // 1804. With the lowest edge at 1412, translationY = 1412 - 1804 - 112 = -504, which
            // puts the FAB's bottom exactly at 1412.
            int translationY = minDependencyTop - fabMargin - mFabSize;
            float currentTranslation = mMyLocationButton.getTranslationY();

            // Animates only snackbar-driven jumps larger than a third of the button height, for
            // example more than about 40 px for a 120 px button. Smaller jumps, and all
            // drawer-driven ones, set the translation directly so the button tracks the drag.
            if (animate && Math.abs(currentTranslation - translationY) > mMyLocationButton.getHeight() * 0.333f) {
                // The animator is created once and reused, and its update listener writes each
                // animated value straight into translationY.
                if (mFabTranslationYAnimator == null) {
                    mFabTranslationYAnimator = new ValueAnimator();
                    mFabTranslationYAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    mFabTranslationYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mMyLocationButton.setTranslationY((float) animation.getAnimatedValue());
                        }
                    });
                }

                mFabTranslationYAnimator.setFloatValues(mMyLocationButton.getTranslationY(), translationY);
                mFabTranslationYAnimator.start();
            } else {
                mMyLocationButton.setTranslationY(translationY);
            }
        }
    }

    /**
     * Hook for filling the details toolbar menu. It runs on every invalidateDetailsOptionsMenu,
     * after the menu has been cleared.
     */
    protected void onCreateDetailsOptionsMenu(Menu menu) {

    }

    protected abstract AudioController createAudioController(Context context, IAudioWidget widget, IMTGObject mtgObject, String language);

    @Override
    public void invalidateDetailsOptionsMenu() {
        // The menu is cleared and rebuilt each time, so the hook must add every item again. The
        // adapter calls this whenever the now-playing button changes.
        Menu optionsMenu = mDetailsToolbar.getMenu();
        optionsMenu.clear();
        onCreateDetailsOptionsMenu(optionsMenu);
    }

    protected abstract View onCreateOutdoorPlaybackView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void onCreatePlaybackOptionsMenu(Menu optionsMenu) {

    }

    private void showOptionsMenu() {
        // A new popup is built on every tap, anchored to R.id.options_menu_anchor and aligned
        // right. Its items come from onCreatePlaybackOptionsMenu and its clicks go to
        // onPlaybackOptionsMenuItemSelected.
        PopupMenu popupMenu = new PopupMenu(getActivity(), findViewById(R.id.options_menu_anchor), Gravity.RIGHT);
        onCreatePlaybackOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onPlaybackOptionsMenuItemSelected(menuItem);
            }
        });

        popupMenu.show();
    }

    /**
     * Return true when the item was handled. The default handles nothing.
     */
    protected boolean onPlaybackOptionsMenuItemSelected(MenuItem item) {
        return false;
    }

    private void onTADetailsDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        // Only a manual (touch-driven) move from COLLAPSED toward half-expanded pushes an entry.
        // The entry records collapsed ta_details with the other drawers hidden, so Back returns to
        // the preview.
        if (oldState == DrawerBehaviour.State.COLLAPSED && newState == DrawerBehaviour.State.HALF_EXPANDING && manual) {
            UIBackStackEntry backStackEntry = new UIBackStackEntry(getScreenName(PlaybackScreen.SCREEN_PLAYBACK_TA_COLLAPSED))
                    .addDrawerState("ta_details", DrawerBehaviour.State.COLLAPSED, true)
                    .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                    .addDrawerState("playback_progress", DrawerBehaviour.State.HIDDEN, true);
            pushUIBackStack(backStackEntry);

            int screen = getScreenName(PlaybackScreen.SCREEN_PLAYBACK_TA_FULL);
            setCurrentScreenName(screen);
            StatisticHelper.sendScreenView(getContext(), screen);
        } else if (newState == DrawerBehaviour.State.COLLAPSING && manual) {
            popUIBackStack(true);
        } else if (newState == DrawerBehaviour.State.HIDING) {
            // The map child fragment in R.id.map_container must be an
            // AOutdoorBasePlaybackMapFragment or the cast fails. When the drawer starts hiding,
            // its selection is cleared.
            AOutdoorBasePlaybackMapFragment mapFragment = (AOutdoorBasePlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
            if (mapFragment != null) {
                mapFragment.setSelectedTa(null, false);
            }
        } else if (oldState == DrawerBehaviour.State.HIDDEN && newState == DrawerBehaviour.State.COLLAPSING) {
            // When the drawer starts to appear, the map selects the TA shown by the details
            // fragment, but only if both fragments are present.
            AOutdoorBasePlaybackMapFragment mapFragment = (AOutdoorBasePlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
            Fragment detailsFrag = getChildFragmentManager().findFragmentById(R.id.ta_details_container);
            if (detailsFrag instanceof AOutdoorPlaybackDetailsFragment && mapFragment != null) {
                mapFragment.setSelectedTa(((AOutdoorPlaybackDetailsFragment) detailsFrag).getSelectedTA(), false);
            }
        }
        // Runs whatever branch ran above, so the main toolbar follows the ta_details container
        // each time it appears from HIDDEN.
        if (oldState == DrawerBehaviour.State.HIDDEN && newState == DrawerBehaviour.State.COLLAPSING) {
            mMainToolbarBehaviour.setActiveDependency(getDrawerContainer("ta_details"));
        }
    }

    private void onPlaybackDetailsDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        // A touch-driven collapse of the playback details drawer returns to the previous
        // back-stack entry and its screen.
        if (newState == DrawerBehaviour.State.COLLAPSING && manual) {
            popUIBackStack(true);
        }
    }

    private void onPlaybackProgressDrawerNewState(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        // Each manual expansion pushes the state to return to. COLLAPSED to HALF_EXPANDING saves
        // "collapsed", HALF_EXPANDED to EXPANDING saves "half expanded", and a direct COLLAPSED to
        // EXPANDING saves "collapsed". Each manual step back down pops one entry, and the pop
        // reapplies the saved drawer states.
        if (manual) {
            if (oldState == DrawerBehaviour.State.COLLAPSED && newState == DrawerBehaviour.State.HALF_EXPANDING) {
                UIBackStackEntry backStackEntry = new UIBackStackEntry(getScreenName(PlaybackScreen.SCREEN_PLAYBACK_MAP))
                        .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true);
                pushUIBackStack(backStackEntry);

                int screen = getScreenName(PlaybackScreen.SCREEN_PLAYBACK_PROGRESS_HALF_EXPANDED);
                setCurrentScreenName(screen);
                StatisticHelper.sendScreenView(getContext(), screen);
            }

            if (oldState == DrawerBehaviour.State.HALF_EXPANDED && newState == DrawerBehaviour.State.EXPANDING) {
                UIBackStackEntry backStackEntry = new UIBackStackEntry(getScreenName(PlaybackScreen.SCREEN_PLAYBACK_PROGRESS_HALF_EXPANDED))
                        .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_progress", DrawerBehaviour.State.HALF_EXPANDED, true);
                pushUIBackStack(backStackEntry);

                int screen = getScreenName(PlaybackScreen.SCREEN_PLAYBACK_PROGRESS_EXPANDED);
                setCurrentScreenName(screen);
                StatisticHelper.sendScreenView(getContext(), screen);
            }

            if (oldState == DrawerBehaviour.State.COLLAPSED && newState == DrawerBehaviour.State.EXPANDING) {
                UIBackStackEntry backStackEntry = new UIBackStackEntry(getScreenName(PlaybackScreen.SCREEN_PLAYBACK_MAP))
                        .addDrawerState("ta_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_details", DrawerBehaviour.State.HIDDEN, true)
                        .addDrawerState("playback_progress", DrawerBehaviour.State.COLLAPSED, true);
                pushUIBackStack(backStackEntry);

                int screen = getScreenName(PlaybackScreen.SCREEN_PLAYBACK_PROGRESS_EXPANDED);
                setCurrentScreenName(screen);
                StatisticHelper.sendScreenView(getContext(), screen);
            }

            if (oldState == DrawerBehaviour.State.EXPANDED && newState == DrawerBehaviour.State.HALF_EXPANDING) {
                popUIBackStack(true);
            }
            if (oldState == DrawerBehaviour.State.HALF_EXPANDED && newState == DrawerBehaviour.State.COLLAPSING) {
                popUIBackStack(true);
            }
        }
        // Runs for manual and programmatic moves alike. Expanding the progress drawer makes it the
        // main toolbar's active dependency.
        if (newState == DrawerBehaviour.State.EXPANDING) {
            mMainToolbarBehaviour.setActiveDependency(view);
        }
    }

    /**
     * Bridges the playback group binder to this fragment's UI. It uses the superclass's
     * mSinglePlaybackBinder and mPlaybackGroup to decide the toolbar state.
     */
    public class OutdoorBasePlaybackAdapter extends APlaybackGroupAdapter<IPlaybackGroupBinder> {
        public OutdoorBasePlaybackAdapter(IPlaybackGroupBinder binder) {
            super(binder);
        }

        @Override
        protected void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError error) {
            super.onNewSinglePlaybackError(binder, descriptor, error);

            // Only error code 5 is handled here. The TA is reselected only when the progress
            // drawer is absent or not expanded, and the ta_details drawer is collapsed, hidden,
            // collapsing or hiding.
            if (error.mErrorCode == 5) {
                boolean isPlaybackManaged = getBehaviour("playback_progress") == null
                        || hasDrawerState("playback_progress", DrawerBehaviour.State.HALF_EXPANDED, DrawerBehaviour.State.COLLAPSED, DrawerBehaviour.State.HIDDEN);
                boolean isDetailsOpened = hasDrawerState("ta_details", DrawerBehaviour.State.COLLAPSED, DrawerBehaviour.State.HIDDEN, DrawerBehaviour.State.COLLAPSING, DrawerBehaviour.State.HIDING);
                if (isPlaybackManaged && isDetailsOpened) {
                    onTaSelected(descriptor.mUuid, false);
                }
            }
        }

        @Override
        protected void onNewSinglePlayback(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder playback) {
            super.onNewSinglePlayback(binder, descriptor, playback);

            // In SINGLE mode an existing playback's current state is replayed as both old and new
            // state with no extras. This syncs the button and toolbar with a playback that was
            // already running.
            if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
                onSinglePlaybackStateChanged(descriptor, binder, playback.getState(), playback.getState(), null);
            }
        }

        @Override
        protected void onSinglePlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder playback, PlaybackState oldState, PlaybackState newState, Bundle extras) {

            switch (newState) {
                case PLAYING: {
                    // PLAYING and STOPPED both claim the now-playing button for this uuid and
                    // rebuild the details menu. PLAYING may also select the TA.
                    mNowPlayingButton.setTag(descriptor.mUuid);
                    mNowPlayingButton.setVisibility(View.VISIBLE);

                    invalidateDetailsOptionsMenu();

                    boolean isManaged = getBehaviour("playback_progress") == null
                            || hasDrawerState("playback_progress", DrawerBehaviour.State.HALF_EXPANDED, DrawerBehaviour.State.COLLAPSED, DrawerBehaviour.State.HIDDEN);

                    boolean isDetailsOpened = hasDrawerState("ta_details", DrawerBehaviour.State.COLLAPSED, DrawerBehaviour.State.HIDDEN, DrawerBehaviour.State.HIDING);

                    if (isManaged && isDetailsOpened) {
                        String activationType = extras != null ? extras.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA") : null;
                        // The check groups as (oldState != PLAYING and (extras is null or
                        // activation "GPS")) or activation "Autoplay". Example: STOPPED to PLAYING
                        // with no extras selects the TA, and PLAYING to PLAYING with "Autoplay"
                        // selects it too. Any other activation type selects nothing.
                        if (oldState != PlaybackState.PLAYING && (extras == null || "GPS".equals(activationType)) || "Autoplay".equals(activationType)) {
                            onTaSelected(descriptor.mUuid, false);
                        }
                    }
                    break;
                }
                case STOPPED: {
                    mNowPlayingButton.setTag(descriptor.mUuid);
                    mNowPlayingButton.setVisibility(View.VISIBLE);

                    invalidateDetailsOptionsMenu();
                    break;
                }
                case DESTROYED: {
                    String tag = (String) mNowPlayingButton.getTag();
                    // The button hides only when the destroyed playback is the one it shows, so
                    // destroying an older playback leaves a newer one's button visible.
                    if (tag != null && tag.equals(descriptor.mUuid)) {
                        mNowPlayingButton.setTag(null);
                        mNowPlayingButton.setVisibility(View.INVISIBLE);

                        invalidateDetailsOptionsMenu();
                    }
                }
            }

            // Toolbar status uses the latest state together with the single binder's audio state.
            // The superclass call runs after all UI updates.
            onNewStatus(newState, mSinglePlaybackBinder.getAudioState());

            super.onSinglePlaybackStateChanged(descriptor, playback, oldState, newState, extras);
        }

        /**
         * Changes the main toolbar only while the playback group is PLAYING and not complete. A
         * paused single audio shows PAUSED, and a destroyed single playback returns the toolbar to
         * PLAYING. Nothing else is updated here.
         */
        private void onNewStatus(PlaybackState state, AudioState audioState) {
            switch (state) {
                case PLAYING: {
                    if (mPlaybackGroup.getState() == PlaybackState.PLAYING && !mPlaybackGroup.isComplete()) {
                        if (audioState == AudioState.AUDIO_PAUSE) {
                            mMainToolbar.setState(OutdoorPlaybackToolbar.State.PAUSED);
                        } else {
                            mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
                        }
                    }
                    break;
                }
                case STOPPED: {
                    if (mPlaybackGroup.getState() == PlaybackState.PLAYING
                            && mSinglePlaybackBinder.getAudioState() == AudioState.AUDIO_PAUSE
                            && !mPlaybackGroup.isComplete()) {
                        mMainToolbar.setState(OutdoorPlaybackToolbar.State.PAUSED);
                    }
                    break;
                }
                case DESTROYED: {
                    if (mPlaybackGroup.getState() == PlaybackState.PLAYING && !mPlaybackGroup.isComplete()) {
                        mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
                    }
                }
            }
        }

        @Override
        protected void onSinglePlaybackAudioStateChange(AudioState audioState) {
            super.onSinglePlaybackAudioStateChange(audioState);
            // An audio-only change, such as a pause, recomputes the toolbar status from the single
            // binder's current playback state.
            onNewStatus(mSinglePlaybackBinder.getState(), audioState);
        }

        public void resumeSinglePlayback() {
            if (mSinglePlaybackBinder != null) {
                // Restarts the current single playback through PlaybackService for its object uuid
                // and language. Does nothing when no single playback is bound.
                getContext().startService(PlaybackService.getStartPlaybackIntent(getContext(), mSinglePlaybackBinder.getObjectUuid(), mSinglePlaybackBinder.getDescriptor().mLanguage));
            }
        }
    }

    protected void pushUIBackStack(UIBackStackEntry entry) {
        mBackStack.push(entry);
    }

    /**
     * Drops the top entry without applying its drawer states or reporting a screen. The
     * popUIBackStack(boolean) overload does both.
     */
    protected void popUIBackStack() {
        if (!mBackStack.isEmpty()) {
            mBackStack.pop();
        }
    }

    protected boolean popUIBackStack(boolean animate) {
        // Does nothing and returns false on an empty stack. Otherwise each recorded drawer that
        // exists is moved to its saved state, animated only when both the caller and the entry
        // allow it, then the entry's screen becomes current and is reported.
        UIBackStackEntry backStackEntry = !mBackStack.isEmpty() ? mBackStack.pop() : null;
        if (backStackEntry != null) {
            for (String tag : backStackEntry.getStates().keySet()) {
                DrawerBehaviour behaviour = (DrawerBehaviour) getBehaviour(tag);
                UIBackStackEntry.DrawerState state = backStackEntry.getStates().get(tag);
                if (behaviour != null) {
                    behaviour.setState(mCoordinator, getDrawerContainer(tag), state.getState(), animate && state.isAnimate());
                }
            }

            mCurrentScreenName = backStackEntry.getScreenName();
            StatisticHelper.sendScreenView(getContext(), mCurrentScreenName);
        }
        return backStackEntry != null;
    }

    /**
     * Maps each PlaybackScreen to the int id stored in back-stack entries and sent to
     * StatisticHelper.
     */
    protected abstract int getScreenName(PlaybackScreen screen);

    protected void setCurrentScreenName(int screenName) {
        mCurrentScreenName = screenName;
    }

    protected int getCurrentScreenName() {
        return mCurrentScreenName;
    }

    protected void checkLocationService() {
        FragmentManager fragmentManager = getFragmentManager();
        // The dialog is shown only when it has not been shown before, location is unavailable,
        // mock locations are off, and no dialog with the same tag is already attached.
        if (!mIsLocationServiceDialogShown
                && !LocationProvider.isLocationAvailable(getActivity().getApplicationContext())
                && !PreferencesHelper.getInstance(getActivity()).isMockLocationsEnabled()
                && fragmentManager.findFragmentByTag("location_not_available_dialog") == null) {
            // The flag is set before show, so a show that throws is logged and not retried.
            mIsLocationServiceDialogShown = true;
            Log.i(LOG_TAG, "No device location service dialog");
            try {
                createLocationNotAvailableDialog().show(getFragmentManager(), "location_not_available_dialog");
            } catch (Exception e) {
                Log.e(LOG_TAG, "checkLocationService():Exception", e);
            }
        }
    }

    protected boolean checkLocationServiceToastOnError() {
        // Returns false and shows the device-location-off notice when location is unavailable and
        // mock locations are off. Otherwise returns true.
        if (!LocationProvider.isLocationAvailable(getActivity().getApplicationContext())
                && !PreferencesHelper.getInstance(getActivity()).isMockLocationsEnabled()) {
            LocationUtils.showDeviceLocationServiceOff(getContext());
            return false;
        }

        return true;
    }

    protected abstract DialogFragment createLocationNotAvailableDialog();

    protected boolean checkLocationPermission() {
        // Returns true only when permission is already granted. Otherwise it requests permission
        // with code 4851 when a rationale should be shown or this is the first request, or it
        // shows the settings dialog once, keyed by tag, and returns false.
        if (!PermissionsUtils.isLocationPermissionGranted(getContext())) {
            Log.w(LOG_TAG, "checkLocationPermission: Location permission not granted.");
            boolean canRequestPermission = shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission())
                    || PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest();
            if (canRequestPermission) {
                Log.w(LOG_TAG, "checkLocationPermission: Request location permission.");
                StatisticHelper.onLocationPermissionRequest(getActivity());
                requestPermissions(new String[]{PermissionsUtils.locationPermission()}, 4851);
            } else {
                Log.w(LOG_TAG, "checkLocationPermission: Show rationale settings dialog.");
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("location_permission_dialog") == null) {
                    LocationPermissionDialogFragmentNoAction.getInstance().show(fragmentManager, "location_permission_dialog");
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult()");
        // Only codes 4851 and 4850 with a non-empty result array are handled here. Everything
        // else, including an empty array, goes to super.
        if ((requestCode == 4851
                || requestCode == 4850)
                && grantResults.length > 0) {
            // The grant is read again from PermissionsUtils rather than from grantResults. The
            // stored flags are updated either way, so later requests are no longer treated as the
            // first.
            boolean isPermissionGranted = PermissionsUtils.isLocationPermissionGranted(getContext());
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
            preferencesHelper.setCanRequestLocationPermission(isPermissionGranted);
            preferencesHelper.setFirstLocationPermissionRequest(false);

            if (!isPermissionGranted) {
                Log.w(LOG_TAG, "Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
            } else {
                Log.i(LOG_TAG, "Location permission was granted.");
                StatisticHelper.onLocationPermissionGranted(getActivity());
                if (requestCode == 4851) {
                    Log.i(LOG_TAG, "Common request permission case. Check device location service.");
                    // After a 4851 grant, the device location service is checked 200 ms later
                    // through mHandler instead of inside this callback.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkLocationService();
                        }
                    }, 200);
                } else {
                    // A 4850 grant only shows the location-off notice, and only when the device
                    // location service is unavailable.
                    if (!LocationUtils.isDeviceLocationServiceAvailable(getContext())) {
                        Log.i(LOG_TAG, "On my location click. Show toast.");
                        LocationUtils.showDeviceLocationServiceOff(getContext());
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @NonNull
    private Handler mHandler = new Handler();
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.skip_button: {
                    // Skip stops the current audio, then returns to the previous back-stack entry.
                    if (mAudioController != null) {
                        mAudioController.stopAudio();
                    }
                    popUIBackStack(true);
                    break;
                }
                case R.id.menu_item_close: {
                    StatisticHelper.onNavigation(getContext(), "Up");
                    onClose();
                    break;
                }
                case R.id.menu_item_options: {
                    showOptionsMenu();
                    break;
                }
                case R.id.ta_details_toolbar_home_container: {
                    StatisticHelper.onNavigation(getContext(), "Up");
                    popUIBackStack(true);
                    break;
                }
            }
        }
    };
    /**
     * The last object uuids reported as "Preview" and as "Full". They are saved and restored with
     * the instance state.
     */
    private String mPreviewedUUID;
    private String mFullyOpenedUUID;

    /**
     * True after onSaveInstanceState until the next onResume.
     */
    protected boolean isInstanceSaved() {
        return mInstanceSaved;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each drawer is saved under its own tag key, and onCreateView reads it back under the
        // same key.
        if (mTaDetailsBehaviour != null) {
            outState.putBundle("ta_details", mTaDetailsBehaviour.toBundle());
        }
        if (mPlaybackDetailsBehaviour != null) {
            outState.putBundle("playback_details", mPlaybackDetailsBehaviour.toBundle());
        }
        if (mPlaybackProgressBehaviour != null) {
            outState.putBundle("playback_progress", mPlaybackProgressBehaviour.toBundle());
        }
        if (mResultsBehaviour != null) {
            outState.putBundle("playback_results", mResultsBehaviour.toBundle());
        }
        // The back stack is written only when it is not empty. onViewCreated checks containsKey
        // before reading it.
        if (!mBackStack.isEmpty()) {
            ArrayList<UIBackStackEntry> list = new ArrayList<>(mBackStack.size());
            list.addAll(mBackStack);
            outState.putParcelableArrayList("extra_back_stack", list);
        }

        // Saved as a view id, because a view reference cannot go into a Bundle. onCreateView
        // resolves it against the new layout.
        outState.putInt("extra_main_toolbar_active_dependency", mMainToolbarBehaviour.getActiveDependencyId());

        CharSequence title = mDetailsTitleController.getView().getText();
        outState.putString("extra_details_title", title != null ? title.toString() : null);
        outState.putInt("extra_current_screen_name", mCurrentScreenName);
        outState.putBoolean("location_services_dialog_shown", mIsLocationServiceDialogShown);
        outState.putString("extra_previewed_uuid", mPreviewedUUID);
        outState.putString("extra_fully_opened_uuid", mFullyOpenedUUID);

        // Set last, so isInstanceSaved reports true only after every key has been written.
        mInstanceSaved = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The audio controller is tied to this view's action button, so it is destroyed here and
        // initAudioActionButton creates a new one.
        if (mAudioController != null) {
            mAudioController.destroy();
            mAudioController = null;
        }

        if (mActionButton != null) {
            mActionButton.removeStateChangeListener(mAudioWiStateChangeListener);
        }

        // Mirrors the registrations in onCreateView, including the my-location controller on the
        // action-button behaviour, so the behaviours stop calling back into a destroyed view.
        unregisterDrawerStateChangeListener("ta_details", mFabBehavior);
        unregisterDrawerStateChangeListener("ta_details", mSkipBehaviour);
        unregisterDrawerStateChangeListener("ta_details", mTADetailsDrawerStateChangeListener);
        unregisterDrawerStateChangeListener("playback_details", mPlaybackDetailsDrawerStateChangeListener);
        unregisterDrawerStateChangeListener("playback_progress", mPlaybackProgressStateChangeListener);
        unregisterDrawerStateChangeListener("playback_results", mPlaybackResultDrawerStateChangeListener);
        unregisterBehaviourListener("action_button", mMyLocationButtonController);
    }


}
