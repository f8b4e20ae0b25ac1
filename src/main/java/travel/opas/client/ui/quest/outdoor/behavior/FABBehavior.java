/*
 * Places a floating button across the top edge of the view with id compact_dl_sheet and shows or
 * hides it based on that view's top and the last drawer state. onDrawerStateChange stores the
 * drawer state and collapsed top, and onDependentViewChanged reads them each time
 * CoordinatorLayout reports that the sheet moved. attach must run before any dependent-view
 * callback, because it creates the visibility controller those callbacks use.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import travel.opas.client.R;

/**
 * An implementation of FAB with defined below views anchor behaviour.
 */
public class FABBehavior extends ABehaviour implements DrawerBehaviour.IDrawerStateChangeListener {

    /**
     * Created in attach with alpha 0, scale 0 and state HIDDEN, so the button stays invisible
     * until a sheet movement shows it.
     */
    private VisibilityController<View> mController;
    private DrawerBehaviour.State mDrawerState;
    /**
     * Stays 0 until the first drawer state change and is then compared with the sheet's current
     * top.
     */
    private int mCollapsedTop;
    private int mShadowHeight;
    private boolean mVisibilityEnabled = true;

    @Override
    public void attach(View child) {
        super.attach(child);

        mController = new VisibilityController<View>(child, 0, 0, VisibilityController.State.HIDDEN);
        mController.addVisibilityChangeListener(new VisibilityController.VisibilityChangeListener() {
            @Override
            public void onVisibilityChangeListener(View view, VisibilityController.State state) {
                if (state == VisibilityController.State.HIDDEN) {
                    // setState has already made the view INVISIBLE before listeners run, so this
                    // switches it to GONE.
                    view.setVisibility(View.GONE);
                }
            }
        });

        // Added to the translation so the button sits lower by the height of the sheet's shadow.
        mShadowHeight = child.getContext().getResources().getDimensionPixelSize(R.dimen.shadow_height);
    }

    public VisibilityController<View> getViewVisibilityController() {
        // Returns null while disabled, so callers must check for null.
        return mVisibilityEnabled ? mController : null;
    }

    public void enableVisibilityController(boolean enable) {
        mVisibilityEnabled = enable;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || dependency.getId() == R.id.compact_dl_sheet;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        if (dependency.getId() == R.id.compact_dl_sheet) {
            if (mVisibilityEnabled) {
                // A top above the collapsed position means the sheet is opening past collapsed, so
                // the button hides, as it also does whenever the drawer is HIDDEN.
                if (dependency.getTop() < mCollapsedTop || mDrawerState == DrawerBehaviour.State.HIDDEN) {
                    mController.hide(true, true);
                } else if (dependency.getTop() == mCollapsedTop) {
                    mController.show(true, true);
                } else {
                    // The sheet is below its collapsed top, and the button shows only while the
                    // drawer is collapsing into place or already collapsed.
                    if (mDrawerState != null && (mDrawerState == DrawerBehaviour.State.COLLAPSING || mDrawerState == DrawerBehaviour.State.COLLAPSED)) {
                        mController.show(true, true);
                    } else {
                        mController.hide(true, true);
                    }
                }
            }
            // Runs even when visibility control is disabled. For example, a sheet top of 800, a
            // button height of 112 and a shadow of 8 give 800 - 56 + 8 = 752.
            child.setTranslationY(dependency.getTop() - child.getHeight() / 2 + mShadowHeight);
        }
        return false;
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour drawerBehaviour, View bottomSheet, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
        mDrawerState = newState;
        // The collapsed top is refreshed on every state change because the sheet position checks
        // compare against it.
        mCollapsedTop = drawerBehaviour.getCollapsedTop();
    }
}
