/*
 * Drives a bottom drawer in a CoordinatorLayout, holding its child at an expanded, half-expanded,
 * collapsed or hidden top. Measuring shrinks the child by the expanded top; layout derives the
 * other tops from its height and places the child for the current state, or for the last stable
 * state during an animation. Nested vertical scrolls from the attached child drag the drawer, and
 * a touch listener set on the scrolling target settles it on release or asks a tap handler.
 * Settling and the public expand, halfExpand, collapse and hide animate through a per-frame
 * Scroller, and every state change reaches the registered listeners.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import java.util.concurrent.CopyOnWriteArrayList;

import travel.opas.client.util.Log;

/**
 * Behavior for drawer-like system;
 *
 * Currently implements bottom drawer behavior {@code gravity = Gravity.BOTTOM}
 **/
public class DrawerBehaviour extends ABehaviour {
    private static final String LOG_TAG = DrawerBehaviour.class.getSimpleName();

    /**
     * Height of the strip left visible when collapsed, measured up from the bottom of the drawer
     * area; the collapsed top is the area height minus this.
     */
    private final int mCollapsedHeight;
    /**
     * When not -1, layout recomputes mHalfExpandedTop from this height on every pass; when -1, the
     * fixed mHalfExpandedTop is used instead.
     */
    private final int mHalfExpandedHeight;

    /**
     * The -ING values are animation states that end in the matching stable state; DRAGGING is set
     * while a nested scroll moves the drawer by hand.
     */
    public enum State {
        EXPANDED, EXPANDING,
        HALF_EXPANDED, HALF_EXPANDING,
        COLLAPSED, COLLAPSING,
        HIDDEN, HIDING,
        DRAGGING
    }

    private int mExpandedTop;
    private int mHalfExpandedTop;
    private int mCollapsedTop;
    /**
     * Initial state, so the first transition records COLLAPSED in mPreviousState.
     */
    private State mState = State.COLLAPSED;
    /**
     * Last stable state left; layout uses it to place the child while an animation runs.
     */
    private State mPreviousState = null;
    /**
     * State-change listeners; this field hides the inherited public list of dependency callbacks,
     * so the two lists are separate.
     */
    private CopyOnWriteArrayList<IDrawerStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Id of the attached view; nested scrolls whose direct child has another id are ignored.
     */
    private int mTargetId;
    /**
     * Set once a gesture has moved the drawer, so the rest of that gesture's scroll is consumed
     * instead of passed to the target; cleared when the nested scroll stops.
     */
    private boolean mConsumeScrolling;
    /**
     * Cached touch slop, -1 until first read.
     */
    private int mPreScrollThreshold = -1;
    /**
     * Sum of dy since the nested scroll began; dragging starts only once its magnitude reaches the
     * touch slop.
     */
    private int mPreScrollGap;
    /**
     * Running settle animation, or null; at most one runs at a time.
     */
    private ScrollRunnable mScrollRunnable;
    /**
     * Y below which a tap above the half-expanded drawer collapses it; taps above this value are
     * ignored.
     */
    private int mCollapseTopClickOffset;
    private boolean mCollapseOnTopClick = false;
    /**
     * Last non-zero offset applied while dragging; its sign picks the settle direction on release
     * (negative moved up, positive moved down), and 0 means no drag.
     */
    private int mLastDelta;
    private OnSingleTapUpHandler mSingleTapUpHandler = new DefaultSingleTapUpHandler();
    private String mTag;
    /**
     * Height of the drawer area, child height plus the expanded top; the hidden state puts the
     * child's top here.
     */
    private int mScreenHeight;

    /**
     * Example: collapsedHeight 150, halfExpandedTop -1, halfExpandedHeight 400 and expandedTop 200
     * give, for an 800-pixel child, tops of 200, 600 and 850 and a hidden top of 1000.
     */
    public DrawerBehaviour(String tag, int collapsedHeight, int halfExpandedTop, int halfExpandedHeight, int expandedTop) {
        // Half expanded position is given either as an offset from the top or as a height from the bottom,
        // the unused one is -1
        if (halfExpandedHeight != -1 && halfExpandedTop != -1) {
            throw new IllegalArgumentException("Cannot use both half expanded height and offset");
        }
        mExpandedTop = expandedTop;
        mCollapsedHeight = collapsedHeight;
        mHalfExpandedTop = halfExpandedTop;
        mHalfExpandedHeight = halfExpandedHeight;
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public int getExpandedTop() {
        return mExpandedTop;
    }

    public int getHalfExpandedTop() {
        return mHalfExpandedTop;
    }

    public int getHalfExpandedHeight() {
        return mHalfExpandedHeight;
    }

    public int getCollapsedTop() {
        return mCollapsedTop;
    }

    public int getCollapsedHeight() {
        return mCollapsedHeight;
    }

    /**
     * Only stores the value and requests a layout; the next measure and layout recompute every
     * derived top from it.
     */
    public void setExpandedTop(View child, int expandedTopOffset) {
        mExpandedTop = expandedTopOffset;
        child.requestLayout();
    }

    @Override
    public void attach(View view) {
        super.attach(view);
        // Remembered so onStartNestedScroll reacts only to scrolls coming from this view.
        mTargetId = view.getId();
    }

    public boolean onInterceptTouchEvent(final CoordinatorLayout parent, final View child, MotionEvent event) {
        // When enabled and half expanded, a touch whose y lies between mCollapseTopClickOffset and
        // the drawer's top starts an animated collapse and is consumed; other events fall through
        // to the default handling.
        if (mCollapseOnTopClick && mState == State.HALF_EXPANDED && event.getY() < child.getTop() && event.getY() > mCollapseTopClickOffset) {
            collapse(parent, child, true);
            return true;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Tops are recomputed before the DRAGGING check, so they stay current even while the child
        // keeps its dragged position.
        mScreenHeight = child.getMeasuredHeight() + mExpandedTop;
        mCollapsedTop = mScreenHeight - getCollapsedHeight();
        if (mHalfExpandedHeight != -1) {
            mHalfExpandedTop = mScreenHeight - mHalfExpandedHeight;
        }
        final int width = child.getMeasuredWidth();
        int top;
        // If we are in process of drag-and-drop - top is setup dynamically - do not touch
        if (mState == State.DRAGGING) {
            return true;
        }
        // Stable states are laid out at their own top; animation states at the top of the last
        // stable state, then corrected by the scroller's current position below.
        switch (mState) {
            case HIDDEN:
            case COLLAPSED:
            case EXPANDED:
            case HALF_EXPANDED:
                switch (mState) {
                    case HIDDEN:
                        top = mScreenHeight;
                        break;
                    case COLLAPSED:
                        top = mCollapsedTop;
                        break;
                    case EXPANDED:
                        top = mExpandedTop;
                        break;
                    case HALF_EXPANDED:
                        top = mHalfExpandedTop;
                        if (top == -1 && mHalfExpandedHeight == -1) {
                            throw new IllegalStateException("No half expanded offset");
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown drawer state " + mState);
                }
                child.layout(0, top, width, top + child.getMeasuredHeight());
                break;
            case HIDING:
            case EXPANDING:
            case COLLAPSING:
            case HALF_EXPANDING:
                // Intermediate states are laid out at the last stable position
                switch (mPreviousState) {
                    case HIDDEN:
                        top = mScreenHeight;
                        break;
                    case COLLAPSED:
                        top = mCollapsedTop;
                        break;
                    case EXPANDED:
                        top = mExpandedTop;
                        break;
                    case HALF_EXPANDED:
                        top = mHalfExpandedTop;
                        if (top == -1 && mHalfExpandedHeight == -1) {
                            throw new IllegalStateException("No half expanded offset");
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown drawer state " + mState);
                }
                child.layout(0, top, width, top + child.getMeasuredHeight());
                break;
            default:
                throw new IllegalStateException("Unknown drawer state " + mState);
        }
        // EXPANDING and HIDING request a layout mid-animation, so the child is shifted from the
        // laid-out top to the scroller's current y, e.g. laid out at 850 with currY 500 gives an
        // offset of -350. The runnable is cleared before the final setState, so the stable layout
        // is not shifted.
        if (mScrollRunnable != null) {
            child.offsetTopAndBottom(mScrollRunnable.mScroller.getCurrY() - top);
        }
        return true;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Subtracting from the packed measure spec lowers only its size while that size is at
        // least mExpandedTop, so an exact 1000-pixel parent with mExpandedTop 200 measures the
        // child 800 tall.
        child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec - mExpandedTop);
        return true;
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning false declines the nested scroll, so no further nested-scroll callbacks arrive
        // for this gesture.
        if (mTargetId != directTargetChild.getId()) {
            return false;
        }

        if ((nestedScrollAxes & ViewCompat.SCROLL_AXIS_HORIZONTAL) != 0 || mState == State.HIDDEN) {
            // not expected - scrolling is done by vertical drag only
            return false;
        }

        // Override touch event listener for nested scrolling to process "up" event in order to know if back scrolling
        // Note: we're doing it on every new nested scroll start because only in this case we know a source view
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mState == State.HIDDEN) {
                    return false;
                }
                // Only release or cancel is handled here; moves are left to onNestedPreScroll.
                if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    int targetTop;
                    // Example with tops 200, 600 and 850: released at 700 after moving up settles
                    // at 600 as HALF_EXPANDED; at 400 after moving up, at 200; at 500 after moving
                    // down, at 600; at 700 after moving down, at 850.
                    if (mHalfExpandedTop != -1 && child.getTop() >= mHalfExpandedTop) {
                        targetTop = mHalfExpandedTop;
                    } else {
                        targetTop = mExpandedTop;
                    }

                    int collapsedTop;
                    if (mHalfExpandedTop != -1 && child.getTop() < mHalfExpandedTop) {
                        collapsedTop = mHalfExpandedTop;
                    } else {
                        collapsedTop = mCollapsedTop;
                    }

                    if (mLastDelta < 0) {
                        State state; // expanded
                        State middleState;
                        if (targetTop == mExpandedTop) {
                            state = State.EXPANDED;
                            middleState = State.EXPANDING;
                        } else {
                            state = State.HALF_EXPANDED;
                            middleState = State.HALF_EXPANDING;
                        }
                        setState(child, middleState);
                        scroll(coordinatorLayout, child, child.getTop(), targetTop - child.getTop(), state);
                    } else if (mLastDelta > 0) {
                        State middleState; // collapsed
                        State state;
                        if (collapsedTop == mHalfExpandedTop) {
                            state = State.HALF_EXPANDED;
                            middleState = State.HALF_EXPANDING;
                        } else {
                            state = State.COLLAPSED;
                            middleState = State.COLLAPSING;
                        }

                        setState(child, middleState);
                        scroll(coordinatorLayout, child, child.getTop(), collapsedTop - child.getTop(), state);
                    } else if (MotionEvent.ACTION_UP == event.getAction() && mSingleTapUpHandler != null) {
                        State target = mSingleTapUpHandler.onSingleTapUp(child, mState);
                        if (target != null) {
                            State interState = null;
                            int dy = 0;
                            // Only the three stable targets are handled; any other target, or one
                            // whose top is -1, is logged and ignored.
                            switch (target) {
                                case COLLAPSED:
                                    if (mCollapsedTop != -1) {
                                        interState = State.COLLAPSING;
                                        dy = mCollapsedTop - child.getTop();
                                    }
                                    break;
                                case EXPANDED:
                                    interState = State.EXPANDING;
                                    dy = mExpandedTop - child.getTop();
                                    break;
                                case HALF_EXPANDED:
                                    if (mHalfExpandedTop != -1) {
                                        interState = State.HALF_EXPANDING;
                                        dy = mHalfExpandedTop - child.getTop();
                                    }
                            }
                            if (interState != null) {
                                setState(child, interState);
                                scroll(coordinatorLayout, child, child.getTop(), dy, target);
                            } else {
                                Log.w(LOG_TAG, "Cannot transition to target state from single tap handler, target state %s is not supported", target);
                            }
                        }
                    }
                    // Reset so the next gesture starts with no direction.
                    mLastDelta = 0;
                }
                return false; // call onTouchEvent of the scrollable child
            }
        });
        return true;
    }

    // onNestedPreScroll is called only when pointer moves
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, final View child, View target, int dx, int dy, int[] consumed) {
        if (mState == State.HIDDEN) {
            return;
        }
        // The drawer top is kept between mExpandedTop (smallest) and mCollapsedTop (largest).
        int minOffset = mExpandedTop;
        int maxOffset = mCollapsedTop;
        mPreScrollGap += dy;
        // Until the accumulated movement reaches the touch slop, all of dy is consumed, so neither
        // the drawer nor the target moves.
        if (!mConsumeScrolling && Math.abs(mPreScrollGap) < getPrescrollThreshold(child.getContext())) {
            consumed[1] = dy;
            return;
        }
        // Positive dy moves the drawer up, ahead of any target scrolling; negative dy moves it
        // down only once the target cannot scroll further up.
        boolean expanding = child.getTop() <= maxOffset && dy > 0;
        boolean collapsing = child.getTop() >= minOffset && dy < 0;
        boolean scrollingTarget = ViewCompat.canScrollVertically(target, dy);
        int ty;
        if ((expanding || collapsing && !scrollingTarget)) {
            // Clamps the move: with min 200 and top 300, dy 150 would reach 150, so ty becomes 200
            // - 300 = -100.
            if (child.getTop() - dy > maxOffset) {
                ty = maxOffset - child.getTop();
            } else if (child.getTop() - dy < minOffset) {
                ty = minOffset - child.getTop();
            } else {
                ty = -dy;
            }
        } else {
            ty = 0;
        }
        // Consume if we're moving child, consume if we do not want to scroll target or it cannot be scrolled anyway,
        // otherwise let it consume
        if (ty == 0) {
            // At a limit, dy goes to the target only when this gesture has not yet moved the
            // drawer and the target can scroll.
            consumed[1] = mConsumeScrolling || !scrollingTarget ? dy : 0;
        } else {
            mConsumeScrolling = true;
            // Stops ancestors from intercepting the rest of the gesture once the drawer moves.
            target.getParent().requestDisallowInterceptTouchEvent(true);
            consumed[1] = dy;
        }
        child.offsetTopAndBottom(ty);
        // Dependent views are told about the new position, and the offset is kept for the release
        // handler.
        if (ty != 0) {
            coordinatorLayout.dispatchDependentViewsChanged(child);
            setState(child, State.DRAGGING);
            mLastDelta = ty;
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        // Resets per-gesture state so the next nested scroll starts from the slop check again.
        mConsumeScrolling = false;
        mPreScrollGap = 0;
        target.getParent().requestDisallowInterceptTouchEvent(false);
        // Remove touch event listener previously set for nested scrolling
        target.setOnTouchListener(null);
    }

    /**
     * Returning true reports the fling as consumed by the drawer; when expanded or hidden, the
     * target flings on its own.
     */
    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY, boolean consumed) {
        return mState != State.EXPANDED && mState != State.HIDDEN;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
        // Consume flings unless the drawer is expanded or hidden
        return mState != State.EXPANDED && mState != State.HIDDEN;
    }

    public void registerDrawerStateChangeListener(IDrawerStateChangeListener listener) {
        if (!(mListeners.contains(listener))) {
            mListeners.add(listener);
        }
    }

    public void unregisterDrawerStateChangeListener(IDrawerStateChangeListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    /**
     * Maps an animation state to the state it ends in, e.g. HALF_EXPANDING to HALF_EXPANDED;
     * DRAGGING has no stable target and maps to HIDDEN.
     */
    public State getStableState() {
        switch (mState) {
            case HIDDEN:
            case HIDING:
                return State.HIDDEN;
            case COLLAPSING:
            case COLLAPSED:
                return State.COLLAPSED;
            case HALF_EXPANDING:
            case HALF_EXPANDED:
                return State.HALF_EXPANDED;
            case EXPANDING:
            case EXPANDED:
                return State.EXPANDED;
        }
        return State.HIDDEN;
    }

    /**
     * Does nothing when the state is unchanged, so listeners never see equal old and new states.
     */
    private void setState(View child, State state) {
        if (mState == state) {
            return;
        }
        State old = mState;

        // Store previously known stable state
        switch (mState) {
            case COLLAPSED:
            case EXPANDED:
            case HIDDEN:
            case HALF_EXPANDED:
                mPreviousState = mState;
        }
        mState = state;

        // Listeners run before the layout request, with the new state already set.
        for (IDrawerStateChangeListener l : mListeners) {
            l.onDrawerStateChange(this, child, old, mState);
        }

        // Every state except COLLAPSING and HALF_EXPANDING, including EXPANDING, HIDING and
        // DRAGGING, requests a layout, which onLayoutChild handles.
        switch (state) {
            case COLLAPSING:
            case HALF_EXPANDING:
                // no relayout for these states
                break;
            default:
                child.requestLayout();
                break;
        }
    }

    /**
     * Animated: skipped if already expanding; otherwise any running animation is cancelled first,
     * because scroll refuses to start while one exists, then the drawer animates from its current
     * top. Not animated: the state is set and the next layout places the child at mExpandedTop.
     */
    public void expand(CoordinatorLayout coordinatorLayout, View child, boolean animate) {
        if (mState == State.EXPANDED) {
            return;
        }
        if (animate) {
            if (mState != State.EXPANDING) {
                cancelScrolling();
                int dy = -child.getTop() + mExpandedTop;
                setState(child, State.EXPANDING);

                scroll(coordinatorLayout, child, child.getTop(), dy, State.EXPANDED);
            }
        } else {
            cancelScrolling();
            setState(child, State.EXPANDED);
        }
    }

    public void halfExpand(CoordinatorLayout coordinatorLayout, View child, boolean animate) {
        // Throws when neither half-expanded value was given; the animated path uses
        // mHalfExpandedTop as computed by the last layout.
        if (mHalfExpandedTop == -1 && mHalfExpandedHeight == -1) {
            throw new IllegalStateException("No half expanded offset");
        }
        if (mState == State.HALF_EXPANDED) {
            return;
        }
        if (animate) {
            if (mState != State.HALF_EXPANDING) {
                cancelScrolling();
                int dy = -child.getTop() + mHalfExpandedTop;
                setState(child, State.HALF_EXPANDING);

                scroll(coordinatorLayout, child, child.getTop(), dy, State.HALF_EXPANDED);
            }
        } else {
            cancelScrolling();
            setState(child, State.HALF_EXPANDED);
        }
    }

    /**
     * Same steps as expand, ending at mCollapsedTop.
     */
    public void collapse(CoordinatorLayout coordinatorLayout, View child, boolean animate) {
        if (mState == State.COLLAPSED) {
            return;
        }
        if (animate) {
            if (mState != State.COLLAPSING) {
                cancelScrolling();
                int dy = -child.getTop() + mCollapsedTop;
                setState(child, State.COLLAPSING);

                scroll(coordinatorLayout, child, child.getTop(), dy, State.COLLAPSED);
            }
        } else {
            cancelScrolling();
            setState(child, State.COLLAPSED);
        }
    }

    /**
     * Same steps as expand, ending at mScreenHeight, the bottom edge of the drawer area.
     */
    public void hide(final CoordinatorLayout coordinatorLayout, final View child, boolean animate) {
        if (mState == State.HIDDEN) {
            return;
        }
        if (animate) {
            if (mState != State.HIDING) {
                cancelScrolling();
                int dy = -child.getTop() + mScreenHeight;
                setState(child, State.HIDING);

                scroll(coordinatorLayout, child, child.getTop(), dy, State.HIDDEN);
            }
        } else {
            cancelScrolling();
            setState(child, State.HIDDEN);
        }
    }

    /**
     * Passing null turns off tap handling on release.
     */
    public void setOnSingleTapUpHandler(OnSingleTapUpHandler singleTapUpHandler) {
        mSingleTapUpHandler = singleTapUpHandler;
    }

    @Override
    public String toString() {
        return DrawerBehaviour.class.getName() + " tag is " + mTag + " state is " + mState;
    }

    /**
     * Starts scrolling or returns {@code false} if scrolling is already running
     *
     * @param coordinatorLayout
     * @param child
     * @param top               Initial top
     * @param dy                Dy to scroll
     * @param finalState        One of the stable (non-intermediate) state
     * @return {@code true} if scrolling was started
     */
    private boolean scroll(CoordinatorLayout coordinatorLayout, View child, int top, int dy, State finalState) {
        // Refuses to start while an animation runs; callers that need a new one cancel first.
        if (mScrollRunnable != null) {
            return false;
        }
        Scroller scroller = new Scroller(child.getContext());
        // Animates y from top by dy over 500 ms, e.g. top 850 and dy -650 ends at 200.
        scroller.startScroll(0, top, 0, dy, 500);
        mScrollRunnable = new ScrollRunnable(scroller, child, coordinatorLayout, finalState);
        // Runs the first step on the next animation frame.
        ViewCompat.postOnAnimation(child, mScrollRunnable);
        return true;
    }

    private int getPrescrollThreshold(Context context) {
        // Read once and cached, with -1 as the unset marker.
        if (mPreScrollThreshold == -1) {
            mPreScrollThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        return mPreScrollThreshold;
    }

    private void cancelScrolling() {
        // Marks the runnable cancelled so an already posted frame returns without moving the view,
        // then drops the reference.
        if (mScrollRunnable != null) {
            mScrollRunnable.cancel();
            mScrollRunnable = null;
        }
    }

    /**
     * One settle step per frame: moves the view to the scroller's y, notifies dependent views and
     * reposts itself until the scroller finishes, then sets the final state.
     */
    private class ScrollRunnable implements Runnable {
        private final Scroller mScroller;
        private final View mView;
        private final CoordinatorLayout mCoordinator;
        private boolean mCancel;
        private final State mFinalState;

        public ScrollRunnable(Scroller scroller, View view, CoordinatorLayout coordinator, State finalState) {
            mScroller = scroller;
            mView = view;
            mCoordinator = coordinator;
            mFinalState = finalState;
        }

        @Override
        public void run() {
            if (mCancel) {
                return;
            }
            // Advances the scroller to the current time; false once the animation has ended.
            boolean scrolling = mScroller.computeScrollOffset();

            if (scrolling) {
                mView.offsetTopAndBottom(mScroller.getCurrY() - mView.getTop());
                mCoordinator.dispatchDependentViewsChanged(mView);
                ViewCompat.postOnAnimation(mView, this);
            } else {
                // Cleared before setState so the layout it requests places the child at the stable
                // top without the scroller offset.
                cancelScrolling();
                setState(mView, mFinalState);
            }
        }

        public void cancel() {
            mCancel = true;
        }
    }

    /**
     * Called from setState for every change, including animation and DRAGGING states.
     */
    public interface IDrawerStateChangeListener {
        void onDrawerStateChange(DrawerBehaviour behaviour, View child, State oldState, State newState);
    }

    /**
     * Returns the stable state to animate to after a release without drag, or null for no change.
     */
    public interface OnSingleTapUpHandler {
        State onSingleTapUp(View view, State state);
    }

    /**
     * Opens a collapsed drawer on tap: to HALF_EXPANDED when a half top exists and the drawer is
     * at or below it, otherwise to EXPANDED; taps in other states do nothing.
     */
    private class DefaultSingleTapUpHandler implements OnSingleTapUpHandler {
        @Override
        public State onSingleTapUp(View view, State currentState) {
            if (currentState == State.COLLAPSED) {
                int top = (mHalfExpandedTop == -1 || view.getTop() < mHalfExpandedTop) ? mExpandedTop : mHalfExpandedTop;
                return top == mExpandedTop ? State.EXPANDED : State.HALF_EXPANDED;
            }
            return null;
        }
    }
}
