/*
 * Adapts an ExoPlayer to the IMediaPlayer contract. create() must run first: it keeps the context,
 * makes a Handler on the calling thread's Looper and builds the player through reset(). Callers
 * set a URI, and prepare() then builds a progressive media source for it, first rebuilding the
 * player if setAudioStreamType() changed the type since the last build. start() and pause() toggle
 * play-when-ready. Player events reach the registered listeners through mEventListener, while
 * buffer progress is polled once a second on the handler's thread.
 */
package travel.opas.client.playback.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Simplified android MediaPlayer wrapper class intended to bridge the class methods with
 * ExoPlayer methods
 */
public class ExoMediaPlayer implements IMediaPlayer {

    private static final String LOG_TAG = ExoMediaPlayer.class.getSimpleName();
    private Context mContext;
    private Uri mContentUri;
    private ExoPlayer mWrappedPlayer;
    private Handler mMainHandler;
    private OnMediaPlayerCompletionListener mOnMediaPlayerCompletionListener;
    private OnMediaPlayerBufferUpdateListener mOnMediaPlayerBufferUpdateListener;
    private OnMediaPlayerSeekCompleteListener mOnMediaPlayerSeekCompleteListener;
    private OnMediaPlayerErrorListener mOnMediaPlayerErrorListener;
    /**
     * Stream type requested by the caller; it only takes effect when the player is rebuilt.
     */
    private AudioStreamType mStreamType = AudioStreamType.MUSIC_AUDIO_STREAM;
    /**
     * Stream type the current ExoPlayer was built with; prepare() compares it with mStreamType to
     * decide whether a rebuild is needed.
     */
    private AudioStreamType mCurrentStreamType = mStreamType;

    /**
     * Player instance is expected constructed in the main thread
     *
     * @param context
     */
    @Override
    public void create(Context context) {
        mContext = context;
        // A Handler made with no arguments binds to the calling thread's Looper, so buffer polling
        // and buffer listener calls run on that thread.
        mMainHandler = new Handler();
        reset();
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException,
            IllegalStateException {
        mContentUri = uri;
    }

    @Override
    public void setDataSource(File file) throws IOException {
        mContentUri = Uri.fromFile(file);
    }

    @Override
    public void prepare(boolean asynchronous) {
        // Example: built with MUSIC, then setAudioStreamType(VOICE) is called, so the types differ
        // and reset() replaces the player, dropping its previous state before the new source is
        // prepared.
        if (mCurrentStreamType != mStreamType) {
            Log.d(LOG_TAG, "prepare() - stream type changed, reset the player");
            reset();
        }
        String userAgent = Util.getUserAgent(mContext, mContext.getString(R.string.app_name_opas));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext, userAgent);
        // A progressive source reads the URI as a single media file, whether it is a local file
        // URI or an http URL.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mContentUri);
        mWrappedPlayer.prepare(mediaSource);
    }

    @Override
    public void start() {
        mWrappedPlayer.setPlayWhenReady(true);
        if(mOnMediaPlayerBufferUpdateListener != null) {
            mMainHandler.post(mBufferPositionNotifier);
        }
        // Reapplies the stored speed step on every start as 1.0 + step * 0.1, so step 3 plays at
        // 1.3x and step -2 at 0.8x.
        mWrappedPlayer.setPlaybackParameters(new PlaybackParameters(PreferencesHelper.getInstance(mContext).getPlaybackSpeed() * 0.1F + 1.0F));
    }

    @Override
    public void pause() {
        mWrappedPlayer.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        // Stops the polling runnable before the player it reads is released.
        mMainHandler.removeCallbacks(mBufferPositionNotifier);
        mWrappedPlayer.removeListener(mEventListener);
        mWrappedPlayer.release();
        mOnMediaPlayerCompletionListener = null;
        mOnMediaPlayerBufferUpdateListener = null;
        mOnMediaPlayerSeekCompleteListener = null;
        mOnMediaPlayerErrorListener = null;
        mContext = null;
        mWrappedPlayer = null;
    }

    @Override
    public void seekTo(int milliseconds) {
        mWrappedPlayer.seekTo(milliseconds);
        // The listener is called right after the seek is requested, on the calling thread, not
        // when ExoPlayer finishes seeking.
        if (mOnMediaPlayerSeekCompleteListener != null) {
            mOnMediaPlayerSeekCompleteListener.onMediaPlayerSeekComplete(this);
        }
    }

    @Override
    public int getCurrentPosition() {
        // ExoPlayer reports milliseconds as a long; the cast narrows it to int.
        return (int)mWrappedPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // An unknown duration, which ExoPlayer reports as the negative C.TIME_UNSET, is returned
        // as 0.
        if(mWrappedPlayer.getDuration() > 0) {
            return (int)mWrappedPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public void setAudioStreamType(AudioStreamType type) {
        Log.d(LOG_TAG, "setAudioStreamType called with type %s", type);
        // Only records the type; the next prepare() rebuilds the player with it.
        mStreamType = type;
    }

    @Override
    public void setOnCompletionListener(OnMediaPlayerCompletionListener listener) {
        mOnMediaPlayerCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnMediaPlayerSeekCompleteListener listener) {
        mOnMediaPlayerSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnMediaPlayerErrorListener listener) {
        mOnMediaPlayerErrorListener = listener;
    }

    @Override
    public void setOnBufferUpdateListener(OnMediaPlayerBufferUpdateListener listener) {
        mOnMediaPlayerBufferUpdateListener = listener;
        // Setting a listener starts polling at once, and clearing it cancels any pending poll.
        if(listener != null) {
            mMainHandler.post(mBufferPositionNotifier);
        } else {
            mMainHandler.removeCallbacks(mBufferPositionNotifier);
        }
    }

    @Override
    public void reset() {
        Log.d(LOG_TAG, "reset() called, stream type is %s", mStreamType);
                if(mWrappedPlayer != null) {
                    mWrappedPlayer.removeListener(mEventListener);
                    mWrappedPlayer.release();
                }
                // Records the type this build uses, so prepare() can detect a later change.
                mCurrentStreamType = mStreamType;
                // Builds the player with mContext, so reset() fails once release() has cleared it.
                // The stream type becomes the player's audio usage; audio focus stays with the caller.
                mWrappedPlayer = new SimpleExoPlayer.Builder(mContext).setAudioAttributes(new AudioAttributes.Builder().setUsage(
                        mStreamType == AudioStreamType.VOICE_AUDIO_STREAM ? C.USAGE_VOICE_COMMUNICATION : C.USAGE_MEDIA).build(), false).build();

        mWrappedPlayer.addListener(mEventListener);
    }

    @Override
    public boolean isCompatible(boolean streamTypeChanged, boolean streamingChanged, boolean isStreaming) {
        // Reusable only for non-streaming playback; the two change flags do not affect the answer.
        return !isStreaming;
    }

    @Override
    public void setSpeed(int speedStep) {
        if(mWrappedPlayer != null) {
            // Applies the new speed at once (step 5 gives 1.5x) and also stores the step, so
            // start() applies it again later.
            mWrappedPlayer.setPlaybackParameters(new PlaybackParameters(1 + speedStep * 0.1F));
        }
        PreferencesHelper.getInstance(mContext).setPlaybackSpeed(speedStep);
    }

    private final Player.EventListener mEventListener = new Player.EventListener() {
        @Override
        public void onLoadingChanged(final boolean isLoading) {
            Log.d(LOG_TAG, "onLoadingChanged");
        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            Log.d(LOG_TAG, "onPlayerStateChanged playWhenReady=%s playbackState=%s", Boolean.toString(playWhenReady), Integer.toString(playbackState));
            // Completion is reported each time the player reaches STATE_ENDED, whatever the
            // play-when-ready value.
            if(playbackState == Player.STATE_ENDED && mOnMediaPlayerCompletionListener != null) {
                mOnMediaPlayerCompletionListener.onMediaPlayerCompletion(ExoMediaPlayer.this);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e(LOG_TAG, "onPlayerError", e);
            if (mOnMediaPlayerErrorListener != null) {
                // Both codes are passed as 0; the exception details go only to the log.
                mOnMediaPlayerErrorListener.onMediaPlayerError(ExoMediaPlayer.this, 0, 0);
            }
        }
    };

    private final Runnable mBufferPositionNotifier = new Runnable() {
        // Starts at -1, outside the 0 to 100 range of getBufferedPercentage(), so the first
        // reading is always reported.
        private int  mLastValue = -1;

        @Override
        public void run() {

            Player localWrappedPlayer = ExoMediaPlayer.this.mWrappedPlayer;
            OnMediaPlayerBufferUpdateListener localListener = ExoMediaPlayer.this.mOnMediaPlayerBufferUpdateListener;

            // When the listener or the player is null nothing is rescheduled, so the once-a-second
            // loop ends, as it does after release().
            if (localListener != null && localWrappedPlayer != null) {
                int progressPercent = localWrappedPlayer.getBufferedPercentage();
                // Only changes are reported: readings of 40, 40, 55 give callbacks for 40 and 55.
                if (mLastValue != progressPercent) {
                    localListener.onMediaPlayerBufferUpdate(ExoMediaPlayer.this, progressPercent);
                    mLastValue = progressPercent;
                }
                ExoMediaPlayer.this.mMainHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };
}
