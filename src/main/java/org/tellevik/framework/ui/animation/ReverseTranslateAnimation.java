/*
 * Translate animation that can reverse direction mid-run by shifting its start time and mirroring
 * progress in applyTransformation while mReverse is set.
 */
package org.tellevik.framework.ui.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * Translate animation with a possibility of reversing in mind
 * @see ReverseAnimationSet
 */
public class ReverseTranslateAnimation extends TranslateAnimation implements IReversedAnimation {

	private boolean mReverse;

	public ReverseTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, boolean reverse) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		mReverse = reverse;
	}

	@Override
	public void reverse() {
		long curTime = AnimationUtils.currentAnimationTimeMillis();
		long start = (getStartTime() > 0 ? getStartTime() : curTime);
		long passed = curTime - start;
		long duration = getDuration();
		long toPass = duration - passed;
		
		// Toggling after the timing math changes nothing, since that math never reads mReverse.
		mReverse = !mReverse;
		setStartTime(curTime - toPass);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For progress in 0..1, abs(t - 1) equals 1 - t, so the translation runs from toDelta back
		// to fromDelta.
		interpolatedTime = mReverse ? Math.abs(interpolatedTime - 1) : interpolatedTime;
		super.applyTransformation(interpolatedTime, t);
	}
}
