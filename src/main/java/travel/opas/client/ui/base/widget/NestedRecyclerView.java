/*
 * Ends any nested scroll at gesture boundaries on API levels below 21: before a down event is
 * dispatched, after an up or cancel, after a down that nothing handled, and when the view is
 * detached. On 21 and later, every override just defers to RecyclerView.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Recycler view that explicitly stops nested scrolling on pre-Lollipop devices.
 */

public class NestedRecyclerView extends RecyclerView {

    public NestedRecyclerView(Context context) {
        super(context);
    }

    public NestedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        switch (action) {

            // Clears any nested scroll left from an earlier gesture before the new gesture starts.
            case MotionEvent.ACTION_DOWN:
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ViewCompat.stopNestedScroll(this);
                }
                break;
        }

        // The result is kept so that the down case below can tell whether the gesture was handled.
        boolean isDispatched = super.dispatchTouchEvent(e);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ViewCompat.stopNestedScroll(this);
                }
                break;

            // A down that nothing handled receives no further events of its gesture, so the up
            // branch would never run to stop the scroll.
            case MotionEvent.ACTION_DOWN:
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (!isDispatched) {
                        ViewCompat.stopNestedScroll(this);
                    }
                }
                break;
        }

        return isDispatched;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any nested scroll still running once the superclass has finished its own detach
        // work.
        super.onDetachedFromWindow();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.stopNestedScroll(this);
        }
    }

}
