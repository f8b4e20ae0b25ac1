/*
 * Draws one filled rectangle from the left edge, whose width is the stored percentage of the view
 * width; setProgress stores the value and asks for a redraw.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import travel.opas.client.R;

/**
 * Thin bar that fills from the left with the progress, in percent (0 to 100).
 */
public class ProgressWidget extends View {

    private final Paint mPaint = new Paint();
    private int mProgress;

    public ProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.progress_widget_color));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0, and the bar never
        // overruns or inverts.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps fractions: a width of 300 at 33 percent fills 99 pixels.
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
    }
}
