/*
 * Shows either a single round play button or an expanded audio panel, and moves between them with
 * a circular reveal that grows out of the button or shrinks back into it. State changes from the
 * base widget arrive in onNewState, which calls showAudioContainer or hideAudioContainer and
 * decides whether to animate. Both of these share one Animator field, and each cancels the running
 * animation before it starts or applies a new look, so the latest transition decides the final
 * visibility. Touch handling depends on the inherited state.
 */
package travel.opas.client.ui.base.widget.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import travel.opas.client.R;
import travel.opas.client.ui.quest.outdoor.behavior.VisibilityController;

public class OutdoorAudioWidget extends AudioWidget {
    /**
     * Wraps the panel's inner controls, which stay hidden while a reveal runs and appear only once
     * an expansion ends.
     */
    private VisibilityController<View> mAudioElementsController;
    private VisibilityController<FloatingActionButton> mActionButtonVisibilityController;
    private View mAudioContainer;

    public OutdoorAudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reveal animation currently running, or null; it is replaced on every animated transition and
     * cancelled before any other transition is applied.
     */
    private Animator mAnimator;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        FloatingActionButton actionButton = findViewById(R.id.play_button_start);
        mActionButtonVisibilityController = new VisibilityController<>(actionButton);
        mAudioElementsController = new VisibilityController<>(findViewById(R.id.audio_container_state_content));
        mAudioContainer = findViewById(R.id.audio_container_state);
        mActionButtonVisibilityController.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventListener != null) {
                    mEventListener.onPlay();
                }
            }
        });
        View skipButton = findViewById(R.id.skip_button);
        if(skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mEventListener != null) {
                        mEventListener.onSkip();
                    }
                }
            });
        }

        if(actionButton != null) {
            // Gestures on the button go to the inherited gesture detector; touches for which it
            // returns false still reach the button's own handling, so the click listener above
            // keeps working.
            actionButton.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        }
        super.onFinishInflate();
    }

    /**
     * Consumes touches on the widget background only while collapsed in INIT; in other states it
     * returns false, so they pass back to the parent.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        return mState == State.INIT;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts its children's touches, and outside INIT it also asks its ancestors not
        // to, so a drag that starts on the expanded controls stays with them.
        requestDisallowInterceptTouchEvent(mState != State.INIT);
        return false;
    }

    @Override
    protected void onNewState(State newState, State oldState) {
        super.onNewState(newState, oldState);
        // The switch is on the state being entered. Entering INIT collapses to the button, animated
        // only when coming from PAUSE or PLAYING. Entering an active state expands, animated only
        // when coming from INIT. NO_AUDIO hides everything at once.
        switch (newState) {
            case INIT: {
                hideAudioContainer(oldState == State.PAUSE || oldState == State.PLAYING);
                break;
            }
            case NO_AUDIO:
                setActionButtonVisible(false);
                setAudioContainerVisible(false);
                break;
            case DOWNLOADING:
            case PLAYING:
            case PAUSE:
                showAudioContainer(oldState == State.INIT);
                break;
        }
    }

    private void setActionButtonVisible(boolean visible) {
        if(visible) {
            mActionButtonVisibilityController.show(false, false);
        } else {
            mActionButtonVisibilityController.hide(false, false);
        }
    }

    private void setAudioContainerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the container laid out, so its width is still there to
        // use as the reveal radius in both animations.
        mAudioContainer.setVisibility(visible? VISIBLE : INVISIBLE);
    }

    private void setAudioElementsVisible(boolean visible) {
        if(visible) {
            mAudioElementsController.show(false, true);
        } else {
            mAudioElementsController.hide(false, true);
        }
    }

    /**
     * When animated, the button hides at once and the container shows with its controls hidden
     * before it grows. On end the controls appear; on cancel they hide and the button returns.
     */
    private void showAudioContainer(boolean animate) {
        if(animate) {
            mAudioElementsController.hide(false, false);
            mAudioContainer.setVisibility(VISIBLE);
            FloatingActionButton playButton = mActionButtonVisibilityController.getView();
            mActionButtonVisibilityController.hide(false, false);

            if(mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            // The centre is the button's horizontal middle and the widget's vertical middle, and
            // the radius grows from half the button height to the container width; e.g. a 56 px
            // button at x 20 in a 120 px high widget gives centre (48, 60) and start radius 28.
            mAnimator = ViewAnimationUtils.createCircularReveal(mAudioContainer, (int) (playButton.getX() + playButton.getWidth() / 2), getHeight() / 2, playButton.getHeight() / 2, mAudioContainer.getWidth());
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    mAudioElementsController.hide(false, false);
                    mActionButtonVisibilityController.show(false,false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAudioElementsController.show(true,true);
                    setActionButtonVisible(false);
                    setAudioContainerVisible(true);
                }
            });
            mAnimator.start();
        } else {
            // Cancelling first lets the old listener's cancel handler run before the three calls
            // below, so it cannot undo the final look they set.
            if(mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            setActionButtonVisible(false);
            setAudioContainerVisible(true);
            setAudioElementsVisible(true);
        }
    }

    /**
     * Reverse of showAudioContainer: the panel shrinks from its full width to half the button
     * width and ends hidden with the button shown, while a cancel leaves the expanded look in
     * place.
     */
    private void hideAudioContainer(boolean animate) {
        if(animate) {
            FloatingActionButton playButton = mActionButtonVisibilityController.getView();
            setAudioContainerVisible(true);
            setAudioElementsVisible(false);
            if(mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }

            mAnimator = ViewAnimationUtils.createCircularReveal(mAudioContainer, (int) (playButton.getX() + playButton.getWidth() / 2), getHeight() / 2, mAudioContainer.getWidth(), playButton.getWidth() / 2);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    setAudioContainerVisible(true);
                    setActionButtonVisible(false);
                    setAudioElementsVisible(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setAudioContainerVisible(false);
                    setActionButtonVisible(true);
                    setAudioElementsVisible(false);
                }
            });
            mAnimator.start();
        } else {
            if(mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            setActionButtonVisible(true);
            setAudioContainerVisible(false);
            setAudioElementsVisible(false);
        }
    }

    /**
     * Hides whatever the current state shows, the button in INIT or the inner controls when
     * expanded; NO_AUDIO has no case and is left unchanged.
     */
    public void hideUnderActionBar() {
        switch (mState) {
            case INIT:
                mActionButtonVisibilityController.hide(true, true);
                break;
            case DOWNLOADING:
            case PLAYING:
            case PAUSE:
                setAudioElementsVisible(false);
                break;
        }
    }

    public void showUnderActionBar() {
        switch (mState) {
            case INIT:
                mActionButtonVisibilityController.show(true, true);
                break;
            case DOWNLOADING:
            case PLAYING:
            case PAUSE:
                setAudioElementsVisible(true);
                break;
        }
    }
}
