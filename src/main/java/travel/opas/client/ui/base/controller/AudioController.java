/*
 * Binds one audio widget to single-item playback of one object's audio in one language. The
 * constructor reads the audio duration from the content; only when it is positive does it create
 * and connect the inner playback client, so an object without audio never has a client. Once
 * connected, widget events such as play, pause, seek, skip and speed become client calls. Client
 * callbacks in turn set the widget's state, progress, duration, visibility and skip button.
 * Subclasses hook the protected on* methods, and destroy() disconnects.
 */
package travel.opas.client.ui.base.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlaybackClient;
import travel.opas.client.rateapp.RateApp;
import travel.opas.client.ui.audio.OpasAudioActivityKt;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.IAudioWidgetEventListener;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class AudioController {
    private final static String LOG_TAG = AudioController.class.getSimpleName();

    private final Context mContext;
    private final IAudioWidget mAudioWidget;
    /**
     * Stays null when the object has no audio; every widget handler checks for this before use.
     */
    private SinglePlaybackClient mSinglePlaybackClient;
    private final IMTGObject mMtgObject;
    private final String mUuid;
    private final String mLanguage;
    private final Intent mNowPlayingIntent;
    private final String mForcePlayActivationType;
    /**
     * Taken from the content's first audio; 0 means no audio, and any present audio gives at least
     * 1.
     */
    private final int mOriginalDuration;
    private final boolean mFreeWalking;
    private final String mUIContext;
    /**
     * Passed unchanged to the playback client; the first constructor stores the parent object
     * under "parent_tour".
     */
    Map<String, Object> mMetadata;
    /**
     * When true, the widget's duration is set only from live position updates, never from the
     * content estimate.
     */
    private final boolean mIgnoreOriginalDuration;

    private final boolean mShowWhenPlayingOnly;

    private IAudioControllerListener mAudioControllerListener;

    private IOnErrorListener mOnErrorListener;

    /**
     * Installed on the widget only in onConnected, so these handlers run only after the playback
     * service is connected.
     */
    private final IAudioWidgetEventListener mAudioWidgetEventListener = new IAudioWidgetEventListener() {
        // Seeks the current playback to the given position in milliseconds; if no playback exists
        // yet, it only logs.
        @Override
        public void onSeek(int milliseconds) {
            Log.v(LOG_TAG, "onSeek(%s seconds) called ", milliseconds);

            if (mSinglePlaybackClient == null) {
                Log.e(LOG_TAG, "Playback client is not initialized");
                return;
            }

            // The binder can be null even while connected, for example before any playback has
            // been created.
            final ISinglePlaybackBinder playbackBinder = mSinglePlaybackClient.getPlaybackBinder();

            if (playbackBinder != null) {
                playbackBinder.seekTo(milliseconds);
            } else {
                Log.w(LOG_TAG, "no single playback to play");
            }
        }

        @Override
        public void onPlay() {
            Log.v(LOG_TAG, "onPlay() called");

            // A listener that returns false cancels the start; with no listener, play always
            // proceeds.
            if (mAudioControllerListener != null && !mAudioControllerListener.onPlayButtonClick()) {
                Log.d(LOG_TAG, "onPlay() was blocked by the listener");
                return;
            }

            if (mSinglePlaybackClient == null) {
                Log.e(LOG_TAG, "Playback client is not initialized");
                return;
            }

            // Marks the start as user-initiated through the activation type extra.
            final Bundle extras = new Bundle();
            extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA", "Manual");

            mSinglePlaybackClient.play(mMtgObject, extras);
        }

        @Override
        public void onPause() {
            Log.v(LOG_TAG, "onPause() called");

            if (mSinglePlaybackClient == null) {
                Log.e(LOG_TAG, "Playback client is not initialized");
                return;
            }

            // Pause maps to stop on the client; the resulting state comes back through
            // onAudioStateChange.
            mSinglePlaybackClient.stop();
        }

        @Override
        public void onSkip() {
            Log.v(LOG_TAG, "onSkip() called");

            if (mSinglePlaybackClient == null) {
                Log.e(LOG_TAG, "Playback client is not initialized");
                return;
            }

            // Skip destroys the playback rather than stopping it, giving "Skipped" as the
            // completion reason, the same as stopAudio.
            final Bundle extras = new Bundle();
            extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");
            mSinglePlaybackClient.destroy(extras, null);
        }

        @Override
        public void onShowOptions() {
            // Opens the full audio screen for this object, passing the same language, UI context,
            // free-walking flag and now-playing intent.
            mContext.startActivity(OpasAudioActivityKt.getAudioActivityIntent(mContext, mMtgObject, mLanguage, mUIContext, mFreeWalking, mNowPlayingIntent));
        }

        @Override
        public void setSpeed(int speed) {
            // With no live playback, the speed goes to preferences; onConnected reads it back from
            // there into the widget.
            ISinglePlaybackBinder svc = mSinglePlaybackClient == null ? null : mSinglePlaybackClient.getPlaybackBinder();
            if (svc != null) {
                svc.setPlaybackSpeed(speed);
            } else {
                PreferencesHelper.getInstance(mContext).setPlaybackSpeed(speed);
            }
        }
    };

    /**
     * Variant for an item inside a parent: the parent's UUID becomes the UI context, free walking
     * and ignoreOriginalDuration are false, and the parent is put in the metadata.
     */
    public AudioController(final Context context,
                           final IAudioWidget audioWidget,
                           final IMTGObject mtgObject,
                           final String language,
                           final Intent nowPlayingIntent,
                           final String forcePlayActivationType,
                           final boolean showWhenPlayingOnly,
                           final IMTGObject parentObject) {
        this(context, audioWidget, mtgObject, language, parentObject.getUuid(), nowPlayingIntent, forcePlayActivationType, showWhenPlayingOnly, false, false, new HashMap<String, Object>() {{
            put("parent_tour", parentObject);
        }});
    }

    public AudioController(final Context context,
                           final IAudioWidget audioWidget,
                           final IMTGObject mtgObject,
                           final String language,
                           final String uiContext,
                           final Intent nowPlayingIntent,
                           final String forcePlayActivationType,
                           final boolean showWhenPlayingOnly,
                           final boolean freeWalking) {
        // Uses empty metadata and keeps the content duration.
        this(context, audioWidget, mtgObject, language, uiContext, nowPlayingIntent, forcePlayActivationType, showWhenPlayingOnly, freeWalking, false, new HashMap<>());
    }

    /**
     * mtgObject must be non-null, because its UUID and content are read at once.
     */
    public AudioController(final Context context,
                           final IAudioWidget audioWidget,
                           final IMTGObject mtgObject,
                           final String language,
                           final String uiContext,
                           final Intent nowPlayingIntent,
                           final String forcePlayActivationType,
                           final boolean showWhenPlayingOnly,
                           final boolean freeWalking,
                           final boolean ignoreOriginalDuration,
                           final Map<String, Object> metadata) {
        this.mContext = context;
        this.mAudioWidget = audioWidget;
        this.mMtgObject = mtgObject;
        this.mUuid = mMtgObject.getUuid();
        this.mLanguage = language;
        this.mNowPlayingIntent = nowPlayingIntent;
        this.mForcePlayActivationType = forcePlayActivationType;
        // For example, an audio with duration 0 gives 1, so a client is still created; a language
        // without content or audio gives 0 and no client.
        this.mOriginalDuration = getOriginalAudioDuration(this.mMtgObject, this.mLanguage);
        this.mFreeWalking = freeWalking;
        this.mUIContext = uiContext;
        this.mMetadata = metadata;
        this.mIgnoreOriginalDuration = ignoreOriginalDuration;

        if (this.mOriginalDuration > 0) {
            mSinglePlaybackClient = new AudioControllerPlaybackClient();
            mSinglePlaybackClient.connect();
        }

        // The widget starts in INIT with progress 0 whether or not a client exists, so an object
        // without audio shows an idle widget.
        mAudioWidget.setState(IAudioWidget.State.INIT);
        if (!mIgnoreOriginalDuration) {
            mAudioWidget.setDuration(this.mOriginalDuration);
        }
        mAudioWidget.setProgress(0);

        this.mShowWhenPlayingOnly = showWhenPlayingOnly;
    }

    /**
     * Plays only when already connected; a call made before onConnected is logged and dropped, not
     * queued.
     */
    public void startAudio() {
        if (mSinglePlaybackClient != null && mSinglePlaybackClient.isConnectedToPlaybackService()) {
            final Bundle extras = new Bundle();
            extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA", "Manual");
            mSinglePlaybackClient.play(mMtgObject, extras);
        } else {
            Log.w(LOG_TAG, "startAudio(). The client is not connected to playback service");
        }
    }

    /**
     * Ends the playback with reason "Skipped" but keeps the service connection; use destroy() to
     * disconnect.
     */
    public void stopAudio() {
        if (mSinglePlaybackClient != null) {
            final Bundle extras = new Bundle();
            extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");
            mSinglePlaybackClient.destroy(extras, null);
        }
    }

    /**
     * Returns false when there is no client, no connection or no playback binder.
     */
    public boolean isPlaying() {
        if (mSinglePlaybackClient != null && mSinglePlaybackClient.isConnectedToPlaybackService()) {
            final ISinglePlaybackBinder playbackBinder = mSinglePlaybackClient.getPlaybackBinder();
            return (playbackBinder != null && playbackBinder.getState() == PlaybackState.PLAYING);
        } else {
            Log.w(LOG_TAG, "isPlaying(). The client is not connected to playback service");
            return false;
        }
    }

    /**
     * Only disconnects; the playback itself is not destroyed here.
     */
    public void destroy() {
        if (mSinglePlaybackClient != null) {
            mSinglePlaybackClient.disconnect();
        }
    }

    public void setListener(IAudioControllerListener listener) {
        this.mAudioControllerListener = listener;
    }

    public void setOnErrorListener(IOnErrorListener mOnErrorListener) {
        this.mOnErrorListener = mOnErrorListener;
    }

    /**
     * Playback client built from the controller's fields in SINGLE mode, so the controller must be
     * fully set up before it is constructed.
     */
    private class AudioControllerPlaybackClient extends SinglePlaybackClient {
        public AudioControllerPlaybackClient() {
            super(
                    AudioController.this.mContext,
                    AudioController.this.mUuid,
                    AudioController.this.mLanguage,
                    AudioController.this.mUIContext,
                    PlaybackDescriptor.PlaybackMode.SINGLE,
                    AudioController.this.mNowPlayingIntent,
                    AudioController.LOG_TAG,
                    AudioController.this.mFreeWalking,
                    AudioController.this.mMetadata);
        }

        /**
         * Runs once the service connection exists: wires the widget, may start playback
         * automatically, sets visibility and pushes the stored speed to the widget.
         */
        @Override
        protected void onConnected() {
            super.onConnected();

            mAudioWidget.setEventListener(mAudioWidgetEventListener);

            // activate player if this is set from constructor
            if (mForcePlayActivationType != null) {
                final Bundle extras = new Bundle();
                extras.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA", mForcePlayActivationType);
                play(mMtgObject, extras);
            }

            // If the widget is shown only while playing, it is made visible later in
            // onPlaybackCreated instead.
            if (!mShowWhenPlayingOnly) {
                mAudioWidget.setVisibility(true);
            }

            // Subclass hook, called after wiring and any forced play have been issued.
            AudioController.this.onPlaybackClientConnected();

            mAudioWidget.setPlaybackSpeed(PreferencesHelper.getInstance(AudioController.this.mContext).getPlaybackSpeed());
        }

        /**
         * Maps audio states to the widget. Playing and pause take the live progress from the
         * binder. Downloading, init and error reset progress to 0 and, unless ignored, restore the
         * content duration.
         */
        @Override
        protected void onAudioStateChange(final ISinglePlaybackBinder playbackBinder, final AudioState audioState) {
            Log.v(AudioController.LOG_TAG, "OnAudioStateChange() %s", audioState.toString());
            switch (audioState) {
                case AUDIO_PLAYING:
                    mAudioWidget.setProgress(playbackBinder.getProgress());
                    mAudioWidget.setState(IAudioWidget.State.PLAYING);
                    break;
                case AUDIO_PAUSE:
                    mAudioWidget.setProgress(playbackBinder.getProgress());
                    mAudioWidget.setState(IAudioWidget.State.PAUSE);
                    break;
                case AUDIO_DOWNLOADING:
                    if (!mIgnoreOriginalDuration) mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    mAudioWidget.setDownloadProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.DOWNLOADING);
                    break;
                case AUDIO_INIT:
                    if (!mIgnoreOriginalDuration) mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.INIT);
                    break;
                // An error is shown as INIT, so the user can press play again, and then reported
                // to the error listener if one is set.
                case AUDIO_ERROR:
                    if (!mIgnoreOriginalDuration) mAudioWidget.setDuration(mOriginalDuration);
                    mAudioWidget.setProgress(0);
                    mAudioWidget.setState(IAudioWidget.State.INIT);
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError();
                    }
                    break;
                default:
                    Log.w(AudioController.LOG_TAG, "onAudioStateChange() unknown new state %s", audioState.toString());
                    break;
            }
        }

        @Override
        protected void onNewPlayback(final PlaybackDescriptor playbackDescriptor, final IPlaybackBinder playbackBinder) {
            super.onNewPlayback(playbackDescriptor, playbackBinder);
        }

        /**
         * The live duration always replaces the content estimate, even when ignoreOriginalDuration
         * is set.
         */
        @Override
        protected void onAudioPositionChange(final ISinglePlaybackBinder playbackBinder, final int newPosition, final int duration) {
            mAudioWidget.setDuration(duration);
            mAudioWidget.setProgress(newPosition);
        }

        @Override
        protected void onDownloadProgressChange(final ISinglePlaybackBinder playbackBinder, final int percentProgress) {
            mAudioWidget.setDownloadProgress(percentProgress);
        }

        @Override
        protected void onPlaybackStopped(final ISinglePlaybackBinder playbackBinder, final PlaybackState playbackState) {

        }

        /**
         * Syncs the widget with the new playback's current audio state before the subclass hook
         * runs.
         */
        @Override
        protected void onPlaybackCreated(final ISinglePlaybackBinder playbackBinder) {
            onAudioStateChange(playbackBinder, playbackBinder.getAudioState());

            // Only in this callback we know that the playback is created.
            if (mShowWhenPlayingOnly) {
                mAudioWidget.setVisibility(true);
            }

            AudioController.this.onPlaybackCreated();
        }

        /**
         * Records a rate-app event for museums and exhibits only when the reported state is INIT.
         */
        @Override
        protected void onPlaybackPlay(final ISinglePlaybackBinder playbackBinder, final PlaybackState playbackState) {
            if (playbackState == PlaybackState.INIT && (mMtgObject.isMuseum() || mMtgObject.isExhibit()))
                RateApp.addEvent(AudioController.this.mContext, "audioStories");

            AudioController.this.onPlaybackPlay();
        }

        /**
         * Resets the widget as if the audio had returned to INIT, then hides it when it is shown
         * only while playing.
         */
        @Override
        protected void onPlaybackDestroyed(final ISinglePlaybackBinder playbackBinder, final PlaybackState playbackState) {
            onAudioStateChange(playbackBinder, AudioState.AUDIO_INIT);

            if (mShowWhenPlayingOnly) {
                mAudioWidget.setVisibility(false);
            }

            AudioController.this.onPlaybackDestroyed();
        }

        /**
         * Shows skip at once only if the new group is already playing; otherwise
         * onGroupPlaybackPlay shows it later.
         */
        @Override
        protected void onNewGroupPlayback(IPlaybackGroupBinder groupBinder) {
            if (groupBinder.getState() == PlaybackState.PLAYING) {
                mAudioWidget.setSkipShown(true);
            }
        }

        /**
         * Skip stays visible while a group playback is playing.
         */
        @Override
        protected void onGroupPlaybackPlay(IPlaybackGroupBinder groupBinder, PlaybackState playbackState) {
            mAudioWidget.setSkipShown(true);
        }

        /**
         * Hidden when the group stops or is destroyed.
         */
        @Override
        protected void onGroupPlaybackStopped(IPlaybackGroupBinder groupBinder, PlaybackState playbackState) {
            mAudioWidget.setSkipShown(false);
        }

        @Override
        protected void onGroupPlaybackDestroyed(IPlaybackGroupBinder groupBinder, PlaybackState playbackState) {
            mAudioWidget.setSkipShown(false);
        }
    }

    /**
     * Returns the first audio's duration for the language, raising 0 to 1 so that present audio
     * always counts as positive; returns 0 when there is no content or no audio.
     */
    private static int getOriginalAudioDuration(final IMTGObject mtgObject, final String language) {
        final IContent content = mtgObject.getContent(language);

        if (content != null) {
            final IMedia media = content.getFirstAudio();
            if (media != null) {
                int duration = media.getDuration();
                if (duration == 0) duration = 1;
                return duration;
            }
        }

        // A zero result means the constructor creates no playback client.
        return 0;
    }

    // Overridable listeners

    protected void onPlaybackClientConnected() {
    }

    protected void onPlaybackPlay() {
    }

    protected void onPlaybackDestroyed() {
    }

    protected void onPlaybackCreated() {
    }

    /**
     * Only the widget's play button passes through this gate; startAudio and forced play do not.
     */
    public interface IAudioControllerListener {
        boolean onPlayButtonClick();
    }

    /**
     * Called when playback reports an audio error, after the widget has been reset to INIT.
     */
    public interface IOnErrorListener {
        void onError();
    }
}
