/*
 * Shows the detail screen of an outdoor tourist attraction: title, HTML description, teaser image
 * with a parallax header, an audio player, quiz and video buttons, parent and reference links, the
 * publisher and a toolbar menu. Data comes from two canister listeners registered on the host
 * activity, one for the attraction and one for its optional parent tour. The screen is filled only
 * once the attraction has content and, when the activity has a parent URI, the tour has also
 * loaded (or the tour turned out to be limited). A coordinator behaviour on the scroll view drives
 * the header image offsets, the icon overlay, the toolbar opacity and the toolbar title. Quiz,
 * video and audio are gated by the activity's free-or-paid check, and a pending purchase dialog
 * survives recreation through a saved-state flag.
 */
package travel.opas.client.ui.ta.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.behavior.SimpleBehaviour;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.MTGObjectLinksWidget;
import travel.opas.client.ui.base.widget.PublisherDetailsWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.OutdoorAudioWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.outdoor.ReportContentClickListener;
import travel.opas.client.ui.outdoor.behaviour.VisibilityController;
import travel.opas.client.ui.ta.IOutdoorTouristAttractionActivity;
import travel.opas.client.ui.ta.dialog.TouristAttractionPurchaseDialog;
import travel.opas.client.ui.ta.dialog.TouristAttractionShareDialog;
import travel.opas.client.ui.user.story.AudioControllerErrorHelper;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.VideoHelper;

/**
 * Listens to header scrolling through the behaviour callback and to description relayouts to
 * position the header. It also reacts to icon-overlay visibility to set toolbar opacity, follows
 * audio widget states to hide the type label, and handles dialog buttons and the error fragment's
 * refresh.
 */
public class OutdoorTouristAttractionFragment extends ProgressFragment implements ABehaviour.IDrawerBehaviourCallback<ABehaviour>, View.OnLayoutChangeListener, VisibilityController.VisibilityChangeListener,
        IAudioWidget.StateChangeListener, IDialogListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

    private static final String LOG_TAG = OutdoorTouristAttractionFragment.class.getSimpleName();

    /**
     * Argument key for the activation type handed to the audio controller; it is removed from the
     * arguments after its first use, so a later rebuild of the controller gets null.
     */
    private static final String EXTRA_FORCE_PLAY_ACTIVATION_TYPE = "travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE";

    /**
     * Saved-state keys for the history and opened flags, so a recreated fragment does not add a
     * second history record or log a second open.
     */
    private static final String EXTRA_HISTORY_UPDATED = "extra_history_updated";
    private static final String EXTRA_WAS_OBJECT_OPEN = "extra_was_object_open";

    /**
     * Tag under which the purchase dialog lives in the child fragment manager; onSaveInstanceState
     * looks it up by this tag to remove it.
     */
    private static final String EXTRA_PURCHASE_DIALOG_TAG = "tourist_attraction_purchase_dialog";
    /**
     * Saved-state key for the pending-purchase-dialog flag.
     */
    protected static final String EXTRA_SHOW_PURCHASE_DIALOG = "extra_show_purchase_dialog";

    /**
     * Request code given to the purchase dialog; onActivityResult matches it and, on RESULT_OK,
     * opens the parent tour.
     */
    private static final int REQUEST_CODE_PURCHASE_OBJECT = 23489;

    /**
     * Set once a history record has been written; restored from saved state, so at most one record
     * is added per screen even across recreation.
     */
    private boolean mHistoryUpdated;

    /**
     * Read from preferences in onAttach; when true, history is not recorded, and it is passed to
     * the open statistic.
     */
    private boolean mIsRentalModeEnabled;

    /**
     * Set after the first call to onOpen, so the draft deletion and the open statistic happen only
     * once; restored from saved state.
     */
    private boolean mWasOpen;
    /**
     * True only on a fresh creation when the activity asks for it; cleared right after the share
     * dialog is shown.
     */
    private boolean mAskToShare;
    /**
     * Pending request to show the purchase dialog, set when the dialog was removed before state
     * saving. It is consumed in onStart once the tour is known, in the parent listener, or cleared
     * when the tour is limited.
     */
    private boolean mShowPurchaseDialog;

    /**
     * UUID of the content's first image, or null; onStateChange uses it to decide whether the
     * image indicator should toggle with audio state.
     */
    private String mImageUUID;

    private View mContentView;
    private View mIconContainer;
    private CoordinatorLayout mCoordinator;
    private NestedScrollView mScrollView;

    private NetworkImageView mIcon;
    private TextView mImageCount;

    private TextView mTitle;
    private TextView mDescription;

    private View mTopGradient;
    private View mBottomGradient;

    private View mImageIndicatorContainer;

    private Toolbar mToolbar;
    private View mDetailsToolbarShadow;

    private PublisherDetailsWidget mPublisherWidget;

    private AudioController mAudioController;

    private DetailsBehaviour mScrollBehaviour;

    /**
     * Height of the theme's action bar in pixels, used in the header scroll thresholds and the
     * expanded-top offset.
     */
    private int mActionBarSize;

    // Views visibility controllers
    private VisibilityController<View> mSeparatorController;
    /**
     * Drives the object type label, which is hidden while audio is active and shown again in the
     * INIT state.
     */
    private VisibilityController<TextView> mObjectTypeController;

    private MTGObjectLinksWidget mParentsView;
    private MTGObjectLinksWidget mLinksView;

    private VisibilityController<View> mIconForegroundController;

    private VisibilityController<TextView> mTitleController;
    /**
     * Behaviour attached to the details header; it calls back into layoutDependsOn and
     * onDependentViewChanged as the scroll view moves.
     */
    private SimpleBehaviour mToolbarBehavior;

    /**
     * Attraction parsed from the attraction canister; rendering requires its first content to be
     * non-null.
     */
    private IMTGObject mTouristAttraction;

    /**
     * Parent tour from the parent canister, null until loaded; it gates rendering when a parent
     * URI exists and supplies the tour UUID for history.
     */
    private IMTGObject mTour;

    /**
     * Host activity cast in onAttach; the host must implement this interface or the cast throws.
     */
    private IOutdoorTouristAttractionActivity mTouristAttractionActivity;

    private OutdoorAudioWidget mOutdoorAudioWidget;

    /**
     * Receives attraction canister events: it hides the content while loading, then parses the
     * data root into the attraction and renders it or shows an error.
     */
    private SimpleCanisterListener mTouristAttractionCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle args) {
            super.onCanisterLoading(canister, loading, args);

            // Only the start of loading toggles the view; the end of loading is handled by
            // onCanisterUpdated.
            if (loading) {
                setContentShown(false);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle args) {
            super.onCanisterUpdated(canister, token, args);

            // Assumes the canister is a DataRootCanister; data is checked before error, so a
            // canister that has both is treated as loaded.
            DataRootCanister rootCanister = (DataRootCanister) canister;
            if (rootCanister.hasData()) {
                IDataRoot root = rootCanister.getData();
                if (root != null) {
                    // Converts the root's model to the version 1.2 model, which parses the JSON
                    // data into an object.
                    Model1_2 model = Models.ensureModel(root.getModel(), Model1_2.class);
                    mTouristAttraction = model.getMTGObject(root.getData(JsonElement.class));
                    // An object without any content is shown as the fixed not-found error instead
                    // of the details.
                    if (mTouristAttraction.getFirstContent() == null) {
                        onContentLoadingErrorNotFound();
                    } else {
                        // Renders now unless a parent tour is expected and still missing; in that
                        // case the parent listener renders once the tour arrives, so whichever
                        // canister finishes second does the rendering.
                        if (!mTouristAttractionActivity.hasParentURI() || (mTouristAttractionActivity.hasParentURI() && mTour != null)) {
                            onTouristAttractionUpdated(mTouristAttraction);
                            setContentShown(true);
                            onOpen(mTouristAttraction);
                        }
                    }
                }
            } else if (rootCanister.hasError()) {
                onContentLoadingError(rootCanister.getError());
            }
        }
    };

    /**
     * Receives parent tour events; it stores the tour, renders the attraction if it already
     * arrived, and handles a limited tour by dropping the parent.
     */
    private SimpleCanisterListener mParentCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle args) {
            super.onCanisterUpdated(canister, token, args);

            DataRootCanister rootCanister = (DataRootCanister) canister;
            if (rootCanister.hasData()) {
                IDataRoot root = rootCanister.getData();
                if (root != null) {
                    Model1_2 model = Models.ensureModel(root.getModel(), Model1_2.class);
                    mTour = model.getMTGObject(root.getData(JsonElement.class));

                    // Covers the case where the attraction loaded before the tour; repeated
                    // rendering is tolerated because the menu is cleared, the audio controller
                    // rebuilt, and history and open are guarded by their flags.
                    if (mTour != null && mTouristAttraction != null && mTouristAttraction.getFirstContent() != null) {
                        onTouristAttractionUpdated(mTouristAttraction);
                        setContentShown(true);
                        onOpen(mTouristAttraction);
                    }

                    // A purchase dialog pending from before recreation is shown once the tour has
                    // loaded, even if the attraction has not rendered yet.
                    if (mShowPurchaseDialog){
                        showPurchaseDialog();
                        mShowPurchaseDialog = false;
                    }
                } else {
                    // Data reported but the root is null, so the canister's error is shown.
                    onContentLoadingError(rootCanister.getError());
                }
            } else if (rootCanister.hasError()){
                // error code 4: the requested tour is limited
                if (rootCanister.getError().getTankerError().getErrorCode() == 4) {
                    Log.w(LOG_TAG, "Requested tour is limited");
                    // The activity stops treating the tour as parent, and the attraction is
                    // rendered on its own; the pending purchase dialog is dropped only in that
                    // branch.
                    mTouristAttractionActivity.ignoreParentUri();
                    if (mTouristAttraction != null && mTouristAttraction.getFirstContent() != null) {
                        onTouristAttractionUpdated(mTouristAttraction);
                        setContentShown(true);
                        onOpen(mTouristAttraction);
                        mShowPurchaseDialog = false;
                    }
                }
            }
        }
    };

    /**
     * Creates the fragment with the activation type stored in its arguments; the value may be
     * null.
     */
    public static OutdoorTouristAttractionFragment getInstance(String forcePlayActivationType) {
        OutdoorTouristAttractionFragment fragment = new OutdoorTouristAttractionFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FORCE_PLAY_ACTIVATION_TYPE, forcePlayActivationType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mTouristAttractionActivity = (IOutdoorTouristAttractionActivity) context;

        // Rental mode is read once per attach, so a preference change takes effect only when the
        // fragment is attached again.
        mIsRentalModeEnabled = PreferencesHelper.getInstance(context).isRentalModeEnabled();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are registered once the activity exists and removed in onDestroyView, so
        // canister callbacks only arrive while the views found in onCreateView are alive.
        addCanisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_outdoor_tourist_attraction, container, false);
        mCoordinator = (CoordinatorLayout) mContentView.findViewById(R.id.coordinator);
        mScrollView = (NestedScrollView) mContentView.findViewById(R.id.scroll);
        mIcon = (NetworkImageView) mContentView.findViewById(android.R.id.icon);
        mTitle = (TextView) mContentView.findViewById(R.id.title);
        mDescription = (TextView) mContentView.findViewById(R.id.about_text);
        mIconContainer = mContentView.findViewById(R.id.icon_container);
        mTopGradient = mContentView.findViewById(R.id.top_gradient);
        mBottomGradient = mContentView.findViewById(R.id.gradient);
        mImageCount = (TextView) mContentView.findViewById(R.id.counter);
        mImageIndicatorContainer = mContentView.findViewById(R.id.teaser_image_indicator_container);

        mOutdoorAudioWidget = (OutdoorAudioWidget) mContentView.findViewById(R.id.audio_player);
        mOutdoorAudioWidget.addStateChangeListener(this);

        // One error strategy is shared by both link widgets and destroyed in onDestroyView.
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getContext());
        mParentsView = (MTGObjectLinksWidget) mContentView.findViewById(R.id.layout_parents);
        mLinksView = (MTGObjectLinksWidget) mContentView.findViewById(R.id.layout_links);

        // The preview banner is visible only when the activity is in preview.
        mContentView.findViewById(R.id.preview_banner).setVisibility(mTouristAttractionActivity.isPreview() ? View.VISIBLE : View.GONE);

        Resources resources = getContext().getResources();
        int linksDividerMargins = resources.getDimensionPixelSize(R.dimen.details_horizontal_padding);
        int linksTitleMargins = resources.getDimensionPixelSize(R.dimen.outdoor_tour_details_horizontal_padding);
        int linksScrollViewMargins = resources.getDimensionPixelSize(R.dimen.outdoor_details_links_horizontal_padding);

        mParentsView.setImageErrorStrategy(mImageLoadErrorStrategy);
        mParentsView.setDividerMargin(linksDividerMargins, 0);
        mParentsView.setTitleMargin(linksTitleMargins, linksTitleMargins);
        mParentsView.setScrollViewMargin(linksScrollViewMargins, linksScrollViewMargins);

        mLinksView.setImageErrorStrategy(mImageLoadErrorStrategy);
        mLinksView.setDividerMargin(linksDividerMargins, 0);
        mLinksView.setTitleMargin(linksTitleMargins, linksTitleMargins);
        mLinksView.setScrollViewMargin(linksScrollViewMargins, linksScrollViewMargins);

        mPublisherWidget = (PublisherDetailsWidget) mContentView.findViewById(R.id.publisher_widget);

        // In preview the publisher widget gets a bottom margin of one button height.
        if (mTouristAttractionActivity.isPreview()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPublisherWidget.getLayoutParams();
            params.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.button_height);
            mPublisherWidget.setLayoutParams(params);
        }

        mSeparatorController = new VisibilityController<>(mContentView.findViewById(R.id.separator));
        mObjectTypeController = new VisibilityController<>((TextView) mContentView.findViewById(R.id.description));
        // Type label and separator start hidden; the audio widget's INIT state shows them.
        mObjectTypeController.show(false, false);
        mSeparatorController.show(false, false);

        // Overlay above the icon, shown while the details header is scrolled up under the toolbar
        mIconForegroundController = new VisibilityController<>(mContentView.findViewById(R.id.icon_foreground), 0, 1, VisibilityController.State.HIDDEN);
        // Lets this fragment set toolbar opacity from the overlay's state in
        // onVisibilityChangeListener.
        mIconForegroundController.addVisibilityChangeListener(this);

        // Each relayout of the description recomputes the expanded top from the current title
        // bottom.
        mDescription.addOnLayoutChangeListener(this);

        // Reads actionBarSize from the container's theme; a missing attribute gives 0.
        TypedArray styledAttributes = container.getContext().getTheme().obtainStyledAttributes(
                new int[] { R.attr.actionBarSize });
        mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        ViewTreeObserver observer = mContentView.getViewTreeObserver();
        // Waits until the audio widget has a real height, then moves it up by half of it (a 120 px
        // widget gets -60), and removes itself so the shift happens only once.
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mOutdoorAudioWidget.getHeight() > 0) {
                            mOutdoorAudioWidget.setTranslationY(-mOutdoorAudioWidget.getHeight() / 2);
                            mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        mToolbar = (Toolbar) mContentView.findViewById(R.id.toolbar);
        // Toolbar background is a solid colour drawable that starts fully transparent; its alpha
        // is switched between 0 and 255 by onVisibilityChangeListener.
        mToolbar.setBackground(new ColorDrawable(mContentView.getResources().getColor(R.color.bright_blue)));
        mToolbar.getBackground().setAlpha(0);

        // The title is shown on the Toolbar when the details header is totally collapsed.
        mTitleController = new VisibilityController<>((TextView) mToolbar.findViewById(R.id.dialog_toolbar_title), 0, 1, VisibilityController.State.HIDDEN);
        // Toolbar title starts hidden without animation; onDependentViewChanged shows it only when
        // the header is fully collapsed.
        mTitleController.hide(false, false);

        // Shadow below the details toolbar, shown only when the header is collapsed
        mDetailsToolbarShadow = mContentView.findViewById(R.id.details_toolbar_shadow);

        // Tint the overflow icon white
        Drawable overflowDrawable = mToolbar.getOverflowIcon();
        if (overflowDrawable != null) {
            Drawable wrapped = DrawableCompat.wrap(overflowDrawable);
            // The wrapped drawable is mutated before tinting so the tint does not change other
            // users of the same drawable state.
            DrawableCompat.setTint(wrapped.mutate(), getResources().getColor(android.R.color.white));
            mToolbar.setOverflowIcon(wrapped);
        }

        mContentView.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StatisticHelper.onNavigation(getActivity(), "Up");

                // When the activity was not launched from inside the app, MainActivity is started
                // in a new task before this activity finishes.
                if (!mTouristAttractionActivity.isInternalLaunch()) {
                    startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                getActivity().finish();
            }
        });

        // Each flag defaults to false on a fresh start or when the key is missing.
        mHistoryUpdated = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_HISTORY_UPDATED, false);
        mWasOpen = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_WAS_OBJECT_OPEN, false);

        mShowPurchaseDialog = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_SHOW_PURCHASE_DIALOG, false);

        // The share prompt is requested only on a fresh creation, so recreating the fragment does
        // not ask again.
        mAskToShare = savedInstanceState == null && mTouristAttractionActivity.askToShare();

        // The inflated layout is installed later through setContentView in onViewCreated; the
        // returned view comes from the progress base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scroll view gets the details behaviour and starts half expanded, which is the
        // reference point for the header offsets in onDependentViewChanged.
        mScrollBehaviour = new DetailsBehaviour("tag", 0);
        mScrollBehaviour.attach(mScrollView);
        mScrollBehaviour.halfExpand(mCoordinator, mScrollView, false);

        mToolbarBehavior = new SimpleBehaviour();
        // Registering this fragment makes the header behaviour call layoutDependsOn and
        // onDependentViewChanged.
        mToolbarBehavior.attach(mContentView.findViewById(R.id.details_header));
        mToolbarBehavior.registerBehaviourListener(this);

        setContentView(mContentView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores a purchase dialog removed before state saving, but only once the tour is known;
        // otherwise the parent listener shows it after the tour loads.
        if (mShowPurchaseDialog && mTour != null){
            showPurchaseDialog();
            mShowPurchaseDialog = false;
        }
    }

    @Override
    public void doPositiveClick(String tag) {
        // Sign-in dialog: the prompt is turned off and an auth token is requested with the
        // activity's result listener. Share dialog: the attraction is shared in the content's
        // language when content exists.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(tag)) {
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mTouristAttractionActivity.getAuthResultsListener());
        } else if (TouristAttractionShareDialog.FRAGMENT_TAG.equals(tag)) {
            if (mTouristAttraction != null) {
                IContent content = mTouristAttraction.getFirstContent();
                if (content != null) {
                    ShareHelper.share(mTouristAttraction, content.getLanguage(), getContext(), false, "dialogue");
                }
            }
        }
    }

    @Override
    public boolean layoutDependsOn(View view) {
        // Only the scroll view is a dependency, so onDependentViewChanged runs as it moves.
        return view.getId() == R.id.scroll;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // -------- Title in Toolbar & details Toolbar shadows -----------
        // -------------------------------------------------------------
        //   Title in toolbar starts to be displayed when %aboutText - title% disappears under the toolbar.
        //   After title reached the toolbar bottom, collapsing toolbar is about to be fully collapsed (icon should disappear to as well).
        //   So we are formulating mScrollBehaviour expanded top, and when MTGObjectDetailsHeader reaches this value,
        //   we understand that toolbar is about to be collapsed and we can show the toolbar title.
        mScrollBehaviour.setExpandedTop(view, mActionBarSize - mTitle.getBottom());
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, ABehaviour behaviour, View dependency) {
        // -------- Icon overlay changing -----------
        // ------------------------------------------

        int top = dependency.getTop();

        // childDesiredTop is how far the scroll view has moved above its half-expanded position;
        // positive means scrolled up.
        int expandedTop = mScrollBehaviour.getExpandedTop();
        int childDesiredTop = mScrollBehaviour.getHalfExpandedTop() - top;

        if (childDesiredTop > 0) {
            // With a 600 px icon and a 56 px action bar, the overlay appears after scrolling more
            // than 488 px, and the audio widget is then moved out from under the action bar.
            if (childDesiredTop > mIcon.getHeight() - mActionBarSize * 2) {
                // show overlay
                mIconForegroundController.show(false, true, 1000);
                mOutdoorAudioWidget.hideUnderActionBar();

            } else {
                // hide overlay
                mIconForegroundController.hide(false, true, 1000);
                mOutdoorAudioWidget.showUnderActionBar();

            }

            // Some background calculations to keep the icon in from being hidden in case of collapsing (Scroll down -> Scroll up fast)
            if (childDesiredTop > mIcon.getHeight() - mActionBarSize) {
                mIconContainer.setTranslationY(childDesiredTop - mIcon.getHeight() + mActionBarSize);
                childDesiredTop = mIcon.getHeight() - mActionBarSize;
                // When the overlay is still animating in at that point, the toolbar is made opaque
                // at once as if it were fully shown.
                if (mIconForegroundController.getState() == VisibilityController.State.SHOWING) {
                    onVisibilityChangeListener(mIconForegroundController.getView(), VisibilityController.State.SHOWN);
                }
            } else {
                mIconContainer.setTranslationY(0);
            }

            // The image and both gradients move half as far as the scroll, giving the parallax.
            int desiredImageTop = childDesiredTop / 2;

            mIcon.setTranslationY(desiredImageTop);
            mTopGradient.setTranslationY(desiredImageTop);
            mBottomGradient.setTranslationY(desiredImageTop);
        } else {

            // At or below the half-expanded position all offsets are reset and the overlay is
            // hidden.
            mIcon.setTranslationY(0);
            mTopGradient.setTranslationY(0);
            mBottomGradient.setTranslationY(0);
            mIconContainer.setTranslationY(0);

            mIconForegroundController.hide(false, true);
        }

        // -------- Title in Toolbar & details Toolbar shadow changing ---------
        // ---------------------------------------------------------------------
        if (top == expandedTop) {
            mTitleController.show(false, true);
            mDetailsToolbarShadow.setVisibility(View.VISIBLE);
        } else {
            mTitleController.hide(false, true);
            mDetailsToolbarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State newState) {
        // INIT shows the separator, the type label and, when there is an image, the image
        // indicator; downloading, playing and pause hide them. States not listed leave the views
        // unchanged.
        switch (newState) {
            case INIT:
                mSeparatorController.show(false, true);

                if (mImageUUID != null) {
                    mImageIndicatorContainer.setVisibility(View.VISIBLE);
                }
                mObjectTypeController.show(false, true);
                break;
            case DOWNLOADING:
            case PLAYING:
            case PAUSE:
                mSeparatorController.hide(false, true);

                if (mImageUUID != null) {
                    mImageIndicatorContainer.setVisibility(View.INVISIBLE);
                }
                mObjectTypeController.hide(false, true);
                break;
        }
    }

    @Override
    public void onVisibilityChangeListener(View view, VisibilityController.State newState) {
        // Only the icon overlay matters: the toolbar is opaque only in the SHOWN state and
        // transparent while showing, hiding or hidden.
        if (view.getId() == R.id.icon_foreground) {
            Drawable background = mToolbar.getBackground();
            switch (newState) {
                case SHOWING:
                case HIDDEN:
                case HIDING:
                    background.setAlpha(0);
                    break;
                case SHOWN:
                    background.setAlpha(255);
                    break;
            }
        }
    }

    @Override
    public void onRefresh(){
        // Refresh from the error fragment restarts the whole activity, which reloads both
        // canisters.
        mTouristAttractionActivity.restartActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are removed first so no canister callback reaches views that are being
        // released.
        removeCanisterListener();
        mImageLoadErrorStrategy.destroy();

        mToolbarBehavior.unregisterBehaviourListener(this);
        mDescription.removeOnLayoutChangeListener(this);

        mIconForegroundController.removeVisibilityChangeListener(this);

        // Audio controller is destroyed and cleared so a new view starts without a controller.
        if (mAudioController != null) {
            mAudioController.destroy();
            mAudioController = null;
        }

        mOutdoorAudioWidget.removeStateChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //dismiss dialogs, they will be restored in OutdoorTouristAttractionFragment.onStart()
        Fragment purchaseDialog = getChildFragmentManager().findFragmentByTag(EXTRA_PURCHASE_DIALOG_TAG);
        if (purchaseDialog!=null){
            getChildFragmentManager().beginTransaction().remove(purchaseDialog).commit();
            mShowPurchaseDialog = true;
        }

        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_HISTORY_UPDATED, mHistoryUpdated);
        outState.putBoolean(EXTRA_WAS_OBJECT_OPEN, mWasOpen);

        outState.putBoolean(EXTRA_SHOW_PURCHASE_DIALOG, mShowPurchaseDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful purchase the tour from the activity is opened; the tour's first
        // content is expected to exist.
        if (requestCode == REQUEST_CODE_PURCHASE_OBJECT
                && resultCode == Activity.RESULT_OK){

            IMTGObject tour = mTouristAttractionActivity.getTour();

            if (tour != null) {
                startActivity(OutdoorTourActivity.getLaunchIntent(getContext(), tour.getFirstContent().getUri()));
            }
        }
    }

    /**
     * Registers both listeners on the host activity, which owns the canisters.
     */
    private void addCanisterListeners() {
        mTouristAttractionActivity.addTouristAttractionCanisterListener(mTouristAttractionCanisterListener);
        mTouristAttractionActivity.addParentCanisterListener(mParentCanisterListener);
    }

    private void removeCanisterListener() {
        mTouristAttractionActivity.removeTouristAttractionCanisterListener(mTouristAttractionCanisterListener);
        mTouristAttractionActivity.removeParentCanisterListener(mParentCanisterListener);
    }

    /**
     * Shows the error fragment chosen from the error's mapped UI mode; setContentShown(true) hides
     * the progress so the error is visible.
     */
    private void onContentLoadingError(MTGObjectExError error) {
        setContentEmpty(false, true);
        setErrorFragment(
                getChildFragmentManager(),
                MTGObjectErrorFragment.getInstance(MTGObjectErrorFragment.mtgObjectErrorToUIMode(error))
        );

        setContentShown(true);
    }

    /**
     * Same path as onContentLoadingError but with a fixed mode constant, used when the attraction
     * has no content.
     */
    private void onContentLoadingErrorNotFound() {
        setContentEmpty(false, true);
        setErrorFragment(
                getChildFragmentManager(),
                MTGObjectErrorFragment.getInstance(3)
        );

        setContentShown(true);
    }

    /**
     * Fills every view from the first content and rebuilds the menu, media buttons, links,
     * publisher and audio controller. It can run more than once, for example from both canister
     * listeners.
     */
    private void onTouristAttractionUpdated(final IMTGObject touristAttraction) {
        final IContent content = touristAttraction.getFirstContent();

        mTitle.setText(content.getTitle());
        mTitleController.getView().setText(content.getTitle());

        String description = content.getDescription();
        // The description is parsed as HTML when possible, otherwise kept as is, and web URLs in
        // it become links.
        mDescription.setText(HtmlHelper.fromHtmlOrOriginal(description));
        HtmlHelper.linkify(mDescription, Linkify.WEB_URLS);

        IMedia firstImage = content.getFirstImage();
        mImageUUID = firstImage != null ? firstImage.getUuid() : null;
        if (mImageUUID != null) {
            // Image path combines the image UUID with the content provider's UUID.
            NetworkImagePath networkImagePath = new NetworkImagePath(mImageUUID, touristAttraction.getContentProvider().getUuid());
            mIcon.setImagePath(networkImagePath, 0);
            mBottomGradient.setVisibility(View.VISIBLE);
            mTopGradient.setVisibility(View.VISIBLE);
            mImageIndicatorContainer.setVisibility(View.VISIBLE);
        } else {
            mIcon.setImagePath(null, 0);
            mBottomGradient.setVisibility(View.INVISIBLE);
            mTopGradient.setVisibility(View.INVISIBLE);
            mImageIndicatorContainer.setVisibility(View.INVISIBLE);
        }

        // Locale.US keeps the count in ASCII digits whatever the device locale.
        mImageCount.setText(String.format(Locale.US, "%d", content.getImages().size()));

        // Tapping the teaser image logs an "Images" open and shows all story images.
        if (mImageUUID != null) {
            mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticHelper.onOpen(getContext(),
                            touristAttraction.getType(),
                            content.getTitle(),
                            touristAttraction.getUuid(),
                            content.getLanguage(),
                            null,
                            "Images",
                            content.isDownloaded(),
                            false);
                    startActivity(ImageViewerActivity.getLaunchIntent(getActivity(), content.getStoryImages(), touristAttraction.getContentProvider().getUuid()));
                }
            });
        }

        // ----- "More.." menu button --------
        // -----------------------------------
        updateOptionsMenu(touristAttraction);

        updateMedia(touristAttraction);

        // ----- History ---------------------
        // -----------------------------------
        updateHistory(touristAttraction, content);

        // Parents and references are shown in the content's language.
        mParentsView.addLinks(content.getParents(), content.getLanguage());
        mLinksView.addReferences(content.getReferences(), content.getLanguage());

        final IPublisher publisher = touristAttraction.getPublisher();
        // Publisher clicks open the publisher screen; without a publisher UUID nothing opens, and
        // in preview a toast explains why.
        if (publisher != null && mPublisherWidget != null) {
            mPublisherWidget.setListener(new PublisherDetailsWidget.PublisherDetailsWidgetListener() {
                @Override
                public void onPublisherDetailsWidgetClick() {
                    IPublisher publisher = touristAttraction.getPublisher();
                    if (publisher == null || TextUtils.isEmpty(publisher.getUuid())) {
                        if (mTouristAttractionActivity.isPreview())
                            Toast.makeText(getContext(), R.string.user_story_preview_unknown_publisher, Toast.LENGTH_SHORT).show();

                        return;
                    }
                    Intent launchIntent = PublisherActivity.getLaunchIntent(getContext(), publisher.getUuid(), content.getLanguage());
                    getContext().startActivity(launchIntent);
                }
            });
            mPublisherWidget.enable(touristAttraction.getUuid(), publisher);
        }


        // ----- Audio controller -------------
        // ------------------------------------
        if (mAudioController != null) {
            mAudioController.destroy();
            mOutdoorAudioWidget.setState(IAudioWidget.State.INIT);
            mAudioController = null;
        }

        if (content.getFirstAudio() != null) {
            mOutdoorAudioWidget.setVisibility(View.VISIBLE);


            // Intent that reopens this attraction when audio wants to force-play the next item,
            // using the preview variant in preview.
            Intent forcePlayNextActivity = (mTouristAttractionActivity.isPreview() ? OutdoorTouristAttractionActivity.getLaunchPreviewIntent(getActivity(), content.getUri()) : OutdoorTouristAttractionActivity.getLaunchIntent(getActivity(), content.getUri()));
            // The activation type is read here and removed from the arguments after the controller
            // is set up, so it applies to the first controller only.
            String forcePlayActivationType = getArguments().getString(EXTRA_FORCE_PLAY_ACTIVATION_TYPE);
            mAudioController = new AudioController(getActivity(), mOutdoorAudioWidget, touristAttraction, content.getLanguage(), null, forcePlayNextActivity, forcePlayActivationType, false, false, mTouristAttractionActivity.isPreview(), new HashMap<String, Object>());
            mAudioController.setListener(new AudioController.IAudioControllerListener() {
                @Override
                public boolean onPlayButtonClick() {
                    // Returning true allows playback; returning false stops it and shows the
                    // purchase dialog.
                    if (mTouristAttractionActivity.isOutdoorObjectFreeOrPaid()) {
                        return true; //say, that everything is ok and it's allowed to be played
                    } else {
                        showPurchaseDialog();
                        return false; //say, that we need to stop playing current audio because object hasn't been purchased
                    }
                }
            });
            mAudioController.setOnErrorListener(new AudioController.IOnErrorListener() {
                @Override
                public void onError() {
                    // Audio errors are reported to the user only in preview.
                    if (mTouristAttractionActivity != null && mTouristAttractionActivity.isPreview())
                        AudioControllerErrorHelper.onError(getContext(), touristAttraction);
                }
            });

            getArguments().remove(EXTRA_FORCE_PLAY_ACTIVATION_TYPE);
        } else {
            mOutdoorAudioWidget.setVisibility(View.INVISIBLE);
        }

        // Share prompt appears at most once, after the first successful render.
        if (mAskToShare) {
            TouristAttractionShareDialog.newInstance(this).show(getFragmentManager(), TouristAttractionShareDialog.FRAGMENT_TAG);
            mAskToShare = false;
        }
    }

    /**
     * Shows the quiz and video buttons only when the content has a quiz or a video; each tap is
     * gated by the free-or-paid check, which shows the purchase dialog when it fails.
     */
    private void updateMedia(final IMTGObject touristAttraction) {
        final IContent content = touristAttraction.getFirstContent();

        View quizButton = mContentView.findViewById(R.id.quiz);
        if (content.getQuiz() != null) {
            quizButton.setVisibility(View.VISIBLE);
            quizButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTouristAttractionActivity.isOutdoorObjectFreeOrPaid()) {
                        String language = content.getLanguage();
                        IQuiz quiz = content.getQuiz();

                        IMedia image = content.getFirstImage();
                        String storyImageUrl = image != null ? image.getUri() : null;

                        String quizUri = quiz.getUri();
                        QuizActivity.LaunchIntentBuilder launchIntentBuilder = new QuizActivity.LaunchIntentBuilder()
                                .withMode(0)
                                .withContent(content.getUri(), content.getTitle(), storyImageUrl)
                                .withPreloadedObject(touristAttraction);
                        // A quiz with a URI is opened by URI; otherwise by the attraction UUID and
                        // content language.
                        if (quizUri != null) {
                            launchIntentBuilder.withQuizUri(quizUri);
                        } else {
                            launchIntentBuilder.withUuidAndLanguage(touristAttraction.getUuid(), language);
                        }
                        StatisticHelper.onOpen(getContext(),
                                touristAttraction.getType(),
                                content.getTitle(),
                                touristAttraction.getUuid(),
                                content.getLanguage(),
                                null,
                                "Quiz",
                                content.isDownloaded(),
                                false);
                        startActivity(launchIntentBuilder.build(getActivity()));
                    } else {
                        showPurchaseDialog();
                    }
                }
            });
        } else {
            quizButton.setVisibility(View.GONE);
            quizButton.setOnClickListener(null);
        }

        View videoButton = mContentView.findViewById(R.id.video);
        if (content.getFirstVideo() != null) {
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTouristAttractionActivity.isOutdoorObjectFreeOrPaid()) {
                        IMedia video = content.getFirstVideo();
                        String videoUrl = video.getUri();
                        FragmentActivity activity = getActivity();

                        // Video starts when it has a URL or network loading is allowed; otherwise
                        // the tap does nothing.
                        if (videoUrl != null || Tankers.mInstance.isNetworkLoadingAllowed()) {
                            VideoHelper.launchVideo(activity, touristAttraction, content, video, null);
                        }
                    } else {
                        showPurchaseDialog();
                    }
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
            videoButton.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the toolbar menu from scratch; clearing first keeps repeated renders from adding
     * duplicate items.
     */
    private void updateOptionsMenu(final IMTGObject touristAttraction) {
        final IContent content = touristAttraction.getFirstContent();

        // The captured state only picks the initial label and icon; the click handler reads the
        // content's current state to decide between add and remove.
        final boolean bookmarked = content.isBookmarked();

        Menu menu = mToolbar.getMenu();
        menu.clear();

        // ----- Bookmark --------------------
        // -----------------------------------
        if (!mTouristAttractionActivity.isPreview()) {
            MenuItem bookmarkMenuItem = menu.add(Menu.NONE, R.id.action_bookmark, Menu.CATEGORY_SECONDARY,
                    bookmarked ? R.string.action_bookmark_delete : R.string.action_bookmark_add);
            bookmarkMenuItem.setIcon(bookmarked ? R.drawable.ic_action_bookmark_active_white : R.drawable.ic_action_bookmark_white)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Toggles the bookmark and updates the content's flag so the next tap
                            // takes the other branch.
                            if (content.isBookmarked()) {
                                BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(),
                                        touristAttraction.getUuid(), content.getLanguage());
                                content.setBookmarked(false);
                            } else {
                                IMedia image  = content.getFirstImage();
                                String icon = image != null ? image.getUuid() : null;
                                ILocation location = touristAttraction.getLocation();
                                BookmarksManager.getInstance(getActivity()).addRecord(getActivity(),
                                        touristAttraction.getType(),
                                        touristAttraction.getUuid(),
                                        content.getLanguage(),
                                        null,
                                        content.getTitle(),
                                        touristAttraction.getContentProvider().getUuid(),
                                        icon,
                                        location,
                                        false);

                                content.setBookmarked(true);

                                // First bookmark added while online may offer sign-in once; the
                                // preference is cleared and an existing dialog with the same tag
                                // is not duplicated.
                                if (ConnectivityUtils.isOnline(getActivity())
                                        && PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
                                    PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);

                                    if (getFragmentManager().findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
                                        BookmarksSyncSignInDialog.newInstance(OutdoorTouristAttractionFragment.this).show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
                                    }
                                }
                            }
                            return true;
                        }
                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // ----- Share -----------------------
        // -----------------------------------
        if (!mTouristAttractionActivity.isPreview() && !touristAttraction.isHidden() && !touristAttraction.isLimited()) {
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.menu_item_share, Menu.CATEGORY_SECONDARY, R.string.share);
            shareMenuItem.setIcon(R.drawable.ic_action_share_white)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ShareHelper.share(touristAttraction, content.getLanguage(), getContext(), false);
                            return true;
                        }
                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // ----- Get directions --------------
        final ILocation location = touristAttraction.getLocation();
        // Directions are offered only when the location is not empty.
        if (!LocationUtils.isEmpty(location)) {
            MenuItem directionsMenuItem = menu.add(Menu.NONE, R.id.action_directions, Menu.CATEGORY_SECONDARY, R.string.action_directions);
            directionsMenuItem.setIcon(R.drawable.ic_directions_white)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            DirectionsUtils.showDirections(getContext(), location);
                            return true;
                        }
                    }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // ----- Report ----------------------
        // -----------------------------------
        SubMenu reportMenu = menu.addSubMenu(Menu.NONE, R.id.action_report, Menu.CATEGORY_SECONDARY, R.string.action_report_story)
                .setIcon(R.drawable.ic_action_report);

        Context context = getActivity();
        String touristAttractionUuid = touristAttraction.getUuid();
        String touristAttractionTitle = content.getTitle();

        reportMenu.add(R.string.report_story_spam)
                .setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_spam), touristAttractionUuid, touristAttractionTitle));
        reportMenu.add(R.string.report_story_low_quality)
                .setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_low_quality), touristAttractionUuid, touristAttractionTitle));
        reportMenu.add(R.string.report_story_inappropriate)
                .setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_inappropriate), touristAttractionUuid, touristAttractionTitle));



    }

    /**
     * Writes one history record when not in preview, not yet recorded, not in rental mode, not
     * story navigation, and not a hidden attraction; the record includes the tour UUID when the
     * tour is loaded.
     */
    private void updateHistory(IMTGObject touristAttraction, IContent content) {
        Activity activity = getActivity();

        if (activity != null) {
            if (!mTouristAttractionActivity.isPreview() && !mHistoryUpdated && !mIsRentalModeEnabled && !touristAttraction.isStoryNavigation() &&
                    !(touristAttraction.isTA() && touristAttraction.isHidden())) {
                IMedia image = content.getFirstImage();
                String icon = image != null ? image.getUuid() : null;

                String tourUUID =  mTour != null ? mTour.getUuid() : null;

                HistoryManager.getInstance(getActivity()).addRecord(getActivity(),
                        touristAttraction.getType(),
                        touristAttraction.getUuid(),
                        content.getLanguage(),
                        tourUUID,
                        content.getTitle(),
                        touristAttraction.getContentProvider().getUuid(),
                        icon,
                        null);

                mHistoryUpdated = true;
            }
        }
    }

    /**
     * On the first open of a non-preview attraction it deletes the matching published draft and
     * logs a "Full" open. mWasOpen is set on every call, so even an object that skipped this block
     * will not log on later calls.
     */
    private void onOpen(IMTGObject touristAttraction) {
        if (touristAttraction.isTA() && !mWasOpen && !mTouristAttractionActivity.isPreview()) {
            UserStoryService.deletePublishedDraft(getActivity(), touristAttraction.getUuid());

            IContent content = touristAttraction.getFirstContent();

            StatisticHelper.onOpen(getActivity(), touristAttraction.getType(), content.getTitle(),
                    touristAttraction.getUuid(), content.getLanguage(), null, "Full",
                    content.isDownloaded(), mIsRentalModeEnabled);
        }

        mWasOpen = true;
    }

    /**
     * Shown in the child fragment manager under the tag onSaveInstanceState searches for; the
     * request code lets onActivityResult react to a purchase.
     */
    private void showPurchaseDialog() {
        TouristAttractionPurchaseDialog.createInstance(REQUEST_CODE_PURCHASE_OBJECT)
                .show(getChildFragmentManager(), EXTRA_PURCHASE_DIALOG_TAG);
    }

    /**
     * Created in onCreateView, shared by the link widgets and destroyed in onDestroyView.
     */
    protected AErrorStrategy mImageLoadErrorStrategy;

    /**
     * Neither the sign-in nor the share dialog needs an action on the negative button.
     */
    @Override
    public void doNegativeClick(String dialogTag) {
        // left empty purposely
    }
}
