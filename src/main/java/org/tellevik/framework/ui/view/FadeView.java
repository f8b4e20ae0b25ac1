/*
 * Frame layout that fades in and out through a four-state machine kept in mState: HIDDEN and SHOWN
 * are resting states, CHANGE_SHOW and CHANGE_HIDE mark a running fade. fadein and fadeout start a
 * ReverseAlphaAnimation, reverse one already running in the other direction, or, with animated
 * false, jump to the end state. setState maps the state onto view visibility, and onAnimationEnd
 * finishes a transition. toBundle and restoreFromBundle save only whether the view is hidden and
 * restore it without animation.
 */
package org.tellevik.framework.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.tellevik.framework.ui.animation.IReversedAnimation;
import org.tellevik.framework.ui.animation.ReverseAlphaAnimation;

import travel.opas.client.util.Log;

/**
 * Custom <code>FrameLayout</code>. Supports fadein and fadeout animations.
 *
 */
public class FadeView extends FrameLayout implements Animation.AnimationListener {
    private static final String LOG_TAG = FadeView.class.getSimpleName();

    /**
     * Bundle key for the hidden flag written by toBundle and read by restoreFromBundle.
     */
    private static final String EXTRA_HIDDEN = FadeView.class.getName() + ".EXTRA_HIDDEN";

    public enum State {
        HIDDEN, CHANGE_SHOW, SHOWN, CHANGE_HIDE;
    }

    /**
     * Starts HIDDEN without touching visibility; visibility changes only when setState moves to a
     * different state.
     */
    private State mState = State.HIDDEN;

    public FadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fadein(boolean animated) {
        Log.d(LOG_TAG, "Fade in called, animate=" + animated + ", state=" + mState);
        switch (mState) {
            case HIDDEN:
                if (animated) {
                    // The state changes before the animation starts, so setState makes the view
                    // VISIBLE and onAnimationEnd later turns CHANGE_SHOW into SHOWN.
                    setState(State.CHANGE_SHOW);
                    Log.d(LOG_TAG, "Start animation");
                    Animation animation = createAnimation(false);
                    startAnimation(animation);
                } else {
                    setState(State.SHOWN);
                }
                break;
            case CHANGE_SHOW:
                // A repeated animated fadein is ignored while fading in; a non-animated one ends
                // the fade at once.
                if (!animated) {
                    Animation animation = getAnimation();
                    if (animation != null) {
                        // Cancelling notifies the listener, whose onAnimationEnd moves CHANGE_SHOW
                        // to SHOWN; without an animation the state is set directly.
                        animation.cancel();
                    } else { // In case we haven't started animation for some reason - just change state
                        setState(State.SHOWN);
                    }
                }
                break;
            case CHANGE_HIDE:

                Animation animation = getAnimation();
                // If we have animation and it was requested not to use it, we cancel it,
                // otherwise it plays in a reversed way, just like fadeout() works :)
                if (animated && animation != null) {
                    // The state flips first so the reversed fade-out, now playing back toward
                    // opaque, ends in SHOWN; the cast relies on the animation coming from
                    // createAnimation.
                    setState(State.CHANGE_SHOW);
                    ((IReversedAnimation)animation).reverse();
                } else {
                    if (animation != null) {
                        animation.cancel();
                    }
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
                // If we have animation and it was requested not to use it, we cancel it,
                // otherwise it plays in a reversed way, just like fadein() works :)
                if (animation != null && animated) {
                    // Mirror of fadein: a running fade-in is reversed toward transparent and ends
                    // in HIDDEN.
                    setState(State.CHANGE_HIDE);
                    ((IReversedAnimation)animation).reverse();
                } else {
                    if (animation != null) {
                        animation.cancel();
                    }

                    setState(State.HIDDEN);
                }
                break;
            case CHANGE_HIDE:
                // As in fadein, only a non-animated request acts here, cutting the running
                // fade-out short.
                if (!animated) {
                    // Although if they want forcibly to make it silent, that's possible
                    animation = getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    } else {
                        setState(State.HIDDEN);
                    }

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
        // Fixed 250 ms duration; this view listens to the animation so the state machine sees its
        // end.
        a.setDuration(250);
        a.setAnimationListener(this);
        return a;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_HIDDEN, isHidden());
        return bundle;
    }

    public void restoreFromBundle(Bundle bundle) {
        // A missing key defaults to true, so an empty Bundle restores a hidden view; either way no
        // animation is played.
        boolean hidden = bundle.getBoolean(EXTRA_HIDDEN, true);
        if (hidden) {
            fadeout(false);
        } else {
            fadein(false);
        }
    }

    public boolean isHidden() {
        return mState == State.HIDDEN || mState == State.CHANGE_HIDE;
    }

    /**
     * Same-state calls return early. HIDDEN uses INVISIBLE, which keeps the view's layout space,
     * and every other state, both transitions included, is VISIBLE so the fades can be seen.
     */
    private void setState(State state) {
        Log.d(LOG_TAG, "Change state from %s to %s", mState, state);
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
        // Ending while in a resting state, HIDDEN or SHOWN, throws a RuntimeException.
        if (mState == State.CHANGE_HIDE) {
            setState(State.HIDDEN);
        } else if (mState == State.CHANGE_SHOW){
            setState(State.SHOWN);
        } else {
            throw new RuntimeException("Unexpected state " + mState);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
