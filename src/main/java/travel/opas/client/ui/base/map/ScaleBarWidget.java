/*
 * A map scale bar drawn as one horizontal line ending at the right edge, with an imperial tick
 * above it and a metric tick below it, while child TextViews with the map_scalebar_metric and
 * map_scalebar_imperial ids show the two lengths. The caller passes the current pixels per meter.
 * setPixelsPerMeter picks the largest round metric and imperial lengths that fit the width,
 * updates the labels and restarts a timer that fades the bar out. onDraw then places each tick
 * that many pixels left of the right edge. Bottom-margin offsets requested before the first layout
 * are stored and applied in onLayout, because the original margin is only known then.
 */
package travel.opas.client.ui.base.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.ValueFormat;

public class ScaleBarWidget
        extends RelativeLayout
        implements Animator.AnimatorListener {

    private static final String LOG_TAG = ScaleBarWidget.class.getSimpleName();

    /**
     * Candidate metric lengths in ascending order; setPixelsPerMeter scans from the end and takes
     * the largest one that fits, so the order matters.
     */
    private static final int sMeters[] = new int[]{5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000,
            10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000};
    /**
     * Candidate imperial lengths in feet, also ascending and scanned the same way; 5280 feet is
     * one mile.
     */
    private static final int sFeet[] = new int[]{10, 20, 50, 100, 200, 500, 1000, 2000, 5280, 10560,
            26400, 52800, 264000, 264000, 528000, 1056000, 2640000, 5280000, 10560000};

    /**
     * -1 means no scale yet, so the first real value differs from it and is processed.
     */
    private double mPixelsPerMeter = -1;
    private double mPixelsPerFoot = -1;
    /**
     * Chosen round lengths. A value of 0 (the initial value) or -1 (nothing fits) makes onDraw
     * draw nothing.
     */
    private int mDisplayedMetersValue;
    private int mDisplayedFeetValue;

    private int mFillColor;
    private int mStrokeColor;
    private int mFillLineWidth;
    private int mStrokeLineWidth;
    /**
     * Half the gap between the stroke width and the fill width, which is how far the border sticks
     * out past the fill on each side; it is also used as an inset from the right edge.
     */
    private int mStrokeWidthDiff;
    private Paint mLinePaint = new Paint();

    private Handler mHandler = new Handler();
    /**
     * The layout-params bottom margin captured on the first layout. It stays -1 until then, which
     * tells setBottomMargin to store the offset in mPreInitBottomMargin instead of applying it.
     */
    private int mOriginalBottomMargin = -1;
    private int mPreInitBottomMargin = 0;
    private ObjectAnimator mFadeoutAnimator;
    private boolean mDestroyed;

    /**
     * Posted 2 s after each accepted scale change; it starts a 1 s alpha fade unless the widget
     * has been destroyed.
     */
    private Runnable mFadeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDestroyed) {
                mFadeoutAnimator = ObjectAnimator.ofFloat(ScaleBarWidget.this, "alpha", 1f, 0f);
                mFadeoutAnimator.setDuration(1000);
                mFadeoutAnimator.addListener(ScaleBarWidget.this);
                mFadeoutAnimator.start();
            }
        }
    };

    public ScaleBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default; without this call the bar would never be painted.
        setWillNotDraw(false);
        Context context = getContext();
        mStrokeLineWidth = context.getResources().getDimensionPixelSize(R.dimen.map_scalebar_stroke_line);
        mFillLineWidth = context.getResources().getDimensionPixelSize(R.dimen.map_scalebar_fill_line);
        mStrokeWidthDiff = (mStrokeLineWidth - mFillLineWidth) / 2;
        mFillColor = context.getResources().getColor(R.color.map_scalebar_fill);
        mStrokeColor = context.getResources().getColor(R.color.map_scalebar_stroke);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only once. It records the margin set in the layout before any offset, then adds a
        // positive offset that was requested before layout.
        if (mOriginalBottomMargin < 0) {
            final ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                mOriginalBottomMargin = params.bottomMargin;
                if (mPreInitBottomMargin > 0) {
                    params.bottomMargin += mPreInitBottomMargin;
                    setLayoutParams(lp);
                }
            } else if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
                mOriginalBottomMargin = params.bottomMargin;
                if (mPreInitBottomMargin > 0) {
                    params.bottomMargin += mPreInitBottomMargin;
                    setLayoutParams(lp);
                }
            }
        }
    }

    public void setPixelsPerMeter(double pixelsPerMeter) {
        if (mDestroyed) {
            Log.w(LOG_TAG, "Calling setPixelsPerMeter on a destroyed instance");
            return;
        }
        // An equal value returns early, so repeated calls neither relabel the bar nor restart the
        // fade timer.
        if (mPixelsPerMeter != pixelsPerMeter) {
            mPixelsPerMeter = pixelsPerMeter;
            mPixelsPerFoot = mPixelsPerMeter / 3.2808;
            // A non-positive value is stored but only logged; the previously chosen lengths and
            // labels stay as they were.
            if (mPixelsPerMeter > 0) {
                // The usable width leaves out mStrokeWidthDiff at the right. For example, 219 px
                // at 1 px/m gives 219 m, so the scan picks 200 m; 219 × 3.2808 ≈ 718.5 ft, so the
                // scan picks 500 ft.
                final double currentPixelsWidth = getWidth() - mStrokeWidthDiff;
                final double currentMetersWidth = currentPixelsWidth / mPixelsPerMeter;
                mDisplayedMetersValue = -1;
                for (int i = sMeters.length - 1; i >= 0; --i) {
                    if (sMeters[i] <= currentMetersWidth) {
                        mDisplayedMetersValue = sMeters[i];
                        break;
                    }
                }
                final double currentFeetWidth = currentPixelsWidth / mPixelsPerFoot;
                mDisplayedFeetValue = -1;
                for (int i = sFeet.length - 1; i >= 0; --i) {
                    if (sFeet[i] <= currentFeetWidth) {
                        mDisplayedFeetValue = sFeet[i];
                        break;
                    }
                }
                ((TextView) findViewById(R.id.map_scalebar_metric)).setText(ValueFormat.distanceToMetricString(getContext(), mDisplayedMetersValue));
                ((TextView) findViewById(R.id.map_scalebar_imperial)).setText(ValueFormat.distanceToFeetString(getContext(), mDisplayedFeetValue));
                // A new scale cancels any fade in progress. Listeners are removed first so the
                // cancel does not run the onAnimationEnd cleanup. The timer is then re-posted and
                // the bar is made fully visible.
                if (mFadeoutAnimator != null) {
                    mFadeoutAnimator.removeAllListeners();
                    mFadeoutAnimator.cancel();
                    mFadeoutAnimator = null;
                }
                mHandler.removeCallbacks(mFadeoutRunnable);
                mHandler.postDelayed(mFadeoutRunnable, 2000);
                setAlpha(1f);
            } else {
                Log.e(LOG_TAG, "Pixels per meter value is negative");
            }
        }
    }

    public void setBottomMargin(int bottomMargin) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // The margin is always the original margin plus the offset, not a running total. For
        // example, an original 8 with offset 50 gives 58, and a later offset of 0 restores 8.
        if (mOriginalBottomMargin >= 0) {
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                if (params.bottomMargin != mOriginalBottomMargin + bottomMargin) {
                    params.bottomMargin = mOriginalBottomMargin + bottomMargin;
                    setLayoutParams(params);
                }
            } else if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
                if (params.bottomMargin != mOriginalBottomMargin + bottomMargin) {
                    params.bottomMargin = mOriginalBottomMargin + bottomMargin;
                    setLayoutParams(params);
                }
            }
        } else {
            // value set prior to init
            mPreInitBottomMargin = bottomMargin;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDisplayedMetersValue <= 0 || mDisplayedFeetValue <= 0) {
            // no reference measure
            return;
        }

        final float viewCenterY = (float) (getHeight() / 2);
        // Ticks run from 70% of the half-height to the centre line. With a height of 40, the feet
        // tick spans y 14 to 20 and the meters tick spans y 20 to 26.
        final int metersStopLineSize = (int) (viewCenterY * 0.7f);

        final int rightX = getWidth() - mStrokeWidthDiff;
        // This works out to rightX minus the chosen length in pixels. With rightX 219 and 200 m at
        // 1 px/m, the metric tick lands at x 19.
        int metersX = (int) (((double) rightX / mPixelsPerMeter - mDisplayedMetersValue) * mPixelsPerMeter);
        if (metersX < 0) {
            Log.e(LOG_TAG, "Meters marker value is negative, need to increase the widget width");
        }
        // Same calculation in feet: 219 − 500 × 0.3048 = 66.6, which truncates to x 66.
        int feetX = (int) (((double) rightX / mPixelsPerFoot - mDisplayedFeetValue) * mPixelsPerFoot);
        if (feetX < 0) {
            Log.e(LOG_TAG, "Feet marker value is negative, need to increase the widget width");
        }

        // draw the border line
        mLinePaint.setColor(mStrokeColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mStrokeLineWidth);
        // The wide stroke pass is drawn first and reaches mStrokeWidthDiff past the leftmost tick.
        // The narrower fill pass below is drawn over it, inset by the same amount, which leaves a
        // visible outline.
        canvas.drawLine(Math.min(feetX, metersX) - mStrokeWidthDiff, viewCenterY, rightX, viewCenterY, mLinePaint);
        canvas.drawLine(feetX, metersStopLineSize, feetX, viewCenterY, mLinePaint);
        canvas.drawLine(metersX, viewCenterY, metersX, getHeight() - metersStopLineSize, mLinePaint);

        // draw the fill line
        mLinePaint.setColor(mFillColor);
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStrokeWidth(mFillLineWidth);
        canvas.drawLine(Math.min(feetX, metersX), viewCenterY, rightX - mStrokeWidthDiff, viewCenterY, mLinePaint);
        canvas.drawLine(feetX, metersStopLineSize + mStrokeWidthDiff, feetX, viewCenterY, mLinePaint);
        canvas.drawLine(metersX, viewCenterY, metersX, getHeight() - metersStopLineSize - mStrokeWidthDiff, mLinePaint);
    }

    /**
     * Cancels a pending fade and makes later setPixelsPerMeter calls no-ops.
     */
    public void onDestroy() {
        mHandler.removeCallbacks(mFadeoutRunnable);
        mDestroyed = true;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Drops the finished fade so the next scale change has nothing to cancel. Alpha stays at 0
        // until setPixelsPerMeter resets it.
        if (mFadeoutAnimator != null) {
            mFadeoutAnimator.removeAllListeners();
            mFadeoutAnimator = null;
        }

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
