/*
 * Moves a drawer view vertically, inside a CoordinatorLayout, between four resting positions
 * (hidden, collapsed, half expanded, expanded) and the transient states between them.
 * onLayoutChild recomputes the positions from the measured height and the configured tops and
 * heights. Nested pre-scroll callbacks drag the drawer by offsetting its top. A touch listener
 * installed in onStartNestedScroll catches the finger lift and animates to a resting position
 * chosen from the direction of the last drag. Animations run through at most one ScrollRunnable
 * driven by a Scroller, and state changes go through the private setState, which records the last
 * resting state and notifies listeners.
 */
package travel.opas.client.ui.outdoor.behaviour;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import java.util.concurrent.CopyOnWriteArrayList;

import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.util.Log;

public class DrawerBehaviour extends ABehaviour {
	/**
	 * States ending in ING are set while an animation is pending, and DRAGGING while nested
	 * pre-scroll is moving the drawer; the public setState accepts only the four resting states.
	 */
	public enum State {
		EXPANDED, EXPANDING, HALF_EXPANDED, HALF_EXPANDING, COLLAPSED, COLLAPSING, HIDDEN, HIDING, DRAGGING
	}

	private static final String LOG_TAG = "DrawerBehaviour";

	/**
	 * Whether the drawer consumes the current nested scroll
	 */
	private boolean mConsumeScrolling;
	/**
	 * Derived in onLayoutChild as screen height minus collapsed height, so it is zero until the
	 * first layout.
	 */
	private int mCollapsedTop;

	/**
	 * -1 means the touch slop has not been read yet; getPrescrollThreshold fills it on first use.
	 */
	private int mPreScrollThreshold = -1;

	private final int mCollapsedHeight;
	private int mExpandedTop;
	/**
	 * -1 means unset; it is either given directly or derived at layout from mHalfExpandedHeight,
	 * and the constructor rejects setting both.
	 */
	private int mHalfExpandedTop = -1;
	private final int mHalfExpandedHeight;
	private boolean mManualScrollingEnabled = true;
	/**
	 * Non-null only while an animation is posted; it also blocks manual dragging and stops new
	 * scrolls from starting.
	 */
	private ScrollRunnable mScrollRunnable;

	private State mState = State.HIDDEN;
	/**
	 * Last resting state before a transient one; onLayoutChild places the drawer at this position
	 * while a transition runs.
	 */
	private State mPreviousState = null;
	private CopyOnWriteArrayList<IDrawerStateChangeListener> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * Sum of dy since the nested scroll started, reset in onStopNestedScroll; dragging begins only
	 * once its magnitude reaches the touch slop.
	 */
	private int mPreScrollGap;
	private String mTag;
	/**
	 * Top at which the drawer sits fully below the visible area; it is the target of hide.
	 */
	private int mScreenHeight;
	private int mTargetId;

	private boolean mCollapseOnTopClick = false; // If the top part of the
													// drawer is clicked while
													// the state is
													// HALF_EXPANDED, the drawer
													// will collapse.
	private int mCollapseTopClickOffset; // The size of the top part that
											// responds to top click
											// (collapsing)
	private int mLastDelta;

	private OnSingleTapUpHandler mSingleTapUpHandler = new DefaultSingleTapUpHandler();

	/**
	 * Pass -1 for whichever of halfExpandedTop or halfExpandedHeight is unused; if both are -1
	 * there is no half-expanded position, and halfExpand or a HALF_EXPANDED layout throws.
	 */
	public DrawerBehaviour(String tag, int collapsedHeight, int halfExpandedTop, int halfExpandedHeight, int expandedTop) {
		if (halfExpandedHeight != -1 && halfExpandedTop != -1)
			throw new IllegalArgumentException("Cannot use both half expanded height and offset");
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
	 * Requesting layout makes onLayoutChild recompute the screen height, the collapsed top and the
	 * drawer position from the new value.
	 */
	public void setExpandedTop(View drawer, int expandedTop) {
		mExpandedTop = expandedTop;
		drawer.requestLayout();
	}

	@Override
	public void attach(View view) {
		super.attach(view);
		// The id is kept so that onStartNestedScroll handles only nested scrolls whose direct
		// target child is this view.
		mTargetId = view.getId();
	}

	public void enableManualScrolling(boolean enable) {
		mManualScrollingEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
		// A touch between mCollapseTopClickOffset and the drawer's top, while half expanded, is
		// consumed and collapses the drawer with animation.
		if (mCollapseOnTopClick && mState == State.HALF_EXPANDED && ev.getY() < child.getTop() && ev.getY() > mCollapseTopClickOffset) {
			collapse(parent, child, true);
			return true;
		}
		return super.onInterceptTouchEvent(parent, child, ev);
	}

	@Override
	public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
		// Example: measured height 1500 and expanded top 300 give a screen height of 1800; a
		// collapsed height of 200 then gives a collapsed top of 1600.
		mScreenHeight = child.getMeasuredHeight() + mExpandedTop;
		mCollapsedTop = mScreenHeight - mCollapsedHeight;
		if (mHalfExpandedHeight != -1)
			mHalfExpandedTop = mScreenHeight - mHalfExpandedHeight;
		int width = child.getMeasuredWidth();

		// While dragging, layout returns before repositioning, so it does not undo the offset
		// applied by onNestedPreScroll.
		if (mState == State.DRAGGING)
			return true;
		int top, bottom;
		// Transient states lay out at the resting position they started from.
		switch (mState == State.HIDDEN || mState == State.COLLAPSED || mState == State.EXPANDED || mState == State.HALF_EXPANDED ? mState : mPreviousState) {
		case HIDDEN:
			top = mScreenHeight;
			bottom = top + child.getMeasuredHeight();
			break;
		case COLLAPSED:
			top = mCollapsedTop;
			bottom = top + child.getMeasuredHeight();
			break;
		case EXPANDED:
			top = mExpandedTop;
			bottom = top + child.getMeasuredHeight();
			break;
		case HALF_EXPANDED:
			top = mHalfExpandedTop;
			if (top == -1 && mHalfExpandedHeight == -1)
				throw new IllegalStateException("No half expanded offset");
			bottom = top + child.getMeasuredHeight();
			break;
		default:
			throw new IllegalStateException("Unknown drawer state " + mState);
		}
		child.layout(0, top, width, bottom);
		// During an animation, the drawer is laid out at the resting position and then shifted to
		// the scroller's current Y, so a relayout does not make it jump.
		if (mScrollRunnable != null)
			child.offsetTopAndBottom(mScrollRunnable.mScroller.getCurrY() - top);
		return true;
	}

	@Override
	public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// The height spec is reduced by mExpandedTop, so when expanded the drawer's bottom reaches
		// the screen height computed in onLayoutChild.
		child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec - mExpandedTop);
		return true;
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, final View child, View directTargetChild, View target, int nestedScrollAxes) {
		if (mTargetId != directTargetChild.getId())
			return false;

		// Horizontal scrolls and a hidden drawer are not taken over.
		if ((nestedScrollAxes & ViewCompat.SCROLL_AXIS_HORIZONTAL) != 0 || mState == State.HIDDEN)
			return false;

		// Nested scroll callbacks do not report the finger lift, so a listener on the scrolling
		// target watches for up or cancel; it clears itself there and in onStopNestedScroll.
		target.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mState == State.HIDDEN)
					return false;
				if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if (mScrollRunnable == null && mManualScrollingEnabled) {
						// An upward release settles at the half-expanded top if the drawer is at
						// or below it, otherwise at the expanded top; a downward release settles
						// at the half-expanded top if the drawer is at or above it, otherwise at
						// the collapsed top. Example: half top 1000 and drawer at 1200 give
						// expanded-side target 1000 and collapse target 1600.
						int top = mHalfExpandedTop != -1 && child.getTop() >= mHalfExpandedTop ? mHalfExpandedTop : mExpandedTop;
						int collapseTop = mHalfExpandedTop != -1 && child.getTop() <= mHalfExpandedTop ? mHalfExpandedTop : mCollapsedTop;
						if (mLastDelta < 0) {
							State target = top == mExpandedTop ? State.EXPANDED : State.HALF_EXPANDED;
							State pending = top == mExpandedTop ? State.EXPANDING : State.HALF_EXPANDING;
							setState(child, pending, true);
							scroll(coordinatorLayout, child, child.getTop(), top - child.getTop(), target, true);
						} else if (mLastDelta > 0) {
							State target = collapseTop == mHalfExpandedTop ? State.HALF_EXPANDED : State.COLLAPSED;
							State pending = collapseTop == mHalfExpandedTop ? State.HALF_EXPANDING : State.COLLAPSING;
							setState(child, pending, true);
							scroll(coordinatorLayout, child, child.getTop(), collapseTop - child.getTop(), target, true);
						} else if (MotionEvent.ACTION_UP == event.getAction() && mSingleTapUpHandler != null) { // Just a tap
							int delta = 0;
							State targetState = mSingleTapUpHandler.onSingleTapUp(child, mState);
							State pendingState = null;
							if (targetState != null) {
								switch (targetState) {
								case HALF_EXPANDED:
									if (mHalfExpandedTop != -1) {
										delta = mHalfExpandedTop - child.getTop();
										pendingState = State.HALF_EXPANDING;
									}
									break;
								case COLLAPSED:
									if (mCollapsedTop != -1) {
										delta = mCollapsedTop - child.getTop();
										pendingState = State.COLLAPSING;
									}
									break;
								case EXPANDED:
									delta = mExpandedTop - child.getTop();
									pendingState = State.EXPANDING;
									break;
								}
								if (pendingState != null) {
									setState(child, pendingState, true);
									scroll(coordinatorLayout, child, child.getTop(), delta, targetState, true);
								} else
									Log.w(LOG_TAG, "Cannot transition to target state from single tap handler, target state %s is not supported", targetState);
							}
						}
						// Resetting here keeps one gesture's direction from leaking into the next
						// tap.
						mLastDelta = 0;
					}
					v.setOnTouchListener(null);

				}
				return false;
			}
		});
		return true;
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
		if (mState == State.HIDDEN)
			return;
		// While animating, or with manual scrolling off, all of dy is consumed so the content
		// under the drawer does not scroll.
		if (!mManualScrollingEnabled || mScrollRunnable != null) {
			consumed[1] = dy;
			return;
		}
		final int minTop = getMinTop();
		final int maxTop = getMaxTop();
		final int threshold = getPrescrollThreshold(child.getContext());

		mPreScrollGap += dy;
		// Below the slop the whole dy is consumed, so small movements neither drag the drawer nor
		// scroll the content.
		if (mConsumeScrolling || Math.abs(mPreScrollGap) >= threshold) {
			// Positive dy (finger moving up) drags the drawer up regardless of the content;
			// negative dy drags it down only when the target cannot scroll further that way.
			boolean expanding = child.getTop() <= maxTop && dy > 0; // When scrolling up; the target's scrollability is ignored
			boolean collapsing = child.getTop() >= minTop && dy < 0;
			boolean scrollable = ViewCompat.canScrollVertically(target, dy);
			int delta;
			if ((expanding || (collapsing && !scrollable))) {
				// The new top is clamped to the range from minTop to maxTop. Example: top 700,
				// minTop 300 and dy 500 give 700 - 500 = 200, below 300, so delta is -400 and the
				// top lands on 300.
				if (child.getTop() - dy > maxTop)
					delta = maxTop - child.getTop();
				else if (child.getTop() - dy < minTop)
					delta = minTop - child.getTop();
				else
					delta = -dy;
			} else
				delta = 0;
			if (delta != 0) {
				// Once the drawer has moved, it keeps consuming the rest of this gesture, and
				// ancestors are told not to steal the touches.
				mConsumeScrolling = true;
				target.getParent().requestDisallowInterceptTouchEvent(true); // Prevent parents from intercepting touches.
				consumed[1] = dy;
			} else
				consumed[1] = mConsumeScrolling || !scrollable ? dy : 0;

			child.offsetTopAndBottom(delta);
			if (delta != 0) {
				coordinatorLayout.dispatchDependentViewsChanged(child);
				setState(child, State.DRAGGING, true);
				mLastDelta = delta;
			}
		} else
			consumed[1] = dy;

	}

	@Override
	public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
		super.onStopNestedScroll(coordinatorLayout, child, target);
		// Per-gesture fields are reset so the next nested scroll starts from zero gap and must
		// cross the slop again.
		mConsumeScrolling = false;
		mPreScrollGap = 0;
		target.getParent().requestDisallowInterceptTouchEvent(false);
		target.setOnTouchListener(null);
	}

	@Override
	public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY, boolean consumed) {
		// Returning true consumes the fling, so the content flings only while the drawer is
		// expanded or hidden.
		if (mState == State.EXPANDED || mState == State.HIDDEN)
			return false;
		return true;
	}

	@Override
	public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
		if (mState == State.EXPANDED || mState == State.HIDDEN)
			return false;
		return true;
	}

	public void registerDrawerStateChangeListener(IDrawerStateChangeListener listener) {
		// Duplicate registrations are ignored; the copy-on-write list lets a listener unregister
		// during notification.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unregisterDrawerStateChangeListener(IDrawerStateChangeListener listener) {
		mListeners.remove(listener);
	}

	public State getState() {
		return mState;
	}

	public boolean hasState(State... state) {
		for (State st : state)
			if (st == mState)
				return true;
		return false;
	}

	/**
	 * Maps each transient state to the resting state it heads for; DRAGGING falls through to
	 * HIDDEN. toBundle saves this value.
	 */
	public State getStableState() {
		switch (mState) {
		case HIDDEN:
		case HIDING:
			return State.HIDDEN;
		case COLLAPSED:
		case COLLAPSING:
			return State.COLLAPSED;
		case EXPANDED:
		case EXPANDING:
			return State.EXPANDED;
		case HALF_EXPANDED:
		case HALF_EXPANDING:
			return State.HALF_EXPANDED;
		}
		return State.HIDDEN;
	}

	/**
	 * Any state other than the four resting ones throws.
	 */
	public void setState(CoordinatorLayout parent, View child, State state, boolean animate) {
		switch (state) {
		case HIDDEN:
			hide(parent, child, animate);
			break;
		case COLLAPSED:
			collapse(parent, child, animate);
			break;
		case EXPANDED:
			expand(parent, child, animate);
			break;
		case HALF_EXPANDED:
			halfExpand(parent, child, animate);
			break;
		default:
			throw new RuntimeException("This state is illegal " + state);
		}

	}

	private void setState(View child, State state, boolean manual) {
		State oldState = mState;
		// Setting the current state again returns without notifying listeners.
		if (mState == state)
			return;

		// Only resting states are recorded as previous, so mPreviousState always names a position
		// onLayoutChild can place.
		switch (mState) {
		case DRAGGING:
		case EXPANDING:
		case COLLAPSING:
		case HALF_EXPANDING:
		case HIDING:
			break;
		default:
			mPreviousState = mState;
		}
		mState = state;

		for (IDrawerStateChangeListener l : mListeners)
			l.onDrawerStateChange(this, child, oldState, mState, manual);

		// No layout is requested for the collapsed and half-expanded states here; collapse and
		// halfExpand request it themselves in their non-animated branch.
		switch (state) {
		case COLLAPSED:
		case HALF_EXPANDED:
		case HALF_EXPANDING:
		case COLLAPSING:
			break;
		default:
			child.requestLayout();
		}
	}

	/**
	 * Without animation, the state is set and layout snaps the drawer; with animation, the delta
	 * is measured from the current top, and a call while already expanding does nothing.
	 */
	public void expand(CoordinatorLayout parent, View child, boolean animated) {
		if (mState != State.EXPANDED) {
			if (!animated) {
				cancelScrolling();
				setState(child, State.EXPANDED, false);
			} else if (mState != State.EXPANDING) {
				cancelScrolling();
				int delta = -child.getTop() + mExpandedTop;
				setState(child, State.EXPANDING, false);
				scroll(parent, child, child.getTop(), delta, State.EXPANDED, false);
			}
		}

	}

	public void halfExpand(CoordinatorLayout parent, View child, boolean animated) {
		if (mHalfExpandedTop == -1 && mHalfExpandedHeight == -1)
			throw new IllegalStateException("No half expanded offset");
		if (mState != State.HALF_EXPANDED) {
			if (!animated) {
				cancelScrolling();
				setState(child, State.HALF_EXPANDED, false);
				child.requestLayout();
			} else if (mState != State.HALF_EXPANDING) {
				cancelScrolling();
				int delta = -child.getTop() + mHalfExpandedTop;
				setState(child, State.HALF_EXPANDING, false);
				scroll(parent, child, child.getTop(), delta, State.HALF_EXPANDED, false);
			}
		}
	}

	public void collapse(CoordinatorLayout parent, View child, boolean animated) {
		if (mState != State.COLLAPSED) {
			if (!animated) {
				cancelScrolling();
				setState(child, State.COLLAPSED, false);
				child.requestLayout();
			} else if (mState != State.COLLAPSING) {
				cancelScrolling();
				int delta = -child.getTop() + mCollapsedTop;
				setState(child, State.COLLAPSING, false);
				scroll(parent, child, child.getTop(), delta, State.COLLAPSED, false);
			}
		}
	}

	public void hide(CoordinatorLayout parent, View child, boolean animated) {
		if (mState != State.HIDDEN) {
			if (!animated) {
				cancelScrolling();
				setState(child, State.HIDDEN, false);
			} else if (mState != State.HIDING) {
				cancelScrolling();
				// Hiding animates the top to the screen height, just below the visible area.
				int delta = -child.getTop() + mScreenHeight;
				setState(child, State.HIDING, false);
				scroll(parent, child, child.getTop(), delta, State.HIDDEN, false);
			}
		}
	}

	/**
	 * The stored state is applied without animation, and the layout request moves the drawer to
	 * its position.
	 */
	public void restoreFromBundle(View child, Bundle bundle) {
		super.restoreFromBundle(bundle);
		setState(child, (State) bundle.getSerializable("drawer_state"), false);
		child.requestLayout();
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = super.toBundle();
		// The stable state is saved so a restore never starts in a transient state.
		bundle.putSerializable("drawer_state", getStableState());
		return bundle;
	}

	public void setOnSingleTapUpHandler(OnSingleTapUpHandler onSingleTapUpHandler) {
		this.mSingleTapUpHandler = onSingleTapUpHandler;
	}

	@Override
	public String toString() {
		return DrawerBehaviour.class.getName() + " tag is " + mTag + " state is " + mState;
	}

	/**
	 * getMinTop and getMaxTop bound manual dragging; subclasses may override them.
	 */
	protected int getMinTop() {
		return mExpandedTop;
	}

	protected int getMaxTop() {
		return mCollapsedTop;
	}

	/**
	 * Returns false and keeps the running animation if one exists; the animated transitions cancel
	 * first, and the touch-release path scrolls only when none is running. Each animation lasts
	 * 300 ms.
	 */
	private boolean scroll(CoordinatorLayout coordinator, View child, int start, int delta, State finalState, boolean manual) {
		if (mScrollRunnable != null) {
			return false;
		}
		Scroller scroller = new Scroller(child.getContext());
		scroller.startScroll(0, start, 0, delta, 300);
		mScrollRunnable = new ScrollRunnable(scroller, child, coordinator, finalState, manual);
		ViewCompat.postOnAnimation(child, mScrollRunnable);
		return true;
	}

	private int getPrescrollThreshold(Context c) {
		if (mPreScrollThreshold == -1)
			mPreScrollThreshold = ViewConfiguration.get(c).getScaledTouchSlop();
		return mPreScrollThreshold;
	}

	public interface IDrawerStateChangeListener {
		void onDrawerStateChange(DrawerBehaviour behaviour, View drawerView, State from, State to, boolean manual);
	}

	public static abstract class ADrawerStateChangeListenerAdadpter implements IDrawerStateChangeListener {
		private State mLastState = null;

		/**
		 * Compares against the last non-drag state it saw, seeded from the first from value. Drag
		 * events do not update it, so EXPANDED, then DRAGGING, then EXPANDING back is not reported
		 * as a new state.
		 */
		public final void onDrawerStateChange(DrawerBehaviour behaviour, View drawerView, State from, State to, boolean manual) {
			if (mLastState == null)
				mLastState = from;
			if (to == State.DRAGGING) {
				onDrawerDragging(behaviour, drawerView);
			} else {
				if (!(to == State.EXPANDING && mLastState == State.EXPANDED || to == State.COLLAPSING && mLastState == State.COLLAPSED || to == State.HALF_EXPANDING
						&& mLastState == State.HALF_EXPANDED || to == State.HIDING && mLastState == State.HIDDEN)) {
					onDrawerNewState(behaviour, drawerView, mLastState, to, manual);
				}
				mLastState = to;
			}

		}

		/**
		 * If state doesn't changed, i.e from EXPANDED to EXPANDING, the method
		 * will not be called.
		 * 
		 * @param behaviour
		 *            The drawer behaviour
		 * @param drawerView
		 *            Drawer view
		 * @param from
		 *            the last state
		 * @param to
		 *            the new state
		 * @param manual
		 *            Whether the triggering is manual
		 */
		public abstract void onDrawerNewState(DrawerBehaviour behaviour, View drawerView, State from, State to, boolean manual);

		/**
		 * Will be called when drawer view is being dragged
		 * 
		 * @param behaviour
		 *            The drawer behaviour
		 * @param drawerView
		 *            Drawer view
		 */
		public abstract void onDrawerDragging(DrawerBehaviour behaviour, View drawerView);
	}

	private class ScrollRunnable implements Runnable {
		private final CoordinatorLayout mCoordinator;
		private final View mView;
		private final Scroller mScroller;
		private final State mFinalState;
		private boolean mCancel;
		private final boolean mManual;

		public ScrollRunnable(Scroller scroller, View view, CoordinatorLayout coordinator, State finalState, boolean manual) {
			mScroller = scroller;
			mView = view;
			mCoordinator = coordinator;
			mFinalState = finalState;
			mManual = manual;
		}

		@Override
		public void run() {
			if (!mCancel) {
				if (mScroller.computeScrollOffset()) {
					mView.offsetTopAndBottom(mScroller.getCurrY() - mView.getTop());
					mCoordinator.dispatchDependentViewsChanged(mView);
					ViewCompat.postOnAnimation(mView, this);
				} else {
					// Clearing the animation before setState lets listeners and the layout it
					// triggers see no running scroll.
					cancelScrolling();
					setState(mView, mFinalState, mManual);
				}
			}
		}

		/**
		 * Clearing mScrollRunnable alone would not stop a frame already posted, so this flag makes
		 * the next run do nothing.
		 */
		public void cancel() {
			mCancel = true;
		}

	}

	private void cancelScrolling() {
		if (mScrollRunnable != null) {
			mScrollRunnable.cancel();
			mScrollRunnable = null;
		}
	}

	public interface OnSingleTapUpHandler {
		/**
		 * Called when the drawer is tapped without being dragged
		 * 
		 * @param drawerView
		 *            The drawer view
		 * @param initialState
		 *            Drawer initial state
		 * @return The target state
		 */
		State onSingleTapUp(View drawerView, State initialState);
	}

	private class DefaultSingleTapUpHandler implements OnSingleTapUpHandler {

		@Override
		public State onSingleTapUp(View drawerView, State initialState) {
			State target = null;
			if (initialState == State.COLLAPSED) {
				// From COLLAPSED, a tap goes to half expanded if it is configured and the drawer
				// is at or below it, otherwise to expanded; other states return null, so the tap
				// has no effect.
				int top = mHalfExpandedTop != -1 && drawerView.getTop() >= mHalfExpandedTop ? mHalfExpandedTop : mExpandedTop;
				target = top == mExpandedTop ? State.EXPANDED : State.HALF_EXPANDED;
			}
			return target;
		}

	}
}
