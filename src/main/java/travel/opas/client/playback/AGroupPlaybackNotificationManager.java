/*
 * Builds and refreshes the playback notification for a group playback (tour, quest or free
 * walking) by reacting to group and single-item playback callbacks. The inner adapter receives
 * each state change, asks the abstract createCurrentPlaybackNotification for a notification and
 * pushes it to the group through updateNotification, passing null to remove it. initRemoteView
 * fills a RemoteViews with the icon, title, subtitle, button visibility and service intents for
 * the given states. Icons load asynchronously through ImageLoader, and when a load completes
 * onIconLoaded rebuilds the notification if the loaded object is still the one being shown. Items
 * that start playing are also written to the history.
 */
package travel.opas.client.playback;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static travel.opas.client.playback.PlaybackDescriptor.PlaybackMode.FREE_WALKING;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;

import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.util.Log;

public abstract class AGroupPlaybackNotificationManager implements IPlaybackNotificationManager {

    private static final String LOG_TAG = AGroupPlaybackNotificationManager.class.getSimpleName();

    /**
     * The group object and the group language are the fallback title source when no single item is
     * current.
     */
    protected final Context mContext;
    protected final IMTGObject mGroupMTGObject;
    protected final NotificationPlaybackGroupAdapter mPlaybackGroupAdapter;
    protected final String mLanguage;

    /**
     * Holds at most one cached icon and at most one pending icon request, shared by every
     * initRemoteView call.
     */
    private final ImageLoader mImageLoader;

    public AGroupPlaybackNotificationManager(Context context, APlaybackGroup playbackGroup) {
        mContext = context;
        mPlaybackGroupAdapter = new NotificationPlaybackGroupAdapter(playbackGroup);
        mGroupMTGObject = playbackGroup.mMtgObject;
        // The language comes from the group descriptor, not from the object's contents, so the
        // group title follows the language the group was started with.
        mLanguage = playbackGroup.getDescriptor().mLanguage;

        mImageLoader = new ImageLoader();
    }

    /**
     * Callers pass a null object for a group-level notification, and a null state or audio state
     * when no single binder exists yet; initRemoteView then hides every playback control.
     */
    protected abstract Notification createCurrentPlaybackNotification(IMTGObject object, PlaybackState state, AudioState audioState);

    public void destroy() {
        mPlaybackGroupAdapter.destroy();
    }

    protected void updatePlaybackNotification(Notification notification) {
        mPlaybackGroupAdapter.updatePlaybackNotification(notification);
    }

    /**
     * Fills the given view in place and returns it, getting the icon, title and subtitle from the
     * current item if there is one and from the group otherwise. A null state or a null object
     * hides the play, pause and cancel controls.
     */
    protected RemoteViews initRemoteView(RemoteViews remoteView, IMTGObject currentMtgObject, PlaybackState state, AudioState audioState) {
        APlaybackGroup playbackGroup = mPlaybackGroupAdapter.getPlaybackGroup();
        Bitmap bitmap = null;

        // init bitmap if one present
        if (currentMtgObject == null) {
            // In free walking with no current item, no image is requested at all, so the
            // placeholder is shown unless an earlier request is still running.
            if (playbackGroup.getDescriptor().mPlaybackMode != FREE_WALKING) {
                bitmap = mImageLoader.getImage(playbackGroup.getMtgObject());
            }
            // otherwise bitmap is null, because free walking has a specific IMTGObject
        } else {
            bitmap = mImageLoader.getImage(currentMtgObject);
        }

        if (bitmap != null) {
            remoteView.setImageViewBitmap(android.R.id.icon, bitmap);
        } else {
            // While a load is in flight no icon is set, so the view keeps whatever icon it already
            // had until onIconLoaded rebuilds the notification.
            if (!mImageLoader.isRequesting()) {
                remoteView.setImageViewResource(android.R.id.icon, R.drawable.ic_notif_centre_placeholder_big);
            }
        }

        String title;

        // index type for subtitle text
        int indexType = currentMtgObject != null ? R.string.free_walking_notification_subtitle_last_visited : -1;

        // uuid and language identify the item for the play, pause and cancel intents; they are
        // only used inside the branch that requires a non-null current item.
        String uuid = currentMtgObject != null ? currentMtgObject.getUuid() : null;
        String language = null;

        // title assign
        if (currentMtgObject != null) {
            // The item title uses the item's first content, not mLanguage, while the group
            // fallback below looks up content in mLanguage.
            IContent content = currentMtgObject.getFirstContent();

            title = content.getTitle();
            language = content.getLanguage();
        } else {
            if (playbackGroup.getDescriptor().mPlaybackMode == FREE_WALKING) {
                title = mContext.getString(R.string.free_walking_notification_title);
            } else {
                // use group mtgObject and group `language`
                title = mGroupMTGObject.getContent(mLanguage).getTitle();
            }
        }

        // A current item without a state means its playback is still being prepared, so the else
        // branch shows the progress bar in place of the controls.
        if (state != null && currentMtgObject != null) {
            // set the button behavior

            remoteView.setOnClickPendingIntent(R.id.action_pause,
                    PendingIntent.getService(mContext, 1, PlaybackService.getStopSinglePlaybackIntent(mContext, uuid, language), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE));


            remoteView.setOnClickPendingIntent(R.id.action_play, PendingIntent.getService(mContext, 1, PlaybackService.getStartPlaybackIntent(mContext, uuid, language), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE));

            remoteView.setOnClickPendingIntent(R.id.cancel, PendingIntent.getService(mContext, 1, PlaybackService.getCancelPlaybackIntent(mContext, uuid, language), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE));

            remoteView.setOnClickPendingIntent(R.id.playback, PendingIntent.getService(mContext, 1, PlaybackService.getStartPlaybackIntent(mContext, uuid, language), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE));

            // hide the progress bar and show the subtitle
            remoteView.setViewVisibility(R.id.progress_bar, View.GONE);
            remoteView.setViewVisibility(R.id.subtitle, View.VISIBLE);

            // Each case sets the visibility of all four controls explicitly, because the same
            // RemoteViews layout may have been left in any earlier configuration.
            switch (state) {
                case PLAYING:

                    // Downloading counts as playing, so the user can pause while audio is still
                    // being fetched; any other audio state shows only the generic playback button.
                    switch (audioState) {
                        case AUDIO_PLAYING:
                        case AUDIO_DOWNLOADING:
                            remoteView.setViewVisibility(R.id.action_pause, View.VISIBLE);
                            remoteView.setViewVisibility(R.id.action_play, View.GONE);
                            remoteView.setViewVisibility(R.id.playback, View.GONE);
                            break;
                        case AUDIO_PAUSE:
                            remoteView.setViewVisibility(R.id.action_pause, View.GONE);
                            remoteView.setViewVisibility(R.id.action_play, View.VISIBLE);
                            remoteView.setViewVisibility(R.id.playback, View.GONE);

                            break;
                        default:
                            remoteView.setViewVisibility(R.id.action_pause, View.GONE);
                            remoteView.setViewVisibility(R.id.action_play, View.GONE);
                            remoteView.setViewVisibility(R.id.playback, View.VISIBLE);

                            break;
                    }

                    remoteView.setViewVisibility(R.id.cancel, View.VISIBLE);

                    // Under PLAYING with AUDIO_PAUSE the subtitle reads "on pause", which the
                    // colour check below then paints in the primary colour.
                    if (audioState == AudioState.AUDIO_PAUSE) {
                        indexType = R.string.free_walking_notification_subtitle_on_pause;
                    } else {
                        indexType = R.string.free_walking_notification_subtitle_now_playing;
                    }
                    break;
                // A stopped item offers play and cancel and reuses the "on pause" subtitle, so it
                // looks the same as a paused one.
                case STOPPED:

                    remoteView.setViewVisibility(R.id.action_pause, View.GONE);
                    remoteView.setViewVisibility(R.id.action_play, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.playback, View.GONE);
                    remoteView.setViewVisibility(R.id.cancel, View.VISIBLE);
                    indexType = R.string.free_walking_notification_subtitle_on_pause;
                    break;
                // INIT leaves indexType at its "last visited" value, since the current item is
                // non-null on this path.
                case INIT:

                    // hide all playback controls
                    remoteView.setViewVisibility(R.id.action_pause, View.GONE);
                    remoteView.setViewVisibility(R.id.action_play, View.GONE);
                    remoteView.setViewVisibility(R.id.playback, View.GONE);
                    remoteView.setViewVisibility(R.id.cancel, View.GONE);
                    break;

                // A finished item shows only the generic playback button, which restarts the same
                // item through the start intent set above.
                case DESTROYED:
                    // only the play button part is in view
                    // turn on play and turn off pause
                    remoteView.setViewVisibility(R.id.action_pause, View.GONE);
                    remoteView.setViewVisibility(R.id.action_play, View.GONE);
                    remoteView.setViewVisibility(R.id.playback, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.cancel, View.GONE);
                    indexType = R.string.free_walking_notification_subtitle_last_played;
                    break;
            }
        } else {
            // hide playback controls
            remoteView.setViewVisibility(R.id.cancel, View.GONE);
            remoteView.setViewVisibility(R.id.action_pause, View.GONE);
            remoteView.setViewVisibility(R.id.action_play, View.GONE);
            remoteView.setViewVisibility(R.id.playback, View.GONE);

            // progress bar is shown only for a current object
            remoteView.setViewVisibility(R.id.progress_bar, currentMtgObject != null ? View.VISIBLE : View.GONE);

            // react on subtitle text
            switch (playbackGroup.getDescriptor().mPlaybackMode) {
                // Free walking sets no subtitle text of its own, so the subtitle shows "last
                // visited" only when an item is present and is hidden otherwise; quest and tour
                // show the mode name.
                case FREE_WALKING:
                    remoteView.setViewVisibility(R.id.subtitle, currentMtgObject != null ? View.VISIBLE : View.GONE);
                    break;
                case OUTDOOR_QUEST:
                    remoteView.setViewVisibility(R.id.subtitle, View.VISIBLE);
                    indexType = R.string.quest;
                    break;
                case TOUR:
                    remoteView.setViewVisibility(R.id.subtitle, View.VISIBLE);
                    indexType = R.string.tour;
                    break;
            }
        }

        PendingIntent exitPendingIntent;

        // The close button stops the whole group: free walking passes fixed identifiers instead of
        // an object uuid, and the other modes pass the group object's uuid and the language of its
        // first content.
        if (playbackGroup.getDescriptor().mPlaybackMode == FREE_WALKING) {

            exitPendingIntent = PendingIntent.getService(mContext, 1, PlaybackService.getStopPlaybackIntent(mContext, ".FWM", "any"), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

        } else {
            IMTGObject mtgObject = playbackGroup.getMtgObject();

            // set exit action to stop the whole group
            exitPendingIntent = PendingIntent.getService(mContext, 1, PlaybackService.getStopPlaybackIntent(mContext, mtgObject.getUuid(), mtgObject.getFirstContent().getLanguage()), FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        }
        remoteView.setOnClickPendingIntent(R.id.close_button, exitPendingIntent);

        // show the close button
        remoteView.setViewVisibility(R.id.close_button, View.VISIBLE);

        // assign title on view
        remoteView.setTextViewText(android.R.id.title, title);

        // assign the sub title on view
        if (indexType == -1) {
            // -1 means no branch chose a subtitle; for example, a tour with no current item sets
            // R.string.tour above and skips this, while free walking with no item falls here but
            // its subtitle is hidden.
            indexType = R.string.free_walking_notification_subtitle;
        }

        // suit the onPause text color to primary color
        if (indexType == R.string.free_walking_notification_subtitle_on_pause) {
            remoteView
                    .setTextColor(R.id.subtitle, mContext.getResources().getColor(R.color.primary));
        } else {
            remoteView
                    .setTextColor(R.id.subtitle, mContext.getResources().getColor(R.color.notification_subtitle_color));
        }

        remoteView.setTextViewText(R.id.subtitle, mContext.getString(indexType));

        return remoteView;
    }

    /**
     * Runs on the ImageLoader handler after a successful load, and only while the group is
     * PLAYING. If the loaded object is the last single item the notification is rebuilt for it; if
     * it is the group object a group-level notification is rebuilt; loads for any other object are
     * ignored.
     */
    private void onIconLoaded(IMTGObject mtgObject) {
        // update notification if one for current playing object
        PlaybackDescriptor lastDescriptor = mPlaybackGroupAdapter.getLastGroupDescriptor();
        ISinglePlaybackBinder singleAdapter = mPlaybackGroupAdapter.getSinglePlaybackBinder();
        if (mPlaybackGroupAdapter.getPlaybackGroup().getState() == PlaybackState.PLAYING) {
            if (lastDescriptor != null && mtgObject.getUuid().equals(lastDescriptor.mUuid)) {
                // Without a single binder both states are null, so the rebuilt notification shows
                // no controls.
                PlaybackState state = singleAdapter != null ? singleAdapter.getState() : null;
                AudioState audioState = singleAdapter != null ? singleAdapter.getAudioState() : null;
                Notification notification = createCurrentPlaybackNotification(mtgObject, state, audioState);
                updatePlaybackNotification(notification);
            } else if (mtgObject.getUuid().equals(mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getUuid())) {
                PlaybackState state = singleAdapter != null ? singleAdapter.getState() : null;
                AudioState audioState = singleAdapter != null ? singleAdapter.getAudioState() : null;
                Notification notification = createCurrentPlaybackNotification(null, state, audioState);
                updatePlaybackNotification(notification);
            }
        }
    }

    /**
     * Turns group and single playback callbacks into notification updates and history records, and
     * remembers the descriptor of the latest single item so that onIconLoaded can tell whether a
     * loaded icon is still current.
     */
    public class NotificationPlaybackGroupAdapter extends APlaybackGroupAdapter<APlaybackGroup> {

        /**
         * Set when a SINGLE-mode item starts or fails with error code 5; cleared when the current
         * item is destroyed while the group is not playing.
         */
        private PlaybackDescriptor mLastGroupDescriptor;

        public NotificationPlaybackGroupAdapter(APlaybackGroup playbackGroup) {
            super(playbackGroup);
        }

        public PlaybackDescriptor getLastGroupDescriptor() {
            return mLastGroupDescriptor;
        }

        public void updatePlaybackNotification(Notification notification) {
            mPlaybackGroup.updateNotification(notification);
        }

        @Override
        protected void onPlaybackGroupStateChanged(PlaybackDescriptor descriptor, IPlaybackGroupBinder groupBinder, PlaybackState oldState, PlaybackState newState, Bundle extras) {
            // The group notification is built only when the group first starts (from INIT or
            // STOPPED and not complete), so resuming does not rebuild it, and it is removed only
            // when going from PLAYING to STOPPED. Base handling runs after these updates.
            switch (newState) {
                case PLAYING:

                    // notification only when is first starting, not after resume
                    if (!groupBinder.isComplete() && (oldState == PlaybackState.INIT || oldState == PlaybackState.STOPPED)) {

                        // With no single binder yet all three values are null, which yields a
                        // group-level notification without controls.
                        IMTGObject mtgObject = mSinglePlaybackBinder != null ? mSinglePlaybackBinder.getMtgObject() : null;
                        PlaybackState state = mSinglePlaybackBinder != null ? mSinglePlaybackBinder.getState() : null;
                        AudioState audioState = mSinglePlaybackBinder != null ? mSinglePlaybackBinder.getAudioState() : null;

                        Notification notification = createCurrentPlaybackNotification(mtgObject, state, audioState);
                        updatePlaybackNotification(notification);
                    }
                    break;
                case STOPPED:
                    if (oldState == PlaybackState.PLAYING) {
                        // cancel notification
                        updatePlaybackNotification(null);
                    }
                    break;
            }

            super.onPlaybackGroupStateChanged(descriptor, groupBinder, oldState, newState, extras);
        }

        @Override
        protected void onSinglePlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder singleBinder, PlaybackState oldState, PlaybackState newState, Bundle extras) {
            IMTGObject mtgObject = singleBinder.getMtgObject();
            switch (newState) {
                case DESTROYED:
                    // A DESTROYED event from a binder other than the current one is ignored, for
                    // example an earlier item torn down after the next one has already started.
                    if (mSinglePlaybackBinder == null || !mSinglePlaybackBinder.getDescriptor().equals(descriptor)) {
                        break;
                    }

                    Notification notification = null;

                    // if skip, do not close
                    if (extras != null && "Skipped".equals(extras.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA"))) {
                        notification = createCurrentPlaybackNotification(null, null, null);
                    } else {
                        notification = createCurrentPlaybackNotification(mtgObject, newState, null);
                    }

                    updatePlaybackNotification(notification);

                    // Clearing the descriptor while the group is not playing means a late icon
                    // load can no longer match this item in onIconLoaded.
                    if (mPlaybackGroup.getState() != PlaybackState.PLAYING) {
                        mLastGroupDescriptor = null;
                    }
                    break;
                case PLAYING:
                case STOPPED:
                case INIT:
                    // This cast requires every single binder reported here to implement
                    // ISinglePlaybackBinder; anything else throws ClassCastException.
                    AudioState audioState = ((ISinglePlaybackBinder) singleBinder).getAudioState();
                    notification = createCurrentPlaybackNotification(mtgObject, newState, audioState);

                    updatePlaybackNotification(notification);
                    break;
            }

            // History is written on every transition into PLAYING, including the replayed state
            // from onNewSinglePlayback.
            if (newState == PlaybackState.PLAYING) {
                addToHistory(descriptor, mtgObject);
            }

            super.onSinglePlaybackStateChanged(descriptor, singleBinder, oldState, newState, extras);
        }

        @Override
        protected void onNewSinglePlayback(IPlaybackGroupBinder groupBinder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder) {
            // The base class runs first, before the descriptor is stored and the current state is
            // replayed.
            super.onNewSinglePlayback(groupBinder, descriptor, singleBinder);

            if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
                mLastGroupDescriptor = descriptor;

                if (mPlaybackGroup.getState() == PlaybackState.PLAYING) {
                    // Replays the binder's current state with the same old and new values and no
                    // extras, so an item that is already running when it is attached still gets
                    // its notification and history record.
                    onSinglePlaybackStateChanged(descriptor, singleBinder, singleBinder.getState(), singleBinder.getState(), null);
                }
            }
        }

        @Override
        protected void onNewSinglePlaybackError(IPlaybackGroupBinder groupBinder, PlaybackDescriptor descriptor, PlaybackError playbackError) {
            super.onNewSinglePlaybackError(groupBinder, descriptor, playbackError);

            // Only error code 5 is handled here; the failed item is still treated as current, with
            // a notification and a history record.
            if (playbackError.mErrorCode == 5) {
                mLastGroupDescriptor = descriptor;

                // findChild may return null; createCurrentPlaybackNotification then gets a null
                // object and builds a group-level notification, and addToHistory skips the record.
                IMTGObject mtgObject = mPlaybackGroup.findChild(descriptor.mUuid);
                Notification notification = createCurrentPlaybackNotification(mtgObject, null, null);
                updatePlaybackNotification(notification);

                addToHistory(descriptor, mtgObject);
            }
        }

        @Override
        protected void onSinglePlaybackAudioStateChange(AudioState audioState) {
            super.onSinglePlaybackAudioStateChange(audioState);
            // Audio changes arriving before any single binder exists are not shown.
            if (mSinglePlaybackBinder != null) {
                Notification notification = createCurrentPlaybackNotification(mSinglePlaybackBinder.getMtgObject(), mSinglePlaybackBinder.getState(), audioState);
                updatePlaybackNotification(notification);
            }
        }

        /**
         * Records a history entry with the object's type, uuid, parent, provider and first image,
         * and the title taken in the descriptor language. It skips a null descriptor, a null
         * object, story navigation objects and objects without content in that language.
         */
        private void addToHistory(PlaybackDescriptor descriptor, IMTGObject mtgObject) {
            if (descriptor == null) {
                return;
            }

            if (mtgObject != null && !mtgObject.isStoryNavigation()) {
                IContent content = mtgObject.getContent(descriptor.mLanguage);
                if (content == null) {
                    // no content in the descriptor language
                    return;
                }

                IMedia image = content.getFirstImage();
                HistoryManager.getInstance(mContext).addRecord(mContext, mtgObject.getType(), mtgObject.getUuid(), descriptor.mLanguage, mtgObject.getParentUuid(), content.getTitle(), mtgObject.getContentProvider().getUuid(), image != null ? image.getUuid() : null, null);
            }
        }
    }

    /**
     * Caches one bitmap for one object and runs at most one request at a time; results are applied
     * on the thread whose Looper the no-argument Handler bound to when the manager was
     * constructed.
     */
    private class ImageLoader {

        private final Handler mHandler = new Handler();

        /**
         * Identifies the object that mImage and mLoadIconRequest belong to; it is set before the
         * request starts so the callback can drop stale responses.
         */
        private IMTGObject mMtgObject;

        /** Currently loaded icon */
        private Bitmap mImage;

        /**
         * Non-null while a load is in flight and reset to null on the handler thread once the
         * response arrives.
         */
        private Request mLoadIconRequest;

        /**
         * Returns the cached bitmap only when the uuid matches and no request is pending,
         * otherwise starts a load and returns null. Example: a first call for A starts a request
         * and returns null; a second call before completion returns null without a new request; a
         * call after success returns A's bitmap.
         */
        public Bitmap getImage(IMTGObject mtgObject) {
            Log.d(LOG_TAG, "Get icon called for mtgObject %s ", mtgObject != null ? mtgObject.getUuid() : ".FWM");
            if (mMtgObject != null && mtgObject != null && mtgObject.getUuid().equals(mMtgObject.getUuid()) && mLoadIconRequest == null) {
                return mImage != null ? mImage : null;
            } else {
                if (mtgObject != null) {
                    loadPlaybackIcon(mtgObject);
                }
                return null;
            }
        }

        public boolean isRequesting() {
            return mLoadIconRequest != null;
        }

        /**
         * Loads playback icon. Cancels previous load job, if one present. If new mMtgObject is the same as currently loaded
         * icon mMtgObject does nothing
         *
         * @param mtgObject to load icon from
         */
        private void loadPlaybackIcon(IMTGObject mtgObject) {
            // A null object resets the cache and cancels any pending request; getImage never
            // passes null here.
            if (mtgObject == null) {
                mImage = null;
                mMtgObject = null;
                // cancel
                if (mLoadIconRequest != null) {
                    mLoadIconRequest.cancel();
                }
                return;
            }

            // The same object again leaves any pending request running rather than restarting it.
            if (mMtgObject != null && mtgObject.getUuid().equals(mMtgObject.getUuid())) {
                return;
            }

            if (mLoadIconRequest != null) {
                mLoadIconRequest.cancel();
                mLoadIconRequest = null;
            }

            mMtgObject = mtgObject;

            // When the object has no image nothing is requested, so isRequesting is false and
            // initRemoteView shows the placeholder.
            if (mMtgObject.getFirstContent().getFirstImage() == null) {
                mImage = null;
                return;
            }

            IContent content = mMtgObject.getFirstContent();

            String owner = mMtgObject.getContentProvider().getUuid();

            // On notification set max image size
            int imageMaxSize = mContext.getResources().getDimensionPixelSize(R.dimen.outdoor_big_notification_height);

            Set<String> fieldSet = new HashSet<String>();
            fieldSet.add("image");
            fieldSet.add("data");
            fieldSet.add("etag");

            RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(mContext);

            // The current authority is read from one builder and applied to a fresh builder
            // together with the tanker domain.
            String authority = builder.getCurrentAuthority();

            builder = (RequestBuilderModel1_2) new RequestBuilderModel1_2(mContext).authority(authority).tankerDomain("izi.travel");

            // Requests the first image of the first content, limited to imageMaxSize in both
            // dimensions, as jpg, with only the fields listed above.
            builder.appendEntity(builder.createImage(Action.GET, owner, content.getFirstImage().getUuid(), imageMaxSize, imageMaxSize, 0, true, "jpg", false, null, null, fieldSet, null));

            mLoadIconRequest = builder.build(mContext);

            // The object is passed as the caller token; the callback compares it with mMtgObject
            // and drops responses for an object that has since been replaced.
            Tankers.mInstance.initiateRequest(mLoadIconRequest, new RequestCallback() {
                @Override
                protected void onRequestComplete(final Response response) {
                    if (!response.getCallerToken().equals(mMtgObject)) {
                        return;
                    }

                    // Posting moves the state changes and onIconLoaded off the request callback
                    // thread onto the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the request first lets getImage return the cache once
                            // onIconLoaded rebuilds the notification.
                            mLoadIconRequest = null;
                            if (response.isOk()) {
                                mImage = response.getFirst().getValue().getData(ImageRoot.ImageData.class).bitmap;

                                onIconLoaded(mMtgObject);
                            } else {
                                // After a failure the same object keeps a null image with no
                                // request pending, so later getImage calls return null without
                                // retrying and the placeholder is shown.
                                mImage = null;
                            }
                        }
                    });
                }
            }, true, null, null, mtgObject);
        }

    }
}
