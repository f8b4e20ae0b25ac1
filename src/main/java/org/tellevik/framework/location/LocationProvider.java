/*
 * Supplies location fixes to one ILocationChangeListener by registering internal listeners with
 * the platform LocationManager, either on the GPS and network providers or, in mock mode, on one
 * named mock provider. start picks one of four paths: reuse a recent cached fix, post an error
 * when location services are off, register for continuous updates, or register for a single update
 * guarded by a timeout posted on a Handler. Incoming fixes pass through updateLocation, which
 * keeps the best one in mLastLocation, forwards it, stores it through LastKnownLocationHelper and,
 * in single-update mode, deactivates. A non-null mListener is the active state; deactivate clears
 * it, unregisters the listeners and cancels the pending error callback.
 */
package org.tellevik.framework.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;

/**
 * Location provider based on the platform LocationManager (GPS, network or mock provider)
 */
public class LocationProvider implements ILocationProvider {
	private static final String LOG_TAG = LocationProvider.class.getSimpleName();
	
	/**
	 * Used for permission checks and for storing fixes; destroy sets it to null, after which
	 * onNewLocation stops storing.
	 */
	private Context mContext;
	
	private final boolean mMockMode;
	
	private final LocationManager mLocationManager;
	/**
	 * Each internal listener holds a back reference to this provider until deactivate destroys it,
	 * so callbacks that arrive late are ignored.
	 */
	private InternalLocationListener mGpsLocationListener;
	private InternalLocationListener mNetworkLocationListener;
	private InternalLocationListener mMockLocationListener;
	
	/**
	 * Non-null means active: both activate paths refuse to run while it is set, and deactivate
	 * returns early while it is null.
	 */
	private ILocationChangeListener mListener;

	private boolean mUpdateOnce;
	
	/**
	 * Created anew by each start and bound to the calling thread's Looper, so start must run on a
	 * thread that has one; deactivate sets it to null.
	 */
	private Handler mHandler;
    private ErrorRunnable mErrorRunnable;
	/**
	 * Best fix accepted so far and the reference for isBetterLocation; deactivate does not clear
	 * it, so it carries over into later requests.
	 */
	private Location mLastLocation;
	
	public static boolean isLocationAvailable(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
		// Only checks that a provider is enabled, not that location permission is granted.
		return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public LocationProvider(Context context) {
		this(context, false);
	}
	
	public LocationProvider(Context context, boolean mockMode) {
		mContext = context;
		mMockMode = mockMode;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
	}
	
	/**
	 * Delivers the last known location to the listener
	 */
    private Runnable mLastKnownRunnable = new Runnable() {
		
		@Override
		public void run() {
            // Runs on the handler after start returns, and re-queries the last known fix at that
            // moment, which can be null; in single-update mode start sets mListener before
            // returning so that this delivery reaches the caller.
            if (mListener != null) {
                Location lastKnownLocation = getLastKnownLocation();
                mListener.onLocationChanged(lastKnownLocation);
            }
            if (mUpdateOnce) deactivate();
		}
	};
	
	
	@Override
	public boolean start(LocationProviderRequest req, ILocationChangeListener locationListener) {
		// Only exactly one update selects single-update mode; any other value, including 0, means
		// continuous updates.
		mUpdateOnce = (req.getNumUpdates() == 1);
		mHandler = new Handler();
        // The default period of 0 skips the reuse of cached fixes.
        long maxDeliveryTime = req.getLastLocationExpirePeriod();
        if (maxDeliveryTime > 0) {
            Location lastKnownLocation = getLastKnownLocation();
            // Compares wall-clock time with the fix time; with a 60000 ms period, a fix taken 30 s
            // ago is reused, and in single-update mode no provider is registered.
            if (lastKnownLocation != null && (System.currentTimeMillis() - lastKnownLocation.getTime()) < maxDeliveryTime) {
                 Log.d(LOG_TAG, "Last known location is used instead of the new identification");
                mHandler.post(mLastKnownRunnable);
                // In continuous mode the cached fix is posted and providers are still registered
                // below.
                if (mUpdateOnce) {
                    mListener = locationListener;
                    return true;
                }
            }
        }
		if (!LocationUtils.isLocationServiceAvailable(mContext)) {
            if (mErrorRunnable != null) {
                mHandler.removeCallbacks(mErrorRunnable);
            }
			// Error code 0 carries the best known fix so the caller can fall back on it; mListener
			// is set only so that ErrorRunnable can reach it, and ErrorRunnable then deactivates,
			// while start already returns false.
			mErrorRunnable = new ErrorRunnable(new LocationError(0, getLastKnownLocation()));
			mListener = locationListener;
			mHandler.post(mErrorRunnable);
			return false;
		} else {
			if (!mUpdateOnce) {
				return activate(locationListener, req.getUpdateTime(), req.getUpdateDistance());
			} else {
				return activateOnce(locationListener, req.getUpdateTime(), req.getUpdateDistance(), req.getTimeOut());
			}
		}
	}

	@Override
	public void stop() {
		deactivate();
	}
	
	@Override
	public void destroy() {
		deactivate();
		mContext = null;
	}
	
	@Override
	public boolean isActive() {
		return mListener != null;
	}
	
	/**
	 * Fails if already active; otherwise it succeeds when at least one of GPS or network
	 * registers. "updateTime" is the minimum interval between updates.
	 */
	private boolean activate(ILocationChangeListener listener, long updateTime, float minDistance) {
		if (mListener != null) {
			Log.e(LOG_TAG, "Try to activate already activated location provider");
			return false;
		}
		// Each provider is tried on its own: a missing provider or permission throws
		// IllegalArgumentException or SecurityException, which is caught so that the other
		// provider can still register.
		if (!mMockMode) {
			boolean gpsActivated = false;
			boolean networkActivated = false;
			mGpsLocationListener = new InternalLocationListener(this);
	        mNetworkLocationListener = new InternalLocationListener(this);
	        try {
	            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateTime, minDistance, mGpsLocationListener);
	            gpsActivated = true;
	        } catch (IllegalArgumentException | SecurityException e) {
	        	Log.w(LOG_TAG, "GPS provider is not found");
	        }
	        try {
	            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateTime, minDistance, mNetworkLocationListener);
	            networkActivated = true;
	        } catch (IllegalArgumentException | SecurityException e) {
	        	Log.w(LOG_TAG, "Network provider is not found");
	        }
	        // With neither provider registered the provider stays inactive and false is returned.
	        if (!gpsActivated && !networkActivated) {
	        	mListener = null;
	        } else {
	        	mListener = listener;
	        }
		} else {
			try {
				mMockLocationListener = new InternalLocationListener(this);
				// A zero interval and distance pass every mock fix through, and updateLocation
				// accepts each of them.
				mLocationManager.requestLocationUpdates("travel_opas_client_mock_location_provider", 0L, 0.0F, mMockLocationListener);
				mListener = listener;
				Log.d(LOG_TAG, "Location provider is activated");
			} catch (IllegalArgumentException | SecurityException e) {
	        	Log.w(LOG_TAG, "Mock provider is not found");
			}
		}
		return mListener != null;
	}
	
	/**
	 * Schedules an error with code 1 after maxTime ms, then activates; the default request gives
	 * 5000 ms. A fix accepted first reaches deactivate through updateLocation, which cancels the
	 * timeout. The error carries the fix known now, not the one known when the timeout fires.
	 */
	private boolean activateOnce(ILocationChangeListener locationListener, long updateTime, float minDistance, long maxTime) {
		if (mListener != null) {
			Log.e(LOG_TAG, "Try to activate already activated location provider");
			return false;
		}
		if (mErrorRunnable != null) {
            mHandler.removeCallbacks(mErrorRunnable);
		}
        mErrorRunnable = new ErrorRunnable(new LocationError(1, getLastKnownLocation()));
        // A maxTime of 0 or less sets no timeout, so the request waits until a fix arrives or stop
        // is called.
        if (maxTime > 0) {
        	Log.w(LOG_TAG, "Location error timeout (" + maxTime + ")");
            mHandler.postDelayed(mErrorRunnable, maxTime);
        }
        // If neither provider registers, the scheduled timeout is withdrawn so that no error
        // reaches the caller later.
        if (!activate(locationListener, updateTime, minDistance)) {
        	mHandler.removeCallbacks(mErrorRunnable);
        	mHandler = null;
        	return false;
        }
        return true;
	}

	/**
	 * A second call only logs. Updates are removed and internal listeners unbound only while
	 * permission is granted; otherwise the fields are just dropped. Each call sits in its own try
	 * block so that one failure does not skip the rest.
	 */
	private void deactivate() {
		if (mListener == null) {
			Log.w(LOG_TAG, "Deactivation of already deactivated provider");
			return;
		}
		boolean locationPermissionGranted = PermissionsUtils.isLocationPermissionGranted(mContext);
		if (!mMockMode) {
			if (mGpsLocationListener != null) {
				if (locationPermissionGranted) {
					try {
						mLocationManager.removeUpdates(mGpsLocationListener);
					} catch (Exception e) {
						Log.w(LOG_TAG, "deactivate: exception 1: ", e);
					};
					try {
						mGpsLocationListener.destroy();
					} catch (Exception e) {
						Log.w(LOG_TAG, "deactivate: exception 2: ", e);
					}
				}
				mGpsLocationListener = null;
			}
			if (mNetworkLocationListener != null) {
				if (locationPermissionGranted) {
					try {
						mLocationManager.removeUpdates(mNetworkLocationListener);
					} catch (Exception e) {
						Log.w(LOG_TAG, "deactivate: exception 3: ", e);
					};
					try {
						mNetworkLocationListener.destroy();
					} catch (Exception e) {
						Log.w(LOG_TAG, "deactivate: exception 4: ", e);
					}
				}
				mNetworkLocationListener = null;
			}
		} else {
			if (locationPermissionGranted) {
				try {
					mLocationManager.removeUpdates(mMockLocationListener);
				} catch (Exception e) {
					Log.w(LOG_TAG, "deactivate: exception 5: ", e);
				};
				try {
					mMockLocationListener.destroy();
				} catch (Exception e) {
					Log.w(LOG_TAG, "deactivate: exception 6: ", e);
				}
			}
			mMockLocationListener = null;
		}
		mListener = null;
		// Cancels a pending single-update timeout; because the handler is dropped here, every
		// start creates a new one.
		if (mHandler != null) {
			mHandler.removeCallbacks(mErrorRunnable);
			mHandler = null;
		}
		Log.d(LOG_TAG, "Location provider is deactivated");
	}

	/**
	 * This is implementation of GPS/Network location providers best location identification.
	 * For mock provider every new notification has a priority
	 */
	private void updateLocation(Location location) {
        // A rejected fix is dropped silently and does not end a single-update request.
        if (mMockMode || isBetterLocation(location, mLastLocation)) {
            mLastLocation = location;
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }
            onNewLocation(location);
            // Runs after the listener has been notified and the fix stored, so single-update mode
            // ends on the first accepted fix.
            if (mUpdateOnce) deactivate();
        }
	}
	
	private void onNewLocation(Location location) {
		if (mContext != null) {
			LastKnownLocationHelper.getInstance(mContext).setLastKnownLocation(location);
		}
	}
	
	/**
	 * Check if information from new location should replace information from current location
	 */
	private boolean isBetterLocation(Location newLocation, Location currentLocation) {
		if (currentLocation == null) return true;

	    // Delta in ms: a fix more than two minutes newer always wins and one more than two minutes
	    // older always loses, whatever the accuracy.
	    long timeDelta = newLocation.getTime() - currentLocation.getTime();
	    boolean isMuchNewer = timeDelta > 120000; // 2 min.
	    boolean isMuchOlder = timeDelta < -120000;
	    boolean isNewer = timeDelta > 0;
	    // Check other params
	    if (isMuchNewer) {
	        return true;
	    } else if (isMuchOlder) {
	        return false;
	    }
	    // Accuracy is a radius, so larger is worse, and the float difference is truncated toward
	    // zero. Example: a new fix 10 s newer at 250 m from a different provider, against 20 m:
	    // delta 230, so it is neither more accurate nor within 200 m, and it is rejected. An
	    // identical duplicate fix gives delta 0 and no time gain, so it is rejected too.
	    int delta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
	    boolean lessAccurate = delta > 0;
	    boolean moreAccurate = delta < 0;
	    boolean muchLessAccurate = delta > 200;
	    boolean sameProvider = isSameProvider(newLocation.getProvider(), currentLocation.getProvider());
	    // Accept different readings depending on accuracy
	    if (moreAccurate) {
	        return true;
	    } else if (isNewer && !lessAccurate) {
	        return true;
	    } else if (isNewer && !muchLessAccurate && sameProvider) {
	        return true;
	    }
	    return false;
	}
	
	private boolean isSameProvider(String provider1, String provider2) {
	    // Null-safe equality; two fixes with null providers count as the same provider.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	@Override
	public Location getLastKnownLocation() {
		Location result = mLastLocation;
		if (!mMockMode && PermissionsUtils.isLocationPermissionGranted(mContext)) {
			Location gpsLocationResult = null;
			try {
				gpsLocationResult = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (IllegalArgumentException | SecurityException e) {
				// we don't need to log anything.
			}
			if (gpsLocationResult != null && isBetterLocation(gpsLocationResult, result)) {
				result = gpsLocationResult;
			}
			Location netLocationResult = null;
			try {
				netLocationResult = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (IllegalArgumentException | SecurityException e) {
				// we don't need to log anything.
			}
			if (netLocationResult != null && isBetterLocation(netLocationResult, result)) {
				result = netLocationResult;
			}
		}		
		return result;
	}
	
	/**
	 * Static, so it reaches the provider only through mLocationSource, which destroy clears to cut
	 * off further updates.
	 */
	private static class InternalLocationListener implements LocationListener {
		private LocationProvider mLocationSource;
		
		InternalLocationListener(LocationProvider locationSource) {
			mLocationSource = locationSource;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if(mLocationSource != null) {
				mLocationSource.updateLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
			
		@Override
		public void onProviderEnabled(String provider) {
			Log.i(LOG_TAG, provider + " provider has been enabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(LOG_TAG, provider + " provider has been disabled");
		}
		
		public void destroy() {
			mLocationSource = null;
		}
	}
	
    private class ErrorRunnable implements Runnable {

        private LocationError mError;

        ErrorRunnable(LocationError error) {
            mError = error;
        }

        /**
         * Runs once, either from the timeout or from the service-unavailable post; it reports the
         * error and then ends the request through deactivate.
         */
        @Override
        public void run() {
        	Log.w(LOG_TAG, "Location error triggered " + mError.toString());
            if (mListener != null) {
                mListener.onLocationError(mError);
            }
            mErrorRunnable = null;
            deactivate();
        }
    }
}
