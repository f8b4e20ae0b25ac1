/*
 * Shows or hides a toolbar based on the top position of whichever listed dependency view is
 * active. On each change of that view, its top is compared with a threshold: type 0 shows at or
 * above the threshold and hides below it, and type 1 does the reverse. Hiding and showing use
 * translation by the toolbar's height, alpha, both, or plain visibility when neither is enabled.
 * An animated change sets mIsAnimating, which makes later changes be ignored until the animation
 * ends. A top of exactly 0 applies the state at once, without animation.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implementation of toolbar hide-show positioning on the provided views.
 */
public class ToolbarBehaviour extends ABehaviour {

    private final boolean mUseAlpha;
    private final boolean mUseTranslation;
    /**
     * -1 means no view is active, so every dependency change is ignored.
     */
    private int mActiveDependencyId = -1;
    private int mAnimationDuration = 300;
    /**
     * Set when an animation starts and cleared only in onAnimationEnd.
     */
    private boolean mIsAnimating;
    private final int mBehaviourType;
    private int mBehaviourThreshold;
    private int[] mDependencyIds;

    /**
     *
     * @param behaviourType behaviour type. If 0 - show toolbar when view at top position, hide if below. If 1 -
     *                      hide toolbar when view at top position, show when below
     * @param dependencyIds supported views ids.
     *
     * @param thresholdY dependency view top position at which the toolbar is shown or hidden
     * @param useTranslation use translation for show/hide
     * @param useAlpha use alpha for show/hide
     */
    public ToolbarBehaviour(int behaviourType, int[] dependencyIds, int thresholdY, boolean useTranslation, boolean useAlpha) {
        // An empty array is rejected because the first id becomes the default active view.
        if (dependencyIds.length == 0) {
            throw new IllegalArgumentException("Dependency ids must be provided");
        }
        mBehaviourType = behaviourType;
        mDependencyIds = dependencyIds;
        mActiveDependencyId = dependencyIds[0];
        mBehaviourThreshold = thresholdY;
        mUseTranslation = useTranslation;
        mUseAlpha = useAlpha;
    }

    /**
     * Sets active view - one of dependency ids which will be used in dependent view changed handler.
     */
    public void setActiveDependency(View activeDependency) {
        mActiveDependencyId = activeDependency != null ? activeDependency.getId() : -1;
    }

    public void setBehaviourThreshold(int thresholdY) {
        mBehaviourThreshold = thresholdY;
    }

    public void setAnimationDuration(int durationInMillis) {
        mAnimationDuration = durationInMillis;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // All listed ids are registered as dependencies, but only the active one is acted on.
        return super.layoutDependsOn(parent, child, dependency) || ArrayUtils.contains(mDependencyIds, dependency.getId());
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, final View child, View dependency) {
        // Changes from inactive dependencies are skipped, so setActiveDependency decides which
        // view drives the toolbar.
        if (dependency.getId() != mActiveDependencyId) {
            return false;
        }
        final int top = dependency.getTop();
        // A view resting at top 0 sets the final values directly. Type 1 ends hidden and type 0
        // ends shown.
        if (top == 0 && !mIsAnimating) {
            // apply state without animation
            if (mUseTranslation) {
                // hide it above its top edge, otherwise show it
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
                    // Made VISIBLE first in case an earlier plain-visibility hide left it
                    // INVISIBLE.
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
        } else if (!mIsAnimating && ((top < mBehaviourThreshold && mBehaviourType == 1) || top > mBehaviourThreshold && mBehaviourType == 0) /*hide*/) {
            if (mUseAlpha || mUseTranslation) {
                // A property that is not in use is compared against its resting value: translation
                // 0 or alpha 1.
                final int translationValue = mUseTranslation ? -child.getHeight() : 0;
                final int alphaValue = mUseAlpha ? 0 : 1;
                // Skips the animation when the toolbar is already at both targets, so mIsAnimating
                // is not set for nothing.
                if (!(child.getTranslationY() == translationValue && child.getAlpha() == alphaValue)) {
                    mIsAnimating = true;
                    ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);
                    if (mUseTranslation) {
                        animator.translationY(translationValue);
                    }
                    if (mUseAlpha) {
                        animator.alpha(alphaValue);
                    }
                    animator.setInterpolator(new FastOutSlowInInterpolator())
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
                // With neither translation nor alpha, the toolbar is hidden by visibility alone.
                child.setVisibility(View.INVISIBLE);
            }
        } else if (!mIsAnimating && ((top <= mBehaviourThreshold && mBehaviourType == 0) || (top >= mBehaviourThreshold && mBehaviourType == 1))  /*show*/){
            if (mUseTranslation || mUseAlpha) {
                final int translationValue = mUseTranslation ? 0 : -child.getHeight();
                final int alphaValue = mUseAlpha ? 1 : 0;

                if (child.getTranslationY() != translationValue || child.getAlpha() != alphaValue) {
                    mIsAnimating = true;
                    ViewCompat.animate(child);
                    ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);
                    if (mUseTranslation) {
                        animator.translationY(translationValue);
                    }

                    if (mUseAlpha) {
                        animator.alpha(alphaValue);
                    }

                    animator
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .setDuration(mAnimationDuration)
                            .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                    if (mUseAlpha) {
                                        // Makes the toolbar VISIBLE as the fade-in begins, in case
                                        // it was not.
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
                // With neither translation nor alpha, the toolbar is shown by visibility alone.
                child.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }
}
