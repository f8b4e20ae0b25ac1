package travel.opas.client.ui.base.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * The drop down progress bar that PullToRefreshLayout draws on its PullToRefreshProgressContainer.
 * While the user pulls, a bar of the first color grows from the centre with the trigger
 * percentage. While refreshing, bands of the four colors sweep outwards from the centre, each
 * over the previous one, until stop() is called.
 */
public class PullToRefreshProgressBar {

    // One band takes this long to spread from the centre to both edges.
    private static final long BAND_DURATION_MS = 500;

    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();
    private final int[] mColors = {0xB3000000, 0x80000000, 0x4D000000, 0x1A000000};
    private float mTriggerPercentage;
    private long mStartTime;
    private boolean mRunning;
    private View mParent;

    public void setParent(View parent) {
        mParent = parent;
    }

    public void setColorScheme(int color1, int color2, int color3, int color4) {
        mColors[0] = color1;
        mColors[1] = color2;
        mColors[2] = color3;
        mColors[3] = color4;
    }

    /**
     * Sets the pulled fraction, from 0 to 1, shown while not refreshing.
     */
    public void setTriggerPercentage(float triggerPercentage) {
        mTriggerPercentage = triggerPercentage;
        mStartTime = 0;
        invalidateParent();
    }

    public void start() {
        if (!mRunning) {
            mTriggerPercentage = 0;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mRunning = true;
            invalidateParent();
        }
    }

    public void stop() {
        if (mRunning) {
            mTriggerPercentage = 0;
            mRunning = false;
            invalidateParent();
        }
    }

    public void setBounds(int left, int top, int right, int bottom) {
        mBounds.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        int width = mBounds.width();
        int cx = mBounds.centerX();
        if (mRunning) {
            long elapsed = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
            int band = (int) (elapsed / BAND_DURATION_MS);
            float fraction = (elapsed % BAND_DURATION_MS) / (float) BAND_DURATION_MS;
            // The previous band fills the bar, and the current one spreads over it.
            mPaint.setColor(mColors[(band + 3) % 4]);
            canvas.drawRect(mBounds, mPaint);
            drawFromCentre(canvas, mColors[band % 4], cx, width * fraction / 2);
            invalidateParent();
        } else if (mTriggerPercentage > 0) {
            drawFromCentre(canvas, mColors[0], cx, width * Math.min(1f, mTriggerPercentage) / 2);
        }
    }

    private void drawFromCentre(Canvas canvas, int color, int cx, float halfWidth) {
        mPaint.setColor(color);
        canvas.drawRect(cx - halfWidth, mBounds.top, cx + halfWidth, mBounds.bottom, mPaint);
    }

    private void invalidateParent() {
        if (mParent != null) {
            mParent.postInvalidateOnAnimation();
        }
    }
}
