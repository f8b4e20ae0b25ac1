package org.tellevik.framework.ui.animation;

/**
 * Interface for animation to reverse animation in mind
 * Allows reverse animation based on it's current state.
 */
public interface IReversedAnimation {
	/**
	 * Reverse animation in mind
	 */
	void reverse();

}
