/*
 * Supplies growing delays to ATimedRetryScheduler, remembering the last delay per operation so
 * each schedule call multiplies it up to a cap. Stopping an operation forgets its delay, so its
 * next schedule starts again from the initial timeout.
 */
package org.tellevik.framework.retry;

import java.util.HashMap;
import java.util.Map;

/**
 * Retry scheduler, which schedules next retry executions in increasing time intervals.
 *
 * @see ATimedRetryScheduler
 */
public class ExponentialRetryScheduler extends ATimedRetryScheduler {

	private final int mInitialTimeout;
	private final int mMultiplier;
	private final int mMaxTimeout;

	private Map<IRetryHandler, Integer> mLastRetryMap = new HashMap<>();

	public ExponentialRetryScheduler(int initialTimeout, int multiplier, int maxTimeout) {
		mInitialTimeout = initialTimeout;
		mMultiplier = multiplier;
		mMaxTimeout = maxTimeout;
	}

	@Override
	public void stop(IRetryHandler operation) {
		super.stop(operation);

		if (mLastRetryMap.containsKey(operation)) {
			mLastRetryMap.remove(operation);
		}
	}

	@Override
	public void stopAll() {
		super.stopAll();

		mLastRetryMap.clear();
	}

	@Override
	public void destroy() {
		super.destroy();

		mLastRetryMap.clear();
	}

	@Override
	protected int computeRetryTimeout(IRetryHandler operation) {
		int lastRetryTimeout;
		if (mLastRetryMap.containsKey(operation)) {
			lastRetryTimeout = mLastRetryMap.get(operation);
		} else {
			lastRetryTimeout = 0; // init
		}

		int nextRetryTimeout;
		// With initial 1000, multiplier 2 and max 5000, successive calls give 1000, 2000, 4000,
		// then 8000 capped to 5000, and 5000 from then on. A stored 0 counts as no earlier delay.
		if (lastRetryTimeout == 0) {
			nextRetryTimeout = mInitialTimeout;
		} else if (lastRetryTimeout < mMaxTimeout) {
			nextRetryTimeout = lastRetryTimeout * mMultiplier;
			if (nextRetryTimeout > mMaxTimeout) {
				nextRetryTimeout = mMaxTimeout;
			}
		} else {
			nextRetryTimeout = lastRetryTimeout;
		}

		// Storing the result is what makes the next call for this operation grow.
		mLastRetryMap.put(operation, nextRetryTimeout);
		return nextRetryTimeout;
	}
}
