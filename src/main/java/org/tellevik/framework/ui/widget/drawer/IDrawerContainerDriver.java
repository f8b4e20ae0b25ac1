package org.tellevik.framework.ui.widget.drawer;

/**
 * Drives containers by touch. A release policy of 0 snaps to the nearer edge; nonzero follows the
 * last drag direction.
 */
public interface IDrawerContainerDriver {

	/**
	 * Add a container reference
	 */
	void addContainer(IDrawerContainer container);

	/**
	 * Remove a container reference
	 */
	void removeContainer(IDrawerContainer container);

	/**
	 * Synchronize internal container state with the parameters of this one e.g. non-manual policy values etc.
	 */
	void syncContainer(IDrawerContainer newContainer);

	/**
	 * @return value as an release policy.
	 */
	int getReleasePolicy();

	/**
	 * Enables the touch recognition.
	 */
	void enableDetector();

	/**
	 * Disables the touch recognition.
	 */
	void disableDetector();
}
