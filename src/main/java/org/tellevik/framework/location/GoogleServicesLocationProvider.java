/*
 * Delivers fused location fixes through a GoogleApiClient, turning each LocationProviderRequest
 * into a LocationRequest. If the client is already connected, start requests updates at once;
 * otherwise it stores the request in fields and connects, and onConnected replays it. Before
 * requesting, a recent enough last-known fix may be posted on the handler, while timeout and error
 * runnables report failures through notifyOnError. Each fix is also saved to
 * LastKnownLocationHelper, and in single-update mode the first delivery or timeout calls stop,
 * which disconnects the client and clears the listener and the pending request.
 */
package org.tellevik.framework.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.util.Log;

/**
 * Location provider implementation which use Google play  location api
 */

class GoogleServicesLocationProvider implements ILocationProvider,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String LOG_TAG = "GoogleServicesLocationProvider";
    private GoogleApiClient mLocationClient;

    private ILocationChangeListener mLocationChangeListener;
    private LocationRequest mLocationRequest;
    private long mRequestTimeOut;
    private Context mContext;
    private boolean mUpdateOnce;
    private long mLastKnownExpirePeriod;
    /**
     * Created on the constructing thread, so every posted runnable runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the error report still waiting to run, so that a newer one can cancel and replace it.
     */
    private ErrorRunnable mErrorRunnable;

    /**
     * Reads the last fix when it runs rather than when it is posted, so it can deliver null if the
     * client has disconnected by then.
     */
    private Runnable mLastKnownRunnable = new Runnable() {
        @Override
        public void run() {
            onLocationChanged(getLastKnownLocation());
            if (mUpdateOnce) {
                stop();
            }
        }
    };

    /**
     * Reports error code 1 together with whatever last fix the client can still give.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "Location get time-out.");
            LocationError error = new LocationError(1, getLastKnownLocation());
            notifyOnError(error);
            if (mUpdateOnce) {
                stop();
            }
        }
    };

    GoogleServicesLocationProvider(Context context) {
        this.mContext = context;
        mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public boolean start(LocationProviderRequest request, ILocationChangeListener listener) {
        mLocationChangeListener = listener;

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setNumUpdates(request.getNumUpdates());
        locationRequest.setInterval(request.getUpdateTime());
        locationRequest.setSmallestDisplacement(request.getUpdateDistance());
        // Balanced power is used only when the request hints priority 1 and the network provider
        // is available; any other case falls back to high accuracy.
        boolean supportLowPower = (request.getPriority() == 1) //Balanced power mode hint
                && LocationUtils.isNetworkLocationProviderAvailable(mContext);
        int priority = supportLowPower ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY;
        locationRequest.setPriority(priority);


        // A request for exactly one update switches on single-update mode, which makes the next
        // delivery, timeout or error end the session.
        mUpdateOnce = request.getNumUpdates() == 1;

        if (mLocationClient.isConnected()) {
            requestLocationUpdates(locationRequest, request.getTimeOut(), request.getLastLocationExpirePeriod());
        } else if (mLocationClient.isConnecting()) {
            Log.d(LOG_TAG, "location client is still connecting. postpone the location request");
            mLocationRequest = locationRequest;
            mRequestTimeOut = request.getTimeOut();
            mLastKnownExpirePeriod = request.getLastLocationExpirePeriod();
        } else {
            Log.d(LOG_TAG, "Location client is not connected, connect");
            mLocationRequest = locationRequest;
            mRequestTimeOut = request.getTimeOut();
            mLastKnownExpirePeriod = request.getLastLocationExpirePeriod();
            mLocationClient.connect();
        }

        // Always returns true, because failures are reported later through the listener.
        return true;
    }

    @Override
    public void stop() {
        if (mLocationClient != null) {
            // Disconnecting also ends any active update request on the client.
            mLocationClient.disconnect();
        }
        mLocationChangeListener = null;
        mLocationRequest = null;
        mRequestTimeOut = 0;
        mLastKnownExpirePeriod = 0;
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    // TODO: it's possible during connection process that client is connecting and listener is set
    public boolean isActive() {
        // Activity is judged only by whether a listener is set.
        return mLocationChangeListener != null;
    }

    @Override
    public Location getLastKnownLocation() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            try {
                // A SecurityException here means location permission is missing, and null is
                // returned in that case.
                return LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "getLastKnownLocation failed: ", e);
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mUpdateOnce) {
            // log location
            Log.d(LOG_TAG, "Once update location obtained " + location);
        }
        if (mContext != null) {
            // The fix is stored even when no listener is set; the helper ignores a null location.
            LastKnownLocationHelper.getInstance(mContext).setLastKnownLocation(location);
        }
        if (mLocationChangeListener != null) {

            mLocationChangeListener.onLocationChanged(location);
        }
        if (mUpdateOnce) {
            stop();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(LOG_TAG, "Location client service connection failed " + connectionResult);
        // The pending request is dropped, so a later successful connect will not replay it.
        mLocationRequest = null;
        mRequestTimeOut = 0;
        mLastKnownExpirePeriod = 0;
        mUpdateOnce = false;
        // Error code 0 with no location is reported only when someone is listening.
        if (mLocationChangeListener != null) {
            LocationError error = new LocationError(0, null);
            notifyOnError(error);
            stop();
        }
    }

    private void notifyOnError(LocationError error) {
        if (mLocationChangeListener != null) {
            mLocationChangeListener.onLocationError(error);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // After stop the stored request is null, so a reconnect without a new start requests
        // nothing.
        if (mLocationRequest != null) {
            requestLocationUpdates(mLocationRequest, mRequestTimeOut, mLastKnownExpirePeriod);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(LOG_TAG, "Location client connection suspended, case=%d", cause);
    }

    @Override
    public void destroy() {
        if (isActive()) {
            stop();
        }

        if (mLocationClient != null) {
            mLocationClient.disconnect();
            mLocationClient = null;
        }

        mContext = null;
    }

    private void requestLocationUpdates(LocationRequest request, long timeout, long expirePeriod) {

        // before location request check last known location cache
        if (expirePeriod > 0) {
            Location lastKnown = getLastKnownLocation();
            if (lastKnown != null) {
                long timestamp = lastKnown.getTime();
                // For example, a fix 30,000 ms old with an expirePeriod of 60,000 is posted; in
                // single-update mode that ends the request, otherwise fresh updates are still
                // requested.
                if (System.currentTimeMillis() - timestamp < expirePeriod) {
                    Log.d(LOG_TAG, "Last known location is used instead of the new identification");
                    // use last known location
                    mHandler.post(mLastKnownRunnable);
                    if (mUpdateOnce) {
                        return;
                    }
                }
            }
        }

        if (!LocationUtils.isLocationServiceAvailable(mContext)) {
            Log.w(LOG_TAG, "requestLocationUpdates: location service or permission are not enabled");
            // Any earlier error report still queued is cancelled, so that only the latest service
            // error reaches the listener.
            if (mErrorRunnable != null) {
                mHandler.removeCallbacks(mErrorRunnable);
            }
            Location lastKnown = getLastKnownLocation();
            mErrorRunnable = new ErrorRunnable(new LocationError(LocationUtils.getLocationServiceError(mContext), lastKnown));
            mHandler.post(mErrorRunnable);
        } else {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, request, this);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "requestLocationUpdates: Security exception", e);
                // TODO: it's not reported to the error listener
            }

            // Only stop removes this callback, so in continuous mode it fires after timeout ms
            // even when fixes have arrived.
            if (timeout > 0) {
                mHandler.postDelayed(mTimeoutRunnable, timeout);
            }
        }
    }

    private class ErrorRunnable implements Runnable {
        private LocationError mError;

        ErrorRunnable(LocationError error) {
            mError = error;
        }

        @Override
        public void run() {
            notifyOnError(mError);
            // Clearing the field marks that no error report is pending any more.
            mErrorRunnable = null;
        }
    }
}
