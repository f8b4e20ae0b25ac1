/*
 * Keeps a pool of two media players created up front and lends them to playbacks. requestPlayer()
 * hands out a pooled player, replacing it if it cannot handle the current streaming preference.
 * When the pool is empty, it takes the player from a live playback that already holds one. A
 * listener registered on each borrowing playback returns its player to the pool when that playback
 * reaches DESTROYED. releasePlayer() does the same directly, and destroy() releases the players
 * currently in the pool.
 */
package travel.opas.client.playback.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Manages lifecycle and pool for all in-app MediaPlayer instances
 */

public class MediaPlayerManager {
    private static final String LOG_TAG = MediaPlayerManager.class.getSimpleName();

    private final int mPlayersPoolMaxSize = 2;
    /**
     * Players not attached to any playback; they go back here from releasePlayer().
     */
    private List<IMediaPlayer> mAvailableMediaPlayers;
    /**
     * Playbacks currently holding a player, in the order they were given one.
     */
    private LinkedList<APlayback> mPlaybacks = new LinkedList<>();
    private Context mContext;
    private DetachMediaPlayerListener mDetachMediaPlayerListener = new DetachMediaPlayerListener();

    public MediaPlayerManager(Context context) {
        mContext = context;
        mAvailableMediaPlayers = new ArrayList<>(mPlayersPoolMaxSize);
        PreferencesHelper.getInstance(context).isAudioStreaming();
        for (int ii = 0; ii < mPlayersPoolMaxSize; ++ii) {
            mAvailableMediaPlayers.add(MediaPlayerFactory.createInstance(context));
        }
    }

    public void requestPlayer(APlayback playback) {
        Log.d(LOG_TAG, "New media player instance is requested");
        IMediaPlayer mediaPlayer = null;

        if(mAvailableMediaPlayers != null) {
            Log.d(LOG_TAG, "The pool is restricted, check player availability");
            if (!mAvailableMediaPlayers.isEmpty()) {
                Log.d(LOG_TAG, "There is available media player");
                mediaPlayer = mAvailableMediaPlayers.remove(0);
                boolean streaming = PreferencesHelper.getInstance(mContext).isAudioStreaming();
                // The streaming preference is read on each request, so a pooled player can become
                // unsuitable after the user changes it.
                if(!mediaPlayer.isCompatible(false, true, streaming)) {
                    Log.w(LOG_TAG, "Player is not compatible with new requirements, streaming=%s", Boolean.toString(streaming));
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayerFactory.createInstance(mContext);
                }
            } else {
                Log.d(LOG_TAG, "There is no available media player, looking for a reserved");
                APlayback reservingPlayback = null;
                // The loop keeps the last live match, and add() appends, so the most recently
                // served playback loses its player. For example, with live playbacks [A, B], B's
                // player moves to the new playback.
                for (APlayback aPlayback : mPlaybacks) {
                    if (!aPlayback.isDestroyed()) {
                        reservingPlayback = aPlayback;
                    }
                }
                // When every tracked playback is destroyed, no player is found and the requesting
                // playback gets none.
                if (reservingPlayback == null) {
                    Log.e(LOG_TAG, "There is no reserved media player instance, looks like a leak");
                } else {
                    mediaPlayer = reservingPlayback.onMediaPlayerDetached();
                    // Unregistering stops the old holder's later DESTROYED event from reaching
                    // releasePlayer() through this manager.
                    reservingPlayback.unregisterPlaybackListenerInternal(mDetachMediaPlayerListener);
                    mPlaybacks.remove(reservingPlayback);
                }
            }
        } else {
            throw new RuntimeException(LOG_TAG + ": a playback requires a media player instance, but no media players pool");
        }

        // A playback is tracked and listened to only if it actually received a player.
        if(mediaPlayer != null) {
            playback.onMediaPlayerAttached(mediaPlayer);
            playback.registerPlaybackListenerInternal(mDetachMediaPlayerListener);
            mPlaybacks.add(playback);
        }
    }

    public void releasePlayer(APlayback playback) {
        // The player is returned to the pool only if the playback still held one; the playback is
        // untracked either way.
        IMediaPlayer mediaPlayer = playback.onMediaPlayerDetached();
        if (mediaPlayer != null) {
            mAvailableMediaPlayers.add(mediaPlayer);
            Log.d(LOG_TAG, "Media player detached from a playback, new pool size=" + mAvailableMediaPlayers.size());
        }
        playback.unregisterPlaybackListenerInternal(mDetachMediaPlayerListener);
        mPlaybacks.remove(playback);
    }

    public void destroy() {
        for (IMediaPlayer mediaPlayer : mAvailableMediaPlayers) {
            mediaPlayer.release();
        }
        mContext = null;
    }

    private class DetachMediaPlayerListener implements APlayback.PlaybackListener {
        @Override
        public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
            // Any other state change is ignored; only DESTROYED gives the player back.
            if (newState == PlaybackState.DESTROYED) {
                releasePlayer(playback);
            }
        }
    }
}
