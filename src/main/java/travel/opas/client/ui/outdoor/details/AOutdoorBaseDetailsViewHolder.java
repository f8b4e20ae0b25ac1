/*
 * A RecyclerView view holder that shows the details of a tour or attraction object inside a
 * drawer. It covers the header image, titles, the HTML description, two audio widgets, quiz and
 * video buttons, the bookmark, parent and reference links, and the publisher. Data enters through
 * setMTGObject, which fills the views and then stores mObject and mContent for the click handlers
 * and playback callbacks to read later. Drawer movement reported to onDependentViewChanged drives
 * parallax translations, the icon foreground fade and the action bar flags on the playback
 * controller. The constructor registers listeners that destroy must remove. The behaviour key is
 * "playback_details" or "ta_details", chosen by mIsPlaybackDetails.
 */
package travel.opas.client.ui.outdoor.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.Locale;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.widget.MTGObjectLinksWidget;
import travel.opas.client.ui.base.widget.PublisherDetailsWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.OutdoorAudioWidget;
import travel.opas.client.ui.base.widget.audio.ProgressAudioWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.behaviour.FABBehaviour;
import travel.opas.client.ui.outdoor.behaviour.VisibilityController;
import travel.opas.client.ui.outdoor.widget.IOutdoorItemMediaStatusWidget;
import travel.opas.client.ui.outdoor.widget.IOutdoorItemWidget;
import travel.opas.client.util.HtmlHelper;

/**
 * One instance is the listener for audio widget state, clicks, the FAB dependency callbacks,
 * description layout changes, icon foreground visibility and drawer state. Subclasses supply audio
 * controllers and override the no-op hooks for reload, video, play clicks and the options menu.
 */
public abstract class AOutdoorBaseDetailsViewHolder extends RecyclerView.ViewHolder implements IAudioWidget.StateChangeListener, View.OnClickListener, ABehaviour.IDrawerBehaviourCallback<FABBehaviour>, View.OnLayoutChangeListener, VisibilityController.VisibilityChangeListener, DrawerBehaviour.IDrawerStateChangeListener {
    private final static String LOG_TAG = AOutdoorBaseDetailsViewHolder.class.getSimpleName();
    /**
     * Supplies the drawer behaviours, the playback group binder and the action bar setters that
     * this holder drives.
     */
    protected final IBaseOutdoorPlaybackController mPlaybackController;
    /**
     * Selects the behaviour key and the dependency view id. For playback details it also hides the
     * header, the video button and the audio widgets, and labels the object type as a tour.
     */
    protected final boolean mIsPlaybackDetails;
    /**
     * Pixel height resolved once from the theme's actionBarSize attribute; it is 0 when the theme
     * does not define it.
     */
    private final int mActionBarSize;
    /**
     * mObject and mContent are assigned together, only at the end of setMTGObject when the object
     * has a first content, and both are cleared in destroy. Click handlers dereference them
     * without checks, so they rely on a completed bind.
     */
    protected IMTGObject mObject;
    protected IContent mContent;
    private View mHeader;
    private ProgressBar mHeaderProgress;
    private View mHeaderError;
    private View mObjectDetailsView;
    private ProgressBar mObjectDetailsProgress;
    private View mObjectDetailsError;
    private NetworkImageView mIcon;
    private NetworkImageView mSmallIcon;
    private TextView mHeaderImageCount;
    private TextView mTitle;
    private TextView mSecondTitle;
    private TextView mDescription;
    private View mIconContainer;
    private View mTopGradient;
    private View mBottomGradient;
    private TextView mImageCount;
    private View mImageIndicatorContainer;
    private View mHeaderImageIndicatorContainer;
    private ProgressAudioWidget mProgressAudioWidget;
    private TextView mContentProviderName;
    protected TextView mHeaderBookmark;
    private IOutdoorItemMediaStatusWidget mMediaStatusWidget;
    private OutdoorAudioWidget mOutdoorAudioWidget;
    protected AErrorStrategy mImageLoadErrorStrategy;
    private MTGObjectLinksWidget mParentsView;
    private MTGObjectLinksWidget mLinksView;
    private VisibilityController<View> mIconForegroundController;
    private VisibilityController<View> mSeparatorController;
    private VisibilityController<TextView> mObjectTypeController;
    private VisibilityController<View> mHeaderContentController;
    private View mQuizButton;
    private View mVideoButton;
    /**
     * UUID of the first image of the last bound content, or null when it has none; onStateChange
     * uses it to decide whether the image indicator may be toggled.
     */
    private String mImageUUID;
    /**
     * Created lazily in setMTGObject and kept across rebinds of the same object and language;
     * mProgressAudioController follows the same rule for the progress widget.
     */
    private AudioController mAudioController;
    private AudioController mProgressAudioController;
    /**
     * Each callback rebinds the header info widget and the media status widget, but only when the
     * event's uuid matches the currently bound object. Events for other children are ignored.
     */
    private IPlaybackGroupBinder.IPlaybackChildrenMediaListener mChildrenMediaListener = new IPlaybackGroupBinder.IPlaybackChildrenMediaListener() {
        @Override
        public void onPlaybackChildAudioPlayed(IPlaybackGroupBinder playbackGroupBinder, String uuid) {
            // Reading mObject once into a local means a single snapshot is null-checked and
            // compared.
            final IMTGObject object = mObject;
            if (object != null && object.getUuid()
                    .equals(uuid)) {
                ((IOutdoorItemWidget) mHeaderContentController.getView()).onBind(playbackGroupBinder, mObject);
                mMediaStatusWidget.onBind(playbackGroupBinder, mObject);
            }
        }

        // Same uuid filter and rebinding as for audio, triggered by video playback.
        @Override
        public void onPlaybackChildVideoPlayed(IPlaybackGroupBinder playbackGroupBinder, String uuid) {
            final IMTGObject object = mObject;
            if (object != null && object.getUuid()
                    .equals(uuid)) {
                ((IOutdoorItemWidget) mHeaderContentController.getView()).onBind(playbackGroupBinder, mObject);
                mMediaStatusWidget.onBind(playbackGroupBinder, mObject);
            }
        }

        // Same uuid filter and rebinding, triggered by a quiz answer.
        @Override
        public void onPlaybackChildQuizAnswered(IPlaybackGroupBinder playbackGroupBinder, String uuid) {
            final IMTGObject object = mObject;
            if (object != null && object.getUuid()
                    .equals(uuid)) {
                ((IOutdoorItemWidget) mHeaderContentController.getView()).onBind(playbackGroupBinder, mObject);
                mMediaStatusWidget.onBind(playbackGroupBinder, mObject);
            }
        }
    };

    /**
     * Looks up every view from the item layout and wires listeners. It also registers with the
     * drawer behaviour and, when present, the playback group binder; destroy undoes each
     * registration.
     */
    public AOutdoorBaseDetailsViewHolder(View view, IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetails) {
        super(view);
        Context context = view.getContext();
        Resources resources = context.getResources();
        mPlaybackController = playbackController;
        mIsPlaybackDetails = isPlaybackDetails;
        // Resolves the action bar height from the current theme; recycle returns the TypedArray
        // and must follow the read.
        TypedArray attributes = view.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        mActionBarSize = (int) attributes.getDimension(0, 0);
        attributes.recycle();
        mHeader = view.findViewById(R.id.header_container);
        mHeaderProgress = view.findViewById(R.id.header_progress);
        mHeaderProgress.setOnClickListener(this);
        mHeaderError = view.findViewById(R.id.header_error);
        mHeaderError.setOnClickListener(this);
        // Both spinners share a bright blue tint applied with MULTIPLY onto their indeterminate
        // drawables.
        int brightBlue = context.getResources()
                .getColor(R.color.bright_blue);
        mHeaderProgress.getIndeterminateDrawable()
                .setColorFilter(brightBlue, PorterDuff.Mode.MULTIPLY);
        mObjectDetailsView = view.findViewById(R.id.outdoor_details_container);
        mObjectDetailsProgress = view.findViewById(R.id.outdoor_details_progress);
        mObjectDetailsProgress.getIndeterminateDrawable()
                .setColorFilter(brightBlue, PorterDuff.Mode.MULTIPLY);
        mObjectDetailsError = view.findViewById(R.id.outdoor_details_error);
        mObjectDetailsError.setOnClickListener(this);

        mIcon = view.findViewById(android.R.id.icon);
        mSmallIcon = view.findViewById(R.id.image);
        mHeaderImageCount = view.findViewById(R.id.header_image_count);
        mTitle = view.findViewById(R.id.header_title);
        mSecondTitle = view.findViewById(android.R.id.title);
        mDescription = view.findViewById(R.id.description);
        mIconContainer = view.findViewById(R.id.icon_container);
        mTopGradient = view.findViewById(R.id.top_gradient);
        mBottomGradient = view.findViewById(R.id.bottom_gradient);
        mImageCount = view.findViewById(R.id.image_count);
        mImageIndicatorContainer = view.findViewById(R.id.image_indicator_container);
        mHeaderImageIndicatorContainer = view.findViewById(R.id.header_image_indicator_container);
        mProgressAudioWidget = view.findViewById(R.id.audio_progress);
        mContentProviderName = view.findViewById(R.id.content_provider_name);
        mHeaderBookmark = view.findViewById(R.id.header_bookmark);
        mHeaderBookmark.setOnClickListener(this);
        mMediaStatusWidget = view.findViewById(R.id.media_status_container);
        mOutdoorAudioWidget = view.findViewById(R.id.audio_container);
        mOutdoorAudioWidget.addStateChangeListener(this);
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy(view.getContext());
        mParentsView = view.findViewById(R.id.parent_container);
        mLinksView = view.findViewById(R.id.links);
        // The parents and links widgets get identical margins: divider on the start side only,
        // title and scroll view symmetric.
        final int horizontalMargin = resources.getDimensionPixelSize(R.dimen.details_horizontal_padding);
        final int tourHorizontalMargin = resources.getDimensionPixelSize(R.dimen.outdoor_tour_details_horizontal_padding);
        final int horizontalPadding = resources.getDimensionPixelSize(R.dimen.outdoor_details_links_horizontal_padding);
        mParentsView.setImageErrorStrategy(mImageLoadErrorStrategy);
        mParentsView.setDividerMargin(horizontalMargin, 0);
        mParentsView.setTitleMargin(tourHorizontalMargin, tourHorizontalMargin);
        mParentsView.setScrollViewMargin(horizontalPadding, horizontalPadding);
        mLinksView.setImageErrorStrategy(mImageLoadErrorStrategy);
        mLinksView.setDividerMargin(horizontalMargin, 0);
        mLinksView.setTitleMargin(tourHorizontalMargin, tourHorizontalMargin);
        mLinksView.setScrollViewMargin(horizontalPadding, horizontalPadding);
        // The foreground overlay starts HIDDEN; onDependentViewChanged shows it as the drawer is
        // pulled up, and its state changes reach onVisibilityChangeListener.
        mIconForegroundController = new VisibilityController<>(view.findViewById(R.id.icon_foreground), 0, 1, VisibilityController.State.HIDDEN);
        mSeparatorController = new VisibilityController<>(view.findViewById(R.id.action_bar_separator));
        mObjectTypeController = new VisibilityController<>(view.findViewById(R.id.object_type));
        // The wrapped info_container is later cast to IOutdoorItemWidget for playback binding.
        mHeaderContentController = new VisibilityController<>(view.findViewById(R.id.info_container));
        // All three controllers start SHOWN, so these show calls leave them shown.
        mObjectTypeController.show(false, false);
        mSeparatorController.show(false, false);
        mHeaderContentController.show(true, true);
        mIcon.setOnClickListener(this);
        mSmallIcon.setOnClickListener(this);
        mQuizButton = view.findViewById(R.id.quiz);
        mQuizButton.setOnClickListener(this);
        mVideoButton = view.findViewById(R.id.video);
        mVideoButton.setOnClickListener(this);
        // A relayout of the description changes where the drawer may expand to, so onLayoutChange
        // recomputes the expanded top.
        mDescription.addOnLayoutChangeListener(this);
        mIconForegroundController.addVisibilityChangeListener(this);
        ((DrawerBehaviour) playbackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details")).registerDrawerStateChangeListener(this);
        // The audio widget's height is unknown until the first layout that measures it. The
        // listener keeps waiting for a non-zero height, applies the offset, and then removes
        // itself so it runs once. For example, a height of 121 gives a translation of -60 because
        // of integer division.
        itemView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mOutdoorAudioWidget.getHeight() > 0) {
                            // shift the audio widget up by half of its height
                            mOutdoorAudioWidget.setTranslationY(-mOutdoorAudioWidget.getHeight() / 2);
                            itemView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        // The binder may be null; in that case no children listener is registered, and destroy
        // checks again before unregistering.
        IPlaybackGroupBinder playbackGroupBinder = playbackController.getPlaybackGroupBinder();
        if (playbackGroupBinder != null) {
            playbackGroupBinder.registerPlaybackChildrenMediaListener(mChildrenMediaListener);
        }
    }

    /**
     * The dependency is the ongoing tour card in playback details, otherwise the action bar.
     */
    @Override
    public boolean layoutDependsOn(View dependency) {
        return (mIsPlaybackDetails ? dependency.getId() == R.id.ongoing_tour_card : dependency.getId() == R.id.action_bar);
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, FABBehaviour child, View dependency) {
        final DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details");
        final int top = dependency.getTop();
        final int halfExpandedTop = behaviour.getHalfExpandedTop();
        final int collapsedTop = behaviour.getCollapsedTop();
        final int expandedTop = behaviour.getExpandedTop();
        // Example: halfExpandedTop 800 and top 500 give offset 300. With an icon 600 tall and an
        // action bar of 100, the thresholds below are 400 and 500.
        int offset = behaviour.getHalfExpandedTop() - top;
        if (offset > 0) {
            // Past icon height minus two action bars the overlay fades in and the audio widget
            // hides. Below that, the overlay fades out, animated unless the drawer is collapsing.
            if (offset > mIcon.getHeight() - mActionBarSize * 2) {
                mIconForegroundController.show(false, true, 1000);
                mOutdoorAudioWidget.hideUnderActionBar();
            } else {
                mIconForegroundController.hide(false, behaviour.getState() != DrawerBehaviour.State.COLLAPSING, 1000);
                mOutdoorAudioWidget.showUnderActionBar();
            }
            // Past icon height minus one action bar, the container itself moves up by the excess
            // and the offset is clamped. Example: offset 700 translates the container by 200 and
            // clamps the offset to 500.
            if (offset > mIcon.getHeight() - mActionBarSize) {
                final float translationY = offset - mIcon.getHeight() + mActionBarSize;
                mIconContainer.setTranslationY(translationY);
                offset = mIcon.getHeight() - mActionBarSize;
                if (mIconForegroundController.getState() == VisibilityController.State.SHOWING) {
                    mPlaybackController.setTAActionBarBackgroundShown(true);
                }
            } else {
                mIconContainer.setTranslationY(0);
            }
            // Icon and gradients move at half the offset for a parallax effect, for example 150
            // for an offset of 300, or 250 after clamping to 500.
            mIcon.setTranslationY(offset / 2);
            mTopGradient.setTranslationY(offset / 2);
            mBottomGradient.setTranslationY(offset / 2);
        } else {
            mIcon.setTranslationY(0);
            mTopGradient.setTranslationY(0);
            mBottomGradient.setTranslationY(0);
            mIconContainer.setTranslationY(0);
            mIconForegroundController.hide(false, true);
        }
        // The action bar flag only changes while the dependency top is at or above collapsedTop. It
        // is shown once the top reaches halfExpandedTop or higher.
        if (dependency.getTop() <= collapsedTop) {
            mPlaybackController.setTAActionBarShown(dependency.getTop() <= halfExpandedTop);
        }
        // The title is shown only when the top sits exactly at expandedTop. In HIDDEN state the
        // flag is left as it was.
        if (behaviour.getState() != DrawerBehaviour.State.HIDDEN) {
            mPlaybackController.setTATitleShown(top == expandedTop);
        }

        // Header fades linearly between halfExpandedTop (alpha 0) and collapsedTop (alpha 1).
        // Example: 400 and 800 with top 600 give alpha 0.5. The range check keeps alpha within
        // 0..1.
        if (!mIsPlaybackDetails && (dependency.getTop() <= collapsedTop) && (dependency.getTop() >= halfExpandedTop)) {
            mHeader.setAlpha(((float) (top - halfExpandedTop)) / (collapsedTop - halfExpandedTop));
        }
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour behaviour, @NonNull View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        switch (newState) {
            case HALF_EXPANDED:
            case EXPANDED:
                if (mContent != null) {
                    mPlaybackController.setTATitle(mContent.getTitle());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
            case android.R.id.icon:
                startImageViewer();
                break;
            case R.id.outdoor_details_error:
            case R.id.header_error:
                onReload();
                break;
            case R.id.header_bookmark:
                onToggleBookmark();
                break;
            case R.id.quiz:
                startQuiz();
                break;
            case R.id.video:
                startVideo();
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details");
        behaviour.setExpandedTop(v, mActionBarSize - mObjectDetailsView.getTop() - mSecondTitle.getBottom() - behaviour.getCollapsedHeight());
    }

    @Override
    public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State newState) {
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
    public void onVisibilityChangeListener(View view, VisibilityController.State state) {
        switch (view.getId()) {
            case R.id.icon_foreground:
                onIconForegroundVisibilityChange(state);
                break;
        }
    }

    /**
     * No-op hook in the base class.
     */
    public void setPlaybackObject() {
        // should be implemented by consumer
    }

    /**
     * Null before the first successful bind and after destroy.
     */
    public String getUUID() {
        return mObject != null ? mObject.getUuid() : null;
    }

    public IMTGObject getMTGObject() {
        return mObject;
    }

    /**
     * The base implementation ignores both arguments and always reports true.
     */
    public boolean setTA(@NonNull String uuid, boolean findChildren) {
        return true;
    }

    /**
     * Removes every listener the holder added, destroys both audio controllers and the image error
     * strategy, and clears the bound object. The holder must not be rebound afterwards, because
     * the constructor-time registrations are not repeated.
     */
    public void destroy() {
        mDescription.removeOnLayoutChangeListener(this);
        mIconForegroundController.removeVisibilityChangeListener(this);
        mOutdoorAudioWidget.removeStateChangeListener(this);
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
        // Removes this holder as a behaviour listener and then as a drawer state listener on the
        // same behaviour instance.
        mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details").unregisterBehaviourListener(this);
        ((DrawerBehaviour) mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details")).unregisterDrawerStateChangeListener(this);
        IPlaybackGroupBinder playbackGroupBinder = mPlaybackController.getPlaybackGroupBinder();
        if (playbackGroupBinder != null) {
            playbackGroupBinder.unregisterPlaybackChildrenMediaListener(mChildrenMediaListener);
        }

        mObject = null;
        mContent = null;
    }

    /**
     * Passing true hides the header content and details and shows both spinners. Passing false
     * hides only the spinners and leaves everything else as it was, so callers follow with
     * showContent or showError.
     */
    protected void setLoading(boolean isInTATransition) {
        if (isInTATransition) {
            mHeaderContentController.hide(false, false);
            mHeaderProgress.setVisibility(View.VISIBLE);
            mObjectDetailsProgress.setVisibility(View.VISIBLE);
            mHeaderError.setVisibility(View.GONE);
            mObjectDetailsError.setVisibility(View.GONE);
            mObjectDetailsView.setVisibility(View.GONE);
            mOutdoorAudioWidget.setVisibility(View.GONE);
            mImageIndicatorContainer.setVisibility(View.GONE);
        } else {
            mHeaderProgress.setVisibility(View.GONE);
            mObjectDetailsProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reveals the header content, details, audio widget and image indicator, and hides every
     * progress and error view.
     */
    protected void showContent() {
        mHeaderContentController.show(false, true);
        mObjectDetailsView.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderError.setVisibility(View.GONE);
        mObjectDetailsError.setVisibility(View.GONE);
        mOutdoorAudioWidget.setVisibility(View.VISIBLE);
        mImageIndicatorContainer.setVisibility(View.VISIBLE);
        mObjectDetailsProgress.setVisibility(View.GONE);
    }

    /**
     * Shows both error views, which are clickable and lead to onReload, and hides content, audio,
     * indicator and spinners.
     */
    protected void showError() {
        mHeaderContentController.hide(false, false);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderError.setVisibility(View.VISIBLE);
        mObjectDetailsError.setVisibility(View.VISIBLE);
        mObjectDetailsView.setVisibility(View.GONE);
        mOutdoorAudioWidget.setVisibility(View.GONE);
        mImageIndicatorContainer.setVisibility(View.GONE);
        mObjectDetailsProgress.setVisibility(View.GONE);
    }

    /**
     * Notifies the controller first, then sets the type label. The remaining binding, including
     * storing the object, happens only when the object has a first content; otherwise the previous
     * object stays bound.
     */
    protected void setMTGObject(final IMTGObject object) {
        mPlaybackController.onOpenObjectDetails(object);
        if (mIsPlaybackDetails) {
            mHeader.setVisibility(View.INVISIBLE);
            mObjectTypeController.getView()
                    .setText(R.string.tour);
        } else {
            if (object.isStoryNavigation()) {
                mObjectTypeController.getView()
                        .setText(R.string.navigation_story);
            } else if (object.isMuseum()) {
                mObjectTypeController.getView()
                        .setText(R.string.museum);
            } else {
                mObjectTypeController.getView()
                        .setText(R.string.tourist_attraction);
            }
        }

        IContent content = object.getFirstContent();
        if (content != null) {
            // True when the same uuid is rebound in the same language. Audio controllers and link
            // lists are then kept instead of being rebuilt. mContent is non-null whenever mObject
            // is, since both are set together.
            final boolean isSameContent = mObject != null && mObject.getUuid()
                    .equals(object.getUuid()) && mContent.getLanguage()
                    .equals(content.getLanguage());

            mTitle.setText(content.getTitle());
            mSecondTitle.setText(content.getTitle());

            String description = content.getDescription();

            // Only non-empty text goes through HTML conversion; empty or null descriptions are set
            // as they are.
            if ((!TextUtils.isEmpty(description))) {
                mDescription.setText(HtmlHelper.fromHtmlOrOriginal(description));
            } else {
                mDescription.setText(description);
            }


            // Linkify runs after setText so web URLs in the final text become clickable.
            HtmlHelper.linkify(mDescription, Linkify.WEB_URLS);

            final IMedia firstImage = content.getFirstImage();
            mImageUUID = (firstImage != null ? firstImage.getUuid() : null);
            // Both icon views load the same image keyed by image uuid and content provider uuid.
            // The count shown is the number of story images, formatted with Locale.US to get
            // Western digits.
            if (mImageUUID != null) {
                mIcon.setImagePath(new NetworkImagePath(mImageUUID, object.getContentProvider()
                                .getUuid()),
                        0L);
                mSmallIcon.setImagePath(new NetworkImagePath(mImageUUID, object.getContentProvider()
                                .getUuid()),
                        0L);
                mBottomGradient.setVisibility(View.VISIBLE);
                mTopGradient.setVisibility(View.VISIBLE);
                mImageIndicatorContainer.setVisibility(View.VISIBLE);
                mHeaderImageIndicatorContainer.setVisibility(View.VISIBLE);
                String imageCount = String.format(Locale.US, "%d", content.getStoryImages()
                        .size());
                mImageCount.setText(imageCount);
                mHeaderImageCount.setText(imageCount);
            } else {
                mIcon.setImagePath(null, 0L);
                mSmallIcon.setImagePath(null, 0L);
                mBottomGradient.setVisibility(View.INVISIBLE);
                mTopGradient.setVisibility(View.INVISIBLE);
                mImageIndicatorContainer.setVisibility(View.INVISIBLE);
                mHeaderImageIndicatorContainer.setVisibility(View.INVISIBLE);
            }
            // The quiz button follows the presence of a quiz. The video button additionally needs
            // non-playback details.
            mQuizButton.setVisibility(content.getQuiz() != null ? View.VISIBLE : View.GONE);
            mVideoButton.setVisibility(!mIsPlaybackDetails && content.getFirstVideo() != null ? View.VISIBLE : View.GONE);
            // Hidden and navigation-story objects get no bookmark. Otherwise the icon is filled if
            // either the content or the controller reports the object as bookmarked.
            if (!object.isHidden() && !object.isStoryNavigation()) {
                mHeaderBookmark.setVisibility(View.VISIBLE);
                mHeaderBookmark.setText((content.isBookmarked() || mPlaybackController.isTABookmarked(object.getUuid())) ? R.string.icon_bookmark : R.string.icon_bookmark_outline);
            } else {
                mHeaderBookmark.setVisibility(View.GONE);
            }

            // Controllers built for different content are destroyed and their widgets reset to
            // INIT before new ones are made below.
            if (mAudioController != null && !isSameContent) {
                mAudioController.destroy();
                mOutdoorAudioWidget.setState(IAudioWidget.State.INIT);
                mAudioController = null;
            }

            if (mProgressAudioController != null && !isSameContent) {
                mProgressAudioController.destroy();
                mProgressAudioWidget.setState(IAudioWidget.State.INIT);
                mProgressAudioController = null;
            }

            // Audio is offered only outside playback details and when the content has audio.
            // Missing controllers are created, one per widget, and the play listener is set again
            // on every bind so play clicks go to onPlayAudio.
            if (!mIsPlaybackDetails && content.getFirstAudio() != null) {
                mProgressAudioWidget.setVisibility(View.VISIBLE);
                if (mAudioController == null) {
                    mAudioController = createAudioController(itemView.getContext(), mOutdoorAudioWidget, object, content.getLanguage());
                }
                if (mProgressAudioController == null) {
                    mProgressAudioController = createAudioController(itemView.getContext(), mProgressAudioWidget, object, content.getLanguage());
                }
                mAudioController.setListener(new AudioController.IAudioControllerListener() {
                    @Override
                    public boolean onPlayButtonClick() {
                        return AOutdoorBaseDetailsViewHolder.this.onPlayAudio();
                    }
                });
            } else {
                mOutdoorAudioWidget.setVisibility(View.INVISIBLE);
                mProgressAudioWidget.setVisibility(View.INVISIBLE);
            }

            // The header info widget is bound only with a binder. The media status widget is bound
            // even when the binder is null.
            if (!mIsPlaybackDetails) {
                IPlaybackGroupBinder playbackGroupBinder = mPlaybackController.getPlaybackGroupBinder();
                if(playbackGroupBinder != null) {
                    ((IOutdoorItemWidget)mHeaderContentController.getView()).onBind(playbackGroupBinder, object);
                }
                mMediaStatusWidget.onBind(playbackGroupBinder, object);
            }

            // Links are rebuilt only for new content. A museum lists itself as the parent; other
            // objects list their content's parents.
            if (!isSameContent) {
                if (object.isMuseum()) {
                    LinkedList<IMTGObject> linkedList = new LinkedList<>();
                    linkedList.add(object);
                    mParentsView.addLinks(linkedList, content.getLanguage());
                } else {
                    mParentsView.addLinks(content.getParents(), content.getLanguage());
                }
                mLinksView.addReferences(content.getReferences(), content.getLanguage());
            }

            // The publisher widget is optional in the layout. Its click reads the publisher from
            // mObject at click time but uses the language captured from this bind.
            PublisherDetailsWidget publisherWidget = itemView.findViewById(R.id.publisher_details);
            IPublisher publisher = object.getPublisher();
            if (publisher != null) {
                if (publisherWidget != null) {
                    publisherWidget.setListener(new PublisherDetailsWidget.PublisherDetailsWidgetListener() {
                        @Override
                        public void onPublisherDetailsWidgetClick() {
                            IPublisher publisher = mObject.getPublisher();
                            if (publisher != null) {
                                Intent intent = PublisherActivity.getLaunchIntent(itemView.getContext(), publisher.getUuid(), content.getLanguage());
                                itemView.getContext()
                                        .startActivity(intent);
                            }
                        }
                    });
                    publisherWidget.enable(object.getUuid(), publisher);
                }
                mContentProviderName.setText(publisher.getName());
            }
            // Stored last so that the isSameContent check above compares against the previous
            // binding.
            mObject = object;
            mContent = mObject.getFirstContent();
        }
    }

    /**
     * Opens the viewer with all story images, and only when the content has a first image.
     */
    protected void startImageViewer() {
        IMedia firstMedia = mContent.getFirstImage();
        if (firstMedia != null) {
            Context context = itemView.getContext();
            Intent intent = ImageViewerActivity.getLaunchIntent(context, mContent.getStoryImages(), mObject.getContentProvider()
                    .getUuid());
            context.startActivity(intent);
        }
    }

    protected void startVideo() {
        // should be implemented by consumer
    }

    /**
     * Launches the quiz with the content's uri, title and first image uri. It prefers the quiz uri
     * and falls back to the object uuid and language. It assumes a quiz exists, which holds
     * because the button is visible only then.
     */
    protected void startQuiz() {
        IMedia firstMedia = mContent.getFirstImage();
        String quizUri = mContent.getQuiz()
                .getUri();
        Context context = itemView.getContext();
        QuizActivity.LaunchIntentBuilder builder = new QuizActivity.LaunchIntentBuilder().withMode(0)
                .withContent(mContent.getUri(), mContent.getTitle(), firstMedia != null ? firstMedia.getUri() : null)
                .withPreloadedObject(mObject);
        if (quizUri != null) {
            builder.withQuizUri(quizUri);
        } else {
            builder.withUuidAndLanguage(mObject.getUuid(), mContent.getLanguage());
        }
        Intent intent = builder.build(context);
        context.startActivity(intent);
    }

    public void onCreateDetailsOptionsMenu(Menu menu) {
        // should be implemented in consumer
    }

    /**
     * Called once per audio widget in setMTGObject; each controller drives the widget it is given
     * for this object and language.
     */
    protected abstract AudioController createAudioController(@NonNull Context context, @NonNull IAudioWidget audioWidget, @NonNull IMTGObject object, String language);

    /**
     * The result is returned from the audio controller's play-button callback; the base class
     * always returns true.
     */
    protected boolean onPlayAudio() {
        return true;
    }

    protected void onReload() {
        // should be implemented by consumer
    }

    /**
     * Delegates the toggle to the controller and then redraws the icon from
     * mContent.isBookmarked() alone, unlike setMTGObject, which also consults isTABookmarked.
     */
    public void onToggleBookmark() {
        mPlaybackController.onDetailsTABookmarked(mObject);
        mHeaderBookmark.setText(mContent.isBookmarked() ? R.string.icon_bookmark : R.string.icon_bookmark_outline);
    }

    /**
     * The action bar background is turned on only when the overlay is fully SHOWN; every other
     * state turns it off.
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
}
