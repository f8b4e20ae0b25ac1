/*
 * A FrameLayout that watches every touch passing to its children and reports down, up, scroll and
 * double-tap events to one optional IGestureListener. dispatchTouchEvent reports down and up
 * itself, feeds each event to a GestureDetector for scroll and double tap, then passes it on to
 * normal dispatch, so the wrapped views still get every touch.
 */
package travel.opas.client.ui.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import travel.opas.client.ui.base.IGestureListener;

public class TouchableMapWrapper extends FrameLayout
{
    GestureDetector mGestureDetector;

    public TouchableMapWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        // mGestureListener is a field initializer, so it is already set when the constructor body
        // creates the detector.
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            notifyOnDoubleTap();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Fires repeatedly during one drag, so the listener gets many onScroll calls per
            // gesture.
            notifyOnScroll();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // ACTION_UP arrives only when the last pointer lifts; extra fingers send pointer events
        // that fall to default and report nothing.
        switch (event.getActionMasked()) {
            case  MotionEvent.ACTION_DOWN:
                notifyOnDown();
                break;

            case  MotionEvent.ACTION_UP:
                notifyOnUp();
                break;

            default:
                break;
        }

        // The detector's result is ignored, and the event always goes on to super.
        mGestureDetector.onTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    IGestureListener mListener;

    /**
     * Null is allowed and turns off all notifications.
     */
    public void setGestureListener(IGestureListener listener) {

        mListener = listener;
    }

    private void notifyOnScroll() {

        if (mListener != null) {
            mListener.onScroll();
        }
    }

    private void notifyOnDoubleTap() {

        if (mListener != null) {
            mListener.onDoubleTap();
        }
    }

    private void notifyOnUp() {

        if (mListener != null) {
            mListener.onUp();
        }
    }

    private void notifyOnDown() {

        if (mListener != null) {
            mListener.onDown();
        }
    }
}
