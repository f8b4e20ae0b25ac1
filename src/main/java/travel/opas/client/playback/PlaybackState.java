/*
 * Lifecycle states of a playback; DESTROYED triggers the manager's cleanup.
 */
package travel.opas.client.playback;

public enum PlaybackState {
    INIT, PLAYING, STOPPED, DESTROYED;
}
