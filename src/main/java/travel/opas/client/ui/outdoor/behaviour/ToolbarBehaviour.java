/*
 * Hides or shows the view this behaviour is attached to as the active dependency moves past a
 * threshold. It slides the view up by its own height, fades it, does both, or toggles INVISIBLE
 * and VISIBLE when neither effect is on. Only the active dependency id is acted on, and
 * setActiveDependency switches it at run time, while layoutDependsOn registers every listed id. A
 * top of 0 snaps the view to its end state; other tops start animations, and a running one blocks
 * further changes until it ends.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import org.apache.commons.lang3.ArrayUtils;

import travel.opas.client.ui.base.behavior.ABehaviour;

/**
 * Behaviour that react on provided child. Could be used for translation and alpha change
 */
public class ToolbarBehaviour extends ABehaviour {
    private int mActiveDependencyId;
    private int mAnimationDuration;
    private int mBehaviourThreshold;
    private int[] mDependencyIds;
    private final int mBehaviourType;
    private boolean mIsAnimating;
    private final boolean mUseTranslation;
    private final boolean mUseAlpha;

    /**
     * Type 1 hides the child while the active dependency's top is less than the threshold (higher on
     * screen) and shows it at top >= threshold; type 0 is the reverse. An empty array throws; its
     * first id starts active.
     */
    public ToolbarBehaviour(int behaviourType, int dependencies[], int behaviourThreshold, boolean translation, boolean alpha) {
        mActiveDependencyId = -1; //dependency id which determines behaviour
        mAnimationDuration = 300;
        if (dependencies.length == 0) throw new IllegalArgumentException("Dependency ids must be provided");
        mBehaviourType = behaviourType;
        mDependencyIds = dependencies;
        mActiveDependencyId = dependencies[0];
        mBehaviourThreshold = behaviourThreshold;
        mUseTranslation = translation;
        mUseAlpha = alpha;
    }

    public void setActiveDependency(View dependency) {
        // Passing null stores -1, which matches no dependency that has an id, so changes then stop
        // being acted on.
        mActiveDependencyId = dependency != null ? dependency.getId() : -1;
    }

    public int getActiveDependencyId() {
        return mActiveDependencyId;
    }

    /**
     * Read when an animation is created, so only later animations use the new duration.
     */
    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || ArrayUtils.contains(mDependencyIds, dependency.getId());
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency.getId() != mActiveDependencyId) return false;
        final int top = dependency.getTop();

        // At top 0 the end state is applied without animation. Type 1 moves the view up by its
        // height and/or sets alpha 0, or makes it INVISIBLE when neither effect is on. Type 0
        // resets the offset and makes the view VISIBLE at full alpha, as far as the flags allow.
        if (top == 0 && !mIsAnimating) {
            if (mUseTranslation) {
                if (mBehaviourType == 1) {
                    if (child.getTranslationY() != -child.getHeight()) {
                        child.setTranslationY(-child.getHeight());
                    }
                } else {
                    child.setTranslationY(0);
                }
            }
            if (mUseAlpha) {
                if (mBehaviourType == 1) {
                    child.setAlpha(0);
                } else {
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1);
                }
            }
            if (!mUseAlpha && !mUseTranslation) {
                if (mBehaviourType == 1) {
                    child.setVisibility(View.INVISIBLE);
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }
            return false;
        }

        if (!mIsAnimating) {
            // Hide case: for example type 0 with threshold 200 at top 250. The target offset is
            // minus the view's height, say -56 for a 56 px view, when translation is on, and alpha
            // is 0 when alpha is on. If the view already matches, no animation starts.
            if ((top < mBehaviourThreshold && mBehaviourType == 1) || (top > mBehaviourThreshold && mBehaviourType == 0)) {
                if (mUseAlpha || mUseTranslation) {
                    final float targetTranslation = mUseTranslation ? -child.getHeight() : 0;
                    final int targetAlpha = mUseAlpha ? 0 : 1;
                    if (child.getTranslationY() != targetTranslation || child.getAlpha() != targetAlpha) {
                        // Cleared only in onAnimationEnd; until then each dependency move returns
                        // without changes.
                        mIsAnimating = true;
                        final ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(child);
                        if (mUseTranslation) {
                            viewPropertyAnimatorCompat.translationY(targetTranslation);
                        }
                        if (mUseAlpha) {
                            viewPropertyAnimatorCompat.alpha(targetAlpha);
                        }
                        viewPropertyAnimatorCompat.setInterpolator(new FastOutSlowInInterpolator())
                                .setDuration(mAnimationDuration)
                                .setListener(new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) {

                                    }

                                    @Override
                                    public void onAnimationEnd(View view) {
                                        mIsAnimating = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(View view) {

                                    }
                                });
                    }
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        }
        if (!mIsAnimating) {
            // Show case, which includes a top equal to the threshold: type 0 with threshold 200
            // shows at top 200 or less and animates back to offset 0 and alpha 1.
            if ((top <= mBehaviourThreshold && mBehaviourType == 0) || (top >= mBehaviourThreshold && mBehaviourType == 1)) {
                if (mUseTranslation || mUseAlpha) {
                    final float targetTranslation = 0;
                    final int targetAlpha = 1;
                    if (child.getTranslationY() != targetTranslation || child.getAlpha() != targetAlpha) {
                        mIsAnimating = true;
                        final ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(child);
                        ViewCompat.animate(child);
                        if (mUseTranslation) {
                            viewPropertyAnimatorCompat.translationY(targetTranslation);
                        }
                        if (mUseAlpha) {
                            viewPropertyAnimatorCompat.alpha(targetAlpha);
                        }
                        viewPropertyAnimatorCompat.setInterpolator(new FastOutSlowInInterpolator())
                                .setDuration(mAnimationDuration)
                                .setListener(new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) {
                                        // With alpha in use, the view is made VISIBLE as the
                                        // fade-in starts so the rising alpha is drawn.
                                        if (mUseAlpha) {
                                            child.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(View view) {
                                        mIsAnimating = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(View view) {
                                    }
                                });

                    }
                } else {
                    // With neither effect on, showing is a plain visibility switch with no
                    // animation.
                    child.setVisibility(View.VISIBLE);
                }
            }
        }
        return false;
    }
}
