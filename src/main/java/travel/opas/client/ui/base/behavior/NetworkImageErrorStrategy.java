/*
 * Combines two retry schedulers into one error strategy for network image loads: an
 * exponential-backoff scheduler registered with a count of 6 and a network-availability scheduler
 * registered with a count of 1. onDestroy releases both.
 */
package travel.opas.client.ui.base.behavior;

import android.content.Context;

import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.retry.ExponentialRetryScheduler;
import org.tellevik.framework.retry.IRetryScheduler;
import org.tellevik.framework.retry.NetworkRetryScheduler;

public class NetworkImageErrorStrategy extends AErrorStrategy {
    private final IRetryScheduler mConnectionTimeoutStrategy;
    private final IRetryScheduler mNoNetworkStrategy;

    public NetworkImageErrorStrategy(Context context) {
        // we will retry error 6 times with initial 500 ms delay and exponential backoff
        mConnectionTimeoutStrategy = new ExponentialRetryScheduler(500, 2, 10000);
        mNoNetworkStrategy = new NetworkRetryScheduler(context);

        addRetryStrategy(mConnectionTimeoutStrategy, 6);
        addRetryStrategy(mNoNetworkStrategy, 1);
    }

    @Override
    protected void onDestroy() {
        mNoNetworkStrategy.destroy();
        mConnectionTimeoutStrategy.destroy();
    }
}
