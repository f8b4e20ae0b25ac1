/*
 * Builds an ExoMediaPlayer and runs its create() with the given context before returning it.
 */
package travel.opas.client.playback.media;

import android.content.Context;

/**
 * Media player factory
 */

public class MediaPlayerFactory {
    public static IMediaPlayer createInstance(Context context) {
        IMediaPlayer mediaPlayer = new ExoMediaPlayer();
        mediaPlayer.create(context);
        return mediaPlayer;
    }
}
