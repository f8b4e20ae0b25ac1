/*
 * Draws a circular progress ring: a full background circle in a secondary color, a primary-colored
 * arc on top of it, and optionally a cross-in-circle cancel mark at the center. setState switches
 * between OFF (nothing drawn), PROGRESS (a fixed arc from the top, set through setNewProgress) and
 * INDETERMINATED. In INDETERMINATED, each onDraw advances a time-based cycle, moves the arc and
 * schedules the next frame. Progress is given in percent, and ArcShape turns a start/end percent
 * pair into canvas angles. onMeasure sizes both drawables to a square that fits the view.
 */
package travel.opas.client.ui.base.widget;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import travel.opas.client.R;

public class ProgressBar extends View {

    // Duration of one indeterminate animation cycle, in milliseconds
    private static final long ANIMATION_CYCLE = 2000;

    /**
     * Starts as OFF, so nothing is drawn until a start method or setState is called.
     */
    private State mState = State.OFF;

    private ShapeDrawable mArcDrawable;
    private ShapeDrawable mCancelDrawable;

    private ArcShape mArcShape = new ArcShape();

    private TimeInterpolator mStartInterpolator = new LinearInterpolator();
    private TimeInterpolator mEndInterpolator = new LinearInterpolator();

    /**
     * Start and end of the indeterminate arc, in percent. Both interpolators are linear, so the
     * two ends advance by the same amount and the arc keeps its 85 percent length while it rotates
     * once per cycle.
     */
    private int mStartProgress = 0;
    private int mEndProgress = 85;

    /**
     * Drawing time in milliseconds at which the current cycle began. Any value of zero or below
     * means no animation is running; -1 is the stopped marker.
     */
    private long mLastCycleAnimationTime = -1;

    /**
     * Only read in onDraw, and setDrawCancel does not invalidate, so a change shows on the next
     * redraw.
     */
    private boolean mDrawCancel;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int primaryColor = context.getResources().getColor(R.color.round_progress_bar_primary);
        int secondaryColor = context.getResources().getColor(R.color.round_progress_bar_secondary);

        mArcShape.setColors(primaryColor, secondaryColor);
        mArcDrawable = new ShapeDrawable(mArcShape);
        // STROKE style makes the arcs outlines of the given width rather than filled wedges.
        mArcDrawable.getPaint().setStyle(Paint.Style.STROKE);
        mArcDrawable.getPaint().setStrokeWidth(context.getResources().getDimension(R.dimen.round_progress_bar_stroke_width));

        CancelShape cancelShape = new CancelShape();
        cancelShape.setColors(context.getResources().getColor(R.color.round_progress_bar_cancel_primary),
                context.getResources().getColor(R.color.round_progress_bar_cancel_secondary));
        cancelShape.setSize(context.getResources().getDimension(R.dimen.round_progress_bar_cancel_size),
                context.getResources().getDimension(R.dimen.round_progress_bar_cancel_cross_size),
                context.getResources().getDimension(R.dimen.round_progress_bar_cancel_stroke_width));

        mCancelDrawable = new ShapeDrawable(cancelShape);
    }

    public void setDrawCancel(boolean draw) {
        mDrawCancel = draw;
    }

    public void startIndeterminated() {
        setState(State.INDETERMINATED);
    }

    public void startDeterminated(int initialProgress) {
        // The state is set before the progress: switching to PROGRESS clears the animation timer,
        // then setNewProgress draws the arc from the top.
        setState(State.PROGRESS);
        setNewProgress(initialProgress);
    }

    public void setNewProgress(int progress) {
        // Fills from 0 percent at the top to the given percent; ArcShape clamps values outside
        // 0..100. In INDETERMINATED the next frame overwrites this arc.
        mArcShape.setProgress(0, progress);
        postInvalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = mArcDrawable;
        Drawable cancel = mCancelDrawable;

        // The view is square, with a side equal to the smaller of the two spec sizes.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        if (d != null) {
            // noinspection SuspiciousNameCombination
            width = height = Math.min(w, h);

            // The largest padding on any side is applied on all four sides, which keeps the ring
            // circular.
            int paddings = Math.max(getPaddingTop(), getPaddingBottom());
            paddings = Math.max(paddings, Math.max(getPaddingLeft(), getPaddingRight()));
            // Must come before setBounds, because resizing the drawable makes ArcShape.onResize
            // read this padding.
            mArcShape.setPadding(paddings);

            d.setBounds(0, 0, width, height);
            if (cancel != null) {
                cancel.setBounds(0, 0, width, height);
            }
        }

        // resolveSizeAndState lets an EXACTLY spec override the square size and caps it at an
        // AT_MOST limit.
        setMeasuredDimension(View.resolveSizeAndState(width, widthMeasureSpec, 0),
                View.resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mState == State.OFF) {
            return;
        }

        // Advances the animation before anything is drawn, so this frame uses the current arc
        // position.
        processAnimation();

        if (mArcDrawable == null) {
            return;
        }

        mArcDrawable.draw(canvas);

        if (mDrawCancel && mCancelDrawable != null) {
            mCancelDrawable.draw(canvas);
        }

        // Requesting another frame while indeterminate keeps the animation running; PROGRESS only
        // redraws on demand.
        if (mState == State.INDETERMINATED) {
            postInvalidateOnAnimation();
        }
    }

    private void processAnimation() {
        if (mState == State.INDETERMINATED) {
            // A positive time means a cycle is already running. Otherwise this is the first frame,
            // which records the time and shows the initial arc.
            if (mLastCycleAnimationTime > 0) {
                long currentTime = getDrawingTime();
                long difference = currentTime - mLastCycleAnimationTime;

                // Skips whole elapsed cycles so that difference falls in 0..1999. For example, a
                // cycle start of 1000 and a drawing time of 5500 move the start to 5000, leaving
                // 500.
                while (difference >= ANIMATION_CYCLE) {
                    mLastCycleAnimationTime += ANIMATION_CYCLE;
                    difference = currentTime - mLastCycleAnimationTime;
                }

                while (difference >= ANIMATION_CYCLE) {
                    mLastCycleAnimationTime += ANIMATION_CYCLE;
                    difference = currentTime - mLastCycleAnimationTime;
                }

                // Continuing the example, 500 / 2000 gives 0.25, so both ends move by 25. The arc
                // then runs from 25 to 110, which normalizes to 10, and so it wraps past the top.
                float interpolatorPosition = difference / (float) ANIMATION_CYCLE;
                int start = (int) (100 * mStartInterpolator.getInterpolation(interpolatorPosition));
                int end = (int) (100 * mEndInterpolator.getInterpolation(interpolatorPosition));

                mArcShape.setProgress(normalizeProgress(mStartProgress + start), normalizeProgress(mEndProgress + end));
            } else {
                mLastCycleAnimationTime = getDrawingTime();
                mArcShape.setProgress(mStartProgress, mEndProgress);
            }
        }
    }

    public void setState(State state) {
        // Setting the same state does nothing, so calling startIndeterminated twice does not
        // restart the cycle.
        if (state == mState) {
            return;
        }

        switch (state) {
            case INDETERMINATED:
                // mState still holds the old state here and is updated after the switch.
                startAnimationIfRequired();
                mArcShape.setProgress(mStartProgress, mEndProgress);
                break;

            case PROGRESS:
                stopAnimationIfRequired();
                postInvalidate();
                break;

            case OFF:
                stopAnimationIfRequired();
                postInvalidate();
                break;
        }

        mState = state;
    }

    private void startAnimationIfRequired() {
        // Only a stopped timer is started; the post schedules the first animated frame.
        if (mLastCycleAnimationTime <= 0) {
            mLastCycleAnimationTime = getDrawingTime();
            postInvalidateOnAnimation();
        }
    }

    private void stopAnimationIfRequired() {
        if (mLastCycleAnimationTime > 0) {
            mLastCycleAnimationTime = -1;
        }
    }

    private int normalizeProgress(int progress) {
        // Wraps by subtracting 100 until the value is below 100, so 185 becomes 85. Negative
        // values are left as they are and later clamped to 0 by ArcShape.setProgress.
        while (progress >= 100) {
            progress -= 100;
        }

        return progress;
    }

    private static class ArcShape extends Shape {

        /**
         * Canvas measures 0 degrees at three o'clock, going clockwise, so 270 puts 0 percent at
         * twelve o'clock.
         */
        private final int INITIAL_ANGLE = 270;

        private RectF mRect = new RectF();

        private int mStart;
        private int mEnd;
        private int mPadding;

        private int mPrimaryColor;
        private int mSecondaryColor;

        private ArcShape() {
        }

        @Override
        protected void onResize(float width, float height) {
            // The rectangle is inset by the same padding on all sides.
            mRect.set(mPadding, mPadding, width - mPadding, height - mPadding);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // The secondary color is drawn first as the full ring, so the primary arc paints over
            // it.
            paint.setColor(mSecondaryColor);
            canvas.drawArc(mRect, 0, 360, false, paint);
            paint.setColor(mPrimaryColor);

            // When the end angle has wrapped below the start, the arc crosses the 0-degree line
            // and is drawn in two pieces: 0 to mEnd and mStart to 360.
            if (mEnd >= mStart) {
                canvas.drawArc(mRect, mStart, mEnd - mStart, false, paint);
            } else {
                canvas.drawArc(mRect, 0, mEnd, false, paint);
                canvas.drawArc(mRect, mStart, 360 - mStart, false, paint);
            }
        }

        public void setProgress(int start, int end) {
            start = Math.max(0, Math.min(100, start));
            end = Math.max(0, Math.min(100, end));

            // Integer arithmetic truncates, so 33 percent becomes 118 degrees.
            start = start * 360 / 100;
            end = end * 360 / 100;

            mStart = INITIAL_ANGLE + start;
            mEnd = INITIAL_ANGLE + end;

            // For start 0 and end 85, the angles are 0 and 306, so mStart is 270 and mEnd is 576,
            // which reduces to 216. draw then takes the two-piece branch, 270..360 plus 0..216,
            // for 306 degrees in all.
            mStart = mStart < 360 ? mStart : mStart - 360;
            // A full 0..100 span keeps mEnd at 630 instead of wrapping it to 270, so the sweep is
            // 360 and a whole ring is drawn.
            mEnd = mEnd < 360 || end - start == 360 ? mEnd : mEnd - 360;
        }

        public void setPadding(int padding) {
            mPadding = padding;
        }

        public void setColors(int primary, int secondary) {
            mPrimaryColor = primary;
            mSecondaryColor = secondary;
        }
    }

    /**
     * The cancel drawable's paint keeps its default fill style, so the circle is solid and the
     * cross is drawn over it in lines.
     */
    private static class CancelShape extends Shape {

        private RectF mRect = new RectF();

        private int mPrimaryColor;
        private int mSecondaryColor;

        private float mSize;
        private float mCrossSize;
        private float mStrokeWidth;

        @Override
        protected void onResize(float width, float height) {
            // A square of side mSize, centered in the bounds whatever their size.
            mRect.set(width / 2 - mSize / 2, height / 2 - mSize / 2, width / 2 + mSize / 2, height / 2 + mSize / 2);
        }

        public void setSize(float size, float crossSize, float strokeWidth) {
            mSize = size;
            mCrossSize = crossSize;
            mStrokeWidth = strokeWidth;
        }

        public void setColors(int primary, int secondary) {
            mPrimaryColor = primary;
            mSecondaryColor = secondary;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            float radius = mRect.width() / 2;
            // crossHalfSize is the inset from the circle's square to the cross. For size 40 and
            // crossSize 16, the radius is 20 and the inset is 12, so each line spans from center
            // minus 8 to center plus 8.
            float crossHalfSize = (mRect.width() - mCrossSize) / 2;

            // The stroke width is reset on every draw because the same paint carries mStrokeWidth
            // for the lines.
            paint.setStrokeWidth(1);
            paint.setColor(mSecondaryColor);
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), radius, paint);

            paint.setStrokeWidth(mStrokeWidth);
            paint.setColor(mPrimaryColor);
            // Top-left to bottom-right diagonal; the next line is top-right to bottom-left.
            canvas.drawLine(mRect.centerX() - radius + crossHalfSize, mRect.centerY() - radius + crossHalfSize,
                    mRect.centerX() + radius - crossHalfSize, mRect.centerY() + radius - crossHalfSize, paint);

            canvas.drawLine(mRect.centerX() - radius + crossHalfSize, mRect.centerY() + radius - crossHalfSize,
                    mRect.centerX() + radius - crossHalfSize, mRect.centerY() - radius + crossHalfSize, paint);
        }
    }

    private enum State {OFF, INDETERMINATED, PROGRESS}

}
