/*
 * Runs retries on an Android Handler after a delay that subclasses compute per operation. One
 * runnable is kept per operation, so a later schedule, stop or stopAll can find and cancel its
 * pending post.
 */
package org.tellevik.framework.retry;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public abstract class ATimedRetryScheduler extends Handler implements IRetryScheduler {

	private static final String LOG_TAG = ATimedRetryScheduler.class.getSimpleName();

	private Map<IRetryHandler, RetryRunnable> mRetryRunnables = new HashMap<>();

	@Override
	public void schedule(IRetryHandler operation) {
		RetryRunnable runnable;
		// Rescheduling reuses the existing runnable and cancels its pending post first, so an
		// operation has at most one retry queued. computeRetryTimeout is still called each time,
		// letting a stateful subclass advance its delay.
		if (mRetryRunnables.containsKey(operation)) {
			runnable = mRetryRunnables.get(operation);
			removeCallbacks(runnable);
		} else runnable = new RetryRunnable(operation);

		mRetryRunnables.put(operation, runnable);

		postDelayed(runnable, computeRetryTimeout(operation));
	}

	@Override
	public void stop(IRetryHandler operation) {
		if (mRetryRunnables.containsKey(operation)) {
			RetryRunnable runnable = mRetryRunnables.get(operation);
			removeCallbacks(runnable);
			mRetryRunnables.remove(operation);
		}
	}

	@Override
	public void stopAll() {
		for (RetryRunnable runnable : mRetryRunnables.values()) {
			removeCallbacks(runnable);
		}
		mRetryRunnables.clear();
	}

	@Override
	public void destroy() {
		stopAll();
	}

	protected abstract int computeRetryTimeout(IRetryHandler operation);

	private class RetryRunnable implements Runnable {

		private IRetryHandler mHandler;

		RetryRunnable(IRetryHandler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			// The map entry stays after running, so the next schedule reuses this runnable.
			mHandler.retry();
		}
	}
}
