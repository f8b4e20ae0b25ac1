package travel.opas.client.playback.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Interface for the simplified android MediaPlayer wrapper class
 */
public interface IMediaPlayer {
    /**
     * Changing the type on ExoMediaPlayer makes the next prepare() release and rebuild its player
     * with the audio usage of the new type.
     */
    public static enum AudioStreamType {
        /**
         * Voice audio stream.
         */
        VOICE_AUDIO_STREAM,
        /**
         * Music audio stream.
         */
        MUSIC_AUDIO_STREAM
    }

    /**
     * OnCompletionListener callback.
     */
    public static interface OnMediaPlayerCompletionListener {
        /**
         * The completion listener.
         *
         * @param player Player instance firing the event
         */
         void onMediaPlayerCompletion(IMediaPlayer player);
    }

    /**
     * OnBufferUpdateListener callback.
     */
    public static interface OnMediaPlayerBufferUpdateListener {
        /**
         * The buffer update listener.
         *
         * @param player Player instance firing the event
         */
         void onMediaPlayerBufferUpdate(IMediaPlayer player, int percents);
    }

    /**
     * OnSeekCompleteListener callback.
     */
    public static interface OnMediaPlayerSeekCompleteListener {
        /**
         * The seek complete listener.
         *
         * @param player Player instance firing the event
         */
         void onMediaPlayerSeekComplete(IMediaPlayer player);
    }

    /**
     * OnErrorListener callback.
     */
     interface OnMediaPlayerErrorListener {
        /**
         * Informs the player controller about an error.
         *
         * @param player Player instance firing the event
         */
         void onMediaPlayerError(IMediaPlayer player, int what, int extra);
    }

    /**
     * Create a new player instance
     *
     */
     void create(Context context);

    /**
     * Sets the data source (file-path or http/rtsp URL) to use.
     *
     * @param uri the content uri of the media to use for playback
     */
     void setDataSource(Context context, Uri uri) throws IllegalArgumentException,
            SecurityException,
            IllegalStateException,
            IOException;

    /**
     * Sets the media to play from a local file. ExoMediaPlayer only stores the file as a file URI,
     * and nothing is opened until prepare(). A file source is what isCompatible() accepts: an
     * ExoMediaPlayer reports itself reusable only when not streaming. Speed steps passed to
     * setSpeed() count 0.1 from normal speed, so -5 gives half speed. Seek completion is reported
     * as soon as seekTo() is called. Errors always carry 0 for both what and extra.
     */
    void setDataSource(File file) throws IOException;

    /**
     * Prepares the player for playback.
     *
     * @throws java.io.IOException
     */
    void prepare(boolean asynchronous) throws IOException;

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had been
     * stopped, or never started before, playback will start at the beginning.
     */
     void start();

    /**
     * Pauses playback. Call start() to resume.
     */
     void pause();

    /**
     * Releases resources associated with this player. It is considered good
     * practice to call this method when you're done using the player.
     */
     void release();

    /**
     * Set the audio stream type for this player. Must call this method
     * before prepare() in order for the target stream type
     * to become effective thereafter.
     *
     * @param streamtype the audio stream type
     */
     void setAudioStreamType(AudioStreamType streamtype);

    /**
     * Register callback to be invoked when media player stream completed playing
     *
     * @param listener the callback that will be run
     */
    void setOnCompletionListener(OnMediaPlayerCompletionListener listener);

    /**
     * Register a callback to be invoked when seeking operation is complete
     *
     * @param listener the callback that will be run
     */
    void setOnSeekCompleteListener(OnMediaPlayerSeekCompleteListener listener);


    /**
     * Register a callback to be invoked when an error has happened during an
     * asynchronous operation.
     *
     * @param listener the callback that will be run
     */
     void setOnErrorListener(OnMediaPlayerErrorListener listener);

    /**
     * Register a callback to be invoked when a buffer update event is received.
     * Executed in UI thread
     *
     * @param listener the callback that will be run
     */
    void setOnBufferUpdateListener(OnMediaPlayerBufferUpdateListener listener);

    /**
     * Seeks to specified time position
     *
     * @param milliseconds the offset in milliseconds of the current audio
     *                     segment to seek to
     */
     void seekTo(int milliseconds);

    /**
     * Returns current playback position
     */
     int getCurrentPosition();

    /**
     * Returns duration of the current content
     */
     int getDuration();

    /**
     * Restores player state to the idle state 
     */
    void reset();

    /**
     * Allows player to determine if it handles the specific use case.
     * @param streamTypeChanged true if stream type parameter has been changed
     * @param streamingChanged true if streaming mode changed
     * @param isStreaming true if now in streaming mode
     * @return true if the player can be reused for the use case
     */
    boolean isCompatible(boolean streamTypeChanged, boolean streamingChanged, boolean isStreaming);

    /**
     * Sets playback speed for the corresponding player
     * @param step Number of 0.1 steps starting from normal playback speed
     */
    void setSpeed(int step);
}
