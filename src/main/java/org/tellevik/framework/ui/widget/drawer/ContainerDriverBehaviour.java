/*
 * Turns vertical nested scrolling of a sibling into offsets for registered drawer containers and a
 * translation of this behaviour's own child. When a nested scroll starts, each registered
 * container not yet acquired is acquired by this driver. Each scroll step adds the consumed
 * distance to a direction-local driver offset and a child offset. Only while the detector is
 * enabled does a step translate the child and pass the driver offset to acquired containers. When
 * the scroll stops, acquired containers are released with show or hide hints taken from the last
 * direction; disabling releases them with no hint.
 */
package org.tellevik.framework.ui.widget.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.LinkedList;

public class ContainerDriverBehaviour extends CoordinatorLayout.Behavior<View> implements IDrawerContainerDriver {

    /**
     * Registered containers in add order; add does no duplicate check, so one container can appear
     * twice.
     */
    private final LinkedList<IDrawerContainer> mContainers = new LinkedList<>();

    /**
     * Distance scrolled since the last direction reversal or scroll stop; its sign gives the
     * current direction.
     */
    private int mDriverOffset;
    /**
     * Translation given to the child; it is not reset when a scroll stops.
     */
    private int mChildOffset;
    /**
     * Starts disabled, so scrolling moves nothing until enableDetector is called.
     */
    private boolean mEnabled = false;

    public ContainerDriverBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only a RecyclerView whose id is android.R.id.list counts as a dependency.
        return dependency.getId() == android.R.id.list && dependency instanceof RecyclerView;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
        // Acquisition does not depend on mEnabled, and returning true accepts every nested scroll
        // on either axis.
        Iterator<IDrawerContainer> containers = mContainers.iterator();
        while (containers.hasNext()) {
            IDrawerContainer container = containers.next();
            if (!container.isAquiredByDriver(this)) {
                container.acquiredByDriver(this);
            }

        }
        return true;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        // Both flags are read before the reset below: a negative offset forces the containers to
        // show, a positive one forces them to hide.
        boolean forceShow = mDriverOffset < 0;
        boolean forceHide = mDriverOffset > 0;

        if (mEnabled) {
            Iterator<IDrawerContainer> cit = mContainers.iterator();
            while (cit.hasNext()) {
                IDrawerContainer container = cit.next();
                if (container.isAquiredByDriver(this)) {
                    container.releasedByDriver(this, true, forceShow, forceHide);
                }
            }
        }
        // Reset after the release so the next gesture starts from zero.
        mDriverOffset = 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        // Reversal restarts the count, e.g. offset 30 then dyConsumed -5 gives 0 then -5, so the
        // following stop forces the containers to show.
        if (mDriverOffset > 0 && dyConsumed < 0) {
            mDriverOffset = 0;
        } else if (mDriverOffset < 0 && dyConsumed > 0) {
            mDriverOffset = 0;
        }

        mDriverOffset += dyConsumed;
        mChildOffset += dyConsumed;

        if (mEnabled) {
            if (dyConsumed > 0) {
                // Caps the child at the target's bottom edge, e.g. child top 100, target bottom
                // 400, offset 350 becomes 300.
                if (child.getTop() + mChildOffset > target.getBottom()) {
                    mChildOffset = target.getBottom() - child.getTop();
                }
            } else {
                // Any zero or upward step snaps the child back to its resting position.
                mChildOffset = 0;
            }


            child.setTranslationY(mChildOffset);

            Iterator<IDrawerContainer> it = mContainers.iterator();
            while (it.hasNext()) {
                IDrawerContainer container = it.next();
                if (container.isAquiredByDriver(this)) {
                    // Containers receive the direction-local driver offset, not the clamped child
                    // offset.
                    container.onDriverOffset(this, mDriverOffset);
                }
            }
        }
    }

    /*
     * IDrawerContainerDriver
     * */
    @Override
    public void syncContainer(IDrawerContainer container) {
    }

    @Override
    public int getReleasePolicy() {
        return 0;
    }

    @Override
    public void addContainer(IDrawerContainer container) {
        // No duplicate check; removeContainer removes one occurrence.
        mContainers.add(container);
    }

    @Override
    public void removeContainer(IDrawerContainer container) {
        // A container is released only if it was registered and is currently acquired; it is
        // forced to show (forceShow is true).
        if (mContainers.remove(container)) {
            if (container.isAquiredByDriver(this)) {
                container.releasedByDriver(this, false, true, false);
            }
        }
    }

    @Override
    public void enableDetector() {
        mEnabled = true;
    }

    @Override
    public void disableDetector() {
        // Containers are released without being forced to show or hide and stay registered, so the
        // next nested scroll acquires them again.
        mEnabled = false;
        Iterator<IDrawerContainer> cit = mContainers.iterator();
        while (cit.hasNext()) {
            IDrawerContainer container = cit.next();
            if (container.isAquiredByDriver(this)) {
                container.releasedByDriver(this, false, false, false);
            }
        }
    }
}
