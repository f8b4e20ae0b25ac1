package org.tellevik.framework.retry;

/**
 * Classes, which want to be retried by {@link IRetryScheduler}, must implement this interface.
 * Typical example is retrying whole operation, i.e. repeat it in case of failure.
 *
 * @see IRetryScheduler
 */
public interface IRetryHandler {

	/**
	 * Called by the scheduler, possibly repeatedly, each time a retry is due.
	 */
	void retry();

}
