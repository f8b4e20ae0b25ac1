/*
 * Animates one view between shown and hidden using scale and/or alpha, tracking four states:
 * SHOWING, SHOWN, HIDING and HIDDEN. hide acts only from SHOWN or SHOWING and show only from
 * HIDDEN or HIDING, so repeated calls in the same direction do nothing. A call in the opposite
 * direction cancels the running animation first. State changes made by show and hide go through
 * setState, which sets the view's visibility and then notifies listeners, so listeners can change
 * the visibility further. The constructor sets alpha, scale and state without touching visibility
 * or notifying anyone.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles View visibility (show/hide) with optional alpha (View.setAlpha) and size (View.setScale) changes.
 *
 * @param <T> subtype of View
 */
public class VisibilityController<T extends View> {
    private T mView;
    /**
     * Holds the running animation, or null. It is cleared when that animation ends or is
     * cancelled.
     */
    private ViewPropertyAnimatorCompat mAnimator;
    /**
     * A copy-on-write list lets a listener add or remove listeners during notification without
     * breaking the loop.
     */
    private CopyOnWriteArrayList<VisibilityChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private State mState = State.SHOWN;

    /**
     * Constructor
     *
     * @param view         managed view
     * @param initialAlpha initial alpha value of the managed view
     * @param initialSize  initial size of the managed view
     * @param state        initial state of the managed view
     */
    public VisibilityController(T view, float initialAlpha, float initialSize, State state) {
        mView = view;
        fade(view, initialAlpha);
        scale(view, initialSize);
        // Assigned directly, not through setState, so an initial HIDDEN state leaves the view's
        // visibility as it was and notifies no listener.
        mState = state;
    }

    /**
     * Constructor with activated state.
     *
     * @param view managed view
     */
    public VisibilityController(T view) {
        this(view, 1f, 1f, State.SHOWN);
    }

    public T getView() {
        return mView;
    }

    public void addVisibilityChangeListener(VisibilityChangeListener listener) {
        // Duplicates are ignored, so a listener is notified once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public State getState() {
        return mState;
    }

    public void removeVisibilityChangeListener(VisibilityChangeListener listener) {
        mListeners.remove(listener);
    }

    public void hide(boolean size, boolean fade) {
        // -1 keeps the animator's default duration, because only positive durations are applied.
        hide(size, fade, -1);
    }

    public void hide(boolean size, boolean fade, long animationDurationMilliSeconds) {
        // HIDING and HIDDEN match no case, so hiding again does nothing.
        switch (mState) {
            case SHOWN:
            case SHOWING:
                if (mAnimator != null) {
                    // Stops a running show animation before starting the hide.
                    mAnimator.cancel();
                }
                if (!size && !fade) {
                    // With neither scale nor fade, the view goes to alpha 0 and HIDDEN at once,
                    // and its scale is left unchanged.
                    fade(mView, 0);
                    setState(State.HIDDEN);
                } else {
                    mAnimator = ViewCompat.animate(mView);

                    if (size) {
                        mAnimator
                                .scaleX(0f)
                                .scaleY(0f);
                    }

                    if (fade) {
                        mAnimator.alpha(0f);
                    }

                    mAnimator
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .withLayer()
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                    // HIDING is reported when the animation actually starts, not
                                    // when hide is called.
                                    setState(State.HIDING);
                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    mAnimator = null;
                                    setState(State.HIDDEN);
                                }

                                @Override
                                public void onAnimationCancel(View view) {
                                    mAnimator = null;
                                    // A cancelled hide reports SHOWN, and alpha and scale stay
                                    // wherever the animation stopped.
                                    setState(State.SHOWN);
                                }
                            });
                    // Durations of zero or less keep the default.
                    if (animationDurationMilliSeconds > 0) {
                        mAnimator.setDuration(animationDurationMilliSeconds);
                    }
                    mAnimator.start();
                }
                break;
        }
    }

    public void show(boolean size, boolean fade) {
        show(size, fade, -1);
    }

    public void show(boolean size, boolean fade, long animationDurationMilliSeconds) {
        switch (mState) {
            case HIDDEN:
            case HIDING:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (!size && !fade) {
                    fade(mView, 1);
                    setState(State.SHOWN);
                } else {
                    // Made VISIBLE before animating, because a HIDDEN view is INVISIBLE or, after
                    // listeners, GONE.
                    mView.setVisibility(View.VISIBLE);
                    mAnimator = ViewCompat.animate(mView);
                    if (size) {
                        mAnimator.scaleX(1f)
                                .scaleY(1f);
                    }

                    if (fade) {
                        mAnimator.alpha(1f);
                    }

                    mAnimator
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .withLayer()
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                    setState(State.SHOWING);
                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    mAnimator = null;
                                    setState(State.SHOWN);
                                }

                                @Override
                                public void onAnimationCancel(View view) {
                                    mAnimator = null;
                                    setState(State.HIDDEN);
                                    // Restores full alpha after reporting HIDDEN. fade also sets
                                    // the view VISIBLE when it is not.
                                    fade(mView, 1);
                                }
                            });
                    if (animationDurationMilliSeconds > 0) {
                        mAnimator.setDuration(animationDurationMilliSeconds);
                    }
                    mAnimator.start();
                }
                break;
        }
    }

    private static void fade(View view, float value) {
        // Visibility is forced only for an alpha of exactly 1. Other values change alpha alone.
        if (value == 1 && (view.getVisibility() != View.VISIBLE)) {
            view.setVisibility(View.VISIBLE);
        }
        ViewCompat.setAlpha(view, value);
    }

    private static void scale(View view, float value) {
        ViewCompat.setScaleX(view, value);
        ViewCompat.setScaleY(view, value);
    }

    private void setState(State newState) {
        // Setting the current state again is ignored, so listeners hear only real transitions.
        if (mState != newState) {
            mState = newState;
            switch (mState) {
                case HIDDEN:
                    // INVISIBLE keeps the view's layout space. Listeners run afterwards and may
                    // switch it to GONE.
                    mView.setVisibility(View.INVISIBLE);
                    break;

                case SHOWING:
                case SHOWN:
                case HIDING:
                    mView.setVisibility(View.VISIBLE);
                    break;
            }

            // Listeners are called after visibility is set, so their changes take precedence.
            for (VisibilityChangeListener listener : mListeners) {
                listener.onVisibilityChangeListener(mView, mState);
            }
        }
    }

    public enum State {
        SHOWING, SHOWN, HIDING, HIDDEN
    }

    public interface VisibilityChangeListener {
        void onVisibilityChangeListener(View view, State state);
    }
}
