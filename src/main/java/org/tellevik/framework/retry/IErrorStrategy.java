package org.tellevik.framework.retry;

/**
 * Maps an integer error type to the scheduler that should retry it.
 */
public interface IErrorStrategy {

    /**
     * Returns corresponding and configured retry scheduler for the specified error
     * @param errorType Type of the error.
     * @return IRetryScheduler if the corresponding policy is defined, null otherwise.
     */
	IRetryScheduler getRetryScheduler(int errorType);

}
