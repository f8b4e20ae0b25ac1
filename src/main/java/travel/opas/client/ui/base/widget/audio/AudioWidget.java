/*
 * A layout-based audio player control: after inflation it finds its play, pause, skip, seek bar
 * and time text children by id, and every later call tolerates any of them being absent. The owner
 * drives it through IAudioWidget, mainly setState, setDuration and setProgress; setState runs
 * onNewState, which reconfigures the children for the new State and then notifies registered
 * StateChangeListeners before mState is updated. User input flows the other way: button taps,
 * seek-bar releases and long presses on the play or pause button are forwarded to the
 * IAudioWidgetEventListener if one is set.
 */
package travel.opas.client.ui.base.widget.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class AudioWidget extends RelativeLayout implements IAudioWidget {
    private static final String LOG_TAG = AudioWidget.class.getSimpleName();
    private View mPlayButton;
    private View mPauseButton;
    private View mNoAudioView;
    private View mSkipButton;
    private ProgressBar mSeekBar;
    private TextView mPositionTextView;
    private TextView mLeftTextView;
    /**
     * True while the user is dragging the seek bar; setProgress skips its updates so playback
     * ticks do not move the thumb under the finger.
     */
    private boolean mSeekBarLocked;
    /**
     * Length in the same units as progress, which updateProgressAndLeftText formats as seconds;
     * used as the seek bar maximum in every state except DOWNLOADING and for the remaining-time
     * text.
     */
    protected int mDuration;
    /**
     * Listeners notified from <code>onNewState(State, State)</code>, before <code>mState</code> changes.
     */
    private CopyOnWriteArrayList<StateChangeListener> mListeners = new CopyOnWriteArrayList<IAudioWidget.StateChangeListener>();
    /**
     * Last state passed to setState; null until the first call from onFinishInflate, so the first
     * listener notification carries a null previous state.
     */
    protected IAudioWidget.State mState;
    protected IAudioWidgetEventListener mEventListener;

    /**
     * Maps the clicked child's id to the matching event; clicks are dropped when no event listener
     * is set.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mEventListener == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.playButton:
                    Log.v(LOG_TAG, "Play button pressed");
                    mEventListener.onPlay();
                    break;
                case R.id.pauseButton:
                    Log.v(LOG_TAG, "Pause button pressed");
                    mEventListener.onPause();
                    break;
                case R.id.skipButton:
                    Log.v(LOG_TAG, "Skip button pressed");
                    mEventListener.onSkip();
                    break;
                default:
                    Log.w(LOG_TAG, "unknown view clicked");
            }
        }
    };

    public AudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgress(int progress) {
        // Playback updates are ignored while the user drags the thumb; the new position is
        // reported on release instead.
        if (!mSeekBarLocked) {
            setSeekBarProgress(progress);
            updateProgressAndLeftText(progress, mDuration);
        }
    }

    @Override
    public void setDownloadProgress(int progress) {
        // Download progress is shown as the seek bar's secondary progress, measured against the
        // max set for the current state, which is 100 while DOWNLOADING.
        setSeekBarSecondaryProgress(progress);
    }

    @Override
    public void setEventListener(IAudioWidgetEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void setSkipShown(boolean show) {
        setSkipButtonVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setState(IAudioWidget.State state) {
        // onNewState receives the outgoing state, so listeners see the previous value while mState
        // is still unchanged.
        onNewState(state, mState);
        mState = state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume the event in order to avoid clicking on the underlying views
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asks ancestor views not to intercept this gesture, so a scrolling parent does not take
        // over a seek-bar drag; the normal interception logic then runs.
        requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Each state fixes which of play and pause is shown, whether skip and seek are enabled and the
     * seek bar range: DOWNLOADING uses a fixed range of 100, while INIT, PLAYING and PAUSE use
     * mDuration. NO_AUDIO sets the max to 0, so the bar shows empty. Listeners run only after the
     * children are updated.
     */
    protected void onNewState(IAudioWidget.State state, IAudioWidget.State prevState) {
        switch (state) {
            case NO_AUDIO:
                setPlayButtonVisibility(View.VISIBLE, false);
                setPauseButtonVisibility(View.INVISIBLE, false);
                setNoAudioVisible(View.VISIBLE, false);
                setSkipButtonEnabled(false);
                setSeekBarEnabled(false);
                setSeekBarSecondaryProgress(0);
                setSeekBarMax(0);
                break;
            case INIT:
                setPlayButtonVisibility(View.VISIBLE, false);
                setPauseButtonVisibility(View.INVISIBLE, false);
                setNoAudioVisible(View.INVISIBLE, false);
                setSkipButtonEnabled(false);
                setSeekBarProgress(0);
                setSeekBarEnabled(false);
                setSeekBarSecondaryProgress(0);
                // If setDuration has not run yet, mDuration is still 0 and the bar range stays
                // empty until it does.
                setSeekBarMax(mDuration);
                break;
            case DOWNLOADING:
                setPlayButtonVisibility(View.INVISIBLE, false);
                setPauseButtonVisibility(View.VISIBLE, false);
                setNoAudioVisible(View.INVISIBLE, false);
                setSkipButtonEnabled(true);
                setSeekBarProgress(0);
                setSeekBarEnabled(false);
                // A fixed range of 100 while downloading; setDuration leaves this max in place
                // until the state changes.
                setSeekBarMax(100);
                break;
            case PLAYING:
                setPlayButtonVisibility(View.INVISIBLE, false);
                setPauseButtonVisibility(View.VISIBLE, false);
                setNoAudioVisible(View.INVISIBLE, false);
                setSkipButtonEnabled(true);
                setSeekBarEnabled(true);
                setSeekBarMax(mDuration);
                break;
            case PAUSE:
                setPlayButtonVisibility(View.VISIBLE, false);
                setPauseButtonVisibility(View.INVISIBLE, false);
                setNoAudioVisible(View.INVISIBLE, false);
                setSkipButtonEnabled(true);
                setSeekBarEnabled(true);
                setSeekBarMax(mDuration);
                break;
            default:
                Log.w(LOG_TAG, "onNewState() unknown state %s", state.toString());
        }
        for (StateChangeListener listener : mListeners) {
            listener.onStateChange(prevState, state);
        }
    }

    protected void setPlayButtonVisibility(int visibility, boolean animated) {
        if (mPlayButton == null) {
            return;
        }
        // With animation the view fades and its visibility is applied only when the fade ends;
        // without it the change is immediate.
        if (animated) {
            animateButton(mPlayButton, visibility);
        } else {
            mPlayButton.setVisibility(visibility);
        }
    }

    protected void setPauseButtonVisibility(int visibility, boolean animated) {
        if (mPauseButton == null) {
            return;
        }
        if (animated) {
            animateButton(mPauseButton, visibility);
        } else {
            mPauseButton.setVisibility(visibility);
        }
    }

    protected void setNoAudioVisible(final int visibility, boolean animated) {
        if (mNoAudioView == null) {
            return;
        }
        if (animated) {
            // The 200 ms delay matches the fade length in animateButton, so this view switches
            // when the buttons' fades finish.
            mNoAudioView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNoAudioView.setVisibility(visibility);
                }
            }, 200);
        } else {
            mNoAudioView.setVisibility(visibility);
        }
    }

    protected void setSkipButtonVisibility(int visibility) {
        if (mSkipButton != null) {
            mSkipButton.setVisibility(visibility);
        }
    }

    protected void setSkipButtonEnabled(boolean enabled) {
        if (mSkipButton != null) {
            mSkipButton.setEnabled(enabled);
        }
    }

    protected void setSeekBarVisibility(int visibility) {
        if (mSeekBar != null) {
            mSeekBar.setVisibility(visibility);
        }
    }

    protected void setSeekBarProgress(int position) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(position);
        }
    }

    protected void setSeekBarSecondaryProgress(int position) {
        if (mSeekBar != null) {
            mSeekBar.setSecondaryProgress(position);
        }
    }

    protected void setSeekBarEnabled(boolean enabled) {
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
    }

    protected void setSeekBarMax(int duration) {
        if (mSeekBar != null) {
            mSeekBar.setMax(duration);
        }
    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
        // While DOWNLOADING the seek bar keeps its range of 100; the new duration becomes the max
        // on the next change to INIT, PLAYING or PAUSE.
        if (mState != IAudioWidget.State.DOWNLOADING) {
            if (mSeekBar != null) {
                mSeekBar.setMax(mDuration);
            }
        }
        // Position and remaining-time texts are shown only for a positive duration; with 0 or less
        // they are hidden but keep their space (INVISIBLE).
        if (mDuration > 0) {
            if (mPositionTextView != null) {
                mPositionTextView.setVisibility(View.VISIBLE);
            }
            if (mLeftTextView != null) {
                mLeftTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPositionTextView != null) {
                mPositionTextView.setVisibility(View.INVISIBLE);
            }
            if (mLeftTextView != null) {
                mLeftTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setPlaybackSpeed(int speed) {
    }

    @Override
    public void setVisibility(boolean visible) {
        // Overload of View.setVisibility(int): false uses GONE, so the widget also gives up its
        // layout space.
        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setCustomPlayButtonImage(int resId) {
        // Applies only when the play button is an ImageView; otherwise the call has no effect.
        if (mPlayButton instanceof ImageView) {
            ((ImageView) mPlayButton).setImageResource(resId);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup returns null when the layout lacks that id, which is why every setter checks
        // its view first.
        mPlayButton = findViewById(R.id.playButton);
        mPauseButton = findViewById(R.id.pauseButton);
        mSkipButton = findViewById(R.id.skipButton);
        mSeekBar = findViewById(R.id.seekBar);
        mPositionTextView = findViewById(R.id.positionTextView);
        mLeftTextView = findViewById(R.id.leftTextView);
        mNoAudioView = null;

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(mOnClickListener);
            // Touches on the button also go to gestureDetector, whose long-press callback asks the
            // event listener to show options.
            mPlayButton.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(mOnClickListener);
            mPauseButton.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        }
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(mOnClickListener);
        }
        // mSeekBar is typed as ProgressBar; only a real SeekBar gets the change listener, so a
        // plain ProgressBar displays progress but cannot be dragged to seek.
        if (mSeekBar != null && mSeekBar instanceof SeekBar) {
            ((SeekBar) mSeekBar).setOnSeekBarChangeListener(mSeekBarChangeListener);
        }
        // Puts the children into the INIT layout as soon as they are bound.
        setState(IAudioWidget.State.INIT);
    }

    public void addStateChangeListener(IAudioWidget.StateChangeListener listener) {
        // Duplicate registrations are ignored; the copy-on-write list lets a listener remove
        // itself during notification without disturbing the loop.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeStateChangeListener(IAudioWidget.StateChangeListener listener) {
        mListeners.remove(listener);
    }

    private void animateButton(final View view, final int newVisibility) {
        Animation anim;
        if (newVisibility == View.VISIBLE) {
            anim = new AlphaAnimation(0f, 1f);
        } else {
            anim = new AlphaAnimation(1f, 0f);
        }
        // Fade length of 200 ms; setNoAudioVisible delays by the same amount.
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only at the end, so a view fading out stays visible for the
                // whole animation.
                view.setVisibility(newVisibility);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Formats values as m:ss, treating them as seconds: progress 125 with duration 200 shows
     * "2:05" and "-1:15". When nothing is left, or progress passes the duration, the remaining
     * text is "0:00".
     */
    private void updateProgressAndLeftText(int progress, int duration) {
        if (mPositionTextView != null) {
            mPositionTextView.setText(String.format("%d:%02d", progress / 60, progress % 60));
        }
        if (mLeftTextView != null) {
            int diff = duration - progress;
            if (diff > 0) {
                mLeftTextView.setText(String.format("-%d:%02d", diff / 60, diff % 60));
            } else {
                mLeftTextView.setText("0:00");
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Unlocks before reporting so playback updates resume; the seek target is the thumb
            // position at release.
            mSeekBarLocked = false;
            if (mEventListener != null) {
                mEventListener.onSeek(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekBarLocked = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags refresh the texts here, using the bar's current max as the duration;
            // programmatic progress updates its text in setProgress.
            if (fromUser) {
                updateProgressAndLeftText(progress, seekBar.getMax());
            }
        }
    };

    /**
     * The field initializer runs after the RelativeLayout constructor, so getContext() already
     * returns the widget's context; only long press is handled.
     */
    protected final GestureDetector gestureDetector = new GestureDetector(
            this.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (mEventListener != null) {
                        mEventListener.onShowOptions();
                    }
                }
            }
    );
}
