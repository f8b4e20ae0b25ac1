/*
 * Draws a circular progress indicator as a filled pie wedge that grows clockwise from the top,
 * inside a thin white circle outline. Drawing is delegated to a ShapeDrawable wrapping a private
 * Shape subclass. onMeasure fits that drawable into a centered square and hands it the padding,
 * and setNewProgress turns a fraction into a sweep angle. Nothing is drawn while the state is OFF,
 * except in the layout editor, where a fixed 80% preview appears. startDeterminate switches the
 * bar on and sets the first value.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import travel.opas.client.R;

public class PieProgressBar extends View {
	
	private static enum State {
		OFF,
		PROGRESS
	}
	
	private ShapeDrawable mArcDrawable;
	private ArcShape mArcShape;
	private State mState = State.OFF;

	public PieProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArcShape = new ArcShape();
		init(context);
	}

	private void init(Context context) {
		int color = context.getResources().getColor(R.color.pie_progress_color);
		mArcShape.setArcColor(color);
		mArcShape.setCircleColor(context.getResources().getColor(android.R.color.white));
		// An angle of -90 puts the start at 12 o'clock, since Canvas angles run clockwise from 3
		// o'clock.
		mArcShape.setStart(-90);
		mArcShape.setDrawFrame(true);

		mArcDrawable = new ShapeDrawable(mArcShape);
		mArcDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		mArcDrawable.getPaint().setStrokeWidth(context.getResources().getDimension(R.dimen.round_progress_bar_stroke_width));
	}

	public void startDeterminate(float fraction) {
		setState(State.PROGRESS);
		setNewProgress(fraction);
	}

	/**
	 * Takes a fraction of 1; for example 0.25 fills a quarter.
	 */
	public void setNewProgress(float fraction) {
		mArcShape.setProgress(fraction);
		// Schedules the redraw for the next animation frame, and this call may be made from any
		// thread.
		postInvalidateOnAnimation();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int dw = 0;
		int dh = 0;

		Drawable d = mArcDrawable;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (d != null) {
			// The pie is a square sized by the shorter side. For example, an exact 200x120 gives side
			// 120, deltaX 40 and bounds (40,0,160,120); under an at-most 200x120 the view is 120x120.
			dw = Math.min(widthSize, heightSize);
			// The sizes the view will take, as setMeasuredDimension resolves them below.
			widthSize = resolveSize(dw, widthMeasureSpec);
			heightSize = resolveSize(dw, heightMeasureSpec);
			// The largest of the four paddings is applied on every side, so the wedge stays
			// circular.
			int padding = Math.max(
					Math.max(getPaddingBottom(), getPaddingTop())
					, Math.max(getPaddingLeft(), getPaddingRight())
					);
			
			// Set before setBounds below, so the resize that a bounds change triggers builds the
			// rectangle with this padding.
			mArcShape.setPadding(padding);
			
			int deltaX = 0;
			int deltaY = 0;
			
			// center the square drawable within the longer side
			if (widthSize > dw) {
				deltaX = (widthSize - dw)/2;
			} else {
				if (heightSize > dw) {
					deltaY = (heightSize - dw)/2;
				}
			}
			
			d.setBounds(deltaX, deltaY, deltaX+dw, deltaY+dw);
			dh = dw;
		}

		// With no drawable, both sizes stay 0.
		setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// OFF draws nothing, but the layout editor always shows the pie.
		if (mState == State.OFF && !isInEditMode()) {
			return;
		}
		
		if (mArcDrawable != null) {
			if (isInEditMode()) {
				mArcShape.setProgress(0.8f);
			}
			mArcDrawable.draw(canvas);
		}
	}

	/**
	 * A call with the current state returns early. Either change requests a redraw, which runs
	 * later on the UI thread and so sees the updated mState.
	 */
	public void setState(State state) {
		if (state == mState) {
			return;
		}
		switch (state) {
		case PROGRESS:
			postInvalidate();
			break;
		case OFF:
			postInvalidate();
			break;
		}
		mState  = state;
	}

	private static class ArcShape extends Shape {
		
		private RectF mRect;
		private int mStart;
		private int mSweepAngle;
		private int mPadding;
		private int mCircleColor;
		private int mArcColor;
		private boolean mDrawFrame;
		
		public ArcShape() {
			mRect = new RectF();
		}
		
		@Override
		protected void onResize(float width, float height) {
			// Padding is taken off all four sides: a 120-pixel square with padding 10 gives the
			// rectangle (10,10,110,110).
			mRect.set(mPadding, mPadding, width - mPadding, height-mPadding);
		}
		
		@Override
		public void draw(Canvas canvas, Paint paint) {
			if (mDrawFrame) {
				paint.setColor(mCircleColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(0);
				// A stroke width of 0 draws a hairline; because the rectangle is square, half its
				// width is the radius.
				canvas.drawCircle(mRect.centerX(), mRect.centerY(), mRect.width()/2, paint);
			}

			paint.setColor(mArcColor);
			paint.setStyle(Paint.Style.FILL);
			// useCenter true draws a filled wedge.
			canvas.drawArc(mRect, mStart, mSweepAngle, true, paint);
		}
		
		public void setProgress(float fraction) {
			// Clamps the fraction to 0..1 and truncates to whole degrees: 0.25 gives 90, 1.5 gives
			// 360 and 0.999 gives 359.
			mSweepAngle = (int)(360 * Math.max(0, Math.min(1, fraction)));
		}
		
		public void setPadding(int padding) {
			mPadding = padding;
		}
		
		public void setArcColor(int arcColor) {
			mArcColor = arcColor;
		}
		
		public void setCircleColor(int circleColor) {
			mCircleColor = circleColor;
		}
		
		public void setStart(int start) {
			mStart = start;
		}
		
		public void setDrawFrame(boolean drawFrame) {
			mDrawFrame = drawFrame;
		}
	}
}
