/*
 * Scale animation whose direction can be flipped while running; reverse() rewinds the start time
 * and applyTransformation mirrors the progress when mReverse is set.
 */
package org.tellevik.framework.ui.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * Scale animation with a possibility of reversing in mind
 * @see ReverseAnimationSet 
 */
public class ReverseScaleAnimation extends ScaleAnimation implements IReversedAnimation {
	private boolean mReverse;

	public ReverseScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotXType, float pivotXValue, int pivotYType,
			float pivotYValue, boolean reverse) {
		super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
		mReverse = reverse;
	}

	@Override
	public void reverse() {
		mReverse = !mReverse;
		long curTime = AnimationUtils.currentAnimationTimeMillis();
		// A start time not above zero counts as now, which moves the start a full duration back.
		long start = (getStartTime() > 0 ? getStartTime() : curTime);
		long passed = curTime - start;
		long duration = getDuration();
		long toPass = duration - passed;

		// Example: duration 300, start 1000, now 1100 gives toPass 200 and new start 900, so
		// progress 2/3 mirrors to the prior 1/3.
		setStartTime(curTime - toPass);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		interpolatedTime = mReverse ? Math.abs(interpolatedTime - 1) : interpolatedTime;
		super.applyTransformation(interpolatedTime, t);
	}

}
