package org.tellevik.framework.retry;

/**
 * Class, which implements this interface, is responsible for retrying operations which implement {@link IRetryHandler}
 * according to the policy defined by the implementation.
 */
public interface IRetryScheduler {

	/**
	 * Schedules the specified operation to be retried according to the policy implemented by this scheduler.
	 */
	void schedule(IRetryHandler operation);

	/**
	 * Stops the operation if scheduled.
	 */
	void stop(IRetryHandler operation);

	/**
	 * Stops all the operations if scheduled.
	 */
	void stopAll();

	/**
	 * Destroys this scheduler - stops all operations and releases internally acquired resources before being disposed.
	 */
	void destroy();

}
