/*
 * Hides or shows a list of registered views as the active dependency moves past a threshold. The
 * constructor sets the behaviour type, the threshold and the translation and alpha flags.
 * attachChild fills the list, and the view this behaviour is attached to is never changed itself.
 * A dependency top of exactly 0 snaps the children to an end state without animation; otherwise
 * crossing the threshold starts animations, and while one runs, mIsAnimating makes later moves do
 * nothing.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import travel.opas.client.ui.base.behavior.ABehaviour;

/**
 * Custom toolbar behaviour. Supports hiding and showing using translation and alpha animation.
 */
public class MainToolbarBehaviour extends ABehaviour {

    private List<View> mChildren;
    private int[] mDependencyIds;
    /**
     * Only moves of the view with this id are acted on; it starts as the first id given.
     */
    private int mActiveDependencyId;
    /**
     * Type 1 hides children while the dependency top is below the threshold; type 0 hides them
     * while it is above.
     */
    private final int mBehaviourType;
    private int mBehaviourThreshold;
    /**
     * Set when an animation starts and cleared only in onAnimationEnd; while set,
     * onDependentViewChanged changes nothing.
     */
    private boolean mIsAnimating;
    private int mAnimationDuration;
    private final boolean mUseTranslation;
    private final boolean mUseAlpha;

    public MainToolbarBehaviour(int behaviourType, int[] dependencies, int behaviourThreshold, boolean translation, boolean alpha) {
        mActiveDependencyId = -1; //dependency id which determines behaviour
        mAnimationDuration = 300;
        mChildren = new LinkedList<>();
        // Rejects an empty array before dependencies[0] is read.
        if (dependencies.length == 0) throw new IllegalArgumentException("Dependency ids must be provided");
        mBehaviourType = behaviourType;
        mDependencyIds = dependencies;
        mActiveDependencyId = dependencies[0];
        mBehaviourThreshold = behaviourThreshold;
        mUseTranslation = translation;
        mUseAlpha = alpha;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || ArrayUtils.contains(mDependencyIds, dependency.getId());
    }

    public void attachChild(View view) {
        mChildren.add(view);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Moves of the other listed dependencies are ignored, though layoutDependsOn registers
        // them all.
        if (dependency.getId() != mActiveDependencyId) return false;
        final int top = dependency.getTop();

        // At top 0 the end state is set at once. Type 1 children are moved up by their own height
        // and/or made transparent, or made INVISIBLE when neither effect is on. Type 0 children
        // get offset 0, full alpha and VISIBLE, as far as the flags allow.
        if (top == 0 && !mIsAnimating) {
            for (View viewChild : mChildren) {
                if (mUseTranslation) {
                    if (mBehaviourType == 1) {
                        if (viewChild.getTranslationY() != -viewChild.getHeight()) {
                            viewChild.setTranslationY(-viewChild.getHeight());
                        }
                    } else {
                        viewChild.setTranslationY(0);
                    }
                }
                if (mUseAlpha) {
                    if (mBehaviourType == 1) {
                        viewChild.setAlpha(0);
                    } else {
                        viewChild.setVisibility(View.VISIBLE);
                        viewChild.setAlpha(1);
                    }
                }
                if (!mUseAlpha && !mUseTranslation) {
                    if (mBehaviourType == 1) {
                        viewChild.setVisibility(View.INVISIBLE);
                    } else {
                        viewChild.setVisibility(View.VISIBLE);
                    }
                }
            }
            return false;
        }

        if (!mIsAnimating) {
            // Hide case, for example type 1 with threshold 200 and top 150. Each child animates to
            // an offset of minus its height when translation is on and to alpha 0 when alpha is
            // on. A child already at those values is skipped, and with neither flag a child is
            // just made INVISIBLE.
            if ((top < mBehaviourThreshold && mBehaviourType == 1) || (top > mBehaviourThreshold && mBehaviourType == 0)) {
                for (View viewChild : mChildren) {
                    if (mUseAlpha || mUseTranslation) {
                        final float targetTranslation = mUseTranslation ? -viewChild.getHeight() : 0;
                        final int targetAlpha = mUseAlpha ? 0 : 1;
                        if (viewChild.getTranslationY() != targetTranslation || viewChild.getAlpha() != targetAlpha) {
                            // One flag covers all children: every child in this pass still
                            // animates, but later moves are ignored until an onAnimationEnd clears
                            // it.
                            mIsAnimating = true;
                            final ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(viewChild);
                            if (mUseTranslation) {
                                viewPropertyAnimatorCompat.translationY(targetTranslation);
                            }
                            if (mUseAlpha) {
                                viewPropertyAnimatorCompat.alpha(targetAlpha);
                            }
                            // mAnimationDuration is only assigned in the constructor, so these
                            // animations last 300 ms.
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
                        viewChild.setVisibility(View.INVISIBLE);
                    }
                }
                return false;
            }
        }
        if (!mIsAnimating) {
            // Show case, which includes the threshold itself: for example type 1 with threshold
            // 200 at top 200 or more. Children animate back to offset 0 and alpha 1, or are just
            // made VISIBLE when neither flag is on.
            if ((top <= mBehaviourThreshold && mBehaviourType == 0) || (top >= mBehaviourThreshold && mBehaviourType == 1)) {
                if (mUseTranslation || mUseAlpha) {
                    for (View viewChild : mChildren) {
                        final float targetTranslation = 0;
                        final int targetAlpha = 1;
                        if (viewChild.getTranslationY() != targetTranslation || viewChild.getAlpha() != targetAlpha) {
                            mIsAnimating = true;
                            final ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(viewChild);
                            ViewCompat.animate(viewChild);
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
                                            // With alpha in use, the child is made VISIBLE as the
                                            // fade-in starts so the rising alpha can be seen.
                                            if (mUseAlpha) {
                                                viewChild.setVisibility(View.VISIBLE);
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

                    }

                } else {
                    for (View viewChild : mChildren) {
                        viewChild.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return false;
    }
}
