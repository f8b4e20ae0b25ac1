package org.tellevik.framework.retry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Network retry scheduler, which schedules repetition of the operation based on change in
 * network connectivity - i.e. when network connection is offline and online again.
 */
public class NetworkRetryScheduler implements IRetryScheduler {

	/** Context used for the receiver registration and connectivity checks */
	private final Context mContext;

	/** Set of active handlers */
	private Set<IRetryHandler> mRetryHandlers = new HashSet<>();

	/** Broadcast listener on network connectivity changes */
	private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity broadcasts also arrive when the network drops; handlers retry only
			// while a network is connected, and stay registered for the next change.
			if (isNetworkOn()) { // only when coming online, retry
				for (IRetryHandler handler : mRetryHandlers) {
					handler.retry();
				}
			}
		}
	};

	/**
	 * The receiver is registered at once and holds this scheduler, so destroy must be called to
	 * unregister it.
	 */
	public NetworkRetryScheduler(Context context) {
		mContext = context;
		mContext.registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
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

	@Override
	public void destroy() {
		// Only unregisters; handlers stay in the set. A second call throws
		// IllegalArgumentException, because the receiver is no longer registered.
		mContext.unregisterReceiver(mNetworkBroadcastReceiver);
	}

	private boolean isNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

}
