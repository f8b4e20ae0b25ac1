/*
 * Contract for audio player widgets: the owner pushes state, progress, duration, speed and
 * visibility into the widget, while user actions come back through IAudioWidgetEventListener.
 * StateChangeListener reports each State change with previous and new values.
 */
package travel.opas.client.ui.base.widget.audio;

public interface IAudioWidget {

    enum State {
        INIT,
        DOWNLOADING,
        PLAYING,
        PAUSE,
        NO_AUDIO
    }

    void setProgress(int progress);

    void setDownloadProgress(int progress);

    void setDuration(int duration);

    void setPlaybackSpeed(int speed);

    void setSkipShown(boolean visible);

    void setState(State newState);

    void setVisibility(boolean visible);

    void setEventListener(IAudioWidgetEventListener listener);

    /**
     * Sets custom image for the player's play button
     *
     * @param resId drawable resource id
     */
    void setCustomPlayButtonImage(int resId);

    interface StateChangeListener {
        void onStateChange(IAudioWidget.State prevState, IAudioWidget.State newState);
    }
}
