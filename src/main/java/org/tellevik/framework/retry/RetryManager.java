package org.tellevik.framework.retry;

import java.util.HashMap;
import java.util.Map;

public class RetryManager {

	private IErrorStrategy mErrorStrategy;

	private Map<IRetryHandler, IRetryScheduler> mActiveRetries = new HashMap<>();

	public void setErrorStrategy(IErrorStrategy strategy) {
		mErrorStrategy = strategy;
	}

	/**
	 * Returns false when the strategy yields no scheduler for this error, not even a fallback; the
	 * handler is then not tracked.
	 */
	public boolean retry(IRetryHandler handler, int error) {
		// if strategy is not set, we don't know which scheduler to use
		// therefore, we just throw an exception
		if (mErrorStrategy == null) throw new RuntimeException("Cannot retry - strategy not set");

		boolean scheduled = false;
		IRetryScheduler retryScheduler = mErrorStrategy.getRetryScheduler(error);
		if (retryScheduler != null) {
			// Remembers the scheduler so stopRetry reaches it. A later error for the same handler
			// replaces this record and stops the earlier scheduler's retry of that handler.
			IRetryScheduler previous = mActiveRetries.put(handler, retryScheduler);
			if (previous != null && previous != retryScheduler) previous.stop(handler);
			retryScheduler.schedule(handler);
			scheduled = true;
		}
		return scheduled;
	}

	public void stopRetry(IRetryHandler handler) {
		if (mActiveRetries.containsKey(handler)) {
			IRetryScheduler retryScheduler = mActiveRetries.get(handler);
			retryScheduler.stop(handler);
			mActiveRetries.remove(handler);
		}
	}

	/**
	 * Stops every scheduler in use, including handlers those schedulers got from elsewhere. The
	 * map is kept, so a later stopRetry still reaches them.
	 */
	public void stopAll() {
		for (IRetryScheduler scheduler : mActiveRetries.values()) {
			scheduler.stopAll();
		}
	}

	public void destroy() {
		stopAll();

		mErrorStrategy = null;
	}
}
