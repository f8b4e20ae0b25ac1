/*
 * Shows the details of a tour or one of its child objects during tour playback, taking those
 * objects from the tour playback binder. Audio, video and quiz actions check whether the outdoor
 * object is free or paid, and otherwise open the purchase dialog. The options menu offers
 * bookmark, share, directions and report entries depending on the object's state. Several methods
 * cast the controller to IOutdoorPlaybackController, so the controller passed in must implement
 * it.
 */
package travel.opas.client.ui.tour.details;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.ReportContentClickListener;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsViewHolder;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.VideoHelper;

public class OutdoorTourPlaybackDetailsViewHolder extends AOutdoorBaseDetailsViewHolder {

    private static final String LOG_TAG = OutdoorTourPlaybackDetailsViewHolder.class.getSimpleName();
    /**
     * Source of the tour object and its child objects, shared with the adapter that created this
     * holder.
     */
    private final ITourPlaybackBinder mBinder;

    public OutdoorTourPlaybackDetailsViewHolder(View itemView, IBaseOutdoorPlaybackController playbackController, ITourPlaybackBinder binder, boolean isPlayback) {
        super(itemView, playbackController, isPlayback);

        mBinder = binder;
    }

    @Override
    public void setPlaybackObject() {
        // Shows the tour's own object from the binder.
        setMTGObject(mBinder.getMtgObject());
    }

    @Override
    public boolean setTA(String uuid, boolean isHidden) {
        // Looks up a child of the tour by uuid. An unknown uuid leaves the shown object unchanged,
        // yet true is still returned.
        IMTGObject mtgObject = mBinder.getChildObject(uuid);
        if (mtgObject != null) {
            setMTGObject(mtgObject);
            // The menu invalidation is posted to the view's queue so it runs after the current
            // call, once the new object is set.
            itemView.post(new Runnable() {
	            @Override
	            public void run() {
	            	mPlaybackController.invalidateDetailsOptionsMenu();
	            }
            });
            
        }
        return true;
    }

    @Override
    protected AudioController createAudioController(Context context, IAudioWidget audioWidget, IMTGObject mtgObject, String language) {
        // The audio controller also gets the controller's outdoor object alongside the shown
        // object.
        return new AudioController(context, audioWidget, mtgObject, language, null, null, false, ((IOutdoorPlaybackController)mPlaybackController).getOutdoorObject());
    }

    @Override
    protected boolean onPlayAudio() {
        IOutdoorPlaybackController playbackController = (IOutdoorPlaybackController) mPlaybackController;
        // Returns false and shows the purchase dialog when the outdoor object is neither free nor
        // paid, which blocks playback.
        boolean playAudio = true;
        if (!playbackController.isOutdoorObjectFreeOrPaid()) {
            playbackController.showPurchaseDialog();
            playAudio = false;
        }
        return playAudio;
    }

    @Override
    protected void startImageViewer() {
        // Logs that the image viewer opened, with the tour's uuid, before the base class opens the
        // viewer.
        StatisticHelper.onOpen(itemView.getContext(), mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), mBinder.getMtgObject().getUuid(), "Images", mContent.isDownloaded(), false);
        super.startImageViewer();
    }

    @Override
    protected void startVideo() {
        IOutdoorPlaybackController playbackController = (IOutdoorPlaybackController) mPlaybackController;
        if (playbackController.isOutdoorObjectFreeOrPaid()) {
            IMedia video = mContent.getFirstVideo();
            String videoUri = video.getUri();
            Context context = itemView.getContext();
            // The video is launched when it has a URI or network loading is allowed; otherwise the
            // tap does nothing.
            if (videoUri != null || Tankers.mInstance.isNetworkLoadingAllowed()) {
                VideoHelper.launchVideo(context, mObject, mContent, video, ((IOutdoorPlaybackController) mPlaybackController).getOutdoorObject().getUuid());
            }
        }
        else {
            playbackController.showPurchaseDialog();
        }
    }

    @Override
    public void onCreateDetailsOptionsMenu(Menu menu) {
        // With no object set, the menu gets no entries.
        if (mObject != null) {
            // Read once here, so the bookmark label and icon stay as built until the menu is
            // invalidated.
            boolean isBookmarked = mPlaybackController.isTABookmarked(mObject.getUuid());
            // All items here share Menu.CATEGORY_SECONDARY, so they appear in the order they are added.
            menu.add(Menu.NONE, R.id.action_bookmark, Menu.CATEGORY_SECONDARY, isBookmarked ? R.string.action_bookmark_delete : R.string.action_bookmark_add)
                    .setIcon(isBookmarked ? R.drawable.ic_action_bookmark_active_white : R.drawable.ic_action_bookmark_white)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            onToggleBookmark();

                            return true;
                        }
                    })
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Share is offered only for objects that are neither hidden nor limited.
            if (!mObject.isHidden() && !mObject.isLimited()) {
                menu.add(Menu.NONE, R.id.action_share, Menu.CATEGORY_SECONDARY, R.string.share)
                        .setIcon(R.drawable.ic_action_share_white)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The shared text uses the title of the playback group's object,
                                // with the language of this object's first content.
                                IMTGObject playbackObject = mPlaybackController.getPlaybackGroupBinder().getMtgObject();
                                ShareHelper.share(mObject, playbackObject.getFirstContent().getTitle(), mObject.getFirstContent().getLanguage(), itemView.getContext(), false);
                                return true;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            final ILocation location = mObject.getLocation();
            // Directions appear only when the object has a location, and only in the overflow
            // menu.
            if (!LocationUtils.isEmpty(location)) {
                menu.add(Menu.NONE, R.id.action_directions, Menu.CATEGORY_SECONDARY, R.string.action_directions)
                        .setIcon(R.drawable.ic_directions_white)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                DirectionsUtils.showDirections(itemView.getContext(), location);
                                return true;
                            }
                        }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // Each report entry sends its own label as the reason, together with the object uuid
            // and the content title.
            SubMenu reportSubMenu = menu.addSubMenu(Menu.NONE, R.id.action_report, Menu.CATEGORY_SECONDARY,
                    R.string.action_report_story).setIcon(R.drawable.ic_action_report);
            Context context = itemView.getContext();
            String objectUuid = mObject.getUuid();
            // The content title, or null when no content is set.
            String contentTitle = mContent != null ? mContent.getTitle() : null;
            reportSubMenu.add(R.string.report_story_spam).setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_spam), objectUuid, contentTitle));
            reportSubMenu.add(R.string.report_story_low_quality).setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_low_quality), objectUuid, contentTitle));
            reportSubMenu.add(R.string.report_story_inappropriate).setOnMenuItemClickListener(new ReportContentClickListener(context, context.getString(R.string.report_story_inappropriate), objectUuid, contentTitle));
        }
    }

    @Override
    protected void startQuiz() {
        IOutdoorPlaybackController playbackController = (IOutdoorPlaybackController) mPlaybackController;
        // Without access, only the purchase dialog is shown and no quiz starts.
        if (!playbackController.isOutdoorObjectFreeOrPaid()) {
            playbackController.showPurchaseDialog();
        } else {
            String lang = mContent.getLanguage();
            IMedia image = mContent.getFirstImage();
            String quizUri = mContent.getQuiz().getUri();

            // Outside playback details the tour content is passed as the quiz context
            String contextUri = null;
            String contextTitle = null;
            String contextImageUri = null;
            if (!mIsPlaybackDetails) {
                IContent tourContent = mBinder.getMtgObject().getFirstContent();
                contextUri = tourContent.getUri();
                contextTitle = tourContent.getTitle();
                IMedia tourImage = tourContent.getFirstImage();
                // The tour image is optional, so its URI may stay null.
                contextImageUri = tourImage != null ? tourImage.getUri() : null;
            }

            Context context = itemView.getContext();
            String contentUri = mContent.getUri();
            String objectUuid = mObject.getUuid();
            // Expected state: 0 in playback details, 1 if the quiz was answered, 2 otherwise
            QuizActivity.LaunchIntentBuilder builder = new QuizActivity.LaunchIntentBuilder()
                    .withMode(0)
                    .withContent(contentUri, mContent.getTitle(), image != null ? image.getUri() : null)
                    .withPreloadedObject(mObject)
                    .withContext(contextUri, contextTitle, contextImageUri)
                    .withQuestContentUri(contentUri)
                    .withExpectedState(mIsPlaybackDetails ? 0
                            : mBinder.hasQuizAnswered(objectUuid, false) ? 1 : 2);
            // A quiz URI from the content is used when present; otherwise the builder gets the
            // object uuid and content language instead.
            if (quizUri != null) {
                builder.withQuizUri(quizUri);
            } else {
                builder.withUuidAndLanguage(objectUuid, lang);
            }

            // Logs that the quiz opened, with the outdoor object's uuid, before the quiz activity
            // starts.
            StatisticHelper.onOpen(context, mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), ((IOutdoorPlaybackController)mPlaybackController).getOutdoorObject().getUuid(), "Quiz", mContent.isDownloaded(), false);
            context.startActivity(builder.build(context));
        }
    }
}
