/*
 * Shows, hides and offsets a floating button from a dependency chosen by id, reading the drawer
 * state from a DrawerBehaviour. Every step is gated on isShown: while it is false, layoutDependsOn
 * declines the dependency and both update methods return at once. On each dependency move the
 * state decides visibility first, then mFabPosition decides the offset. As a
 * VisibilityChangeListener, the class also turns a hidden view GONE.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import travel.opas.client.ui.base.behavior.ABehaviour;

/**
 * Coordinator FAB behaviour. Controls position and visibility depending on the drawer state
 */
public class FunFABBehaviour extends ABehaviour implements VisibilityController.VisibilityChangeListener {

    private int mFabPosition;
    private DrawerBehaviour mDrawerBehaviour;
    private VisibilityController<View> mVisibilityController;
    private boolean mShown;
    private int mDependencyId;
    private int mShadowHeight;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || (isShown() && dependency.getId() == mDependencyId);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        updateFabVisibility(mDrawerBehaviour.getState(), dependency);
        updateFabTop(child, dependency);
        return false;
    }

    public boolean isShown() {
        return mShown;
    }

    private void updateFabTop(View child, View dependency) {
        if (!isShown()) return;
        switch (mFabPosition) {
            case 0:
                final int fabTop = child.getTop();
                // Position 0 puts the button's center on the dependency's top, measured from its
                // laid-out top. For a top of 800, a height of 56, a laid-out top of 700 and a
                // shadow of 4, the result is 800 - 28 - 700 + 4 = 76. Position 1 resets the
                // offset, and any other value changes nothing.
                int translation = dependency.getTop() - (child.getHeight() / 2) - fabTop + mShadowHeight;
                child.setTranslationY(translation);
                break;
            case 1:
                child.setTranslationY(0);
                break;
        }
    }

    private void updateFabVisibility(DrawerBehaviour.State state, View drawer) {
        if (!isShown()) return;
        switch (state) {
            case COLLAPSED:
            case HALF_EXPANDED:
            case EXPANDED:
                mVisibilityController.show(true, true);
                break;
            case EXPANDING:
            case HIDING:
            case HIDDEN:
                mVisibilityController.hide(true, true);
                break;
            case DRAGGING:
                // While dragging, the button hides once the drawer is above the half-expanded top
                // and shows at or below it. HALF_EXPANDING hides only for position 1 and otherwise
                // keeps the current visibility.
                if (drawer.getTop() < mDrawerBehaviour.getHalfExpandedTop()) {
                    mVisibilityController.hide(true, true);
                } else {
                    mVisibilityController.show(true, true);
                }
                break;
            case HALF_EXPANDING:
                if (mFabPosition == 1) {
                    mVisibilityController.hide(true, true);
                }
                break;
        }
    }

    @Override
    public void onVisibilityChangeListener(View view, VisibilityController.State state) {
        if (state == VisibilityController.State.HIDDEN) {
            view.setVisibility(View.GONE);
        }
    }

}
