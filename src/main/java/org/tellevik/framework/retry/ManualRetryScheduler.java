package org.tellevik.framework.retry;

import java.util.HashSet;
import java.util.Set;

/**
 * Manual retry scheduler, which requires user interaction (e.g. press of the button) to retry the operation.
 * Useful when there is user interaction present - simply wire-up user button and call {@link #retry()} when user clicks the button,
 * and operations will be retried.
 */
public class ManualRetryScheduler implements IRetryScheduler {

	/**
	 * A set, so scheduling the same handler twice still retries it once per retry call.
	 */
	private Set<IRetryHandler> mRetryHandlers = new HashSet<>();

	/**
	 * Handlers stay registered after retrying. A handler must not call stop here from inside
	 * retry, as removing during the loop throws ConcurrentModificationException.
	 */
	public void retry() {
		for (IRetryHandler handler : mRetryHandlers) {
			handler.retry();
		}
	}

	@Override
	public void schedule(IRetryHandler operation) {
		mRetryHandlers.add(operation);
	}

	@Override
	public void stop(IRetryHandler operation) {
		mRetryHandlers.remove(operation);
	}

	@Override
	public void stopAll() {
		mRetryHandlers.clear();
	}

	/**
	 * Holds no system resources, so there is nothing to release.
	 */
	@Override
	public void destroy() {
		
	}
}
