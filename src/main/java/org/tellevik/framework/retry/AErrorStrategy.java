/*
 * Maps integer error types to retry schedulers, with one fallback scheduler for types that have no
 * entry. Subclasses fill the map through the protected add methods, and destroy clears both before
 * calling onDestroy.
 */
package org.tellevik.framework.retry;

import java.util.HashMap;
import java.util.Map;

public abstract class AErrorStrategy implements IErrorStrategy {

    private Map<Integer, IRetryScheduler> mStrategiesMap = new HashMap<>();
    private IRetryScheduler mFallbackStrategy;

    @Override
    public IRetryScheduler getRetryScheduler(int errorType) {
        IRetryScheduler strategy = mStrategiesMap.get(errorType);
        return strategy != null ? strategy : mFallbackStrategy;
    }

    public final void destroy() {
        mStrategiesMap.clear();
        mFallbackStrategy = null;
        onDestroy();
    }

    protected abstract void onDestroy();

    protected void addRetryStrategy(IRetryScheduler scheduler, int errorType) {
        // A second call for the same error type replaces the earlier scheduler.
        mStrategiesMap.put(errorType, scheduler);
    }

    protected void addFallbackStrategy(IRetryScheduler scheduler) {
        mFallbackStrategy = scheduler;
    }

}
