/*
 * Binds the audio widget on a museum exhibit screen to playback of one object's content, or to a
 * video or info fallback when that content has no audio. The constructor decides the mode from
 * getOriginalAudioDuration: a positive value creates and connects an
 * AudioControllerPlaybackClient, and zero puts the widget in NO_AUDIO state with the no-audio
 * listener. In audio mode the widget only receives the playback listener once the client reports
 * onConnected. From then on, playback callbacks from the client drive the widget's state, duration
 * and progress. Callers must call destroy to disconnect the client.
 */
package travel.opas.client.ui.museum.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlaybackClient;
import travel.opas.client.rateapp.RateApp;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.ui.audio.OpasAudioActivityKt;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidgetEventListener;
import travel.opas.client.ui.museum.IMuseumPurchasePoliceman;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.VideoHelper;

public class MuseumAudioController {
    private static final String LOG_TAG = MuseumAudioController.class.getSimpleName();
    private final IMuseumPurchasePoliceman mPlaybackPoliceman;

    private SinglePlaybackClient mSinglePlaybackClient;

    private final MuseumAudioControllerCallback mMuseumAudioControllerCallback;

    private Intent mNowPlayingIntent = null;

    /**
     * Listener for NO_AUDIO mode, where only the play button does anything: it opens the first
     * video or asks the callback to show info.
     */
    private IAudioWidgetEventListener mNoAudioWidgetEventListener = new IAudioWidgetEventListener() {
        @Override
        public void setSpeed(int speed) {

        }

        @Override
        public void onShowOptions() {
            // No options for no audio
        }

        @Override
        public void onSkip() {
            // Nothing to skip for no audio
        }

        @Override
        public void onSeek(int seconds) {
            // Seeking not allowed
        }

        @Override
        public void onPlay() {
            IMedia video = mContent.getFirstVideo();
            if (video != null) {
                // A YouTube video skips the policeman check; any other video needs policeman
                // approval for content type 2.
                boolean isPlaybackPermitted = video.isYoutube() ||
                        mPlaybackPoliceman.onContentRequest(mMtgObject, 2);
                // A video with a null URI is launched only when network loading is allowed.
                if (isPlaybackPermitted && (video.getUri() != null || Tankers.mInstance.isNetworkLoadingAllowed())) {
                    VideoHelper.launchVideo(mContext, mMtgObject, mContent, video, mPlaylistUUID);
                }
            } else if (mMuseumAudioControllerCallback != null) {
                mMuseumAudioControllerCallback.onShowInfo();
            }
            // The object goes into history even when no video was launched or the callback is
            // null.
            addObjectToHistory();
        }

        @Override
        public void onPause() {
            // Pause is not allowed for no audio
        }
    };

    /**
     * Listener for audio mode, installed only from onConnected, so it works against a connected
     * client.
     */
    private IAudioWidgetEventListener mAudioWidgetEventListener = new IAudioWidgetEventListener() {

        @Override
        public void onShowOptions() {
            mContext.startActivity(OpasAudioActivityKt.getAudioActivityIntent(mContext, mMtgObject, mContent.getLanguage(), mPlaylistUUID, false, mNowPlayingIntent));
        }

        @Override
        public void onPause() {
            // Pause playback
            Log.v(LOG_TAG, "onPause() called");

            // The client is non-null in audio mode, because this listener is only installed by the
            // client's own onConnected.
            if (mSinglePlaybackClient != null) {
                // Pause on the widget stops playback through the client.
                mSinglePlaybackClient.stop();
            } else {
                Log.e(LOG_TAG, "Playback client is not initialized");
            }

        }

        @Override
        public void onPlay() {
            // A null policeman allows playback; otherwise it must approve content type 1.
            if (mPlaybackPoliceman == null || mPlaybackPoliceman.onContentRequest(mMtgObject, 1)) {
                Log.v(LOG_TAG, "onPlay() called");
                // Start playback
                if (mSinglePlaybackClient != null) {
                    MuseumAudioController.this.addObjectToHistory();
                    Bundle extras = new Bundle();
                    // Marks this start as user-initiated ("Manual"), unlike the forced start in
                    // onConnected, which passes the caller's activation type.
                    extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA", "Manual");

                    mSinglePlaybackClient.play(mMtgObject, extras);
                } else {
                    Log.e(LOG_TAG, "Playback client is not initialized");
                }
            } else {
                Log.i(LOG_TAG, "playback start is not allowed");
            }
        }

        @Override
        public void onSkip() {
            // Skip current
            Log.v(LOG_TAG, "onPause() called");

            if (mSinglePlaybackClient != null) {
                Bundle extras = new Bundle();
                extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");

                // Skipping destroys the playback with completion reason "Skipped";
                // onPlaybackDestroyed then resets the widget to INIT.
                mSinglePlaybackClient.destroy(extras, null);
            } else {
                Log.e(LOG_TAG, "Playback client is not initialized");
            }
        }

        @Override
        public void onSeek(int seconds) {
            Log.v(LOG_TAG, "onSeek(%s seconds) called ", seconds);
            if (mSinglePlaybackClient != null) {
                ISinglePlaybackBinder binder = mSinglePlaybackClient.getPlaybackBinder();
                // The binder is null when there is no single playback to seek in.
                if (binder != null) {
                    binder.seekTo(seconds);
                } else {
                    Log.w(LOG_TAG, "no single playback to play");
                }
            } else {
                Log.e(LOG_TAG, "Playback client is not initialized");
            }
        }

        @Override
        public void setSpeed(int speed) {

        }
    };

    private Context mContext;

    private IAudioWidget mAudioWidget;
    private IMTGObject mMtgObject;
    private IContent mContent;
    private final String mForcePlayActivationType;
    private final String mPlaylistUUID;

    /**
     * Duration from getOriginalAudioDuration, used to reset the widget on init, downloading and
     * error; a positive value also means audio mode.
     */
    private final int mOriginalDuration;

    public MuseumAudioController(Context context, IAudioWidget widget, MuseumAudioControllerCallback audioControllerCallback, IMTGObject mtgObject, IContent content, String playlistUUID, String parentUUID, IMuseumPurchasePoliceman playbackPoliceman, String forcePlayActivationType) {
        mContext = context;
        mAudioWidget = widget;
        mMtgObject = mtgObject;
        mContent = content;
        mPlaybackPoliceman = playbackPoliceman;
        mMuseumAudioControllerCallback = audioControllerCallback;
        mForcePlayActivationType = forcePlayActivationType;
        mPlaylistUUID = playlistUUID;

        // Must be built before the playback client is created, because
        // AudioControllerPlaybackClient's constructor reads mNowPlayingIntent and the other fields
        // set above.
        mNowPlayingIntent = MuseumActivity.getLaunchIntent(context, parentUUID, playlistUUID, mtgObject.getUuid(), mContent.getLanguage());

        mOriginalDuration = getOriginalAudioDuration(mContent);
        // Zero means there is no audio; an audio with unknown length reports 1, so it still gets a
        // player.
        if (mOriginalDuration > 0) {
            mSinglePlaybackClient = new AudioControllerPlaybackClient();
            mSinglePlaybackClient.connect();
            mAudioWidget.setCustomPlayButtonImage(R.drawable.ic_play_black);
        } else {
            // Without audio, the play icon shows a video icon when a video exists and a
            // description icon otherwise.
            IMedia video = content.getFirstVideo();
            if (video != null) {
                mAudioWidget.setCustomPlayButtonImage(R.drawable.ic_player_video);
            } else {
                mAudioWidget.setCustomPlayButtonImage(R.drawable.ic_player_description);
            }
            mAudioWidget.setState(IAudioWidget.State.NO_AUDIO);
            mAudioWidget.setEventListener(mNoAudioWidgetEventListener);
        }
        // Both modes start with duration mOriginalDuration and progress 0; in NO_AUDIO mode that
        // duration is 0.
        mAudioWidget.setDuration(mOriginalDuration);
        mAudioWidget.setProgress(0);
    }

    public void destroy() {
        // The client exists only in audio mode.
        if (mSinglePlaybackClient != null) {
            mSinglePlaybackClient.disconnect();
        }
    }

    public void addObjectToHistory() {
        // Do not track story navigation.
        if (!mMtgObject.isStoryNavigation()) {
            IMedia firstImage = mContent.getFirstImage();
            String imageUuid = firstImage != null ? firstImage.getUuid() : null;

            HistoryManager hm = HistoryManager.getInstance(mContext);
            hm.addRecord(mContext,
                    mMtgObject.getType(),
                    mMtgObject.getUuid(),
                    mContent.getLanguage(),
                    mMtgObject.getParentUuid(),
                    mContent.getTitle(), mMtgObject.getContentProvider().getUuid(),
                    imageUuid, null);
        }
    }

    /**
     * Returns 0 for null content or content with no audio, and otherwise the first audio's
     * duration with 0 replaced by 1. For example, 95 gives 95, 0 gives 1, and no audio gives 0.
     */
    public static int getOriginalAudioDuration(IContent content) {
        if (content != null) {
            IMedia firstAudio = content.getFirstAudio();
            if (firstAudio != null) {
                int duration = firstAudio.getDuration();
                return duration == 0 ? 1 : duration;
            }
        }
        return 0;
    }

    /**
     * Inner class, so it reads the controller's fields directly and pushes playback callbacks into
     * mAudioWidget.
     */
    private class AudioControllerPlaybackClient extends SinglePlaybackClient {
        public AudioControllerPlaybackClient() {
            super(mContext,
                    mMtgObject.getUuid(),
                    mContent.getLanguage(),
                    mPlaylistUUID,
                    PlaybackDescriptor.PlaybackMode.SINGLE,
                    mNowPlayingIntent, LOG_TAG);
        }

        @Override
        protected void onConnected() {
            super.onConnected();
            mAudioWidget.setEventListener(mAudioWidgetEventListener);
            // If forced to play - start playback with the given activation type
            if (mForcePlayActivationType != null) {
                Bundle extras = new Bundle();
                extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA", mForcePlayActivationType);
                play(mMtgObject, extras);
            }

            // If our playback is actually playing - set INIT state
            if (mServiceBinder.isPlaying(mPlaybackDescriptor) == 0)
                mAudioWidget.setState(IAudioWidget.State.INIT);
        }

        @Override
        protected void onAudioStateChange(ISinglePlaybackBinder binder, AudioState state) {
            Log.v(LOG_TAG, "OnAudioStateChange() %s", state.toString());

            // Maps playback audio states onto widget states; AUDIO_ERROR shows the same reset INIT
            // view as AUDIO_INIT.
            switch (state) {
                case AUDIO_INIT:
                    mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.INIT);
                    break;
                case AUDIO_DOWNLOADING:
                    mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    // Download progress restarts at 0 each time downloading begins;
                    // onDownloadProgressChange then reports percentages.
                    mAudioWidget.setDownloadProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.DOWNLOADING);
                    break;
                case AUDIO_PAUSE:
                    // Pause and play keep the current position from the binder rather than
                    // resetting to 0.
                    mAudioWidget.setProgress(binder.getProgress());
                    mAudioWidget.setState(IAudioWidget.State.PAUSE);
                    break;
                case AUDIO_PLAYING:
                    mAudioWidget.setProgress(binder.getProgress());
                    mAudioWidget.setState(IAudioWidget.State.PLAYING);
                    break;
                case AUDIO_ERROR:
                    mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.INIT);
                    break;
                default:
                    Log.w(LOG_TAG, "onAudioStateChange() unknown new state %s", state.toString());
            }
        }

        @Override
        protected void onAudioPositionChange(ISinglePlaybackBinder binder, int position, int duration) {
            // The playback's reported duration replaces mOriginalDuration while audio plays.
            mAudioWidget.setDuration(duration);
            mAudioWidget.setProgress(position);
        }

        @Override
        protected void onDownloadProgressChange(ISinglePlaybackBinder binder, int percentLoaded) {
            mAudioWidget.setDownloadProgress(percentLoaded);
        }

        @Override
        protected void onPlaybackCreated(ISinglePlaybackBinder binder) {
            // Syncs the widget with the new playback's current state rather than waiting for the
            // next change.
            onAudioStateChange(binder, binder.getAudioState());
        }

        @Override
        protected void onPlaybackDestroyed(ISinglePlaybackBinder binder, PlaybackState state) {
            onAudioStateChange(binder, AudioState.AUDIO_INIT);
        }

        @Override
        protected void onPlaybackPlay(ISinglePlaybackBinder binder, PlaybackState state) {
            super.onPlaybackPlay(binder, state);
            // A rate-app event is recorded only for playback that starts from the INIT state.
            if (state == PlaybackState.INIT) {
                RateApp.addEvent(mContext, "audioStories");
            }
        }
    }

    /**
     * Lets the host show exhibit info when the play button is pressed on content with neither
     * audio nor video.
     */
    public interface MuseumAudioControllerCallback {
        void onShowInfo();
    }
}
