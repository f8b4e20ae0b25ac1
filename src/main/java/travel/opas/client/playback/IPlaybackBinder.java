/*
 * Common contract every playback exposes: its object and uuid, its descriptor and state, reset and
 * completion, and registration of listeners for state changes.
 */
package travel.opas.client.playback;

import android.os.Bundle;

import org.tellevik.core2.v1_2.IMTGObject;

/**
 * Implemented by single or group Outdoor Playback.
 */
public interface IPlaybackBinder {

    IMTGObject getMtgObject();

    String getObjectUuid();

    void reset();

    void registerOnPlaybackChangeStateListener(
            OnPlaybackStateChangeListener listener);

    void unregisterOnPlaybackChangeStateListener(
            OnPlaybackStateChangeListener listener);

    PlaybackDescriptor getDescriptor();

    PlaybackState getState();

    boolean isComplete();

    /**
     * Each call receives both sides of a transition together with the descriptor and an extra
     * bundle; APlaybackGroupAdapter forwards these calls into its overridable hooks.
     */
    public interface OnPlaybackStateChangeListener {
        void onPlaybackStateChanged(PlaybackDescriptor descriptor,
                                    IPlaybackBinder playback, PlaybackState previousState,
                                    PlaybackState currentState, Bundle extra);
    }

}
