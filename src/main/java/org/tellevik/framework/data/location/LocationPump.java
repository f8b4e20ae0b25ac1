/*
 * Turns a location provider's callbacks into pump notifications. request either reports a
 * predefined location at once or starts the provider with a LocationProviderRequest, and the
 * provider then calls back onLocationChanged or onLocationError. attachContext must come before
 * request, otherwise request only logs an error. onUiStop stops an active provider and sets
 * mPaused, and onUiStart restarts it with the kept request. The request, its bundle and the paused
 * flag are written by toBundle, so a restored pump can resume.
 */
package org.tellevik.framework.data.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import org.tellevik.framework.data.pump.APump;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;

public class LocationPump extends APump<LocationData, LocationError> implements ILocationProvider.ILocationChangeListener {
    private static final String LOG_TAG                         = "LocationPump";

    private static final String EXTRA_REQUEST_BUNDLE            = "org.tellevik.framework.data.location.LocationPump.EXTRA_REQUEST_BUNDLE";
    private static final String EXTRA_LOCATION_REQUEST          = "org.tellevik.framework.data.location.LocationPump.EXTRA_LOCATION_REQUEST";
    private static final String EXTRA_PAUSED                    = "org.tellevik.framework.data.location.LocationPump.EXTRA_PAUSED";

    private static final String LOAD_BUNDLE_FIELD_PREDEFINED_LOCATION   = "org.tellevik.framework.data.location.LocationPump.LOAD_BUNDLE_FIELD_PREDEFINED_LOCATION";
    private static final String LOAD_BUNDLE_FIELD_LOCATION_REQUEST      = "org.tellevik.framework.data.location.LocationPump.LOAD_BUNDLE_FIELD_LOCATION_REQUEST";

    /**
     * Null until attachContext; detachContext and onDestroy set it back to null.
     */
    private ILocationProvider   mLocationProvider;
    private Bundle              mRequestBundle;
    /**
     * Set only when onUiStop stopped an active provider; onUiStart uses it to decide whether to
     * restart.
     */
    private boolean             mPaused;
    /**
     * Kept between calls, so a request without LOAD_BUNDLE_FIELD_LOCATION_REQUEST reuses the last
     * parameters; it is cleared after a single-update result or error.
     */
    private LocationProviderRequest   mLocationRequest;
    /**
     * attachContext uses this to choose the factory provider over LocationProvider, and
     * mUseMockLocation only applies to LocationProvider.
     */
    private boolean             mUseGoogleServices                  = true;
    private boolean             mUseMockLocation;
    /**
     * Maximum age of the last known location to use it instead of a real location update
     */
    private long                mLocationExpirationInterval         = DateUtils.HOUR_IN_MILLIS;

    /**
     * @param tag
     * @param owner
     */
    public LocationPump(String tag, String owner, Bundle pumpBundle) {
        // With a null pumpBundle all fields keep their defaults: no request, no bundle, not
        // paused.
        super(tag, owner);
        // Restore extras
        if (pumpBundle != null) {
            mRequestBundle = pumpBundle.getBundle(EXTRA_REQUEST_BUNDLE);
            mLocationRequest = pumpBundle.getParcelable(EXTRA_LOCATION_REQUEST);
            mPaused = pumpBundle.getBoolean(EXTRA_PAUSED, false);
        }
    }

    /**
     * Adds to request bundle information about the location request.
     * @param requestBundle
     * @param locationRequest
     */
    public static void addLocationRequestToLoadBundle(Bundle requestBundle, LocationProviderRequest locationRequest) {
        // requestBundle must not be null; request reads the value back from this key.
        requestBundle.putParcelable(LOAD_BUNDLE_FIELD_LOCATION_REQUEST, locationRequest);
    }

    @Override
    public void attachContext(Context context) {
        ensureNotDestroyed("attachContext");

        // Creating the provider does not start it; a later request or onUiStart does.
        mLocationProvider = mUseGoogleServices ? LocationProviderFactory.getLocationProvider(context, false) : new LocationProvider(context, mUseMockLocation);
    }

    @Override
    public void onUiStart() {
        ensureNotDestroyed("onUIResume()");
        super.onUiStart();
        // Restarts only if onUiStop paused an active provider and a request is still kept; a
        // provider that never started stays idle.
        if (mLocationProvider != null && mPaused && mLocationRequest != null) {
            mLocationProvider.start(mLocationRequest, this);
            notifyOnLoading(true, null);
            mPaused = false;
        }
    }

    @Override
    public void onUiStop() {
        ensureNotDestroyed("onUIPause()");
        super.onUiStop();
        // Only an active provider is stopped and marked paused, so stopping the UI while idle
        // leaves mPaused false.
        if (mLocationProvider != null && mLocationProvider.isActive()) {
            mLocationProvider.stop();
            notifyOnLoading(false, null);
            mPaused = true;
        }
    }

    @Override
    public void onDestroy() {
        // cancelRequest calls ensureNotDestroyed, so it has to run before super.onDestroy.
        if (isRequestInProgress()) {
            cancelRequest();
        }
        if (mLocationProvider != null) {
            mLocationProvider.destroy();
        }
        mLocationProvider = null;
        super.onDestroy();
        mLocationRequest = null;
        mRequestBundle = null;
        mPaused = false;
    }

    @Override
    public void detachContext() {
        // After onDestroy the provider is already destroyed and null, so nothing is done.
        if (!isDestroyed()) {
            if (isRequestInProgress()) {
                cancelRequest();
            }
            mLocationProvider.destroy();
            mLocationProvider = null;
        }
    }

    /**
     * The provider is not saved. A restored pump needs attachContext, and with mPaused true
     * onUiStart restarts it with the saved request.
     */
    public Bundle toBundle() {
        Bundle answer = new Bundle();

        answer.putBundle(EXTRA_REQUEST_BUNDLE, mRequestBundle);
        answer.putParcelable(EXTRA_LOCATION_REQUEST, mLocationRequest);
        answer.putBoolean(EXTRA_PAUSED, mPaused);
        return answer;
    }

    @Override
    public void request(Bundle requestBundle) {
        ensureNotDestroyed("load");
        // A new request replaces any running one; cancelRequest also drops mRequestBundle and
        // mPaused.
        if (isRequestInProgress()) {
            cancelRequest();
        }

        // See if the predefined location defined
        if (requestBundle != null && requestBundle.containsKey(LOAD_BUNDLE_FIELD_PREDEFINED_LOCATION)) {
            Location location = requestBundle.getParcelable(LOAD_BUNDLE_FIELD_PREDEFINED_LOCATION);
            debugLog(LOG_TAG, "Use predefined location value " + location);
            // Just emulate location update
            LocationData locationData = new LocationData();
            locationData.setLocation(location);
            // No provider is started and no loading notification is sent; the update carries
            // mRequestBundle as it stands.
            notifyOnUpdate(locationData, mRequestBundle);
        } else {
            // Get location parameters
            if (requestBundle != null && requestBundle.containsKey(LOAD_BUNDLE_FIELD_LOCATION_REQUEST)) {
                mLocationRequest = requestBundle.getParcelable(LOAD_BUNDLE_FIELD_LOCATION_REQUEST);
            }

            // This throws when neither this bundle nor an earlier request gave parameters, for
            // example request(null) on a fresh pump.
            if (mLocationRequest == null) {
                throw new IllegalStateException("Location parameters not defined");
            }

            mRequestBundle = requestBundle;
            if (mLocationProvider != null) {
                // Loading is reported with the new bundle. For multi-update requests it stays on
                // until cancelRequest or onUiStop turns it off.
                notifyOnLoading(true, mRequestBundle);
                mLocationProvider.start(mLocationRequest, this);
            } else {
                errorLog(LOG_TAG, "Unable to request location. Location provider is null");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isDestroyed()) {
            LocationData locationData = new LocationData();
            locationData.setLocation(location);

            // Only a request with exactly one update finishes here: loading goes off before the
            // update, and the request state is cleared after it, so listeners still get the
            // bundle. Other requests keep receiving updates and keep their state.
            boolean isSingle = mLocationRequest != null && mLocationRequest.getNumUpdates() == 1;
            if (isSingle){
                notifyOnLoading(false, mRequestBundle);
            }
            notifyOnUpdate(locationData, mRequestBundle);

            if (isSingle){
                mRequestBundle = null;
                mLocationRequest = null;
            }

        } else {
            warningLog(LOG_TAG, "On location changed failed since the instance is destroyed");
        }
    }

    @Override
    public void onLocationError(LocationError error) {
        // error must not be null, since getCode is read before the destroyed check.
        debugLog(LOG_TAG, "Unable to request location. Location provider reported error, code=" + error.getCode());
        if (!isDestroyed()) {
            // deltaTime is the age of the last known fix. Example: with code 1, a fix 20 minutes
            // old gives 1,200,000 ms, under 3,600,000, so it is reported as a location. A fix 2
            // hours old gives 7,200,000 ms and takes the error path.
            long deltaTime = System.currentTimeMillis() - (error.getLastKnownLocation() != null ? error.getLastKnownLocation().getTime() : 0);
            // Error code 1: use a fresh enough last known location instead of reporting the error
            if (error.getCode() == 1 && error.getLastKnownLocation() != null && deltaTime < mLocationExpirationInterval) {
                debugLog(LOG_TAG, "The last known location is actual, use it instead of the real value");
                // Going through onLocationChanged gives the same single-update handling as a real
                // fix.
                onLocationChanged(error.getLastKnownLocation());
            } else {
                if (error.getLastKnownLocation() != null) {
                    debugLog(LOG_TAG, "The last known location found, but too old, period " + Long.toString(deltaTime));
                } else {
                    debugLog(LOG_TAG, "The last known location not found");
                }
                // Same single-update handling as in onLocationChanged: loading goes off before the
                // error, and the state is cleared after it.
                boolean isSingle = mLocationRequest != null && mLocationRequest.getNumUpdates() == 1;
                if (isSingle){
                    notifyOnLoading(false, mRequestBundle);
                }
                notifyOnError(error, mRequestBundle);

                if (isSingle){
                    mRequestBundle = null;
                    mLocationRequest = null;
                }
            }
        } else {
            warningLog(LOG_TAG, "On location error failed since the instance is destroyed");
        }
    }

    @Override
    public void cancelRequest() {
        ensureNotDestroyed("cancel");
        // mLocationRequest is kept, so a later request(null) can reuse it. Only the request bundle
        // and the paused flag are dropped.
        if (mLocationProvider != null && mLocationProvider.isActive()) {
            mLocationProvider.stop();
            // Loading off is reported only when the provider was actually running.
            notifyOnLoading(false, mRequestBundle);
        }
        mRequestBundle = null;
        mPaused = false;
    }
}
