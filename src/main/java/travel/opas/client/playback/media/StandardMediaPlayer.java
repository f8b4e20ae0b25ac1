/*
 * Adapts Android's MediaPlayer to IMediaPlayer: each playback call goes straight to one wrapped
 * MediaPlayer created in the constructor. Listener setters wrap the interface callbacks so they
 * receive this wrapper rather than the raw player, and a null listener clears the callback. It
 * maps the interface's stream-type enum to AudioManager constants, sets playback speed in tenths
 * around normal, and reports itself compatible only when HLS is not allowed.
 */
package travel.opas.client.playback.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Wraps standard media player
 */
public class StandardMediaPlayer implements IMediaPlayer {
    private MediaPlayer mWrappedMediaPlayer;

    public StandardMediaPlayer() {
        super();
        // A single player serves the wrapper's whole life; release frees it and reset returns it
        // to idle for a new data source.
        mWrappedMediaPlayer = new MediaPlayer();
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        mWrappedMediaPlayer.setDataSource(context, uri);

    }

    @Override
    public void setDataSource(File file) throws IOException {
        // The file is passed by absolute path rather than as a descriptor.
        mWrappedMediaPlayer.setDataSource(file.getAbsolutePath());
    }

    @Override
    public void prepare(boolean async) throws IOException {
        // prepare blocks until the player is ready; prepareAsync returns before preparation
        // finishes.
        if (!async) {
            mWrappedMediaPlayer.prepare();
        } else {
            mWrappedMediaPlayer.prepareAsync();
        }
    }

    @Override
    public void start() {
        mWrappedMediaPlayer.start();
    }

    @Override
    public void pause() {
        mWrappedMediaPlayer.pause();
    }

    @Override
    public void release() {
        mWrappedMediaPlayer.release();
    }

    @Override
    public void seekTo(int msec) {
        mWrappedMediaPlayer.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mWrappedMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mWrappedMediaPlayer.getDuration();
    }

    @Override
    public void reset() {
        mWrappedMediaPlayer.reset();
    }

    @Override
    public void setAudioStreamType(AudioStreamType type) {
        switch (type) {
            case MUSIC_AUDIO_STREAM:
                mWrappedMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                break;
            case VOICE_AUDIO_STREAM:
                mWrappedMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                break;
            default:
                // Any stream type without a mapping is refused rather than left on the player's
                // default.
                throw new IllegalArgumentException();
        }

    }

    @Override
    public void setOnCompletionListener(final OnMediaPlayerCompletionListener listener) {
        if (listener != null) {
            mWrappedMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Listeners get this wrapper, so callers never see the wrapped MediaPlayer.
                    listener.onMediaPlayerCompletion(StandardMediaPlayer.this);
                }
            });
        } else {
            mWrappedMediaPlayer.setOnCompletionListener(null);
        }

    }

    @Override
    public void setOnSeekCompleteListener(final OnMediaPlayerSeekCompleteListener listener) {
        if (listener != null) {
            mWrappedMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    listener.onMediaPlayerSeekComplete(StandardMediaPlayer.this);
                }
            });
        } else {
            mWrappedMediaPlayer.setOnSeekCompleteListener(null);
        }
    }

    @Override
    public void setOnErrorListener(final OnMediaPlayerErrorListener listener) {
        if (listener != null) {
            mWrappedMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    listener.onMediaPlayerError(StandardMediaPlayer.this, what, extra);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener for it.
                    return true;
                }
            });
        } else {
            mWrappedMediaPlayer.setOnErrorListener(null);
        }
    }

    @Override
    public void setOnBufferUpdateListener(final OnMediaPlayerBufferUpdateListener listener) {
        if (listener != null) {
            mWrappedMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    listener.onMediaPlayerBufferUpdate(StandardMediaPlayer.this, percent);

                }
            });
        } else {
            mWrappedMediaPlayer.setOnBufferingUpdateListener(null);
        }
    }

    @Override
    public void create(Context context) {
        //do nothing, not needed
    }

    @Override
    public boolean isCompatible(boolean allowHls, boolean mediaStreams, boolean mtgStreams) {
        // Only the HLS flag decides; the two stream flags do not change the answer.
        return !allowHls;
    }

    @Override
    public void setSpeed(int step) {
        // Each step changes the speed by a tenth: step 2 gives 1.2, step 0 gives 1.0 and step -5
        // gives 0.5. The player's current params are reused so only the speed changes.
        mWrappedMediaPlayer.setPlaybackParams(mWrappedMediaPlayer.getPlaybackParams().setSpeed(1 + step * 0.1F));
    }

}
