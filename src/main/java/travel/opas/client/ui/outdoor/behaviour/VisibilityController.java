/*
 * Shows and hides one view by animating its scale, its alpha or both, tracks progress in a
 * four-value State and tells registered listeners of each state change. hide acts only from SHOWN
 * or SHOWING and show only from HIDDEN or HIDING, so repeated calls in the same direction do
 * nothing. A running animation is cancelled before the opposite one starts. setState keeps the
 * view INVISIBLE in HIDDEN and VISIBLE in the other states before notifying listeners.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class that could be used for views visibility animation.
 */
public class VisibilityController<T extends View> {

    private T mView;

    /**
     * Copy-on-write, so a listener may add or remove listeners during notification without
     * disturbing the loop in setState.
     */
    private CopyOnWriteArrayList<VisibilityChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private ViewPropertyAnimatorCompat mAnimator;
    private State mState = State.SHOWN;

    public VisibilityController(T view) {
        this(view, 1, 1, State.SHOWN);
    }

    /**
     * Applies alpha and scale at once and sets the state directly. No listener hears the initial
     * state, and visibility changes only when defaultAlpha is 1.
     */
    public VisibilityController(T view, float defaultAlpha, float defaultScale, State state) {
        mView = view;
        fade(view, defaultAlpha);
        scale(view, defaultScale);
        mState = state;
    }

    public T getView() {
        return mView;
    }

    public void addVisibilityChangeListener(VisibilityChangeListener listener) {
        // Duplicates are skipped, so each listener is called once per change.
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

    public void hide(final boolean animateScale, final boolean animateAlpha) {
        // -1 keeps the animator's default duration, since only positive durations are applied.
        hide(animateScale, animateAlpha, -1);
    }

    public void hide(final boolean animateScale, final boolean animateAlpha, long duration) {
        switch (mState) {
            case SHOWN:
            case SHOWING:
                // Cancels the opposite animation so two animations never drive the view at once.
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (animateScale || animateAlpha) {
                    mAnimator = ViewCompat.animate(mView);
                    if (animateScale) {
                        mAnimator.scaleX(0).scaleY(0);
                    }
                    if (animateAlpha) {
                        mAnimator.alpha(0);
                    }
                    // The start and end callbacks move the state through HIDING to HIDDEN; a
                    // cancel returns it to SHOWN.
                    mAnimator.setInterpolator(new FastOutSlowInInterpolator())
                            .withLayer()
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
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
                                    setState(State.SHOWN);
                                }
                            });
                    if (duration > 0) {
                        mAnimator.setDuration(duration);
                    }
                    mAnimator.start();
                } else {
                    // With neither effect, the view turns transparent at once and setState then
                    // makes it INVISIBLE; scale is left unchanged.
                    fade(mView, 0);
                    setState(State.HIDDEN);
                }
                break;

        }
    }

    public void show(final boolean animateScale, final boolean animateAlpha) {
        show(animateScale, animateAlpha, -1);
    }

    public void show(final boolean animateScale, final boolean animateAlpha, long duration) {
        switch (mState) {
            case HIDDEN:
            case HIDING:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (animateScale || animateAlpha) {
                    // Needed because a HIDDEN view is INVISIBLE, or GONE if a listener set that,
                    // and would not be drawn during the animation.
                    mView.setVisibility(View.VISIBLE);
                    mAnimator = ViewCompat.animate(mView);
                    if (animateScale) {
                        mAnimator.scaleX(1).scaleY(1);
                    }
                    if (animateAlpha) {
                        mAnimator.alpha(1);
                    }
                    mAnimator.setInterpolator(new FastOutSlowInInterpolator())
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
                                    fade(mView, 1);
                                }
                            });
                    if (duration > 0) {
                        mAnimator.setDuration(duration);
                    }
                    mAnimator.start();
                } else {
                    fade(mView, 1);
                    setState(State.SHOWN);
                }
                break;

        }
    }

    private static void fade(View view, float alpha) {
        // Only alpha 1 forces VISIBLE; fading to 0 leaves visibility to setState.
        if (alpha == 1 && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        ViewCompat.setAlpha(view, alpha);
    }

    private static void scale(View view, float scale) {
        ViewCompat.setScaleX(view, scale);
        ViewCompat.setScaleY(view, scale);
    }

    private void setState(State state) {
        // Repeated states are dropped, so listeners hear each transition once; for example, a hide
        // from SHOWN reports HIDING and then HIDDEN.
        if (this.mState != state) {
            this.mState = state;
            switch (state) {
                case HIDDEN:
                    mView.setVisibility(View.INVISIBLE);
                    break;
                case SHOWN:
                case SHOWING:
                case HIDING:
                    mView.setVisibility(View.VISIBLE);
                    break;
            }
            for (VisibilityChangeListener listener : mListeners) {
                listener.onVisibilityChangeListener(mView, state);
            }
        }
    }


    public enum State {SHOWING, SHOWN, HIDING, HIDDEN}

    public interface VisibilityChangeListener {
        void onVisibilityChangeListener(View view, State state);
    }
}
