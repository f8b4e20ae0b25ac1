package org.tellevik.framework.ui.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;

/**
 * An implementation of {@link IReversedAnimation} that to provide possibility of
 * animation reverse.
 * Works as a container for animations to be reversed together. May
 * contain only {@link IReversedAnimation} animations.
 * 
 * @see ReverseAlphaAnimation
 * @see ReverseScaleAnimation
 * @see ReverseTranslateAnimation
 */
public class ReverseAnimationSet extends AnimationSet implements IReversedAnimation {
	/**
	 * Mirrors the children that were added so reverse() can reach them. Only IReversedAnimation
	 * instances get in, so the cast below cannot fail.
	 */
	private ArrayList<Animation> mAnimations = new ArrayList<Animation>();

	public ReverseAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public void reverse() {
		// The set keeps no reverse flag of its own; each child flips and shifts its own start
		// time.
		for (Animation anim : mAnimations) {
			((IReversedAnimation) anim).reverse();
		}
	}

	@Override
	public void addAnimation(Animation a) {
		// The check runs before anything is added, so this list and the AnimationSet children
		// never drift apart.
		if (!(a instanceof IReversedAnimation)) {
			throw new IllegalArgumentException("Only IReversedAnimation animations supported");
		}
		mAnimations.add(a);
		super.addAnimation(a);
	}
}
