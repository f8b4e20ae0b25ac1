package org.tellevik.framework.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import org.tellevik.framework.ui.animation.IReversedAnimation;
import org.tellevik.framework.ui.animation.ReverseAlphaAnimation;

import travel.opas.client.util.Log;

/**
 * Custom <code>ProgressBar</code>. It provides fadein() and fadeout() methods for
 * showing and hiding the bar, similar to what FadeView provides. A repeated
 * animated request in the same direction while an animation is in progress is ignored.
 *
 */
public class FadeProgressBar extends ProgressBar implements Animation.AnimationListener {
    private static final String LOG_TAG = FadeProgressBar.class.getSimpleName();

    /**
     * CHANGE_SHOW and CHANGE_HIDE mean a fade toward SHOWN or HIDDEN is running.
     */
    public enum State {
        HIDDEN, CHANGE_SHOW, SHOWN, CHANGE_HIDE;
    }

    /**
     * Milliseconds; defaults to 250 and applies only to animations created after
     * setAnimationLength().
     */
    private long mAnimationLength = 250;
    private State mState = State.HIDDEN;

    public FadeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fadein(boolean animated) {
        Log.d(LOG_TAG, "Fade in called, animate=" + animated + ", state=" + mState);
        switch (mState) {
            case HIDDEN:
                if (animated) {
                    setState(State.CHANGE_SHOW);
                    Log.d(LOG_TAG, "Start animation");
                    // false builds the fade-in and true the fade-out; onAnimationEnd later settles
                    // the state to SHOWN.
                    Animation animation = createAnimation(false);
                    startAnimation(animation);
                } else {
                    setState(State.SHOWN);
                }
                break;
            case CHANGE_SHOW:
                /*
                 * A new fadein is requested beyond second time in a row. Ignore at all,
                 * unless animated flag is false: in this case we cancel the animation
                 */
                if (!animated) {
                    // The state is not set here; the move to SHOWN is left to onAnimationEnd after
                    // the cancel.
                    getAnimation().cancel();
                }
                break;
            case CHANGE_HIDE:

                Animation animation = getAnimation();
                // If it was requested not to use animation, we cancel it,
                // otherwise it plays in a reversed way, just like fadeout() works :)
                if (animated) {
                    // The state flips before reverse(), so the reversed animation ends in SHOWN.
                    // The cast assumes the running animation came from createAnimation().
                    setState(State.CHANGE_SHOW);
                    ((IReversedAnimation)animation).reverse();
                } else {
                    // Cancelled first, then the state is forced to SHOWN instead of waiting for a
                    // fade.
                    animation.cancel();
                    setState(State.SHOWN);
                }
                break;
            case SHOWN:
                Log.d(LOG_TAG, "Already shown");
                break;
            default:
                throw new RuntimeException("Unexpected state " + mState);
        }
    }

    public void fadeout(boolean animated) {
        Log.d(LOG_TAG, "Fade out called, animate=" + animated + ", state=" + mState);
        switch (mState) {
            case HIDDEN:
                Log.d(LOG_TAG, "Already hidden");
                break;
            case CHANGE_SHOW:
                Animation animation = getAnimation();
                // If it was requested not to use animation, we cancel it,
                // otherwise it plays in a reversed way, just like fadein() works :)
                if (animated) {
                    // Same pattern as fadein(): switch the state first so the reversed animation
                    // ends in HIDDEN.
                    setState(State.CHANGE_HIDE);
                    ((IReversedAnimation)animation).reverse();
                } else {
                    animation.cancel();
                    setState(State.HIDDEN);
                }
                break;
            case CHANGE_HIDE:
                /*
                 * Second hide request is received. It is ignored unless it is not animated
                 */
                if (!animated) {
                    // Although if they want forcibly to make it silent, that's possible
                    getAnimation().cancel();
                }
                break;
            case SHOWN:
                if (animated) {
                    setState(State.CHANGE_HIDE);
                    Log.d(LOG_TAG, "Start animation");
                    animation = createAnimation(true);
                    startAnimation(animation);
                } else {
                    setState(State.HIDDEN);
                }
                break;
            default:
                throw new RuntimeException("Unexpected state " + mState);
        }
    }

    protected Animation createAnimation(boolean reverse) {
        Animation a = new ReverseAlphaAnimation(0, 1, reverse);
        a.setDuration(mAnimationLength);
        a.setAnimationListener(this);
        return a;
    }

    public boolean isHidden() {
        // A running fade-out already counts as hidden.
        return mState == State.HIDDEN || mState == State.CHANGE_HIDE;
    }

    private void setState(State state) {
        Log.d(LOG_TAG, "Change state from %s to %s", mState, state);
        // Visibility is touched only on a real state change. Only HIDDEN is INVISIBLE, so the bar
        // stays visible and keeps its layout space during both fades.
        if (state == mState) {
            return; // Already in this state
        }

        mState = state;
        if (state == State.HIDDEN) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(LOG_TAG, "On animation end, state=%s", mState);
        // An end that arrives in SHOWN or HIDDEN is ignored.
        if (mState == State.CHANGE_HIDE) {
            setState(State.HIDDEN);
        } else if (mState == State.CHANGE_SHOW){
            setState(State.SHOWN);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Sets length of animation used in fadein() and fadeout()
     * @param animationLength Animation length in milliseconds
     */
    public void setAnimationLength(long animationLength) {
        mAnimationLength = animationLength;
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            // A null canvas fails here with an explicit message instead of deeper inside
            // super.draw().
            throw new NullPointerException("Canvas is null");
        }

        super.draw(canvas);
    }
}
