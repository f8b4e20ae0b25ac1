/*
 * Chooses a location implementation. Outside mock mode it asks Google Play services for its status
 * and builds a GoogleServicesLocationProvider only on SUCCESS. Every other status is logged and
 * the code falls back to the LocationManager-based LocationProvider. In mock mode it always
 * returns that fallback with the mock flag set.
 */
package org.tellevik.framework.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import travel.opas.client.util.Log;

public class LocationProviderFactory {

	private static final String LOG_TAG = LocationProviderFactory.class.getSimpleName();
			
	public static ILocationProvider getLocationProvider(Context context, boolean mockMode) {
		ILocationProvider provider = null;
		// The status is queried even in mock mode, but the switch below ignores it there.
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (!mockMode) {
			// the Google Play services status matters only outside of the mock mode
			switch (available) {
			case ConnectionResult.CANCELED:
				Log.w(LOG_TAG, "Connection cancelled");
				break;
			case ConnectionResult.DEVELOPER_ERROR:
				Log.w(LOG_TAG, "Can't connect: developer error.");
				break;
			case ConnectionResult.INTERNAL_ERROR:
				Log.w(LOG_TAG, "Internal error while connecting to the service");
				break;
			case ConnectionResult.INTERRUPTED:
				Log.w(LOG_TAG, "Interrupted while connecting to service");
				break;
			case ConnectionResult.SERVICE_DISABLED:
				Log.w(LOG_TAG, "The installed version of Google Play services has been disabled on this device.");
				break;
			case ConnectionResult.SERVICE_INVALID:
				Log.w(LOG_TAG, "The version of the Google Play services installed on this device is not authentic.");
				break;
			case ConnectionResult.SERVICE_MISSING:
				Log.w(LOG_TAG, "Google Play services is missing on this device.");
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				Log.w(LOG_TAG, "The installed version of Google Play services is out of date.");
				break;
			case ConnectionResult.TIMEOUT:
				Log.w(LOG_TAG, "Timed out connecting to service");
				break;
			case ConnectionResult.API_UNAVAILABLE:
				Log.w(LOG_TAG, "This API Is not available");
				break;
			case ConnectionResult.SUCCESS:
				provider = new GoogleServicesLocationProvider(context);
				break;
			default:
				// Unlisted status codes are logged as errors and still lead to the fallback below.
				Log.e(LOG_TAG, "Unknown google play service status, %d", available);
			}
		}
		// Reached on any non-SUCCESS status or in mock mode.
		if (provider == null) {
			provider = new LocationProvider(context, mockMode);
		}
		return provider;
	}
}
