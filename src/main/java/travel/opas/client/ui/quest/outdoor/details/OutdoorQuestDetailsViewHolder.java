/*
 * Shows either a whole quest or one child object of that quest in a details card whose header
 * image, gradients, audio widget and action bar react to a drawer view moving inside a coordinator
 * layout. The constructor finds the views, wires click, layout, visibility and drawer listeners,
 * and registers with the binder for child media events. setQuestObject or setTA then fill the
 * views from the object's first content through setMTGObject. As the drawer moves,
 * onDependentViewChanged computes a parallax offset and tells the playback controller whether to
 * show the action bar, its background and its title. destroy undoes the constructor's
 * registrations and releases the audio controllers.
 */
package travel.opas.client.ui.quest.outdoor.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.widget.MTGObjectLinksWidget;
import travel.opas.client.ui.base.widget.PublisherDetailsWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.OutdoorAudioWidget;
import travel.opas.client.ui.base.widget.audio.ProgressAudioWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.quest.outdoor.IOutdoorQuestPlaybackController;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.FABBehavior;
import travel.opas.client.ui.quest.outdoor.behavior.VisibilityController;
import travel.opas.client.ui.quest.outdoor.widget.OutdoorQuestItemMediaStatusWidget;
import travel.opas.client.ui.quest.outdoor.widget.OutdoorQuestItemWidget;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.VideoHelper;

/**
 * A single instance acts as audio state listener, click handler, drawer behaviour callback, layout
 * listener, visibility listener and drawer state listener, so every callback shares the fields
 * below.
 */
public class OutdoorQuestDetailsViewHolder extends RecyclerView.ViewHolder implements IAudioWidget.StateChangeListener,
    View.OnClickListener,
    ABehaviour.IDrawerBehaviourCallback<FABBehavior>,
    View.OnLayoutChangeListener,
    VisibilityController.VisibilityChangeListener,
    DrawerBehaviour.IDrawerStateChangeListener {

    private static final String LOG_TAG = OutdoorQuestDetailsViewHolder.class.getSimpleName();

    /**
     * Supplies the drawer behaviours by key and receives every action bar, title and open-object
     * request made by this holder.
     */
    private final IOutdoorQuestPlaybackController mPlaybackController;
    /**
     * Source of the quest object and its child objects; also answers the quiz progress queries in
     * startQuiz.
     */
    private final IOutdoorQuestBinder mBinder;

    /**
     * True when the card shows the quest itself, false for a child object; it picks the behaviour
     * key and the dependency id, and decides header, audio, video button and quiz mode.
     */
    private final boolean mIsQuestDetails;
    /**
     * Theme action bar height in pixels, read once in the constructor and used as the threshold in
     * the parallax and expanded-top calculations.
     */
    private final int mActionBarSize;

    private View mHeader;
    private NetworkImageView mIcon;
    private View mObjectDetailsView;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mSecondTitle;
    private View mIconContainer;
    private View mTopGradient;
    private View mBottomGradient;

    private NetworkImageView mSmallIcon;

    private TextView mHeaderImageCount;
    private TextView mImageCount;
    private View mImageIndicatorContainer;
    private View mHeaderImageIndicatorContainer;
    private ProgressAudioWidget mProgressAudioWidget;
    private OutdoorQuestItemMediaStatusWidget mMediaStatusWidget;
    private OutdoorAudioWidget mQuestAudioWidget;
    private AudioController mAudioController;
    private AudioController mProgressAudioController;
    /**
     * Shared with the links widget for image load failures; destroyed and set to null in destroy.
     */
    private AErrorStrategy mImageLoadErrorStrategy;

    private View mQuizButton;
    private View mVideoButton;

    private MTGObjectLinksWidget mLinksView;
    private IContent mContent;
    /**
     * UUID of the current content's first image, or null; onStateChange only toggles the image
     * indicator when this is set, so imageless content keeps it invisible.
     */
    private String mImageUUID;
    private IMTGObject mObject;
    /**
     * Each controller wraps one view for animated show and hide; the icon foreground one also
     * reports its state changes back to this holder.
     */
    private VisibilityController<View> mIconForegroundController;
    private VisibilityController<View> mSeparatorController;
    private VisibilityController<TextView> mObjectTypeController;
    private VisibilityController<OutdoorQuestItemWidget> mHeaderContentController;
    private TextView mContentProviderName;

    /**
     * Rebinds the header item widget when a child's audio, quiz or video is finished, but only if
     * that child is the object on display. The binder passed in is cast to IOutdoorQuestBinder, so
     * events are expected from that kind of binder.
     */
    private IPlaybackGroupBinder.IPlaybackChildrenMediaListener mChildrenMediaListener = new IPlaybackGroupBinder.IPlaybackChildrenMediaListener() {
        @Override
        public void onPlaybackChildAudioPlayed(IPlaybackGroupBinder binder, String childUUID) {
            if(mObject != null && mObject.getUuid().equals(childUUID)) {
                OutdoorQuestItemWidget widget = mHeaderContentController.getView();
                widget.onBind((IOutdoorQuestBinder) binder, mObject);
            }
        }

        @Override
        public void onPlaybackChildQuizAnswered(IPlaybackGroupBinder binder, String childUUID) {
            if(mObject != null && mObject.getUuid().equals(childUUID)) {
                OutdoorQuestItemWidget widget = mHeaderContentController.getView();
                widget.onBind((IOutdoorQuestBinder) binder, mObject);
            }
        }

        @Override
        public void onPlaybackChildVideoPlayed(IPlaybackGroupBinder binder, String childUUID) {
            if(mObject != null && mObject.getUuid().equals(childUUID)) {
                OutdoorQuestItemWidget widget = mHeaderContentController.getView();
                widget.onBind((IOutdoorQuestBinder) binder, mObject);
            }
        }
    };

    public OutdoorQuestDetailsViewHolder(View itemView, IOutdoorQuestPlaybackController playbackController, IOutdoorQuestBinder binder, boolean isQuestDetails) {
        super(itemView);
        Resources resources = itemView.getContext().getResources();
        mPlaybackController = playbackController;
        mBinder = binder;
        mIsQuestDetails = isQuestDetails;

        // Reads the theme's actionBarSize attribute; the TypedArray must be recycled after use,
        // and a missing attribute yields 0.
        TypedArray typedArray = itemView.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        mActionBarSize = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        mHeader = itemView.findViewById(R.id.header_container);
        mIcon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
        mObjectDetailsView = itemView.findViewById(R.id.object_details);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSecondTitle = (TextView) itemView.findViewById(android.R.id.title);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mIconContainer = itemView.findViewById(R.id.image_container);
        mTopGradient = itemView.findViewById(R.id.top_gradient);
        mBottomGradient = itemView.findViewById(R.id.bottom_gradient);
        mSmallIcon = (NetworkImageView) itemView.findViewById(R.id.image_small);
        mHeaderImageCount = (TextView) itemView.findViewById(R.id.image_count_header);
        mImageCount = (TextView) itemView.findViewById(R.id.image_count);
        mImageIndicatorContainer = itemView.findViewById(R.id.image_indicator_container);
        mHeaderImageIndicatorContainer = itemView.findViewById(R.id.image_indicator_container_header);
        mProgressAudioWidget = (ProgressAudioWidget) itemView.findViewById(R.id.progress_audio);
        mMediaStatusWidget = (OutdoorQuestItemMediaStatusWidget) itemView.findViewById(R.id.media_status_widget);
        mQuestAudioWidget = (OutdoorAudioWidget) itemView.findViewById(R.id.audio);
        mContentProviderName = (TextView) itemView.findViewById(R.id.content_provider_name);
        mQuestAudioWidget.addStateChangeListener(this);
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy(itemView.getContext());
        mLinksView = (MTGObjectLinksWidget) itemView.findViewById(R.id.links);

        // apply dimensions
        int horizontalOffset = resources.getDimensionPixelSize(R.dimen.details_horizontal_padding);
        int dividerMargin = resources.getDimensionPixelSize(R.dimen.outdoor_tour_details_horizontal_padding);
        int scrollViewMargin = resources.getDimensionPixelSize(R.dimen.outdoor_details_links_horizontal_padding);

        mLinksView.setImageErrorStrategy(mImageLoadErrorStrategy);
        mLinksView.setDividerMargin(horizontalOffset, 0);
        mLinksView.setTitleMargin(dividerMargin, dividerMargin);
        mLinksView.setScrollViewMargin(scrollViewMargin, scrollViewMargin);

        // The foreground over the header image starts in the HIDDEN state; onDependentViewChanged
        // fades it in once the drawer covers most of the image.
        mIconForegroundController = new VisibilityController<>(itemView.findViewById(R.id.image_foreground), 0f, 1f, VisibilityController.State.HIDDEN);
        mSeparatorController = new VisibilityController<>(itemView.findViewById(R.id.separator));
        mObjectTypeController = new VisibilityController<>((TextView) itemView.findViewById(R.id.object_type));
        mHeaderContentController = new VisibilityController<>((OutdoorQuestItemWidget) itemView.findViewById(R.id.header_content));
        mLinksView = (MTGObjectLinksWidget) itemView.findViewById(R.id.links);
        // Initial visibility is set before any object is bound; an INIT audio state in
        // onStateChange later re-shows the type label and separator.
        mObjectTypeController.show(false, false);
        mSeparatorController.show(false, false);
        mHeaderContentController.show(true, true);
        mIcon.setOnClickListener(this);
        mSmallIcon.setOnClickListener(this);

        mQuizButton = itemView.findViewById(R.id.quiz_button);
        mQuizButton.setOnClickListener(this);
        mVideoButton = itemView.findViewById(R.id.video_button);
        mVideoButton.setOnClickListener(this);
        // Each layout change of the description triggers onLayoutChange, which recomputes how far
        // the drawer may expand.
        mDescription.addOnLayoutChangeListener(this);
        mIconForegroundController.addVisibilityChangeListener(this);

        // The behaviour key must match the one used in onDependentViewChanged, onLayoutChange and
        // destroy, or drawer state changes would come from a different drawer.
        DrawerBehaviour behaviour = (DrawerBehaviour) playbackController.getBehaviour(isQuestDetails ? "quest_details" : "ta_details");
        behaviour.registerDrawerStateChangeListener(this);

        // Waits for the first layout that gives the audio widget a height, then moves it up by
        // half that height and removes itself so it runs once. For example, a height of 96 gives a
        // translation of -48; integer division makes 97 give -48 too.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mQuestAudioWidget.getHeight() > 0) {
                    mQuestAudioWidget.setTranslationY(-mQuestAudioWidget.getHeight() / 2);

                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Paired with the unregister call in destroy.
        binder.registerPlaybackChildrenMediaListener(mChildrenMediaListener);
    }

    /**
     * The separator, type label and image indicator are visible only while the audio widget is
     * idle (INIT); any active audio state hides them.
     */
    @Override
    public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State state) {
        switch (state) {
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

    /**
     * Dispatches by view id; the large icon and the small image both open the image viewer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_button_audio:
                mAudioController.startAudio();
                break;
            case android.R.id.icon:
            case R.id.image_small:
                startImageViewer();
                break;
            case R.id.quiz_button:
                startQuiz();
                break;
            case R.id.video_button:
                startVideo();
                break;
        }
    }

    /**
     * The dependency is the drawer card whose id matches the mode, so each holder follows only its
     * own drawer.
     */
    @Override
    public boolean layoutDependsOn(View dependency) {
        return mIsQuestDetails ? dependency.getId() == R.id.cv_quest_details : dependency.getId() == R.id.cv_ta_details;
    }

    /**
     * Tops are pixel y positions, so a smaller top means the drawer is higher. offset is how far
     * the drawer sits above its half-expanded top. Example with icon height 600 and action bar
     * 112: halfExpandedTop 800 and top 500 give offset 300, below 600-224=376 and 488, so the
     * foreground hides, the container stays put, and icon and gradients move by 150. With top 200,
     * offset 600 shows the foreground, moves the container by 112 and clamps offset to 488, then
     * moves the image by 244.
     */
    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, FABBehavior fabBehaviour, View dependency) {
        DrawerBehaviour behaviour;
        if (mIsQuestDetails) {
            behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("quest_details");
        } else {
            behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("ta_details");
        }
        int top = dependency.getTop();
        int halfExpandedTop = behaviour.getHalfExpandedTop();
        int collapsedTop = behaviour.getCollapsedTop();
        int expandedTop = behaviour.getExpandedTop();

        // Same value as halfExpandedTop read above.
        int offset = behaviour.getHalfExpandedTop() - top;
        if (offset > 0) {
            // Once the drawer covers all but two action bar heights of the image, the foreground
            // is shown and the audio widget leaves the action bar area.
            if (offset > mIcon.getHeight() - mActionBarSize * 2) {
                mIconForegroundController.show(false, true, 1000);
                mQuestAudioWidget.hideUnderActionBar();
            } else {
                mIconForegroundController.hide(false, behaviour.getState() != DrawerBehaviour.State.COLLAPSING, 1000);
                mQuestAudioWidget.showUnderActionBar();
            }
            // Past one action bar height, the image container itself is pushed by the excess and
            // offset is clamped, so the image stops at the action bar edge.
            if (offset > mIcon.getHeight() - mActionBarSize) {
                mIconContainer.setTranslationY(offset - mIcon.getHeight() + mActionBarSize);
                offset = mIcon.getHeight() - mActionBarSize;
                if (mIconForegroundController.getState() == VisibilityController.State.SHOWING) {
                    mPlaybackController.setTAActionBarBackgroundShown(true);
                }
            } else {
                mIconContainer.setTranslationY(0);
            }
            // Halving makes the image move at half the drawer's speed, giving the parallax effect.
            offset /= 2;
            mIcon.setTranslationY(offset);
            mTopGradient.setTranslationY(offset);
            mBottomGradient.setTranslationY(offset);

        } else {
            mIcon.setTranslationY(0);
            mTopGradient.setTranslationY(0);
            mBottomGradient.setTranslationY(0);
            mIconContainer.setTranslationY(0);
            mIconForegroundController.hide(false, true);
        }

        // The action bar is only updated while the drawer is at or above its collapsed top, and is
        // shown once it reaches the half-expanded top.
        if (dependency.getTop() <= collapsedTop) {
            mPlaybackController.setTAActionBarShown(
                dependency.getTop() <= halfExpandedTop
            );
        }

        // The title shows only when the drawer is exactly at its expanded top.
        mPlaybackController.setTATitleShown(top == expandedTop);

        // For child objects between half-expanded and collapsed, header alpha is linear: with
        // halfExpandedTop 800 and collapsedTop 1400, top 1100 gives 0.5, top 800 gives 0 and top
        // 1400 gives 1.
        if (!mIsQuestDetails && (dependency.getTop() <= collapsedTop) && dependency.getTop() >= halfExpandedTop) {
            mHeader.setAlpha(
                (((float) (top - halfExpandedTop)) / (collapsedTop - halfExpandedTop))
            );
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        DrawerBehaviour behaviour;
        if (mIsQuestDetails) {
            behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("quest_details");
        } else {
            behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("ta_details");
        }

        // Expanded top is the action bar size minus the details view's top, the second title's
        // bottom and the collapsed height. For example, 112 - 40 - 90 - 150 gives -168, so the
        // value may be negative.
        behaviour.setExpandedTop(v, mActionBarSize - mObjectDetailsView.getTop() - mSecondTitle.getBottom() - behaviour.getCollapsedHeight());
    }

    @Override
    public void onVisibilityChangeListener(View view, VisibilityController.State state) {
        // Only the icon foreground controller registers this listener, but the id check keeps
        // other views out.
        if (view.getId() == R.id.image_foreground) {
            onIconForegroundVisibilityChange(state);
        }
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour drawerBehaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
        // HALF_EXPANDED first sets the action bar title, then falls through so both it and
        // EXPANDED report the object as opened; other states are ignored.
        switch (newState) {
            case HALF_EXPANDED:
                if (mContent != null) {
                    mPlaybackController.setTATitle(mContent.getTitle());
                }
                // falls through
            case EXPANDED:
                mPlaybackController.onOpenObjectDetails(mObject);
                break;
        }
    }

    /**
     * With animation the header content is hidden first; when it reaches HIDDEN the one-shot
     * listener removes itself and posts the rebind and show, so they run after the current
     * callback returns. Without animation the child is bound at once. Both paths return true.
     */
    public boolean setTA(final String uuid, boolean animate) {
        if (animate) {
            mHeaderContentController.addVisibilityChangeListener(new VisibilityController.VisibilityChangeListener() {
                @Override
                public void onVisibilityChangeListener(View view, VisibilityController.State state) {
                    if (state == VisibilityController.State.HIDDEN) {
                        mHeaderContentController.removeVisibilityChangeListener(this);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                setMTGObject(mBinder.getChildObject(uuid));
                                mHeaderContentController.show(false, true);
                            }
                        });
                    }
                }
            });
            mHeaderContentController.hide(false, true);
        } else {
            setMTGObject(mBinder.getChildObject(uuid));
        }
        return true;
    }

    /**
     * Binds the binder's root object rather than a child.
     */
    public void setQuestObject() {
        setMTGObject(mBinder.getMtgObject());
    }

    /**
     * Reverses the constructor's registrations and releases the audio controllers and error
     * strategy. Clearing mObject makes the media listener's null check skip any event that still
     * arrives.
     */
    public void destroy() {
        mDescription.removeOnLayoutChangeListener(this);
        mIconForegroundController.removeVisibilityChangeListener(this);

        mQuestAudioWidget.removeStateChangeListener(this);
        if (mAudioController != null) {
            mAudioController.destroy();
            mAudioController = null;
        }
        if (mProgressAudioController != null) {
            mProgressAudioController.destroy();
            mProgressAudioController = null;
        }
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }

        mPlaybackController.getBehaviour(mIsQuestDetails ? "quest_details" : "ta_details").unregisterBehaviourListener(this);
        ((DrawerBehaviour) mPlaybackController.getBehaviour(mIsQuestDetails ? "quest_details" : "ta_details")).unregisterDrawerStateChangeListener(this);

        mBinder.unregisterPlaybackChildrenMediaListener(mChildrenMediaListener);

        mObject = null;
        mContent = null;
    }

    // region UI
    private void setMTGObject(IMTGObject mtgObject) {
        if (!mIsQuestDetails) {
            mPlaybackController.onOpenObjectDetails(mtgObject);
        }

        // The quest card hides its header container; only child cards fade it in
        // onDependentViewChanged.
        if (mIsQuestDetails) {
            mHeader.setVisibility(View.INVISIBLE);

            mObjectTypeController.getView().setText(R.string.quest);
        } else {
            if(mtgObject.isStoryNavigation()) {
                mObjectTypeController.getView().setText(R.string.navigation_story);
            } else {
                mObjectTypeController.getView().setText(R.string.tourist_attraction);
            }
        }

        mObject = mtgObject;
        mContent = mObject.getFirstContent();

        if (mContent != null) {
            mTitle.setText(mContent.getTitle());
            mSecondTitle.setText(mContent.getTitle());

            String description = mContent.getDescription();
            mDescription.setText(HtmlHelper.fromHtmlOrOriginal(description));
            HtmlHelper.linkify(mDescription, Linkify.WEB_URLS);

            IMedia firstImage = mContent.getFirstImage();
            mImageUUID = firstImage != null ? firstImage.getUuid() : null;
            // Both image views load the same image path, built with the content provider's UUID;
            // the header count shows the number of story images.
            if (mImageUUID != null) {
                mIcon.setImagePath(new NetworkImagePath(mImageUUID, mObject.getContentProvider().getUuid()), 0);
                mSmallIcon.setImagePath(new NetworkImagePath(mImageUUID, mObject.getContentProvider().getUuid()), 0);
                mBottomGradient.setVisibility(View.VISIBLE);
                mTopGradient.setVisibility(View.VISIBLE);
                mImageIndicatorContainer.setVisibility(View.VISIBLE);
                mHeaderImageIndicatorContainer.setVisibility(View.VISIBLE);
                String text = String.format(Locale.US, "%d", mContent.getStoryImages().size());
                mImageCount.setText(text);
                mHeaderImageCount.setText(text);
            } else {
                mIcon.setImagePath(null, 0);
                mSmallIcon.setImagePath(null, 0);
                mBottomGradient.setVisibility(View.INVISIBLE);
                mTopGradient.setVisibility(View.INVISIBLE);
                mImageIndicatorContainer.setVisibility(View.INVISIBLE);
                mHeaderImageIndicatorContainer.setVisibility(View.INVISIBLE);
            }
            // mImageCount is overwritten here with the count of all images, so it can differ from
            // the header count.
            mImageCount.setText(String.format(Locale.US, "%d", mContent.getImages().size()));
            // The quiz button appears whenever the content has a quiz; the video button only for
            // child objects with a video.
            mQuizButton.setVisibility(mContent.getQuiz() == null ? View.GONE : View.VISIBLE);
            mVideoButton.setVisibility(!mIsQuestDetails && mContent.getFirstVideo() != null ? View.VISIBLE : View.GONE);

            // Controllers from an earlier bind are destroyed and their widgets reset to INIT
            // before new ones may be made, so a rebind leaves no previous audio attached.
            if (mAudioController != null) {
                mAudioController.destroy();
                mQuestAudioWidget.setState(IAudioWidget.State.INIT);
                mAudioController = null;
            }
            if (mProgressAudioController != null) {
                mProgressAudioController.destroy();
                mProgressAudioWidget.setState(IAudioWidget.State.INIT);
                mProgressAudioController = null;
            }
            // Audio widgets show only for child objects whose content has audio; the two
            // controllers drive the two widgets for the same object and quest.
            if (mIsQuestDetails || mContent.getFirstAudio() == null) {
                mQuestAudioWidget.setVisibility(View.INVISIBLE);
                mProgressAudioWidget.setVisibility(View.INVISIBLE);
            } else {
                mQuestAudioWidget.setVisibility(View.VISIBLE);
                mProgressAudioWidget.setVisibility(View.VISIBLE);

                mAudioController = new AudioController(itemView.getContext(), mQuestAudioWidget, mObject, mContent.getLanguage(), null, null, false, mBinder.getMtgObject());
                mProgressAudioController = new AudioController(itemView.getContext(), mProgressAudioWidget, mObject, mContent.getLanguage(), null, null, false, mBinder.getMtgObject());
            }

            // Only child cards show the per-item progress in the header and the media status
            // widget.
            if (!mIsQuestDetails) {
                OutdoorQuestItemWidget questItemWidget = mHeaderContentController.getView();
                questItemWidget.onBind(mBinder, mObject);
                mMediaStatusWidget.onBind(mBinder, mObject);
            }
            mLinksView.addReferences(mContent.getReferences(), mContent.getLanguage());

            // The publisher widget is looked up on each bind and may be missing from the layout,
            // hence the null check.
            PublisherDetailsWidget publisherDetailsWidget = (PublisherDetailsWidget) itemView.findViewById(R.id.publisher_details);
            IPublisher publisher = mObject.getPublisher();
            if (publisher != null) {
                if (publisherDetailsWidget != null) {
                    // The click reads the publisher and content language again at click time, so
                    // it follows whatever object is bound then.
                    publisherDetailsWidget.setListener(new PublisherDetailsWidget.PublisherDetailsWidgetListener() {
                        @Override
                        public void onPublisherDetailsWidgetClick() {
                            IPublisher publisher = mObject.getPublisher();
                            if (publisher != null) {
                                Intent publisherIntent = PublisherActivity.getLaunchIntent(itemView.getContext(), publisher.getUuid(), mContent.getLanguage());
                                itemView.getContext().startActivity(publisherIntent);
                            }
                        }
                    });
                    publisherDetailsWidget.enable(mObject.getUuid(), publisher);
                }
                mContentProviderName.setText(publisher.getName());
            }
        }
    }

    /**
     * The action bar background is on only in the SHOWN state; HIDDEN, HIDING and SHOWING all turn
     * it off.
     */
    private void onIconForegroundVisibilityChange(VisibilityController.State state) {
        switch (state) {
            case HIDDEN:
                mPlaybackController.setTAActionBarBackgroundShown(false);
                break;
            case HIDING:
                mPlaybackController.setTAActionBarBackgroundShown(false);
                break;
            case SHOWING:
                mPlaybackController.setTAActionBarBackgroundShown(false);
                break;
            case SHOWN:
                mPlaybackController.setTAActionBarBackgroundShown(true);
                break;
        }
    }

    /**
     * Does nothing without a first image; otherwise it records an "Images" open statistic and
     * opens the viewer with the story images and the content provider's UUID.
     */
    private void startImageViewer() {
        if (mContent.getFirstImage() != null) {
            Context context = itemView.getContext();
            StatisticHelper.onOpen(context, mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), mBinder.getMtgObject().getUuid(), "Images", mContent.isDownloaded(), false);
            Intent imageViewerIntent = ImageViewerActivity.getLaunchIntent(context, mContent.getStoryImages(), mObject.getContentProvider().getUuid());
            context.startActivity(imageViewerIntent);
        }
    }

    /**
     * Builds the quiz launch from the current content. For child objects the quest's first content
     * supplies the context URI, title and image; for the quest these stay null.
     */
    private void startQuiz() {
        String language = mContent.getLanguage();
        IMedia logo = mContent.getFirstImage();

        String questContentUri = null;
        String questContentTitle = null;
        String questContentImageUri = null;

        // The quiz button is visible only when getQuiz is non-null, so this is called with a quiz
        // present.
        String quizUri = mContent.getQuiz().getUri();

        String contentUri;
        String contentTitle;
        String contentImageUri;
        if (!mIsQuestDetails) {
            IContent questContent = mBinder.getMtgObject().getFirstContent();

            questContentUri = questContent.getUri();
            questContentTitle = questContent.getTitle();

            IMedia questContentLogo = questContent.getFirstImage();
            questContentImageUri = questContentLogo != null ? questContentLogo.getUri() : null;
        }
        Context context = itemView.getContext();
        contentUri = mContent.getUri();
        contentTitle = mContent.getTitle();
        contentImageUri = logo != null ? logo.getUri() : null;

        String currentObjectUuid = mObject.getUuid();
        int expectedState;
        // Both checks are about the displayed child and feed the mode choice below.
        boolean isReadyForCloseQuest = mBinder.childHasSegmentOpenQuiz(currentObjectUuid, true, false) || mBinder.childHasQuestCloseQuiz(currentObjectUuid);
        boolean isReadyFoPublicQuest = mBinder.childHasSegmentOpenQuiz(currentObjectUuid, false, true);

        String[] childrenQuizAnswered = mBinder.getChildrenQuizAnswered();
        // Expected state is 0 for the quest, 1 when the child's UUID is in the answered list, and
        // 2 otherwise, including when the list is null or empty.
        if (mIsQuestDetails) {
            expectedState = 0;
        } else {
            expectedState = 2;
            if (childrenQuizAnswered != null && childrenQuizAnswered.length > 0) {
                for (int i = 0; i < childrenQuizAnswered.length; ++i) {
                    if (childrenQuizAnswered[i].equals(currentObjectUuid)) {
                        expectedState = 1; //fully answered
                        break;
                    }
                }
            }
        }

        int quizActivityMode;
        // Mode is 0 for the quest; for a child, 3 wins when the public check holds, then 2 for the
        // close check, otherwise 1.
        if (mIsQuestDetails)
            quizActivityMode = 0;
        else {
            if (isReadyFoPublicQuest)
                quizActivityMode = 3;
            else {
                if (isReadyForCloseQuest) {
                    quizActivityMode = 2;
                } else {
                    quizActivityMode = 1;
                }
            }
        }
        QuizActivity.LaunchIntentBuilder builder = new QuizActivity.LaunchIntentBuilder()
            .withMode(quizActivityMode)
            .withContent(contentUri, contentTitle, contentImageUri)
            .withPreloadedObject(mObject)
            .withContext(questContentUri, questContentTitle, questContentImageUri)
            .withExpectedState(expectedState)
            .withQuestContentUri(questContentUri);

        // A known quiz URI is used directly; without one the quiz is found by object UUID and
        // content language.
        if (quizUri != null) {
            builder.withQuizUri(quizUri);
        } else {
            builder.withUuidAndLanguage(currentObjectUuid, language);
        }
        StatisticHelper.onOpen(context, mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), mBinder.getMtgObject().getUuid(), "Quiz", mContent.isDownloaded(), false);
        Intent intent = builder.build(context);

        context.startActivity(intent);
    }

    /**
     * The video button shows only when a first video exists, so video is non-null here. Launch
     * happens when the video has a URI or network loading is allowed; otherwise the click does
     * nothing.
     */
    private void startVideo() {
        IMedia video = mContent.getFirstVideo();
        String videoUri = video.getUri();

        Context context = itemView.getContext();
        if (videoUri != null || Tankers.mInstance.isNetworkLoadingAllowed()) {
            VideoHelper.launchVideo(context, mObject, mContent, video, mBinder.getMtgObject().getUuid());
        }
    }
    // endregion
}
