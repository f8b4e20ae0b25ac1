/*
 * Declares the view operations the widget code relies on: reading size, posting, delaying and
 * cancelling runnables, setting a bitmap or a background colour resource, plus context and
 * edit-mode checks.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.content.Context;
import android.graphics.Bitmap;

public interface ImageViewDelegate {
    int getHeight();

    int getWidth();

    void postDelayed(Runnable runnable, long delayMillis);

    void post(Runnable runnable);

    void removeCallbacks(Runnable runnable);

    void setImageBitmap(Bitmap bitmap);

    Context getContext();

    boolean isInEditMode();

    void setBackgroundFromColorRes(int resId);
}
