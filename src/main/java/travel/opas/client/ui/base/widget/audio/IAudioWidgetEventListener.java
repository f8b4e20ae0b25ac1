/*
 * Callbacks through which an audio widget reports user actions to its owner.
 */
package travel.opas.client.ui.base.widget.audio;

public interface IAudioWidgetEventListener {
    void onShowOptions();
    void onPlay();
    void onPause();
    void onSkip();
    void onSeek(int progress);
    void setSpeed(int playbackSpeed);
}
