/*
 * A single round button that acts as a play/pause toggle for the IAudioWidget contract: its icon
 * follows the state and a tap sends onPlay or onPause depending on mState. Progress, download
 * progress, duration, speed, skip and visibility calls have no effect. init runs after inflation,
 * wiring click and long-press handling and entering INIT.
 */
package travel.opas.client.ui.base.widget.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.CopyOnWriteArrayList;

import travel.opas.client.R;

public class CircleAudioWidget extends FloatingActionButton implements IAudioWidget, View.OnClickListener {
    private State mState;
    private IAudioWidgetEventListener mListener;
    /**
     * State change listeners, notified before <code>mState</code> changes.
     */
    private final CopyOnWriteArrayList<StateChangeListener> mListeners = new CopyOnWriteArrayList<IAudioWidget.StateChangeListener>();

    public CircleAudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init() {
        setOnClickListener(this);
        // Touches also feed gestureDetector, whose long press sends onShowOptions.
        setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        setState(State.INIT);
    }

    @Override
    public void setProgress(int progress) {
        // User doesn't see the progress
    }

    @Override
    public void setDownloadProgress(int progress) {
        // User doesn't see the download progress

    }

    @Override
    public void setPlaybackSpeed(int speed) {
        // We don't allow to change playback speed in this player variant
    }

    @Override
    public void setSkipShown(boolean visible) {
        // User doesn't see skip button
    }

    @Override
    public void setState(State newState) {
        // Listeners get the old mState, null on the first call from init, before it is replaced.
        for (StateChangeListener listener : mListeners) {
            listener.onStateChange(mState, newState);
        }
        mState = newState;
        switch (newState) {
            // NO_AUDIO keeps whatever icon is showing, and onClick has no case for it, so taps
            // then do nothing.
            case NO_AUDIO:
                // just do nothing
                break;
            case INIT:
            case PAUSE:
                setImageResource(R.drawable.ic_quests_play);
                break;
            case DOWNLOADING:
            case PLAYING:
                setImageResource(R.drawable.ic_quests_pause);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tap meaning comes from the current state: play while INIT or PAUSE, pause while
        // DOWNLOADING or PLAYING.
        switch (mState) {
            case INIT:
            case PAUSE:
                if (mListener != null) {
                    mListener.onPlay();
                }
                break;
            case DOWNLOADING:
            case PLAYING:
                if (mListener != null) {
                    mListener.onPause();
                }
                break;
        }
    }

    @Override
    public void setDuration(int duration) {
        // Not used by this widget
    }

    @Override
    public void setVisibility(boolean visible) {
        // Not used by this widget
    }

    @Override
    public void setCustomPlayButtonImage(int resId) {
        // Replaces the icon only until the next setState with INIT, PAUSE, DOWNLOADING or PLAYING,
        // which sets its own drawable.
        setImageResource(resId);
    }

    @Override
    public void setEventListener(IAudioWidgetEventListener listener) {
        mListener = listener;
    }

    public void addStateChangeListener(StateChangeListener listener) {
        // Duplicate registrations are ignored; the copy-on-write list tolerates changes made
        // during notification.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeStateChangeListener(StateChangeListener listener) {
        mListeners.remove(listener);
    }

    private final GestureDetector gestureDetector = new GestureDetector(
            this.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (mListener != null) {
                        mListener.onShowOptions();
                    }
                }
            }
    );
}
