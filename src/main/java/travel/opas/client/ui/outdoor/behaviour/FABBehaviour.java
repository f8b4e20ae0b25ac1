/*
 * Keeps a floating button's vertical center on the top edge of the view with id bottom_sheet, and
 * shows or hides the button from that top plus the drawer state passed to onDrawerStateChange.
 * attach must run first: it builds the controller, which starts transparent, scaled to zero and
 * HIDDEN, and reads the shadow height. enableVisibilityController(false) stops the show and hide
 * decisions but keeps the positioning.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.ABehaviour;

/**
 * Controls FAB button. On necessity hide button on show button and animate current position.
 */

public class FABBehaviour extends ABehaviour implements DrawerBehaviour.IDrawerStateChangeListener {

    private VisibilityController<View> mController;
    private int mCollapsedTop;
    private DrawerBehaviour.State mDrawerState;
    private int mShadowHeight;
    private boolean mVisibilityEnabled = true;

    public FABBehaviour() {
    }

    @Override
    public void attach(View child) {
        super.attach(child);
        mController = new VisibilityController<>(child, 0, 0, VisibilityController.State.HIDDEN);
    // Turns a finished hide into GONE so the button takes no layout space; setState has already
    // made it INVISIBLE.
    mController.addVisibilityChangeListener(new VisibilityController.VisibilityChangeListener() {
      @Override
      public void onVisibilityChangeListener(View view, VisibilityController.State state) {
        if (state == VisibilityController.State.HIDDEN) {
          view.setVisibility(View.GONE);
        }
      }
    });
    // The controller starts HIDDEN without going through setState, so the listener never fires for
    // it; this next-frame post makes that initial state GONE too.
    child.postOnAnimation(new Runnable() {
      @Override
      public void run() {
        if (mController.getState() == VisibilityController.State.HIDDEN) {
          mController.getView().setVisibility(View.GONE);
        }
      }
    });
        mShadowHeight = child.getContext().getResources().getDimensionPixelSize(R.dimen.shadow_height);
    }


    /**
     * Returns null while visibility control is off, so callers must check the result first.
     */
    public VisibilityController<View> getViewVisibilityController() {
        if (mVisibilityEnabled) {
            return mController;
        } else {
            return null;
        }
    }

    public void enableVisibilityController(boolean enabled) {
        mVisibilityEnabled = enabled;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) ||  dependency.getId() == R.id.bottom_sheet;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        if(dependency.getId() == R.id.bottom_sheet) {
            if(mVisibilityEnabled) {
                // Shows only when the sheet is at or below the collapsed top and the drawer is not
                // HIDDEN. Exactly at that top it always shows; below it, it shows only while
                // COLLAPSING or COLLAPSED. For example, with a collapsed top of 800, a sheet top
                // of 900 while HIDING hides, and a sheet top of 600 hides in any state.
                if(dependency.getTop() >= mCollapsedTop && mDrawerState != DrawerBehaviour.State.HIDDEN) {
                    if(dependency.getTop() == mCollapsedTop) {
                        mController.show(true, true);
                    } else {
                        if(mDrawerState !=null && (mDrawerState == DrawerBehaviour.State.COLLAPSING || mDrawerState  == DrawerBehaviour.State.COLLAPSED)) {
                            mController.show(true, true);
                        } else {
                            mController.hide(true, true);
                        }
                    }
                } else {
                    mController.hide(true, true);
                }
            }
            // Runs even when visibility control is off. For a sheet top of 800, a button height of
            // 56 and a shadow of 4, the offset is 800 - 28 + 4 = 776 from the laid-out position.
            child.setTranslationY(dependency.getTop() - child.getHeight() / 2 + mShadowHeight);
        }
    return false;
    }


    @Override
    public void onDrawerStateChange(DrawerBehaviour behaviour, View drawer, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        // Holds the new state, so the checks above test the state after the latest change.
        mDrawerState = newState;
        // Refreshed on each state change, so the sheet top is compared against the drawer's
        // current collapsed position; it stays 0 until the first call.
        mCollapsedTop = behaviour.getCollapsedTop();
    }
}
