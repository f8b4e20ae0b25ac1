/*
 * Acts as a single play/pause image button. A tap sends onPlay or onPause depending on the stored
 * state, and a long press sends onShowOptions. Each setState call first notifies the state change
 * listeners with the old and new state and then switches the icon and tint. Duration and progress
 * are passed straight on to a separate listener.
 */
package travel.opas.client.ui.base.widget.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import java.util.concurrent.CopyOnWriteArrayList;

import travel.opas.client.R;

public class SimpleAudioWidget extends AppCompatImageButton implements IAudioWidget, View.OnClickListener {

    private IAudioWidgetEventListener mListener;
    private State mState;
    /**
     * Copy-on-write, so a listener can register another listener during notification without
     * breaking the loop in setState.
     */
    private CopyOnWriteArrayList<StateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private ISimpleAudioWidgetListener mSimpleAudioWidgetListener;
    public void setSimpleAudioWidgetListener(ISimpleAudioWidgetListener l) {
        mSimpleAudioWidgetListener = l;
    }

    public SimpleAudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Built in a field initializer, which runs after the super constructor, so getContext() is
     * already set here.
     */
    final private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if(mListener != null) {
                mListener.onShowOptions();
            }

        }
    });
    @SuppressLint("ClickableViewAccessibility")
    public void init() {
        setOnClickListener(this);
        // Touches the detector does not consume fall through to the button's own handling, which
        // is what fires onClick.
        setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        setState(State.INIT);
    }


    @Override
    public void setState(State state) {
        Context context = getContext();
        // With no context the call returns early, so listeners are not notified and the state is
        // not stored.
        if(context == null) return;

        for(StateChangeListener listener : mListeners) {
            // Listeners run before mState changes, so they receive the previous state; on the
            // first call from init it is null.
            listener.onStateChange(mState, state);
        }
        mState = state;
        // NO_AUDIO has no case, so the icon and tint from the previous state stay while mState
        // becomes NO_AUDIO, and taps then do nothing.
        switch (state) {
            case INIT:
            case PAUSE:
                setImageResource(R.drawable.ic_simple_audio_widget_play);
                clearColorFilter();
                break;
            // DOWNLOADING already shows the pause icon, so tapping during a download sends
            // onPause.
            case DOWNLOADING:
            case PLAYING:
                setImageResource(R.drawable.ic_simple_audio_widget_pause);
                setColorFilter(ContextCompat.getColor(context, R.color.login_active_hint_color), PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (mState) {
            case INIT:
            case PAUSE:
                if(mListener != null) {
                    mListener.onPlay();
                }
                break;
            case DOWNLOADING:
            case PLAYING:
                if(mListener != null) {
                    mListener.onPause();
                }
                break;
        }
    }

    @Override  public void setVisibility(boolean visible) {
        // Do nothing
    }

    @Override
    public void setCustomPlayButtonImage(int rId) {

    }

    @Override
    public void setEventListener(IAudioWidgetEventListener listener) {
        mListener = listener;
    }

    @Override public void setDuration(int duration) {
        if(mSimpleAudioWidgetListener != null) {
            mSimpleAudioWidgetListener.onDurationChange(duration);
        }
    }

    @Override  public void setPlaybackSpeed(int speed) {
        // Do nothing
    }

    @Override  public void setSkipShown(boolean show) {
        // Do nothing
    }

    @Override
    public void setProgress(int progress) {
        if(mSimpleAudioWidgetListener != null) {
            mSimpleAudioWidgetListener.onProgressChange(progress);
        }
    }

    @Override
    public void setDownloadProgress(int progress) {
        // Do nothing
    }

    public void addStateChangeListener(StateChangeListener listener) {
        // Duplicates, as judged by equals, are ignored, so each listener is notified once per
        // change.
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public interface ISimpleAudioWidgetListener {
        void onProgressChange(int progress);
        void onDurationChange(int duration);
    }
}
