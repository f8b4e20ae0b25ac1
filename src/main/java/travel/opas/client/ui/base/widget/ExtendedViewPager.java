/*
 * View pager whose swipe interception can be limited to a bit mask of directions, leaving touches
 * in a 16 dp edge gutter to child views. If interception throws, the exception is reported to
 * Crashlytics instead of propagating.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ExtendedViewPager extends SafeViewPager {

    private static final int EDGE_LEFT = 0x1;

    private static final int EDGE_RIGHT = 0x2;

    private int mEnabledDirections = EDGE_LEFT | EDGE_RIGHT;

    private int mGutterSize;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void setPagingEnabled(int enabledDirections) {
        this.mEnabledDirections = enabledDirections;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Passes the event to the pager if the right bit is set and x lies left of the right
        // gutter, or if the left bit is set and x lies right of the left gutter. With only the
        // left bit and a 32 px gutter, x 20 is not intercepted but x 100 is; a mask of 0
        // intercepts nothing.
        if (((this.mEnabledDirections & EDGE_RIGHT) > 0 && ev.getX() < getWidth() - mGutterSize) ||
                ((this.mEnabledDirections & EDGE_LEFT) > 0 && ev.getX() > mGutterSize)) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }

        return false;
    }

    /*
    private
     */
    private void init(Context context) {
        this.mGutterSize = (int) (context.getResources().getDisplayMetrics().density * 16);
    }
}
