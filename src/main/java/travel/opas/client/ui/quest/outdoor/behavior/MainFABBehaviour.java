/*
 * Keeps a floating button anchored to a sheet view, chosen by the id passed to the constructor,
 * and driven by a DrawerBehaviour. The button takes part only after show() sets mShown. Until then
 * layoutDependsOn ignores the anchor, and updateFabTop and updateFabVisibility return at once.
 * Each drawer state change goes through the listener registered in attach: it picks position 0
 * (riding the sheet's top edge) or 1 (resting where it was laid out), then updates visibility and
 * translation. Sheet movements reported by CoordinatorLayout repeat the last two steps. detach
 * undoes attach.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import travel.opas.client.R;

/**
 * Implementation of FAB positioning on/above/below anchored view (defined by id dependencyId in constructor). Handles drawer state changes.
 */
public class MainFABBehaviour extends ABehaviour implements VisibilityController.VisibilityChangeListener {

    private View mFAB;
    private VisibilityController<View> mVisibilityController;
    /**
     * 0 means centred on the sheet's top edge, and 1 means at its own layout position with no
     * translation. Only updateFabPosition writes it.
     */
    private int mFabPosition;
    private boolean mShown = false;
    private DrawerBehaviour mDrawerBehaviour;
    private int mDependencyId;
    /**
     * The position is updated first because updateFabTop reads it.
     */
    private DrawerBehaviour.IDrawerStateChangeListener mDrawerStateListener = new DrawerBehaviour.IDrawerStateChangeListener() {

        @Override
        public void onDrawerStateChange(DrawerBehaviour drawerBehaviour, View bottomSheet, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
            updateFabPosition();
            updateFabVisibility(newState, bottomSheet);
            updateFabTop(mFAB, bottomSheet);
        }
    };
    private int mShadowHeight;

    /**
     * Constructor
     * @param dependencyId id of anchor view for FAB.
     * @param drawerBehaviour anchor view component implemented as Drawer Behaviour.
     */
    public MainFABBehaviour(int dependencyId, DrawerBehaviour drawerBehaviour) {
        mDependencyId = dependencyId;
        mDrawerBehaviour = drawerBehaviour;
    }

    @Override
    public void attach(View child) {
        super.attach(child);
        mFAB = child;
        // Scale starts at 1 and alpha at 0, so showing mainly fades the button in.
        mVisibilityController = new VisibilityController<View>(child, 0, 1, VisibilityController.State.HIDDEN);
        mVisibilityController.addVisibilityChangeListener(this);
        // Registered here and removed in detach, so each attach should be paired with a detach.
        mDrawerBehaviour.registerDrawerStateChangeListener(mDrawerStateListener);
        mShadowHeight = mFAB.getContext().getResources().getDimensionPixelSize(R.dimen.shadow_height);
    }

    @Override
    public void detach() {
        super.detach();
        if (mVisibilityController != null) {
            mVisibilityController.removeVisibilityChangeListener(this);
            // The listener is removed first, so when this hide ends the view is left INVISIBLE
            // rather than GONE.
            mVisibilityController.hide(true, true);
            mVisibilityController = null;
        }
        if (mDrawerBehaviour != null) {
            mDrawerBehaviour.unregisterDrawerStateChangeListener(mDrawerStateListener);
            mDrawerBehaviour = null;
        }
        mFAB = null;
        mShown = false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // While not shown, the anchor id is not treated as a dependency unless the base check
        // accepts it.
        return super.layoutDependsOn(parent, child, dependency) || (isShown() && dependency.getId() == mDependencyId);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        updateFabVisibility(mDrawerBehaviour.getState(), dependency);
        updateFabTop(child, dependency);
        return false;
    }

    public boolean isShown() { return mShown; }

    private void updateFabPosition() {
        // EXPANDING, DRAGGING and HALF_EXPANDING leave the previous position unchanged.
        switch (mDrawerBehaviour.getState()) {
            case EXPANDED:
                mFabPosition = 1;
                break;

            case HALF_EXPANDED:
            case COLLAPSING:
            case COLLAPSED:
            case HIDING:
            case HIDDEN:
                mFabPosition = 0;
                break;
        }
    }

    private void updateFabTop(View fab, View bottomSheet) {
        if (!isShown()) return;
        switch (mFabPosition) {
            case 0:
                final int top = fab.getTop();
                // Translation is relative to the layout top, so that top is subtracted. For
                // example, sheet top 1200, button top 1000, height 112 and shadow 8 give 1200 - 56
                // - 1000 + 8 = 152, which puts the button's top at 1152.
                fab.setTranslationY(bottomSheet.getTop() - fab.getHeight() / 2 - top + mShadowHeight);
                break;
            case 1:
                fab.setTranslationY(0);
                break;
        }
    }

    private void updateFabVisibility(DrawerBehaviour.State drawerState, View bottomSheet) {
        if (!isShown()) return;
        switch (drawerState) {
            case COLLAPSED:
                mVisibilityController.show(true, true);
                break;

            case EXPANDED:
            case HALF_EXPANDED:
                mVisibilityController.show(true, true);
                break;

            case HIDDEN:
            case HIDING:
            case EXPANDING:
                mVisibilityController.hide(true, true);
                break;
            case DRAGGING:
                // While dragging, the button hides once the sheet rises above the half-expanded
                // top. With that top at 600, a sheet top of 500 hides it and 700 shows it.
                if (bottomSheet.getTop() < mDrawerBehaviour.getHalfExpandedTop()) {
                    mVisibilityController.hide(true, true);
                } else {
                    mVisibilityController.show(true, true);
                }
                break;
            case HALF_EXPANDING:
                // Hides only when the last position was 1 (set by EXPANDED). From position 0 the
                // current visibility is kept. COLLAPSING matches no case and changes nothing.
                switch (mFabPosition) {
                    case 1:
                        mVisibilityController.hide(true, true);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public void show(boolean animate) {
        // Only sets the flag and ignores animate. The button appears on the next drawer state
        // change or anchor movement.
        mShown = true;
    }

    public void hide(boolean animate) {
        mShown = false;
        if (mVisibilityController != null) {
            // Uses the flag for both scale and fade, so false sets alpha 0 at once.
            mVisibilityController.hide(animate, animate);
        }
    }

    @Override
    public void onVisibilityChangeListener(View view, VisibilityController.State state) {
        if (state == VisibilityController.State.HIDDEN) {
            // Switches to GONE after setState has made the view INVISIBLE.
            view.setVisibility(View.GONE);
        }
    }
}
