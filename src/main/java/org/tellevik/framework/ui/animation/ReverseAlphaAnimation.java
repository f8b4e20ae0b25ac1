/*
 * Scales alpha along a timeline that can be flipped mid-run: reverse() toggles mReverse and moves
 * the start time, and applyTransformation hands the parent mirrored progress while mReverse is
 * set.
 */
package org.tellevik.framework.ui.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Alpha animation support reversing in mind.
 * @see ReverseAnimationSet
 */
public class ReverseAlphaAnimation extends AlphaAnimation implements IReversedAnimation {
	private boolean mReverse;

	public ReverseAlphaAnimation(float from, float to, boolean reverse) {
		super(from, to);
		mReverse = reverse;
	}

	@Override
	public void reverse() {
		mReverse = !mReverse;
		long curTime = AnimationUtils.currentAnimationTimeMillis();
		long start = (getStartTime() > 0 ? getStartTime() : curTime);
		long passed = curTime - start;
		long duration = getDuration();
		long toPass = duration - passed;
		// Placing the start so elapsed time equals the remaining time keeps the visible alpha
		// continuous once the progress is mirrored.
		setStartTime(curTime - toPass);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		interpolatedTime = mReverse ? Math.abs(interpolatedTime - 1) : interpolatedTime;
		super.applyTransformation(interpolatedTime, t);
	}


}
