/*
 * Scroll view that also brings a chosen child into sight once layout settles.
 * onInterceptTouchEvent follows the first pointer from its down event and raises a horizontal-drag
 * flag, which both touch methods clear on up or cancel. A view set for scrolling is handled after
 * a 300 ms pause that each new layout restarts.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * If a horizontal drag is detected, stops intercepting touches and leaves them to children
 */
public class NoMoveInterceptView extends ScrollView {

    private int mTouchSlop;

    private boolean mDragHorizontally;
    private int mLastMotionY;
    private int mLastMotionX;
    private View mScrollToView;
    /**
     * -1 means no gesture is tracked; otherwise this holds the pointer id of the finger that went
     * down first.
     */
    private int mActivePointerId = -1;

    public NoMoveInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean shouldIntercept = false;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                final int activePointerId = mActivePointerId;
                if (activePointerId != -1) {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {

                        final int x = (int) ev.getX(pointerIndex);
                        // Distances are measured from the down point, since the last positions
                        // change only when a horizontal drag is detected.
                        final int xDiff = Math.abs(x - mLastMotionX);
                        if (xDiff > mTouchSlop) {
                            final int y = (int) ev.getY(pointerIndex);
                            final int yDiff = Math.abs(y - mLastMotionY);
                            // Integer halving: a drag counts as horizontal when sideways travel
                            // exceeds the slop and is more than twice the vertical travel, e.g.
                            // xDiff 40 and yDiff 15 gives 20 > 15.
                            if (xDiff / 2 > yDiff) {
                                // stop intercepting this drag
                                mDragHorizontally = true;

                                mLastMotionX = x;
                                mLastMotionY = y;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN: {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                mLastMotionX = x;
                mLastMotionY = y;
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                mDragHorizontally = false;
                mActivePointerId = -1;
                break;

            case MotionEvent.ACTION_UP:
                mDragHorizontally = false;
                mActivePointerId = -1;
                break;
        }

        // While the flag is set, the parent's interception is skipped and false is returned, so
        // the children keep the rest of the gesture.
        if (!mDragHorizontally) {
            shouldIntercept = super.onInterceptTouchEvent(ev);
        }

        return shouldIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Once this view owns a gesture, up or cancel arrive here rather than in
                // onInterceptTouchEvent, so the flag is cleared here too.
                mDragHorizontally = false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mScrollToView != null) {
            removeCallbacks(mPostponeRunnable);
            postDelayed(mPostponeRunnable, 300);
        }
    }

    private Runnable mPostponeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollToView != null) {

                final int scrollViewHeight = getHeight();

                // getBottom is in the parent's coordinates; when it lies below the visible height,
                // the view scrolls just far enough to put it at the bottom edge, e.g. height 800
                // and bottom 1000 scroll to 200.
                final int viewBottom = mScrollToView.getBottom();

                if (viewBottom > scrollViewHeight) {
                    smoothScrollTo(0, viewBottom - scrollViewHeight);
                }

                // Cleared after one attempt, so later layouts schedule nothing until a new view is
                // set.
                mScrollToView = null;
            }
        }
    };

    public void setPostponeScrollToView(View v) {
        mScrollToView = v;
        postDelayed(mPostponeRunnable, 300);
    }
}
