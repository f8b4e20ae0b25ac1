/*
 * Hosts a PullToRefreshProgressBar and paints it over its own children as a thin strip along the
 * top edge. setProgressBar hands this container to the bar through setParent. If a layout has
 * already happened, it sizes the bar at once; otherwise the next onLayout sizes it to the full
 * measured width.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Internal view used by PullToRefreshLayout to display a drop down progress bar.
 * It works together with PullToRefreshProgressBar, which must be set with the setProgressBar function.
 */
public final class PullToRefreshProgressContainer extends FrameLayout {

	private int mMeasuredWidth;
	private int mProgressBarHeight;
	private PullToRefreshProgressBar mProgressBar;
	
	public PullToRefreshProgressContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshProgressContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The strip is two density-independent pixels tall; for example, density 2.0 gives
		// (int)(2.0 * 2) = 4 pixels.
		mProgressBarHeight = (int) (metrics.density * 2);
	}

	public void setProgressBar(PullToRefreshProgressBar progress) {
		mProgressBar = progress;
		mProgressBar.setParent(this);
		// mMeasuredWidth stays 0 until the first onLayout, so before then sizing the bar is left
		// to onLayout.
		if (mMeasuredWidth != 0)
			progress.setBounds(0, 0, mMeasuredWidth, mProgressBarHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mMeasuredWidth = getMeasuredWidth();
		if (mProgressBar != null) {
			mProgressBar.setBounds(0, 0, getMeasuredWidth(), mProgressBarHeight);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas == null) {
			throw new NullPointerException("Canvas is null");
		}
		super.draw(canvas);
		// Drawn after super.draw so the bar sits on top of every child.
		if (mProgressBar != null)
			mProgressBar.draw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (canvas == null) {
			throw new NullPointerException("Canvas is null");
		}
		if (child == null) {
			throw new NullPointerException("child is null");
		}
		return super.drawChild(canvas, child, drawingTime);
	}

}
