/*
 * Wraps the platform's handling of touches on links in a TextView, and turns a tap on a link that
 * no app can open into a logged warning instead of an exception.
 */
package travel.opas.client.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that does not crash when no installed app can open a tapped link.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static final String LOG_TAG = SafeLinkMovementMethod.class.getSimpleName();

    private static SafeLinkMovementMethod sInstance;

    /**
     * Creates one instance lazily on first use and returns that same instance to every later
     * caller.
     */
    public static SafeLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new SafeLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No activity found to open the link", e);
            // Reports the touch as consumed, just as it would be had the link opened.
            return true;
        }
    }
}
