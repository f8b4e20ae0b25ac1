/*
 * Feeds fake positions to a test location provider on behalf of a subclass whose run() works out
 * each position. The subclass publishes a position with updateLocation and reposts itself with
 * scheduleNextUpdate on the shared handler. It calls onLastPoint when the route is done. The flag
 * set by stop() and cleared by reset() turns both publishing and reposting into no-ops, so a run
 * already queued or executing neither publishes nor reposts after stop.
 */
package org.tellevik.framework.location.mock;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import travel.opas.client.util.Log;

/**
 * Base class for mock location generator
 */
public abstract class AMockLocationRunnable implements Runnable {
	private static final String LOG_TAG = AMockLocationRunnable.class.getSimpleName();

	private final Handler mHandler;
	private final LocationManager mLocationManager;
	private final String mProviderTag;
	private final Context mContext;
	/**
	 * Written by the service through stop() and read inside run() on the handler's thread.
	 */
	private boolean mIsStopped;
	private final boolean mStopServiceAtTheEnd;

	public AMockLocationRunnable(Context context, Handler handler, String providerString, boolean stopServiceAtTheEnd) {
		mContext = context;
		mHandler = handler;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mProviderTag = providerString;
		mStopServiceAtTheEnd = stopServiceAtTheEnd;
	}

	public void reset() {
		mIsStopped = false;
	}

	public void stop() {
		mIsStopped = true;
	}

	protected void updateLocation(double latitude, double longitude) {
		if (mIsStopped) {
			return;
		}
		Location mockLocation = new Location(mProviderTag);
		mockLocation.setLatitude(latitude);
		mockLocation.setLongitude(longitude);
		mockLocation.setTime(System.currentTimeMillis());
		// Android measures accuracy in meters, so every fix reports a radius of one meter.
		mockLocation.setAccuracy(1.0f);
		try {
			// Reflection fills in the remaining fields of a complete fix when the method exists,
			// and any failure is swallowed; an incomplete fix that the manager rejects ends up in
			// the IllegalArgumentException branch below.
			Location.class.getMethod("makeComplete").invoke(mockLocation);
		}
		catch (Exception e1) {
			// makeComplete may be unavailable; ignore
		}

		try {
			mLocationManager.setTestProviderLocation(mProviderTag, mockLocation);
		}
		catch (SecurityException e) {
			Log.e(LOG_TAG, "Security violation", e);
		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Illegal argument", e);
		}
	}

	protected void scheduleNextUpdate(long timeout) {
		if (mIsStopped) {
			return;
		}
		// Reposting this same object is what keeps the update loop going.
		mHandler.postDelayed(this, timeout);
	}

	protected void onLastPoint() {
		if (mStopServiceAtTheEnd) {
			// Stopping the service runs its onDestroy, which stops this runnable and removes it
			// from the handler.
			MockLocationService.stopService(mContext);
		}
	}
}
