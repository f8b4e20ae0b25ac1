/*
 * Runs the outdoor quest playback screen: a map child fragment with four drawer containers (quest
 * progress, TA details, quest details, quest results) laid over it, plus several floating buttons
 * whose positions follow those drawers. Each drawer reports its state changes to
 * onDrawerStateChange, which turns them into the integer mUiState through onNewState and records
 * the states to return to in mStateBackStack. setState drives the drawers toward a requested
 * state, and onBackPressed pops that stack. Events from the bound quest binder (segment changes,
 * completion, scores, single playbacks) update the score text, the main FAB, the now-playing
 * button and the selected object. Every lifecycle hook that needs the binder defers its work
 * through a one-time connection listener while the binder is still null.
 */
package travel.opas.client.ui.quest.outdoor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.playback.APlaybackGroupAdapter;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackListenerAdapter;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.QuestUserGuideActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.dialog.LocationNotAvailableDialog;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragmentNoAction;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.widget.audio.CircleAudioWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.outdoor.widget.OutdoorPlaybackToolbar;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.FABBehavior;
import travel.opas.client.ui.quest.outdoor.behavior.MainFABBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.ToolbarBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.VisibilityController;
import travel.opas.client.ui.quest.outdoor.playback.SegmentTask;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.VideoHelper;

public class OutdoorQuestPlaybackFragment extends AOutdoorQuestFragment implements IOutdoorQuestPlaybackController, DrawerBehaviour.IDrawerStateChangeListener,
		VisibilityController.VisibilityChangeListener, IPlaybackBinder.OnPlaybackStateChangeListener {

	/**
	 * Keys for the instance-state bundle are prefixed with the full class name so they cannot
	 * collide with keys written by the base classes or by other fragments into the same bundle.
	 */
	private static final String				LOG_TAG									= OutdoorQuestPlaybackFragment.class.getSimpleName();
	public static final String				FRAGMENT_TAG							= OutdoorQuestPlaybackFragment.class.getSimpleName();
	private static final String				SAVED_STATE_FIELD_UI_STATE				= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_UI_STATE";
	private static final String				SAVED_STATE_FIELD_BACKSTACK				= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_BACKSTACK";
	private static final String				SAVED_STATE_FIELD_SELECTED_UUID			= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_SELECTED_UUID";
	private static final String				SAVED_STATE_FIELD_PLAYBACK_LISTENER_TOKEN		= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_PLAYBACK_LISTENER_TOKEN";
	private static final String				SAVED_STATE_FIELD_SEGMENT_CHANGE_LISTENER_TOKEN	= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_SEGMENT_CHANGE_LISTENER_TOKEN";
	private static final String				SAVED_STATE_FIELD_OFFLINE_MAP				= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_FIELD_OFFLINE_MAP";
	private static final String				SAVED_STATE_LAST_ACTIVE_SEGMENT			= OutdoorQuestPlaybackFragment.class.getName() + "#SAVED_STATE_LAST_ACTIVE_SEGMENT";
	private static final String				SAVED_STATE_LOCATION_SERVICE_DIALOG_SHOWN	= OutdoorQuestPlaybackFragment.class.getName() +
																						"#SAVED_STATE_LOCATION_SERVICE_DIALOG_SHOWN";
	private static final String				SAVED_STATE_LOCATION_PERMISSION_DIALOG_SHOWN	= OutdoorQuestPlaybackFragment.class.getName() +
																							"#SAVED_STATE_LOCATION_PERMISSION_DIALOG_SHOWN";
	private static final String				SAVED_STATE_DETAILS_TITLE					= OutdoorQuestPlaybackFragment.class.getName() +
																						"#SAVED_STATE_DETAILS_TITLE";
	private static final String				SAVED_STATE_PREVIEWED_UUID					= OutdoorQuestPlaybackFragment.class.getName() +
																						"#SAVED_STATE_PREVIEWED_UUID";
	private static final String				SAVED_STATE_FULLY_OPENED_UUID				= OutdoorQuestPlaybackFragment.class.getName() +
																						"#SAVED_STATE_FULLY_OPENED_UUID";

	/**
	 * Last bundle written by onSaveInstanceState. updateAfterViewStateRestored falls back to it
	 * when the framework supplies no saved state, then clears it so it is applied only once.
	 */
	private Bundle							mInternalSavedStateInstance;
	//  UI states to return to on back navigation
	private Stack<Integer>					mStateBackStack							= new Stack<>();
	//  UI states: 0/1 progress expanded, 2/3 progress half expanded, 4/5 progress collapsed, 6/7 TA preview,
	//  8/9 TA details, 10/11 quest details, 12/13 quest results; odd values are transitions to the preceding state
	private int								mUiState								= 2;
	/**
	 * Circular audio widget used as the per-object action button. initAudioController decides
	 * whether it plays audio, opens a video or opens the TA details.
	 */
	private CircleAudioWidget				mActionButton;
	private FABBehavior						mFabBehavior;
	/**
	 * Drives the skip button. It is shown only while the action button's audio is downloading,
	 * paused or playing, and it also follows the TA details drawer.
	 */
	private FABBehavior						mSkipBehaviour;
	private CoordinatorLayout				mCoordinator;

	private VisibilityController<TextView>			mDetailsTitleController;
	private FrameLayout						mQuestDetailsContainer;
	private DrawerBehaviour					mQuestDetailsBehaviour;

	private Toolbar							mDetailsToolbar;
	private VisibilityController<Toolbar>			mDetailsToolbarController;
	private DrawerStateController mDrawerStateController;

	private LinearLayout					mQuestProgressContainer;
	private DrawerBehaviour					mQuestProgressBehaviour;

	private FrameLayout						mTaDetailsContainer;
	private DrawerBehaviour					mTaDetailsBehaviour;
	private View							mTaDetailsToolbarShadow;

	private FrameLayout						mQuestResultsContainer;
	private DrawerBehaviour					mQuestResultsBehaviour;
	/**
	 * UUID of the object currently selected through onTaSelected, or null. Comparing against it
	 * decides whether the audio controller must be rebuilt.
	 */
	private String							mSelectedUUID;
	private LinkedList<NowPlayingListener>	mNowPlayingListeners					= new LinkedList<>();
	private View							mNowPlayingButton;
	private AudioController					mAudioController;
	/**
	 * Number of the last segment seen as ACTIVE; -1 means none yet. It is saved and restored so
	 * that recreating the screen does not move the camera again for the same segment.
	 */
	private int								mLastActiveSegment						= -1;

	private MyLocationButtonController		mMyLocationButtonController;
	private FloatingActionButton			mMyLocationButton;

	private FloatingActionButton			mMainFAB;
	private MainFABBehaviour				mMainFabBehaviour;
	/**
	 * Offline map location from the arguments. When it is null, the menu offers no offline toggle
	 * and the map is always online.
	 */
	private String							mOfflineMapUri;
	private boolean							mUseOfflineMap;
	/**
	 * Hides and disables the skip button when the widget has no audio or is being initialised, and
	 * enables and shows it for the downloading, paused and playing states.
	 */
	private IAudioWidget.StateChangeListener mAudioWiStateChangeListener					= new IAudioWidget.StateChangeListener() {

            @Override
            public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State newState) {
                switch (newState) {
                    case INIT:
                    case NO_AUDIO:
                        VisibilityController<View> visibilityController = mSkipBehaviour.getViewVisibilityController();
                        if (visibilityController != null) {
                            visibilityController.hide(true, true);
                        }
                        // Disabled only after the hide, so the controller fetched just above is
                        // still available to animate the button out.
                        mSkipBehaviour.enableVisibilityController(false);
                        break;
                    case DOWNLOADING:
                    case PAUSE:
                    case PLAYING:
                        // Re-enabled before the controller is fetched and shown, which is the
                        // reverse of the order used when hiding.
                        mSkipBehaviour.enableVisibilityController(true);
                        visibilityController = mSkipBehaviour.getViewVisibilityController();
                        if (visibilityController != null) {
                            visibilityController.show(true, true);
                        }
                        break;
                    default:
                }
            }
	    };

	private Toolbar							mProgressToolbar;
	private TextView						mProgressToolbarScoreView;
	private OutdoorPlaybackToolbar			mMainToolbar;
	private ToolbarBehaviour				mMainToolbarBehaviour;
	/**
	 * Reframes the map camera on every newly active segment. The timing depends on which drawer is
	 * in front, so that the camera does not move while a drawer animation changes the visible map
	 * area.
	 */
	private IOutdoorQuestBinder.IOutdoorQuestSegmentsListener mQuestSegmentsListener					= new IOutdoorQuestBinder.IOutdoorQuestSegmentsListener() {

		@Override
		public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState state, long segmentChangedToken) {
			// A repeated ACTIVE update for the same segment number is ignored. For example, if
			// segment 3 is reported twice, only the first report moves the camera.
			if (state == IOutdoorQuestBinder.SegmentState.ACTIVE &&
					mLastActiveSegment != segment.getNumber()) {
				mLastActiveSegment = segment.getNumber();
				final OutdoorQuestPlaybackMapFragment mapFragment = (OutdoorQuestPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
				// Map or TA preview states (4 to 7): the progress drawer is half expanded first,
				// and the camera moves once it reaches HALF_EXPANDED. TA details (8): the camera
				// waits until that drawer collapses. Any other state moves the camera immediately.
				switch (mUiState) {
					case 4:
					case 5:
					case 6:
					case 7:
						showProgressHalfExpanded();
						if (mapFragment != null) {
							// A one-shot listener that removes itself after firing, so later
							// drawer changes do not move the camera again.
							mQuestProgressBehaviour.registerDrawerStateChangeListener(new DrawerBehaviour.IDrawerStateChangeListener() {
								@Override
								public void onDrawerStateChange(DrawerBehaviour behaviour, View container, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
									if (newState == DrawerBehaviour.State.HALF_EXPANDED) {
										mapFragment.moveCameraToAllVisibleLocations();
										mQuestProgressBehaviour.unregisterDrawerStateChangeListener(this);
									}
								}
							});
						}
						break;
					// Only the stable state 8 waits. The transitional state 9 falls to the default
					// branch and moves the camera right away.
					case 8:
						if (mapFragment != null) {
							mTaDetailsBehaviour.registerDrawerStateChangeListener(new DrawerBehaviour.IDrawerStateChangeListener() {
								@Override
								public void onDrawerStateChange(DrawerBehaviour behaviour, View container, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
									if (newState == DrawerBehaviour.State.COLLAPSED) {
										mapFragment.moveCameraToAllVisibleLocations();
										mTaDetailsBehaviour.unregisterDrawerStateChangeListener(this);
									}
								}
							});
						}
						break;
					default:
						if (mapFragment != null) {
							mapFragment.moveCameraToAllVisibleLocations();
						}
						break;
				}
			}
		}
	};
	private SegmentMainActionHandler		mSegmentActionHandler;
	private boolean							mIsLocationServiceDialogShown;
	private boolean							mIsLocationPermissionServiceDialogShown;
	private QuestPlaybackListener			mQuestPlaybackListener;
	private String							mPreviewedUUID;
	private String							mFullyOpenedUUID;
	/**
	 * Shared click listener for the back, menu, title, quit, skip and status views. Each view gets
	 * it through setOnClickListener in onCreateView, initViewAfterCreation or setupMainToolbar.
	 */
	private View.OnClickListener			mClickListener					= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.quest_progress_back:
				case R.id.quest_progress_toolbar_back:
				case R.id.outdoor_quest_playback_back_button:
					StatisticHelper.onNavigation(getContext(), "Up");
					onBackPressed();
					break;
				case R.id.quest_progress_menu:
					showMoreOption(v);
					break;
				case R.id.outdoor_quest_playback_main_toolbar_title:
					if (mQuestPlaybackListener != null) {
						mQuestPlaybackListener.resumeSinglePlayback();
					}
					break;
				case R.id.quest_progress_toolbar_quit:
					StatisticHelper.onNavigation(getContext(), "Up");
					showStopQuestConfirmationDialogOrQuit();
					break;
				// Skipping stops this fragment's audio and then behaves like a back press, which
				// usually returns to the previous UI state.
				case R.id.outdoor_quest_playback_skip_button:
					if (mAudioController != null) {
						mAudioController.stopAudio();
					}
					onBackPressed();
					break;
				case R.id.outdoor_quest_playback_toolbar_status:
					onNowPlayingButtonClick();
					break;
			}
		}
	};
	/**
	 * Binder notifications about score events. Each callback returns 1 and may show a toast when
	 * the fragment is attached and resumed, and returns 0 otherwise without showing anything.
	 */
	private IOutdoorQuestBinder.IOutdoorQuestPlaybackNotificationsListener mPlaybackNotificationsListener =
	        new IOutdoorQuestBinder.IOutdoorQuestPlaybackNotificationsListener() {

                @Override
                public int onOpenSegmentNotification(IOutdoorQuestBinder binder, int score) {
                    Context context = getActivity();
                    if (context != null && isResumed()) {
                        String message = context.getString(R.string.toast_outdoor_quest_segment_open_fg);
                        showScoreUpdateToast(message);
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int onAnswerQuizNotification(IOutdoorQuestBinder binder, int score) {
                    Context context = getActivity();
                    if (context != null && isResumed()) {
                        String message = context.getString(R.string.toast_outdoor_quest_answer_quiz_fg);
                        showScoreUpdateToast(message);
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int onQuizAnsweredNotification(IOutdoorQuestBinder binder, int score) {
                    Context context = getActivity();
                    if (context != null && isResumed()) {
                        // A quiz answered with a score of 0 shows no toast, but it still returns 1
                        // because the fragment is in the foreground.
                        if (score > 0) {
                            String message = context.getString(R.string.toast_outdoor_quest_quiz_answered_fg, Integer.toString(score));
                            showScoreUpdateToast(message);
                        }
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int onVisitTANotification(IOutdoorQuestBinder binder, int score, String title) {
                    Context context = getActivity();
                    if (context != null && isResumed()) {
                        String message = context.getString(R.string.toast_outdoor_quest_ta_visited_fg, Integer.toString(score));
                        showScoreUpdateToast(message);
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int onHiddenTADiscoveredNotification(IOutdoorQuestBinder binder, int score, String title) {
                    Context context = getActivity();
                    if (context != null && isResumed()) {
                        String message = context.getString(R.string.toast_outdoor_quest_ta_visited_fg, Integer.toString(score));
                        showScoreUpdateToast(message);
                        return 1;
                    } else {
                        return 0;
                    }
                }

                // Completion itself shows no toast here. The results are opened by
                // SegmentMainActionHandler.onQuestComplete.
                @Override
                public int onQuestCompletedNotification(IOutdoorQuestBinder binder, int score) {
                    if (getActivity() != null && isResumed()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };
	/**
	 * Tapping the progress drawer steps it one level up: COLLAPSED to HALF_EXPANDED, then
	 * HALF_EXPANDED to EXPANDED. Any other state returns null.
	 */
	private DrawerBehaviour.OnSingleTapUpHandler mProgressDrawerTapHandler = new DrawerBehaviour.OnSingleTapUpHandler() {
		@Override
		public DrawerBehaviour.State onSingleTapUp(View view, DrawerBehaviour.State oldState) {
			switch (oldState) {
				case COLLAPSED:
					return DrawerBehaviour.State.HALF_EXPANDED;
				case HALF_EXPANDED:
					return DrawerBehaviour.State.EXPANDED;
				default:
					return null;
			}
		}
	};

	/**
	 * Builds the fragment with the content URI and mock-location flag in its arguments. The
	 * offline map path is added only when it is non-null, so the later getString for that key
	 * returns null when no offline map exists.
	 */
	public static OutdoorQuestPlaybackFragment getInstance(String playbackUri, boolean useMockLocation, String offlineMapUri) {
		OutdoorQuestPlaybackFragment fragment = new OutdoorQuestPlaybackFragment();
		Bundle args = new Bundle();
		args.putString("travel.opas.client.extra.EXTRA_CONTENT_URI", playbackUri);
		args.putBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, useMockLocation);
		if (offlineMapUri != null) {
			args.putString(BaseMapDataRootFragment.OFFLINE_MAP_PATH_EXTRA, offlineMapUri);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The notifications listener is registered for the fragment's whole life and removed in
		// onDestroy. When the service is not connected yet, registration waits for the one-time
		// connection callback, which does nothing if mQuestActivity is null by then.
		if (getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if (mQuestActivity == null) {
                        return;
                    }
                    getPlaybackBinder().registerQuestNotificationsListener(mPlaybackNotificationsListener);
                }
            });
		} else {
			getPlaybackBinder().registerQuestNotificationsListener(mPlaybackNotificationsListener);
		}
		mOfflineMapUri = getArguments().getString(BaseMapDataRootFragment.OFFLINE_MAP_PATH_EXTRA);
		// After recreation, the user's last online/offline choice wins. On a first start, the
		// offline map is used only when a path was passed in.
		mUseOfflineMap = savedInstanceState != null ? savedInstanceState.getBoolean(SAVED_STATE_FIELD_OFFLINE_MAP) : mOfflineMapUri != null;
		// The dialog flags survive recreation so the location dialogs are not shown again after a
		// rotation.
		mIsLocationServiceDialogShown = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_STATE_LOCATION_SERVICE_DIALOG_SHOWN, false);
		mIsLocationPermissionServiceDialogShown = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_STATE_LOCATION_PERMISSION_DIALOG_SHOWN, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_outdoor_quest_playback, container, false);
		// Restores which objects were already reported as previewed or fully opened, so
		// onOpenObjectDetails does not report them again after recreation.
		mPreviewedUUID = savedInstanceState != null ? savedInstanceState.getString(SAVED_STATE_PREVIEWED_UUID) : null;
		mFullyOpenedUUID = savedInstanceState != null ? savedInstanceState.getString(SAVED_STATE_FULLY_OPENED_UUID) : null;
		mCoordinator = (CoordinatorLayout) view.findViewById(R.id.outdoor_quest_playback_coordinator);
		Resources res = container.getResources();
		int questDetailsCollapsed = res.getDimensionPixelSize(R.dimen.outdoor_quest_ta_details_collapsed_height);
		int actionBarSize = getActionBarSize();
		int detailsIconHeight = getDetailsIconHeight();
		// Arithmetic only: with a collapsed height of 200 px, an action bar of 168 px and a 1080
		// px wide screen (icon height 720), hydden = -200 + (168 - 720) = -752 and
		// coordinatorBottom = -200. Both are passed to the quest and TA details drawers.
		int hydden = -questDetailsCollapsed + (actionBarSize - detailsIconHeight);
		int coordinatorBottom = -questDetailsCollapsed;
		mMyLocationButton = (FloatingActionButton) view.findViewById(R.id.my_location_button);
		mMyLocationButtonController = new MyLocationButtonController(getResources());
		mActionButton = (CircleAudioWidget) view.findViewById(R.id.outdoor_quest_playback_fab);
		mFabBehavior = new FABBehavior();
		mFabBehavior.attach(mActionButton);
		FloatingActionButton skipButton = (FloatingActionButton) view.findViewById(R.id.outdoor_quest_playback_skip_button);
		skipButton.setOnClickListener(mClickListener);
		mSkipBehaviour = new FABBehavior();
		mSkipBehaviour.attach(skipButton);
		// Ties skip-button visibility to the audio widget's state through
		// mAudioWiStateChangeListener.
		mActionButton.addStateChangeListener(mAudioWiStateChangeListener);

		mQuestDetailsContainer = (FrameLayout) view.findViewById(R.id.quest_details_container);
		// set initial behaviour of quest details, they can appear from any state
		mQuestDetailsBehaviour = new DrawerBehaviour("quest_details", questDetailsCollapsed, coordinatorBottom,
				-1, hydden);
		mQuestDetailsBehaviour.attach(mQuestDetailsContainer);
		// Quest details start hidden and appear only when setState(10) is requested from the
		// overflow menu.
		mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, false);
		mQuestDetailsBehaviour.registerDrawerStateChangeListener(this);
		// initialise TA details behaviour
		mTaDetailsContainer = (FrameLayout) view.findViewById(R.id.ta_details_container);
		mTaDetailsBehaviour = new DrawerBehaviour("ta_details", questDetailsCollapsed, coordinatorBottom,
				-1, hydden);
		// The action and skip buttons listen to the TA details drawer so they move with it. They
		// are unregistered again in onDestroyView.
		mTaDetailsBehaviour.registerDrawerStateChangeListener(mFabBehavior);
		mTaDetailsBehaviour.registerDrawerStateChangeListener(mSkipBehaviour);
		mTaDetailsBehaviour.attach(mTaDetailsContainer);
		mTaDetailsBehaviour.hide(mCoordinator, mTaDetailsContainer, false);
		mTaDetailsBehaviour.registerDrawerStateChangeListener(this);
		mTaDetailsToolbarShadow = view.findViewById(R.id.ta_details_container_toolbar_shadow);
		// Initialize progress behaviour
		mQuestProgressContainer = (LinearLayout) view.findViewById(R.id.quest_progress_drawer);
		mQuestProgressBehaviour = new DrawerBehaviour("quest_progress",
				res.getDimensionPixelSize(R.dimen.outdoor_quest_progress_drawer_collapsed_height_with_shadow), -1,
				res.getDimensionPixelSize(R.dimen.outdoor_quest_progress_half_expanded_height), 0);
		mQuestProgressBehaviour.attach(mQuestProgressContainer);
		// The progress drawer starts half expanded without animation, which corresponds to the
		// initial mUiState of 2.
		mQuestProgressBehaviour.halfExpand(mCoordinator, mQuestProgressContainer, false);
		mQuestProgressBehaviour.registerDrawerStateChangeListener(this);
		mQuestProgressBehaviour.setOnSingleTapUpHandler(mProgressDrawerTapHandler);
		mQuestResultsContainer = (FrameLayout) view.findViewById(R.id.outdoor_quest_results_container);
		// The results drawer is registered like the others and starts hidden until
		// showQuestResults expands it.
		mQuestResultsBehaviour = new DrawerBehaviour("quest_results", -1, -1, -1, 0);
		mQuestResultsBehaviour.attach(mQuestResultsContainer);
		mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, false);
		mQuestResultsBehaviour.registerDrawerStateChangeListener(this);
		// Initialize details ta toolbar
		mDetailsToolbar = (Toolbar) view.findViewById(R.id.ta_details_toolbar);
		// The TA details toolbar gets a bright blue background made fully transparent.
		// setTAActionBarBackgroundShown later switches the alpha between 0 and 255.
		mDetailsToolbar.setBackground(new ColorDrawable(res.getColor(R.color.bright_blue)));
		mDetailsToolbar.getBackground().setAlpha(0);
		mDetailsToolbarController = new VisibilityController<>(mDetailsToolbar);
		mDetailsToolbarController.addVisibilityChangeListener(this);
		mDetailsToolbarController.hide(false, false);
		// add title controller to keep tracking title visibility
		mDetailsTitleController = new VisibilityController<>((TextView) mDetailsToolbar.findViewById(R.id.ta_details_toolbar_title),
				0.0F, 1.0F, VisibilityController.State.HIDDEN);
		mDetailsTitleController.hide(false, false);
		mDetailsToolbar.getMenu().add(Menu.NONE, R.id.outdoor_quest_directions, Menu.CATEGORY_SECONDARY, R.string.action_directions)
				.setIcon(R.drawable.ic_directions_white)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						IMTGObject taObject = null;
						// The directions target depends on the stable UI state: 10 uses the quest
						// object itself and 8 uses the selected TA. Any other state, including the
						// transitions 9 and 11, leaves taObject null, and the click does nothing
						// except return true.
						switch (mUiState) {
							case 10:
								taObject = getPlaybackBinder().getMtgObject();
								break;
							case 8:
								taObject = getPlaybackBinder().getChildObject(mSelectedUUID);
						}
						if (taObject != null) {
							ILocation location = taObject.getLocation();
							if (location != null) {
								DirectionsUtils.showDirections(getContext(), location);
							}
						}
						return true;
					}
				})
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_ALWAYS);
		// restore title if any
		if (savedInstanceState != null) {
			// The title text is saved separately in onSaveInstanceState because it is set from
			// code and not through the layout.
			mDetailsTitleController.getView().setText(savedInstanceState.getString(SAVED_STATE_DETAILS_TITLE));
		}
		// Initialize progress toolbar;
		mProgressToolbar =(Toolbar) view.findViewById(R.id.quest_progress_toolbar);
		mProgressToolbar.findViewById(R.id.quest_progress_toolbar_back).setOnClickListener(mClickListener);
		mProgressToolbarScoreView = (TextView) mProgressToolbar.findViewById(R.id.outdoor_quest_progress_status);
		ToolbarBehaviour progressToolbarBehaviour = new ToolbarBehaviour(0,
				new int[] {R.id.quest_progress_drawer},
				res.getDimensionPixelSize(R.dimen.action_bar_size) / 4, false, false);
		progressToolbarBehaviour.attach(mProgressToolbar);
		// find main fab to keep it in right position
		mMainFAB = (FloatingActionButton) view.findViewById(R.id.outdoor_quest_main_fab);
		mMainFabBehaviour = new MainFABBehaviour(R.id.quest_progress_drawer, mQuestProgressBehaviour);
		mMainFabBehaviour.attach(mMainFAB);
		// attach fragment to the containers if any
		FragmentManager childFm = getChildFragmentManager();
		FragmentTransaction transaction = childFm.beginTransaction();
		// Each child fragment is added only when its container is empty. After recreation the
		// fragment manager has already restored the children, and adding them again would create
		// duplicates.
		if (childFm.findFragmentById(R.id.map_container) == null) {
			OutdoorQuestPlaybackMapFragment fragment = OutdoorQuestPlaybackMapFragment.getInstance(getArguments().getBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, false),
					mUseOfflineMap ? mOfflineMapUri : null, null, null);
			transaction.add(R.id.map_container, fragment);
		}
		if (childFm.findFragmentById(R.id.quest_details_container) == null) {
			transaction.add(R.id.quest_details_container, OutdoorQuestPlaybackDetailsFragment.getInstance(true));
		}
		if (childFm.findFragmentById(R.id.quest_progress_drawer_content_container) == null) {
			transaction.add(R.id.quest_progress_drawer_content_container, OutdoorQuestPlaybackProgressFragment.getInstance());
		}
		if (childFm.findFragmentById(R.id.ta_details_container) == null) {
			transaction.add(R.id.ta_details_container, OutdoorQuestPlaybackDetailsFragment.getInstance(false));
		}
		if (childFm.findFragmentById(R.id.outdoor_quest_results_container) == null) {
			transaction.add(R.id.outdoor_quest_results_container, OutdoorQuestResultsFragment.getInstance());
		}
		// A transaction with nothing added is not committed.
		if (!transaction.isEmpty()) {
			transaction.commit();
		}
		// The my-location button is repositioned whenever the action button behaviour reports
		// dependency changes. This is undone in onDestroyView.
		registerBehaviourListener("action_button", mMyLocationButtonController);
		return view;
	}

	@Override
	public void onStart() {
		// Registers the segments listener and refreshes scores, toolbars and the main FAB before
		// super.onStart. When the service is not connected yet, this work is deferred until the
		// connection arrives.
		if (getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if (mQuestActivity == null) {
                        return;
                    }
                    updateAfterStart();
                }
            });
		} else {
			updateAfterStart();
		}
		super.onStart();
		StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_quest);
	}

	/**
	 * Registers the segments listener, which onStop unregisters, and redraws the score and
	 * completion-dependent UI from the binder's current values. The offset passed as 0 is not used
	 * by updateScores.
	 */
	private void updateAfterStart() {
		getPlaybackBinder().registerQuestSegmentsListener(mQuestSegmentsListener);
		updateScores(getPlaybackBinder().getScores(), 0, getPlaybackBinder().getScoresMultiplier());
		updateToolbars(getPlaybackBinder().isComplete());
		updateMainFab(getPlaybackBinder().isComplete());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The binder is read once here. The location checks below run only when it was already
		// connected at resume time, so a deferred connection skips them for this resume.
		IOutdoorQuestBinder binder = getPlaybackBinder();
		if (binder == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if (mQuestActivity == null) {
                        return;
                    }
                    updateAfterResume();
                }
            });
		} else {
			updateAfterResume();
		}
		// The location-service check runs only after checkLocationPermission reports that no
		// permission dialog or request is in progress.
		if (binder != null) {
            if (checkLocationPermission()) {
                checkLocationService();
            }
        } else {
		    Log.w(LOG_TAG, "onResume: do not check location service/permission as binder is null, ");
        }
	}

	private void checkLocationService() {
		FragmentManager fm = getFragmentManager();
		// The location-service dialog is shown at most once per flag reset. It is skipped when
		// location is available, when mock locations are enabled, or when a dialog with the same
		// tag is already present.
		if (!mIsLocationServiceDialogShown &&
				!LocationProvider.isLocationAvailable(getActivity().getApplicationContext()) &&
				!PreferencesHelper.getInstance(getActivity()).isMockLocationsEnabled() &&
				fm.findFragmentByTag("location_not_available_dialog") == null) {
			Log.i(LOG_TAG, "checkLocationService(): Show no device location service dialog");
			mIsLocationServiceDialogShown = true;
			new LocationNotAvailableDialog().show(getFragmentManager(), "location_not_available_dialog");
		}
	}

	/**
	 * Returns true when permission is granted or when the permission flow already ran once for
	 * this flag. Returns false after starting a system permission request or showing the settings
	 * rationale dialog, and in that case the caller skips the location-service check.
	 */
	protected boolean checkLocationPermission() {
        if (!PermissionsUtils.isLocationPermissionGranted(getContext())) {
            Log.w(LOG_TAG, "checkLocationPermission: Location permission not granted.");
			if (!mIsLocationPermissionServiceDialogShown) {
				mIsLocationPermissionServiceDialogShown = true;
				// Cleared so that the location-service dialog may appear again once the permission
				// is resolved.
				mIsLocationServiceDialogShown = false;
				// The system request is made on the very first request or when Android says a
				// rationale should be shown. Otherwise the user is sent to a settings dialog,
				// shown only if one with the same tag is not already open.
				if (shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission()) ||
						PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest()) {
					Log.w(LOG_TAG, "checkLocationPermission: Request location permission.");
					StatisticHelper.onLocationPermissionRequest(getActivity());
					// The request code must match the one checked in onRequestPermissionsResult,
					// or the result falls through to super.
					requestPermissions(new String[]{PermissionsUtils.locationPermission()}, 4849);
					return false;
				} else {
					Log.w(LOG_TAG, "checkLocationPermission: Show rationale settings dialog.");
					FragmentManager manager = getActivity().getSupportFragmentManager();
					if (manager.findFragmentByTag("location_permission_dialog") == null) {
						LocationPermissionDialogFragmentNoAction.getInstance().show(manager, "location_permission_dialog");
					}
					return false;
				}
			} else {
				// permission dialog is already shown
				Log.w(LOG_TAG, "checkLocationPermission: Already shown");
			}
		}
		return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which can happen when the request is interrupted, is handed to
        // super. The grant state is then re-read from the system instead of taken from
        // grantResults.
        if ((requestCode == 4849 || requestCode == 4850) && grantResults.length > 0) {
            boolean granted = PermissionsUtils.isLocationPermissionGranted(getContext());
            PreferencesHelper preferences = PreferencesHelper.getInstance(getContext());
            preferences.setCanRequestLocationPermission(granted);
            preferences.setFirstLocationPermissionRequest(false);
            if (!granted) {
                Log.w(LOG_TAG, "onRequestPermissionsResult: Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
                // On denial the location-service dialog is suppressed, because location cannot be
                // used anyway. On grant it is allowed again on the next check.
                mIsLocationServiceDialogShown = true;
            } else {
                Log.i(LOG_TAG, "onRequestPermissionsResult: Location permission was granted.");
                StatisticHelper.onLocationPermissionGranted(getActivity());
                mIsLocationServiceDialogShown = false;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the now-playing button and listeners from the current single playback and
     * registers mSegmentActionHandler for segment, quest and group events until onPause. It relies
     * on initViewAfterCreation having already created mSegmentActionHandler.
     */
    private void updateAfterResume() {
		ISinglePlaybackBinder singleBinder = getPlaybackBinder().getCurrentSinglePlaybackBinder();
		updateNowPlayingButton(singleBinder);
		if (singleBinder != null) {
			notifyNowPlayingChanged(singleBinder.getDescriptor());
		}
		getPlaybackBinder().registerQuestSegmentsListener(mSegmentActionHandler);
		getPlaybackBinder().registerQuestPlaybackListener(mSegmentActionHandler);
		getPlaybackBinder().registerGroupPlaybackListener(mSegmentActionHandler);
		getPlaybackBinder().cancelNotifications();
	}

	/**
	 * Mirrors updateAfterResume. The null check covers a pause that happens before the service
	 * connects.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (getPlaybackBinder() !=  null) {
			getPlaybackBinder().unregisterQuestPlaybackListener(mSegmentActionHandler);
			getPlaybackBinder().unregisterQuestSegmentsListener(mSegmentActionHandler);
			getPlaybackBinder().unregisterGroupPlaybackListener(mSegmentActionHandler);
		}
	}

	/**
	 * Mirrors updateAfterStart, the only place the segments listener is registered.
	 */
	@Override
	public void onStop() {
		Log.i(LOG_TAG, "onStop()");
		if (getPlaybackBinder() !=  null) {
			getPlaybackBinder().unregisterQuestSegmentsListener(mQuestSegmentsListener);
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if (mQuestActivity == null) {
                        return;
                    }
                    initViewAfterCreation(view, savedInstanceState);
                }
            });
		} else {
			initViewAfterCreation(view, savedInstanceState);
		}
	}

	/**
	 * Sets up the main toolbar, refreshes scores and completion UI, creates mSegmentActionHandler
	 * with the saved tokens, and registers the quest playback and playback-state listeners that
	 * onDestroyView removes.
	 */
	private void initViewAfterCreation(final View view, final Bundle savedInstanceState) {
		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.outdoor_quest_playback_toolbar);
		setupMainToolbar(toolbar);
		// Work that needs the measured toolbar height waits for the first layout pass. The toolbar
		// height becomes the fixed top map padding used by DrawerStateController.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // init additional behaviours
                mDrawerStateController = new DrawerStateController(toolbar.getHeight());
                mQuestProgressBehaviour.registerDrawerStateChangeListener(mDrawerStateController);
                mTaDetailsBehaviour.registerDrawerStateChangeListener(mDrawerStateController);
                // The main toolbar's behaviour threshold is the top of the half-expanded progress
                // drawer.
                mMainToolbarBehaviour.setBehaviourThreshold(mQuestProgressBehaviour.getHalfExpandedTop());
                updateMapTopBottomPadding();
                // Removed after the first call, so the controllers are created only once per view.
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view.findViewById(R.id.outdoor_quest_playback_back_button).setOnClickListener(mClickListener);
            }
        });
		updateScores(getPlaybackBinder().getScores(), 0, getPlaybackBinder().getScoresMultiplier());
		updateToolbars(getPlaybackBinder().isComplete());
		updateMainFab(getPlaybackBinder().isComplete());
		// The handler reads the quest-complete and segment-change tokens from the saved bundle.
		// These decide later whether an event is new enough to open results or the progress
		// drawer.
		mSegmentActionHandler = new SegmentMainActionHandler(mMainFAB, savedInstanceState);
		mQuestPlaybackListener = new QuestPlaybackListener(getPlaybackBinder());
		getPlaybackBinder().registerQuestPlaybackListener(mQuestPlaybackListener);
		getPlaybackBinder().registerOnPlaybackChangeStateListener(this);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if (mQuestActivity == null) {
                        return;
                    }
                    updateAfterViewStateRestored(savedInstanceState);
                    mQuestActivity.processLaunchPinSelect();
                }
            });
		} else {
			updateAfterViewStateRestored(savedInstanceState);
		}
	}

	/**
	 * Restores the back stack, the last active segment, the selection and the UI state, in that
	 * order. With no saved state at all, setState(mUiState) is still called, but it returns early
	 * because the state has not changed.
	 */
	private void updateAfterViewStateRestored(Bundle savedInstanceState) {
		// A null framework bundle falls back to the one captured by the last onSaveInstanceState,
		// so the UI state survives a view being destroyed and recreated.
		Bundle savedInstanceStateInternal = savedInstanceState == null ? mInternalSavedStateInstance : savedInstanceState;
		if (savedInstanceStateInternal != null) {
			if (savedInstanceStateInternal.containsKey(SAVED_STATE_FIELD_BACKSTACK)) {
				mStateBackStack = new Stack<>();
				ArrayList<Integer> backStack = savedInstanceStateInternal.getIntegerArrayList(SAVED_STATE_FIELD_BACKSTACK);
				mStateBackStack.addAll(backStack);
			}
			mLastActiveSegment = savedInstanceStateInternal.getInt(SAVED_STATE_LAST_ACTIVE_SEGMENT, -1);
			// The selection is restored before the UI state, so a TA preview or details state
			// finds its object already selected.
			onTaSelected(savedInstanceStateInternal.getString(SAVED_STATE_FIELD_SELECTED_UUID), false);
			setState(savedInstanceStateInternal.getInt(SAVED_STATE_FIELD_UI_STATE), false);
		} else {
			setState(mUiState, false);
		}
		// Cleared so that a later restore with no bundle starts from the current state instead of
		// a stale snapshot.
		mInternalSavedStateInstance = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_STATE_FIELD_UI_STATE, mUiState);
		outState.putBoolean(SAVED_STATE_FIELD_OFFLINE_MAP, mUseOfflineMap);
		// The back stack is written only when non-empty. The restore path checks containsKey, so
		// an absent key leaves the current stack unchanged.
		if (!mStateBackStack.isEmpty()) {
			ArrayList<Integer> backStack = new ArrayList<>(mStateBackStack);
			outState.putIntegerArrayList(SAVED_STATE_FIELD_BACKSTACK, backStack);
		}
		outState.putString(SAVED_STATE_FIELD_SELECTED_UUID, mSelectedUUID);
		outState.putInt(SAVED_STATE_LAST_ACTIVE_SEGMENT, mLastActiveSegment);
		outState.putBoolean(SAVED_STATE_LOCATION_SERVICE_DIALOG_SHOWN, mIsLocationServiceDialogShown);
		outState.putBoolean(SAVED_STATE_LOCATION_PERMISSION_DIALOG_SHOWN, mIsLocationPermissionServiceDialogShown);
		outState.putString(SAVED_STATE_FULLY_OPENED_UUID, mFullyOpenedUUID);
		outState.putString(SAVED_STATE_PREVIEWED_UUID, mPreviewedUUID);
		CharSequence textTitle = mDetailsTitleController.getView().getText();
		outState.putString(SAVED_STATE_DETAILS_TITLE, textTitle != null ? textTitle.toString() : null);
		if (mSegmentActionHandler != null) {
			mSegmentActionHandler.toBundle(outState);
		}
		// Kept as the fallback used by updateAfterViewStateRestored.
		mInternalSavedStateInstance = outState;
	}

	/**
	 * The TA details toolbar stays INVISIBLE while hidden, so it keeps its layout space, and
	 * becomes VISIBLE otherwise.
	 */
	@Override
	public void onVisibilityChangeListener(View view, VisibilityController.State state) {
		if (view == mDetailsToolbar) {
			if (state == VisibilityController.State.HIDDEN) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Unregisters everything registered on views or behaviours during view creation. The null
	 * check on mQuestPlaybackListener covers a view destroyed before the binder connected.
	 */
	@Override
	public void onDestroyView() {
		Log.i(LOG_TAG, "onDestroyView()");
		if (mQuestPlaybackListener != null) {
			getPlaybackBinder().unregisterQuestPlaybackListener(mQuestPlaybackListener);
			getPlaybackBinder().unregisterOnPlaybackChangeStateListener(this);
			mQuestPlaybackListener.destroy();
			mQuestPlaybackListener = null;
		}
		mQuestProgressBehaviour.unregisterDrawerStateChangeListener(this);
		mTaDetailsBehaviour.unregisterDrawerStateChangeListener(this);
		mQuestDetailsBehaviour.unregisterDrawerStateChangeListener(this);
		mQuestProgressBehaviour.unregisterDrawerStateChangeListener(mDrawerStateController);
		mTaDetailsBehaviour.unregisterDrawerStateChangeListener(mDrawerStateController);
		mTaDetailsBehaviour.unregisterDrawerStateChangeListener(mFabBehavior);
		mTaDetailsBehaviour.unregisterDrawerStateChangeListener(mSkipBehaviour);
		unregisterBehaviourListener("action_button", mMyLocationButtonController);
		mMainFabBehaviour.detach();
		// Cleared so that the next onTaSelected after recreation rebuilds the audio controller
		// even for the same object.
		mSelectedUUID = null;
		mNowPlayingButton = null;
		mProgressToolbarScoreView = null;
		if (mAudioController != null) {
			mAudioController.destroy();
			mAudioController = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result for request code 222 stops the quest through the activity.
		if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
			if (mQuestActivity != null) {
				mQuestActivity.stopQuest();
			}
		}
	}

	/**
	 * Removes the notifications listener registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "On destroy");
		super.onDestroy();
		if (getPlaybackBinder() != null) {
			getPlaybackBinder().unregisterQuestNotificationsListener(mPlaybackNotificationsListener);
		}
		mSegmentActionHandler = null;
	}

	/**
	 * Configures the action button for the selected object from its first content. If it has
	 * audio, a new AudioController drives the widget. Otherwise, if it has video, a click launches
	 * the video. Otherwise a click half expands the TA details. A null UUID or a missing binder
	 * only destroys the previous controller.
	 */
	private void initAudioController(final String objectUuid) {
		if (mAudioController != null) {
			// release old instance if any
			mAudioController.destroy();
		}
		IPlaybackGroupBinder binder = getPlaybackBinder();
		if (objectUuid != null && binder != null) {
			final IMTGObject mtgObject = binder.getChildObject(objectUuid);
			final IContent content = mtgObject.getFirstContent();
			if (content.getFirstAudio() != null) {
				mActionButton.init();
				if(mAudioController != null){
					mAudioController.destroy();
					mAudioController = null;
				}
				mAudioController = new AudioController(getActivity(), mActionButton, mtgObject, content.getLanguage(), null, null,
						false, getPlaybackBinder().getMtgObject());
			} else if (content.getFirstVideo() != null) {
				mActionButton.setImageResource(R.drawable.ic_quests_video);
				mActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IMedia video = content.getFirstVideo();
						// Playback starts only when the video has a URI or network loading is
						// allowed.
						if (video.getUri() != null || Tankers.mInstance.isNetworkLoadingAllowed()) {
							VideoHelper.launchVideo(getActivity(), mtgObject, content, video, getPlaybackBinder().getMtgObject().getUuid());
						}
					}
				});
			} else {
				mActionButton.setImageResource(R.drawable.ic_quests_float_button_details);
				mActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTaDetailsBehaviour.halfExpand(mCoordinator, mTaDetailsContainer, true);
					}
				});
			}
		}
	}

	/**
	 * Fills the main toolbar with the quest title and click handlers and attaches a
	 * ToolbarBehaviour that depends on the progress, TA details and quest details containers. The
	 * toolbar starts in the PLAYING state until completion or playback events change it.
	 */
	private void setupMainToolbar(Toolbar toolbar) {
		// set title
		IContent content = getPlaybackBinder().getMtgObject().getFirstContent();
		((TextView) toolbar.findViewById(R.id.outdoor_quest_playback_main_toolbar_title)).setText(content.getTitle());
		mNowPlayingButton = toolbar.findViewById(R.id.outdoor_quest_playback_toolbar_status);
		mNowPlayingButton.setOnClickListener(mClickListener);
		// add overflow menu
		toolbar.findViewById(R.id.quest_progress_menu).setOnClickListener(mClickListener);
		// the title resumes the current single playback
		View button = toolbar.findViewById(R.id.outdoor_quest_playback_main_toolbar_title);
		button.setOnClickListener(mClickListener);
		// add up button listener
		toolbar.findViewById(R.id.quest_progress_toolbar_quit).setOnClickListener(mClickListener);
		mMainToolbar = (OutdoorPlaybackToolbar) toolbar;
		//register behaviour listener to properly show/hide toolbar
		mMainToolbarBehaviour = new ToolbarBehaviour(1,
				new int[]{R.id.quest_progress_drawer, R.id.ta_details_container, R.id.quest_details_container},
				getResources().getDimensionPixelSize(R.dimen.outdoor_quest_part_info_map_height), true, true);
		mMainToolbarBehaviour.attach(toolbar);
		mMainToolbarBehaviour.setAnimationDuration(150);
		mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
	}

	public void showStopQuestConfirmationDialogOrQuit() {
		mQuestActivity.stopQuest();
	}

	/**
	 * Moves the screen to a UI state by driving the drawer that owns it and hiding the others.
	 * mUiState itself changes only through onNewState, which the drawers trigger as they move.
	 */
	private void setState(int state, boolean animate) {
		// A request whose stable form equals the current one is ignored, including a transition
		// that is already under way. For example, setState(2) while mUiState is 3 returns without
		// doing anything.
		if (getTargetState(mUiState) == getTargetState(state)) {
			return;
		}
		switch (state) {
			case 0:
			case 1:
				// When the drawer is already in the wanted state, it will report no transition, so
				// onNewState is called directly to keep mUiState and the back stack in step.
				if (mQuestProgressBehaviour.getState() == DrawerBehaviour.State.EXPANDED) {
					onNewState(0);
				} else {
					mQuestProgressBehaviour.expand(mCoordinator, mQuestProgressContainer, animate);
				}
				mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, animate);
				mTaDetailsBehaviour.hide(mCoordinator, mTaDetailsContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mQuestProgressContainer);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 2:
			case 3:
				// Leaving for the progress drawer drops the selection, so the map and TA details
				// no longer show an object.
				onTaSelected(null, false);
				if (mQuestProgressBehaviour.getState() == DrawerBehaviour.State.HALF_EXPANDED) {
					onNewState(2);
				} else {
					mQuestProgressBehaviour.halfExpand(mCoordinator, mQuestProgressContainer, animate);
				}
				mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, animate);
				mTaDetailsBehaviour.hide(mCoordinator, mTaDetailsContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mQuestProgressContainer);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 4:
			case 5:
				onTaSelected(null, false);
				if (mQuestProgressBehaviour.getState() == DrawerBehaviour.State.COLLAPSED) {
					onNewState(4);
				} else {
					mQuestProgressBehaviour.collapse(mCoordinator, mQuestProgressContainer, animate);
				}
				mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, animate);
				mTaDetailsBehaviour.hide(mCoordinator, mTaDetailsContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mQuestProgressContainer);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 6:
			case 7:
				if (mTaDetailsBehaviour.getState() == DrawerBehaviour.State.COLLAPSED) {
					onNewState(6);
				} else {
					mTaDetailsBehaviour.collapse(mCoordinator, mTaDetailsContainer, animate);
				}
				mQuestProgressBehaviour.hide(mCoordinator, mQuestProgressContainer, animate);
				mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mTaDetailsContainer);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 8:
			case 9:
				if (mTaDetailsBehaviour.getState() == DrawerBehaviour.State.HALF_EXPANDED ||
						mTaDetailsBehaviour.getState() == DrawerBehaviour.State.EXPANDED) {
					onNewState(8);
				} else {
					mTaDetailsBehaviour.halfExpand(mCoordinator, mTaDetailsContainer, animate);
				}
				mQuestProgressBehaviour.hide(mCoordinator, mQuestProgressContainer, animate);
				mQuestDetailsBehaviour.hide(mCoordinator, mQuestDetailsContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mTaDetailsContainer);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 10:
			case 11:
				if (mQuestDetailsBehaviour.getState() == DrawerBehaviour.State.HALF_EXPANDED ||
						mQuestDetailsBehaviour.getState() == DrawerBehaviour.State.EXPANDED) {
					onNewState(10);
				} else {
					mQuestDetailsBehaviour.halfExpand(mCoordinator, mQuestDetailsContainer, animate);
				}
				mQuestProgressBehaviour.hide(mCoordinator, mQuestProgressContainer, animate);
				mMainToolbarBehaviour.setActiveDependency(mQuestDetailsContainer);
				mTaDetailsBehaviour.hide(mCoordinator, mTaDetailsContainer, animate);
				mQuestResultsBehaviour.hide(mCoordinator, mQuestResultsContainer, animate);
				break;
			case 12:
			case 13:
				// Results expand over the other drawers, which are left as they are.
				if (mQuestResultsBehaviour.getState() == DrawerBehaviour.State.EXPANDED) {
					onNewState(12);
				} else {
					mQuestResultsBehaviour.expand(mCoordinator, mQuestResultsContainer, animate);
				}
				break;
			default:
				// Any value outside 0 to 13, such as a corrupted saved state, throws.
				throw new IllegalStateException("Unexpected Ui state on restore " + mUiState);
		}
	}

	/**
	 * Child fragments may consume back presses first. Otherwise the previous UI state is restored
	 * from the back stack, and when the stack is empty the quest is stopped. It always returns
	 * true.
	 */
	@Override
	public boolean onBackPressed() {
		// process child fragments first
		for (Fragment child : getChildFragmentManager().getFragments()) {
			if (child instanceof AOutdoorQuestFragment) {
				if (((AOutdoorQuestFragment) child).onBackPressed()) {
					return true;
				}
			}
		}
		// otherwise return to the previous UI state or quit
		if (!popStateFromBackStack()) {
			showStopQuestConfirmationDialogOrQuit();
		}
		return true;
	}

	private void showMap() {
		setState(4, true);
	}

	private void showProgressHalfExpanded() {
		setState(2, true);
	}

	private void showTaDetailsCollapsed() {
		setState(6, true);
	}

	private void showQuestDetails() {
		setState(10, true);
	}

	private void showQuestResults() {
		setState(12, true);
	}

	private void moveCameraToAllVisibleLocations() {
		OutdoorQuestPlaybackMapFragment mapFragment = (OutdoorQuestPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
		if (mapFragment != null) {
			mapFragment.moveCameraToAllVisibleLocations();
		}
	}

	/**
	 * Selects an object, or clears the selection when objectUuid is null. Selection rebuilds the
	 * audio controller, updates the TA details fragment and highlights the object on the map,
	 * optionally focusing the camera on it.
	 */
	@Override
	public void onTaSelected(final String objectUuid, final boolean focus) {
		// keep track of the selected uuid
		if (objectUuid == null || !objectUuid.equals(mSelectedUUID)) {
			initAudioController(objectUuid);
			mSelectedUUID = objectUuid;
		}
		if (objectUuid != null) {
			OutdoorQuestPlaybackDetailsFragment itemDetails = (OutdoorQuestPlaybackDetailsFragment) getChildFragmentManager().findFragmentById(R.id.ta_details_container);
			if (itemDetails != null) {
				// The details fragment is told whether the TA drawer is collapsed. When it returns
				// true, the preview state 6 is requested.
				if (itemDetails.setSelectedTa(objectUuid, mTaDetailsBehaviour.getState() == DrawerBehaviour.State.COLLAPSED)) {
					showTaDetailsCollapsed();
				}
			}
		}
		OutdoorQuestPlaybackMapFragment mapFragment = (OutdoorQuestPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
		if (mapFragment != null) {
			mapFragment.setSelectedTa(objectUuid, focus);
		}
	}

	@Override
	public void onMapClicked(final boolean longClick) {
		onTaSelected(null, false);
		showMap();
	}

	@Override
	public void onShowObjective() {
		showProgressHalfExpanded();
	}

	/**
	 * Routes registrations to the drawer with the matching tag. Unknown tags are ignored silently.
	 */
	@Override
	public void registerDrawerStateChangeListener(final String tag, final DrawerBehaviour.IDrawerStateChangeListener listener) {
		switch (tag) {
			case "quest_details":
				mQuestDetailsBehaviour.registerDrawerStateChangeListener(listener);
				break;
			case "ta_details":
				mTaDetailsBehaviour.registerDrawerStateChangeListener(listener);
				break;
			case "quest_progress":
				mQuestProgressBehaviour.registerDrawerStateChangeListener(listener);
				break;
			case "quest_results":
				mQuestResultsBehaviour.registerDrawerStateChangeListener(listener);
				break;

		}
	}

	@Override
	public void unregisterDrawerStateChangeListener(String tag, DrawerBehaviour.IDrawerStateChangeListener listener) {
		switch (tag) {
			case "quest_details":
				mQuestDetailsBehaviour.unregisterDrawerStateChangeListener(listener);
				break;
			case "ta_details":
				mTaDetailsBehaviour.unregisterDrawerStateChangeListener(listener);
				break;
			case "quest_progress":
				mQuestProgressBehaviour.unregisterDrawerStateChangeListener(listener);
				break;
			case "quest_results":
				mQuestResultsBehaviour.unregisterDrawerStateChangeListener(listener);
				break;
		}
	}

	/**
	 * The supported tags differ from the drawer-listener methods: "action_button" is accepted, and
	 * "quest_results" is not.
	 */
	@Override
	public void registerBehaviourListener(final String tag, final ABehaviour.IDrawerBehaviourCallback behaviourCallback) {
		switch (tag) {
			case "quest_details":
				mQuestDetailsBehaviour.registerBehaviourListener(behaviourCallback);
				break;
			case "ta_details":
				mTaDetailsBehaviour.registerBehaviourListener(behaviourCallback);
				break;
			case "action_button":
				mFabBehavior.registerBehaviourListener(behaviourCallback);
				break;
			case "quest_progress":
				mQuestProgressBehaviour.registerBehaviourListener(behaviourCallback);
				break;
		}
	}

	@Override
	public void unregisterBehaviourListener(String tag, ABehaviour.IDrawerBehaviourCallback behaviourCallback) {
		switch (tag) {
			case "quest_details":
				mQuestDetailsBehaviour.unregisterBehaviourListener(behaviourCallback);
				break;
			case "ta_details":
				mTaDetailsBehaviour.unregisterBehaviourListener(behaviourCallback);
				break;
			case "action_button":
				mFabBehavior.unregisterBehaviourListener(behaviourCallback);
				break;
			case "quest_progress":
				mQuestProgressBehaviour.unregisterBehaviourListener(behaviourCallback);
				break;
		}
	}

	@Override
	public void registerNowPlayingListener(IOutdoorQuestPlaybackController.NowPlayingListener listener) {
		mNowPlayingListeners.add(listener);
	}

	@Override
	public void unregisterNowPlayingListener(IOutdoorQuestPlaybackController.NowPlayingListener listener) {
		mNowPlayingListeners.remove(listener);
	}

	/**
	 * Unlike the registration methods, an unknown tag throws here.
	 */
	@Override
	public ABehaviour getBehaviour(String tag) {
		switch (tag) {
			case "quest_details":
				return mQuestDetailsBehaviour;
			case "ta_details":
				return mTaDetailsBehaviour;
			case "action_button":
				return mFabBehavior;
			case "quest_progress":
				return mQuestProgressBehaviour;
		}
		throw new IllegalArgumentException("unknown behavior tag");
	}

	@Override
	public void setTAActionBarShown(boolean visible) {
		if (visible) {
			mDetailsToolbarController.show(false, true);
		} else {
			mDetailsToolbarController.hide(false, true);
		}
	}

	@Override
	public void setTATitleShown(boolean visible) {
		if (visible) {
			mDetailsTitleController.show(false, true);
			mTaDetailsToolbarShadow.setVisibility(View.VISIBLE);
		} else {
			mDetailsTitleController.hide(false, true);
			mTaDetailsToolbarShadow.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTAActionBarBackgroundShown(boolean opaque) {
		// Switches the transparent TA toolbar background set up in onCreateView between fully
		// transparent and opaque.
		mDetailsToolbar.getBackground().setAlpha(opaque ? 255 : 0);
	}

	@Override
	public void setTATitle(String title) {
		mDetailsTitleController.getView().setText(title);
	}

	/**
	 * Reports each object open to statistics at most once per view mode. A collapsed drawer counts
	 * as "Preview" and a half-expanded or expanded one as "Full". The same object in the same mode
	 * is not reported again until a different object has been recorded. Other drawer states report
	 * nothing.
	 */
	@Override
	public void onOpenObjectDetails(IMTGObject object) {
		if (mTaDetailsBehaviour != null) {
			String uuid = object.getUuid();
			switch (mTaDetailsBehaviour.getStableState()) {
				case COLLAPSED:
					if (mPreviewedUUID == null || !mPreviewedUUID.equals(uuid)) {
						onOpenObjectDetails(object, "Preview");
						mPreviewedUUID = uuid;
					}
					break;
				case EXPANDED:
				case HALF_EXPANDED:
					if (mFullyOpenedUUID == null || !mFullyOpenedUUID.equals(uuid)) {
						onOpenObjectDetails(object, "Full");
						mFullyOpenedUUID = uuid;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onNavigationUp() {
		onBackPressed();
	}


	/**
	 * Sends the open event with the quest UUID as the parent.
	 */
	protected void onOpenObjectDetails(IMTGObject object, String via) {
		IContent content = object.getFirstContent();
		StatisticHelper.onOpen(getContext(), object.getType(), content.getTitle(),
				object.getUuid(), content.getLanguage(), getPlaybackBinder().getMtgObject().getUuid(),
				via, content.isDownloaded(), false);
	}

	/**
	 * Every drawer registers this fragment, and the drawer's tag selects which mapping from drawer
	 * state to UI state applies.
	 */
	@Override
	public void onDrawerStateChange(DrawerBehaviour behaviour, View container, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
		switch (behaviour.getTag()) {
			case "quest_details":
				onQuestDetailsDrawerStateChange(newState);
				break;
			case "quest_progress":
				onQuestProgressDrawerStateChange(newState);
				break;
			case "ta_details":
				onTADetailsDrawerStateChange(newState);
				break;
			case "quest_results":
				onQuestResultDrawerStateChange(newState);
				break;
		}
	}

	/**
	 * When the whole quest playback goes from PLAYING to STOPPED before completion, the quest is
	 * stopped in the activity.
	 */
	@Override
	public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState newState, Bundle statusBundle) {
		switch(newState) {
			case STOPPED:
				// stop quest when the playback stops before the quest is complete
				if (oldState == PlaybackState.PLAYING && !binder.isComplete()) {
					mQuestActivity.stopQuest();
				}
				break;
			default:
		}
	}

	/**
	 * TA details drawer: moving up maps to 9, resting half expanded or expanded maps to 8,
	 * collapsing maps to 7 and collapsed maps to 6. Hiding states produce no UI state here.
	 */
	private void onTADetailsDrawerStateChange(DrawerBehaviour.State newState) {
		switch (newState) {
			case HALF_EXPANDING:
			case EXPANDING:
				onNewState(9);
				break;
			case HALF_EXPANDED:
			case EXPANDED:
				onNewState(8);
				break;
			case COLLAPSING:
				onNewState(7);
				break;
			case COLLAPSED:
				onNewState(6);
				break;
		}
	}

	/**
	 * Quest details drawer: moving up maps to 11 and resting open maps to 10. Any closing or
	 * closed state returns to the previous back-stack entry, but only while the UI still targets
	 * 10, so hiding it from another state does not pop anything.
	 */
	private void onQuestDetailsDrawerStateChange(DrawerBehaviour.State newState) {
		switch (newState) {
			case HALF_EXPANDING:
			case EXPANDING:
				onNewState(11);
				break;
			case HALF_EXPANDED:
			case EXPANDED:
				onNewState(10);
				break;
			case COLLAPSING:
			case HIDING:
			case HIDDEN:
			case COLLAPSED:
				if (getTargetState(mUiState) == 10) {
					popStateFromBackStack();
				}
				break;
		}
	}

	/**
	 * Progress drawer: HALF_EXPANDED maps to 2, EXPANDED to 0, COLLAPSING to 5 and COLLAPSED to 4.
	 */
	private void onQuestProgressDrawerStateChange(DrawerBehaviour.State newState) {
		switch (newState) {
			case HALF_EXPANDING:
				onNewState(3);
			case EXPANDING:
				onNewState(1);
				break;
			case HALF_EXPANDED:
				onNewState(2);
				break;
			case EXPANDED:
				onNewState(0);
				break;
			case COLLAPSING:
				onNewState(5);
				break;
			case COLLAPSED:
				onNewState(4);
				break;
		}
	}

	/**
	 * Results drawer: only EXPANDING (13) and EXPANDED (12) change the UI state. Closing it is
	 * handled through the back stack.
	 */
	private void onQuestResultDrawerStateChange(DrawerBehaviour.State newState) {
		switch (newState) {
			case EXPANDING:
				onNewState(13);
				break;
			case EXPANDED:
				onNewState(12);
				break;
		}
	}

	/**
	 * Records a new UI state reported by a drawer and decides whether the state being left goes
	 * onto the back stack. For example, going from 2 to the preview 6 pushes 2, and a back press
	 * then pops 2 and calls setState(2).
	 */
	private void onNewState(final int state) {
		int currentState = mUiState;
		//  decide should be old state put into the stack of removed, when the new state received
		switch (currentState) {
		case 0:
		case 1:
			// leaving the expanded progress for a TA preview returns to the half expanded progress
			if (state == 6 || state == 7) {
				currentState = 2;
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		// Leaving a TA preview never pushes the preview itself.
		case 6:
		case 7:
			switch (state) {
			// do not put not target transition to the stack,
			case 2:
			case 3:
			case 4:
			case 5:
				// clear any record on the top of stack if any
				removeFromBackStackTop(4, 2);
				removeFromBackStackTop(state);
				mUiState = state;
				return;
			case 8:
			case 9:
			case 10:
			case 11:
				// put previous state to the stack and clear its top if necessary
				putStateToBackStack(currentState);
				removeFromBackStackTop(state);
				mUiState = state;
				return;
			default:
				removeFromBackStackTop(state);
				mUiState = state;
				return;
			}
		// From details (8 to 11) or results (12, 13), the state being left is not pushed. Only a
		// top entry equal to the new state is removed.
		default:
			removeFromBackStackTop(state);
			mUiState = state;
			return;
		}
		// From progress or map states, entering expanded progress, preview, details or results
		// pushes the state being left. Moves between 2 and 4 push nothing.
		switch (state) {
			case 0:
			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				putStateToBackStack(currentState);
				break;
		}
		// A top entry equal to the state just entered is dropped, so back never returns to the
		// current state.
		removeFromBackStackTop(state);
		mUiState = state;
	}

	//  saves state to the stack if it is necessary and has proper state value
	private void putStateToBackStack(int state) {
		removeFromBackStackTop(state);
		mStateBackStack.push(getTargetState(state));
	}

	/**
	 * Returns false when the stack is empty, which makes onBackPressed stop the quest. An entry
	 * with no stable form also yields false.
	 */
	private boolean popStateFromBackStack() {
		int state = -1;
		if (!mStateBackStack.isEmpty()) {
			state = getTargetState(mStateBackStack.pop());
		}
		if (state != -1) {
			setState(state, true);
			return true;
		} else {
			return false;
		}
	}
	//  removes top stack element if is has the same state as passed one
	private void removeFromBackStackTop(int... states) {
		if (!mStateBackStack.isEmpty()) {
			int top = getTargetState(mStateBackStack.peek());
			for (int s : states) {
				if (getTargetState(s) == top) {
					mStateBackStack.pop();
					break;
				}
			}
		}
	}

	/**
	 * Sets the map padding from the resting drawer heights, but only in the stable states 2, 4 and
	 * 6. In other states it does nothing, and DrawerStateController updates the padding as drawers
	 * settle.
	 */
	private void updateMapTopBottomPadding() {
		int questProgressHeight = 0;
		int taDetailsHeight = 0;
		switch (mUiState) {
		case 2:
			questProgressHeight = mQuestProgressBehaviour.getHalfExpandedHeight();
			break;
		case 4:
			questProgressHeight = mQuestProgressBehaviour.getCollapsedHeight();
			break;
		case 6:
			taDetailsHeight = mTaDetailsBehaviour.getCollapsedHeight();
			break;
		}
		if (questProgressHeight != 0 || taDetailsHeight != 0) {
			OutdoorQuestPlaybackMapFragment mapFragment = (OutdoorQuestPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
			if (mapFragment != null) {
				mapFragment.setMapTopBottomPadding(mMainToolbar.getHeight(), Math.max(questProgressHeight, taDetailsHeight));
			}
		}
	}

	/**
	 * After completion the displayed score is multiplied, for example 40 points with a multiplier
	 * of 2 shows 80, while before completion it shows 40. This is skipped when the fragment is
	 * detached, because getString needs a context.
	 */
	private void updateScores(int score, int remaining, int multiplier) {
		if (getActivity() == null) {
			return;
		}
		String status = getString(R.string.outdoor_quest_current_score,
				getPlaybackBinder().isComplete() ? score * multiplier : score);
		mMainToolbar.setStatus(status);
		if (mProgressToolbarScoreView != null) {
			mProgressToolbarScoreView.setText(status);
		}
	}

	/**
	 * Two thirds of the screen width, for example 720 px on a 1080 px wide display. It is used
	 * only in the hydden offset in onCreateView.
	 */
	private int getDetailsIconHeight() {
		return getActivity().getResources().getDisplayMetrics().widthPixels * 2 / 3;
	}

	/**
	 * Keeps the my-location button just above whichever is higher, the progress drawer or the TA
	 * details drawer. It stores the last usable top of each drawer and recomputes the button's
	 * vertical translation on every dependency change.
	 */
	private class MyLocationButtonController implements ABehaviour.IDrawerBehaviourCallback<ABehaviour> {

		private final int mFabSize;
		private final int mFabMarginBottom;
		private int mTaDetailsTop;
		private int mQuestProgressTop;

		MyLocationButtonController(Resources res) {
			mFabSize = res.getDimensionPixelSize(R.dimen.outdoor_quest_fab_size);
			mFabMarginBottom = res.getDimensionPixelOffset(R.dimen.outdoor_quest_fab_margin_default);
		}

		/**
		 * Only the TA details container and the progress drawer affect the button position.
		 */
		@Override
		public boolean layoutDependsOn(View dependencyView) {
			return dependencyView.getId() == R.id.ta_details_container || dependencyView.getId() == R.id.quest_progress_drawer;

		}

		@Override
		public void onDependentViewChanged(CoordinatorLayout parent, ABehaviour behaviour, View dependencyView) {
			// find highest quest details container position to adjust button position if necessary
			switch (dependencyView.getId()) {
				case R.id.quest_progress_drawer:
					DrawerBehaviour detailsContainer = (DrawerBehaviour) getBehaviour("quest_progress");
					// The progress drawer's top is clamped to its half-expanded top, so the button
					// never rises above that line when the drawer expands further. When the main
					// FAB is shown, the gap grows by half a FAB size to clear it.
					mQuestProgressTop = (dependencyView.getTop() >= detailsContainer.getHalfExpandedTop())? dependencyView.getTop() : detailsContainer.getHalfExpandedTop();
					float bottomDeltaMy = mFabMarginBottom;
					if (mMainFabBehaviour.isShown()) {
						bottomDeltaMy = mFabMarginBottom + mFabSize / 2;
					}
					mQuestProgressTop -= (int) bottomDeltaMy;
					break;
				case R.id.ta_details_container:
					detailsContainer = (DrawerBehaviour) getBehaviour("ta_details");
					// TA positions above the collapsed top are ignored, so an expanding TA drawer
					// leaves the button where the collapsed preview put it.
					if (dependencyView.getTop() >= detailsContainer.getCollapsedTop()) {
						mTaDetailsTop = dependencyView.getTop() - mFabSize / 2 - mFabMarginBottom;
					}
					break;
			}
			// Example with FAB size 56, button view height 88 and button top 1200: spare 32,
			// centre offset 16, delta 1216. A highest top of 1000 gives a translation of 1000 -
			// 1216 - 56 = -272, which puts the bottom of the visible circle at y 1000.
			int highestTop = Math.min(mTaDetailsTop, mQuestProgressTop);
			int buttonSpare = mMyLocationButton.getHeight() - mFabSize;
			int buttonSpareToCenter = buttonSpare / 2;
			int delta = mMyLocationButton.getTop() + buttonSpareToCenter;
			int buttonTranslation = highestTop - delta - mFabSize;
			mMyLocationButton.setTranslationY(buttonTranslation);
		}
	}

	/**
	 * Owns the main FAB: it tracks the task of the active segment, shows the FAB for a visited
	 * quiz task or a finished quest, and on click opens the quiz or the results. The tokens it
	 * saves decide whether an incoming event is new enough to also move the drawers.
	 */
	private class SegmentMainActionHandler extends OutdoorQuestPlaybackListenerAdapter implements
			IOutdoorQuestBinder.IOutdoorQuestSegmentsListener,
			View.OnClickListener,
			VisibilityController.VisibilityChangeListener {

		/**
		 * The last quest-complete and segment-change tokens received. 0 means none was seen yet.
		 * Both are saved through toBundle and restored in the constructor.
		 */
		private long mQuestCompleteToken;
		private long mSegmentChangeToken;

		SegmentMainActionHandler(View mainFAB, Bundle savedInstanceStateInternal) {
			mainFAB.setOnClickListener(this);
			if (savedInstanceStateInternal != null) {
				mQuestCompleteToken = savedInstanceStateInternal.getLong(SAVED_STATE_FIELD_PLAYBACK_LISTENER_TOKEN, 0);
				mSegmentChangeToken = savedInstanceStateInternal.getLong(SAVED_STATE_FIELD_SEGMENT_CHANGE_LISTENER_TOKEN, 0);
			}
		}

		public void toBundle(Bundle outState) {
			outState.putLong(SAVED_STATE_FIELD_PLAYBACK_LISTENER_TOKEN, mQuestCompleteToken);
			outState.putLong(SAVED_STATE_FIELD_SEGMENT_CHANGE_LISTENER_TOKEN, mSegmentChangeToken);
		}

		/**
		 * The task chosen from the last active segment, or null. Completion clears it.
		 */
		private SegmentTask mCurrentSegmentTask;

		/**
		 * Clicks on a FAB that is not VISIBLE are ignored. For an unfinished quest without a
		 * current task nothing happens.
		 */
		@Override
		public void onClick(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			// For an unfinished quest, QuizActivity is opened for the task's object with a
			// shared-element transition from the main FAB. A finished quest shows the results
			// drawer instead.
			if (!getPlaybackBinder().isComplete()) {
				if (mCurrentSegmentTask == null) {
					return;
				}
				final IOutdoorQuestBinder binder = getPlaybackBinder();
				IContent questContent = binder.getMtgObject().getFirstContent();
				String questContentUri = questContent.getUri();
				String questContentTitle = questContent.getTitle();
				IMedia questBackgroundImage = questContent.getFirstImage();
				IMTGObject taObject = binder.getChildObject(mCurrentSegmentTask.getObjectUuid());
				IContent taContent = taObject.getFirstContent();
				String quizUri = taContent.getQuiz().getUri();
				IMedia taBackgroundImage = taContent.getFirstImage();
				String targetTransitionName = ViewCompat.getTransitionName(mMainFAB);
				ActivityOptionsCompat options;
				options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), mMainFAB, targetTransitionName);
				String objectUuid = taObject.getUuid();
				// Checks whether the object still has an open segment quiz or a quest-closing
				// quiz, and separately whether it has a retakable one. The boolean arguments are
				// passed through to the binder as they stand.
				boolean hasOpenQuiz = binder.childHasSegmentOpenQuiz(objectUuid, true, false) ||
						binder.childHasQuestCloseQuiz(objectUuid);
				boolean hasRetakableQuiz = binder.childHasSegmentOpenQuiz(objectUuid, false, true);
				// define expectedState
				int expectedState = 2;
				String[] childrenQuiz = binder.getChildrenQuizAnswered();
				if (childrenQuiz != null && childrenQuiz.length > 0) {
					for (int index = 0; index < childrenQuiz.length; index++) {
						if (childrenQuiz[index].equals(objectUuid)) {
							expectedState = 1;
							break;
						}
					}
				}
				// Retakable takes precedence: for example, an object with both a retakable and an
				// open quiz gives mode 3, an open quiz alone gives 2, and neither gives 1.
				int quizMode = hasRetakableQuiz ? 3 :
                        ((hasOpenQuiz) ? 2 : 1);
				QuizActivity.LaunchIntentBuilder builder = new QuizActivity.LaunchIntentBuilder()
						.withMode(quizMode)
						.withQuizUri(quizUri)
						.withContent(taContent.getUri(),
								taContent.getTitle(),
								taBackgroundImage != null? taBackgroundImage.getUri() : null)
						.withContext(questContentUri,
								questContentTitle,
								questBackgroundImage != null? questBackgroundImage.getUri() : null)
						.withQuestContentUri(questContentUri)
						.withExpectedState(expectedState)
						.withPreloadedObject(taObject);
				builder.withEnterTransition(targetTransitionName);
				StatisticHelper.onOpen(getContext(), taObject.getType(), taContent.getTitle(),
						taObject.getUuid(), taContent.getLanguage(),
						getPlaybackBinder().getMtgObject().getUuid(),
						"Quiz", taContent.isDownloaded(), false);
				getActivity().startActivity(builder.build(getActivity()), options.toBundle());
			} else {
				showQuestResults();
			}
		}

		/**
		 * On an ACTIVE segment, the current task is picked from the segment's items, and the FAB
		 * and progress drawer are then updated. The token is recorded for every state, so later
		 * events compare against the latest one.
		 */
		@Override
		public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState state,
										 long segmentChangedToken) {
			if (state == IOutdoorQuestBinder.SegmentState.ACTIVE) {
				String[] segmentObjectUuids = segment.getItems();
				// Items are checked in order, and the first one with any task wins. For each item
				// the priority is open quiz, open zones, closing quiz, then closing zones, and
				// hidden objects get the hidden variant. If no item matches, the previous task is
				// left unchanged.
				for (String uuid : segmentObjectUuids) {
					if (binder.childHasSegmentOpenQuiz(uuid, true, false)) {
						SegmentTask.Type type = binder.getChildObject(uuid).isHidden() ?
								SegmentTask.Type.QUIZ_OPEN_SEGMENT_HIDDEN : SegmentTask.Type.QUIZ_OPEN_SEGMENT;
						mCurrentSegmentTask = new SegmentTask(type, uuid);
						break;
					} else if (binder.childHasSegmentOpenZones(uuid)) {
						SegmentTask.Type type = binder.getChildObject(uuid).isHidden() ?
								SegmentTask.Type.ZONE_OPEN_SEGMENT_HIDDEN : SegmentTask.Type.ZONE_OPEN_SEGMENT;
						mCurrentSegmentTask = new SegmentTask(type, uuid);
						break;
					} else if (binder.childHasQuestCloseQuiz(uuid)) {
						SegmentTask.Type type = binder.getChildObject(uuid).isHidden() ?
								SegmentTask.Type.QUIZ_CLOSE_QUEST_HIDDEN : SegmentTask.Type.QUIZ_CLOSE_QUEST;
						mCurrentSegmentTask = new SegmentTask(type, uuid);
						break;
					} else if (binder.childHasQuestCloseZones(uuid)) {
						SegmentTask.Type type = binder.getChildObject(uuid).isHidden() ?
								SegmentTask.Type.ZONE_CLOSE_QUEST_HIDDEN : SegmentTask.Type.ZONE_CLOSE_QUEST;
						mCurrentSegmentTask = new SegmentTask(type, uuid);
						break;
					}
				}
				// The progress drawer may open only for the first segment event or one with a new
				// token. Repeating the saved token, for example after recreation, updates the FAB
				// alone.
				updateState(binder, mSegmentChangeToken == 0 || mSegmentChangeToken != segmentChangedToken);
			}
			mSegmentChangeToken = segmentChangedToken;
		}

		//	whether a now playing object should not be selected automatically
		boolean shouldSwallowNowPlaying(String uuid) {
			// Returns true when the UUID is the current task's object, when there is no active
			// segment, or when the active segment does not contain it. Returns false when there is
			// no task or no UUID. For example, with a task on object A and an active segment of A
			// and B, B is selected automatically while A and an outside object C are not.
			boolean result = false;
			if (mCurrentSegmentTask != null && uuid != null) {
				result = uuid.equals(mCurrentSegmentTask.getObjectUuid());
				if (!result) {
					IQuestSegment segment = mQuestActivity.getActiveSegment();
					if (segment == null) {
						result = true;
					} else {
						result = !segment.contains(uuid);
					}
				}
			}
			return result;
		}

		/**
		 * Only a change to the current task's object refreshes the FAB, for example when the
		 * object becomes visited, and the progress drawer may then open.
		 */
		void onQuestObjectChanged(IOutdoorQuestBinder binder, String objectUuid, IPlaybackGroupBinder.ChildObjectState state) {
			if (mCurrentSegmentTask != null &&
					mCurrentSegmentTask.getObjectUuid().equals(objectUuid)) {
				updateState(binder, true);
			}
		}

		/**
		 * A completion clears the task and switches the toolbars and FAB to completed. The camera
		 * moves and the results open only when an earlier token was recorded and this one differs.
		 * A first or repeated token only refreshes the FAB.
		 */
		@Override
		public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
			if (isComplete) {
				mCurrentSegmentTask = null;
				updateToolbars(true);
				updateMainFab(true);
				if (mQuestCompleteToken != 0 && mQuestCompleteToken != questCompleteToken) {
					moveCameraToAllVisibleLocations();
					showQuestResults();
					// update scores
					updateScores(binder.getScores(), 0, binder.getScoresMultiplier());
					updateState(binder, true);
				} else {
					updateState(binder, false);
				}
			}
			mQuestCompleteToken = questCompleteToken;
		}

		/**
		 * The main FAB is shown for a finished quest (to view results) or for a quiz task whose
		 * object was visited. allowShowProgress only allows the progress drawer to be half expanded, and
		 * only from map or preview states.
		 */
		private void updateState(IOutdoorQuestBinder binder, boolean allowShowProgress) {
			boolean questComplete = binder.isComplete();
			boolean showFab;
			boolean showProgress;
			if (questComplete) {
				showFab = true;
				showProgress = false;
			} else {
				// For example, a quiz-type task whose object is visited shows the FAB and may half
				// expand the progress drawer. A zone-type task or an unvisited object hides the
				// FAB.
				showFab = mCurrentSegmentTask != null && mCurrentSegmentTask.isQuizType() &&
						binder.hasVisited(mCurrentSegmentTask.getObjectUuid());
				showProgress = showFab;
			}
			if (showFab) {
				enableFab();
				// reposition the my location button
				mMyLocationButtonController.onDependentViewChanged(mCoordinator, mFabBehavior, mQuestProgressContainer);
			} else {
				disableFab();
				mMyLocationButtonController.onDependentViewChanged(mCoordinator, mFabBehavior, mQuestProgressContainer);
			}
			// The progress drawer is pulled up only from the map or preview states, never over
			// opened details or results.
			if (allowShowProgress && showProgress) {
				switch (mUiState) {
					case 4:
					case 5:
					case 6:
					case 7:
						showProgressHalfExpanded();
				}
			}
		}

		/**
		 * The click listener is set and cleared together with showing and hiding, so a hidden FAB
		 * does not keep reacting to clicks.
		 */
		private void enableFab() {
			if (mMainFAB != null) {
				mMainFAB.setOnClickListener(this);
				mMainFabBehaviour.show(true);
				mMainFabBehaviour.onDependentViewChanged(mCoordinator, mMainFAB, mQuestProgressContainer);
			}
		}

		private void disableFab() {
			if (mMainFAB != null) {
				mMainFAB.setOnClickListener(null);
				mMainFabBehaviour.hide(true);
			}
		}

		/**
		 * A hidden view is set to GONE, so it no longer takes part in layout.
		 */
		@Override
		public void onVisibilityChangeListener(View view, VisibilityController.State state) {
			if (state == VisibilityController.State.HIDDEN) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forwards group playback events to the UI: object changes go to the segment handler, resets
	 * and score updates refresh the score display, and single playbacks update the selection, the
	 * now-playing button and the main toolbar state. The fragment creates one in
	 * initViewAfterCreation and destroys it in onDestroyView.
	 */
	private class QuestPlaybackListener extends APlaybackGroupAdapter<IOutdoorQuestBinder> implements
			IOutdoorQuestBinder.IOutdoorQuestPlaybackListener {

		QuestPlaybackListener(IOutdoorQuestBinder binder) {
			super(binder);
		}

		@Override
		public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String objectUuid, IPlaybackGroupBinder.ChildObjectState state) {
			super.onPlaybackGroupObjectChanged(binder, objectUuid, state);
			// The adapter processes the change first, then the segment handler decides whether the
			// FAB must be updated.
			mSegmentActionHandler.onQuestObjectChanged((IOutdoorQuestBinder) binder, objectUuid, state);
		}

		@Override
		public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
			// A reset returns the toolbars and main FAB to their not-completed look and redraws
			// the score.
			super.onPlaybackGroupReset(binder);
			IOutdoorQuestBinder questBinder = (IOutdoorQuestBinder) binder;
			updateScores(questBinder.getScores(), 0, questBinder.getScoresMultiplier());
			updateToolbars(false);
			updateMainFab(false);
		}

		/**
		 * Completion is handled by SegmentMainActionHandler, so this override does nothing.
		 */
		@Override
		public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
		}

		@Override
		public void onQuestScoresUpdate(IOutdoorQuestBinder binder, int score, int scoreOffset, int multiplier) {
			updateScores(score, scoreOffset, multiplier);
		}

		@Override
		protected void onNewSinglePlayback(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singlePlaybackBinder) {
			super.onNewSinglePlayback(binder, descriptor, singlePlaybackBinder);
			// For a new SINGLE playback, the current state is replayed as a change from that same
			// state with no extras. A playback that is already PLAYING is then treated as one
			// without transition info and may be selected.
			if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
				onSinglePlaybackStateChanged(descriptor, binder, singlePlaybackBinder.getState(),
						singlePlaybackBinder.getState(), null);
			}
		}

		@Override
		protected void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError e) {
			super.onNewSinglePlaybackError(binder, descriptor, e);
			// For error code 5, the object is selected and focused, but only in the stable states
			// 2, 4 and 6 and only when the segment handler does not hold it back.
			if (e.mErrorCode == 5 &&
					(mUiState == 4 ||
							mUiState == 6 ||
							mUiState == 2)) {
				if (!mSegmentActionHandler.shouldSwallowNowPlaying(descriptor.mUuid)) {
					onTaSelected(descriptor.mUuid, true);
				}
			}
		}

		@Override
		protected void onSinglePlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState newState, Bundle statusExtra) {
			// select the object when the playback was started by GPS or without transition info
			switch (newState) {
				case PLAYING:
					// A PLAYING state selects the object only when there are no extras or the
					// activation type is "GPS". Any other activation type leaves the selection
					// unchanged.
					if (statusExtra != null &&
							!"GPS".equals(statusExtra.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA"))) {
						break;
					}
					if (mUiState == 4 ||
							mUiState == 6 ||
							mUiState == 2) {
						if (!mSegmentActionHandler.shouldSwallowNowPlaying(descriptor.mUuid)) {
							onTaSelected(descriptor.mUuid, true);
						}
					}
			}
			// The now-playing button, listeners and toolbar state are refreshed for every state
			// change, whether or not the object was selected.
			updateNowPlayingButton(getPlaybackBinder().getCurrentSinglePlaybackBinder());
			notifyNowPlayingChanged(descriptor);
			// update ui depending on playback state and audio state
			onNewStatus(newState, mSinglePlaybackBinder.getAudioState());
			super.onSinglePlaybackStateChanged(descriptor, binder, oldState, newState, statusExtra);
		}

		/**
		 * Changes the main toolbar's playing or paused look only while the quest playback is
		 * PLAYING and not complete. DESTROYED goes back to PLAYING, STOPPED with paused audio
		 * shows PAUSED, and PLAYING follows the audio pause state.
		 */
		private void onNewStatus(PlaybackState state, AudioState audioState) {
			switch (state) {
				case DESTROYED:
					if (mPlaybackGroup.getState() == PlaybackState.PLAYING &&
							!mPlaybackGroup.isComplete()) {
						mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
					}
					break;
				case STOPPED:
					if (mPlaybackGroup.getState() == PlaybackState.PLAYING &&
							!mPlaybackGroup.isComplete() &&
							mSinglePlaybackBinder.getAudioState() == AudioState.AUDIO_PAUSE) {
						mMainToolbar.setState(OutdoorPlaybackToolbar.State.PAUSED);
					}
					break;
				case PLAYING:
					if (mPlaybackGroup.getState() == PlaybackState.PLAYING &&
							!mPlaybackGroup.isComplete()) {
						if (audioState == AudioState.AUDIO_PAUSE) {
							mMainToolbar.setState(OutdoorPlaybackToolbar.State.PAUSED);
						} else {
							mMainToolbar.setState(OutdoorPlaybackToolbar.State.PLAYING);
						}
					}
			}
		}

		@Override
		protected void onSinglePlaybackAudioStateChange(AudioState audioState) {
			super.onSinglePlaybackAudioStateChange(audioState);
			onNewStatus(mSinglePlaybackBinder.getState(), audioState);
		}

		/**
		 * Restarts the current single playback by sending a start intent for its object and
		 * language to PlaybackService. Nothing happens when no single playback is known.
		 */
		void resumeSinglePlayback() {
			if (mSinglePlaybackBinder != null) {
				Intent intent = PlaybackService.getStartPlaybackIntent(OutdoorQuestPlaybackFragment.this.getContext(),
						mSinglePlaybackBinder.getObjectUuid(), mSinglePlaybackBinder.getDescriptor().mLanguage);
				OutdoorQuestPlaybackFragment.this.getContext().startService(intent);
			}
		}
	}

	/**
	 * Keeps the map's bottom padding equal to the taller resting drawer. Each drawer's height is
	 * recorded when it settles and reset to 0 while it moves, expands or hides. The top padding
	 * stays the toolbar height measured at first layout.
	 */
	private class DrawerStateController implements DrawerBehaviour.IDrawerStateChangeListener {

		private final int mMapTop;
		private int mQuestProgressHeight;
		private int mTADetailsHeight;

		DrawerStateController(final int mapTop) {
			mMapTop = mapTop;
		}

		@Override
		public void onDrawerStateChange(final DrawerBehaviour behaviour, final View container, final DrawerBehaviour.State oldState,
				final DrawerBehaviour.State newState) {
			// COLLAPSED records the collapsed height of either drawer. HALF_EXPANDED records a
			// height only for the progress drawer, so a half-expanded TA drawer keeps its previous
			// value.
			switch (newState) {
				case COLLAPSED:
					if (behaviour == mQuestProgressBehaviour) {
						mQuestProgressHeight = mQuestProgressBehaviour.getCollapsedHeight();
					}
					if (behaviour == mTaDetailsBehaviour) {
						mTADetailsHeight = mTaDetailsBehaviour.getCollapsedHeight();
					}
					break;
				case HALF_EXPANDED:
					if (behaviour == mQuestProgressBehaviour) {
						mQuestProgressHeight = mQuestProgressBehaviour.getHalfExpandedHeight();
					}
					break;
				case DRAGGING:
				case COLLAPSING:
				case EXPANDED:
				case EXPANDING:
				case HALF_EXPANDING:
				case HIDDEN:
				case HIDING:
					if (behaviour == mQuestProgressBehaviour) {
						mQuestProgressHeight = 0;
					}
					if (behaviour == mTaDetailsBehaviour) {
						mTADetailsHeight = 0;
					}
					break;
			}
			OutdoorQuestPlaybackMapFragment mapFragment = (OutdoorQuestPlaybackMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
			if (mapFragment != null) {
				// For example, a progress drawer resting half expanded at 600 px and a hidden TA
				// drawer (0) give a bottom padding of 600.
				mapFragment.setMapTopBottomPadding(mMapTop, Math.max(mQuestProgressHeight, mTADetailsHeight));
			}

		}
	}

	/**
	 * Shows a short toast with a custom layout at the top centre, pushed down by a dimension
	 * offset, so it does not cover the bottom drawers.
	 */
	private void showScoreUpdateToast(String message) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_quest_score_update,
				(ViewGroup) getActivity().findViewById(R.id.outdoor_quest_score_status_updated_toast_container));
		((TextView) layout.findViewById(android.R.id.title)).setText(message);
		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelOffset(R.dimen.outdoor_quest_toast_top_offset));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * The button shows only for a SINGLE playback that is STOPPED or PLAYING. Otherwise it is set
	 * INVISIBLE, which keeps its space in the toolbar.
	 */
	private void updateNowPlayingButton(ISinglePlaybackBinder singlebinder) {
		PlaybackDescriptor descriptor = singlebinder != null? singlebinder.getDescriptor() : null;
		boolean showButton = descriptor != null &&
			descriptor.mPlaybackMode != null &&
			descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE &&
				(singlebinder.getState() == PlaybackState.STOPPED || singlebinder.getState() == PlaybackState.PLAYING);
		if (mNowPlayingButton != null) {
			if (showButton) {
				mNowPlayingButton.setVisibility(View.VISIBLE);
			} else {
				mNowPlayingButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Every registered listener gets the descriptor, which may be null from the callers in this
	 * fragment only when none is set.
	 */
	private void notifyNowPlayingChanged(PlaybackDescriptor descriptor) {
		for (NowPlayingListener listener : mNowPlayingListeners) {
			listener.onNowPlayingChange(descriptor);
		}
	}

	/**
	 * Completion switches the main toolbar to COMPLETE. The progress toolbar's title text and
	 * activated flag follow the flag in both directions.
	 */
	private void updateToolbars(boolean complete) {
		if (mMainToolbar != null && complete) {
			mMainToolbar.setState(OutdoorPlaybackToolbar.State.COMPLETE);
		}
		if (mProgressToolbar != null) {
			((TextView) mProgressToolbar.findViewById(android.R.id.title))
					.setText(complete ? R.string.outdoor_quest_progress_container_title_completed : R.string.outdoor_quest_progress_container_title);
			mProgressToolbar.setActivated(complete);
		}
	}

	@SuppressLint("NewApi")
	private void updateMainFab(boolean complete) {
		if (complete) {
			mMainFAB.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
			mMainFAB.setImageResource(R.drawable.ic_quests_float_button_view_results);
		} else {
			mMainFAB.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.bright_blue)));
			mMainFAB.setImageResource(R.drawable.ic_quests_quiz);
		}
	}

	/**
	 * Selects and focuses the object of the current single playback. Nothing happens when there is
	 * none.
	 */
	private void onNowPlayingButtonClick() {
		ISinglePlaybackBinder singleBinder = getPlaybackBinder().getCurrentSinglePlaybackBinder();
		if (singleBinder != null) {
			onTaSelected(singleBinder.getObjectUuid(), true);
		}
	}

	/**
	 * Replaces the map child fragment with an online or offline one, passing along the camera
	 * position and selected TA so the view does not jump.
	 */
	private void toggleMap(boolean useOfflineMap) {
		FragmentManager childFm = getChildFragmentManager();
		OutdoorQuestPlaybackMapFragment fragment = (OutdoorQuestPlaybackMapFragment) childFm.findFragmentById(R.id.map_container);
		MapCameraPosition cameraPosition = fragment != null ? fragment.getCameraPosition() : null;
		String selectedTa = fragment != null ? fragment.getSelectedTA() : null;
		childFm.beginTransaction().replace(R.id.map_container, OutdoorQuestPlaybackMapFragment.getInstance(
				getArguments().getBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, false),
				useOfflineMap ? mOfflineMapUri : null, cameraPosition, selectedTa)).commit();
		mUseOfflineMap = useOfflineMap;
	}

	/**
	 * Builds the overflow menu each time it opens. The items are ordered as description, then the
	 * optional map toggle, then help.
	 */
	private void showMoreOption(View v) {
		PopupMenu moreOption = new PopupMenu(getActivity(), mCoordinator.findViewById(R.id.outdoor_quest_playback_menu_anchor), Gravity.RIGHT);
		moreOption.getMenu().add(Menu.NONE, R.id.quest_progress_menu_description, Menu.NONE,
				R.string.outdoor_playback_read_description);
		// The toggle appears only when an offline map exists, and its label names the map that
		// will be switched to.
		if (mOfflineMapUri != null) {
			moreOption.getMenu().add(Menu.NONE,
					mUseOfflineMap? R.id.quest_progress_menu_offline_map_off : R.id.quest_progress_menu_offline_map_on,
					Menu.NONE + 1,
					getString(mUseOfflineMap ? R.string.online_map : R.string.offline_map));
		}
		moreOption.getMenu().add(Menu.NONE, R.id.quest_progress_menu_help, Menu.NONE + 2,
				R.string.quest_menu_help);
		moreOption.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.quest_progress_menu_description:
						showQuestDetails();
						break;
					case R.id.quest_progress_menu_offline_map_on:
						StatisticHelper.onMapSwitch(mQuestActivity.getQuestObject().getUuid(), false);
						toggleMap(true);
						break;
					case R.id.quest_progress_menu_offline_map_off:
						StatisticHelper.onMapSwitch(mQuestActivity.getQuestObject().getUuid(), true);
						toggleMap(false);
						break;
					case R.id.quest_progress_menu_help:
						startActivity(QuestUserGuideActivity.getLaunchIntent(getActivity(), getArguments().getString("travel.opas.client.extra.EXTRA_CONTENT_URI")));
						break;
				}
				return true;
			}
		});
		moreOption.show();
	}

	//  maps a transitional UI state to the stable state it leads to
	private int getTargetState(int state) {
	    int result;
		switch (state) {
            case 0:
            case 1:
                result = 0;
                break;
            case 2:
            case 3:
                result = 2;
                break;
            case 4:
            case 5:
                result = 4;
                break;
            case 6:
            case 7:
                result = 6;
                break;
            case 8:
            case 9:
                result = 8;
                break;
            case 10:
            case 11:
                result = 10;
                break;
            case 12:
            case 13:
                result = 12;
                break;
            // Values outside 0 to 13 map to -1, which popStateFromBackStack treats as nothing to
            // restore.
            default:
                result = -1;
        }
        return result;
    }
}
