/*
 * Stand-in for TouchImageView (com.ortiz.touch, not served): an ImageView that shows its image fitted to the view
 * and lets the user zoom it with two fingers (up to MAX_ZOOM) and move it while zoomed. ImageViewerActivity and
 * MuseumIndoorMapFragment reset the zoom through resetZoom and resetZoomWithAnimation.
 */
package com.ortiz.touch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final long RESET_DURATION_MS = 250;

    /** The zoom and move of the user, applied on top of fitting the image into the view. */
    private final Matrix mUserMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private ValueAnimator mResetAnimator;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float zoom = getZoom();
                final float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                mUserMatrix.postScale(target / zoom, target / zoom, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() <= 1f) {
                    return false;
                }
                mUserMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Back to the fitted image at once.
     */
    public void resetZoom() {
        cancelResetAnimation();
        mUserMatrix.reset();
        applyMatrix();
    }

    /**
     * Back to the fitted image in a short animation that zooms out around the view point (x, y).
     */
    public void resetZoomWithAnimation(final float x, final float y) {
        cancelResetAnimation();
        mUserMatrix.getValues(mValues);
        final float startZoom = mValues[Matrix.MSCALE_X];
        // The start matrix is a zoom around (x, y) plus this rest, which fades out with the zoom.
        final float restX = mValues[Matrix.MTRANS_X] - x * (1 - startZoom);
        final float restY = mValues[Matrix.MTRANS_Y] - y * (1 - startZoom);
        mResetAnimator = ValueAnimator.ofFloat(0f, 1f);
        mResetAnimator.setDuration(RESET_DURATION_MS);
        mResetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (float) animation.getAnimatedValue();
                final float zoom = startZoom + (1 - startZoom) * t;
                mUserMatrix.setScale(zoom, zoom, x, y);
                mUserMatrix.postTranslate(restX * (1 - t), restY * (1 - t));
                applyMatrix();
            }
        });
        mResetAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // While zoomed the view keeps the gesture, so a pager around it does not take it for a swipe.
        getParent().requestDisallowInterceptTouchEvent(getZoom() > 1f);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mScaleDetector != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private float getZoom() {
        mUserMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void cancelResetAnimation() {
        if (mResetAnimator != null) {
            mResetAnimator.cancel();
            mResetAnimator = null;
        }
    }

    /**
     * Fits the image into the view, then applies the user's zoom, kept so that a zoomed image still covers the
     * fitted area.
     */
    private void applyMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final RectF view = new RectF(0, 0, getWidth(), getHeight());
        final Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), view,
                Matrix.ScaleToFit.CENTER);
        final RectF fitted = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(fitted);
        final RectF shown = new RectF(fitted);
        mUserMatrix.mapRect(shown);
        mUserMatrix.postTranslate(correction(shown.left, shown.right, fitted.left, fitted.right),
                correction(shown.top, shown.bottom, fitted.top, fitted.bottom));
        matrix.postConcat(mUserMatrix);
        setImageMatrix(matrix);
    }

    /** The move that keeps [start, end] over [min, max] on one axis. */
    private static float correction(float start, float end, float min, float max) {
        if (start > min) {
            return min - start;
        }
        if (end < max) {
            return max - end;
        }
        return 0;
    }
}
