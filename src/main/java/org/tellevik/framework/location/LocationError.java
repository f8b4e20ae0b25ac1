/*
 * Carries an error code and an optional last known fix to a location listener, and can round-trip
 * both through a Bundle under two fixed keys.
 */
package org.tellevik.framework.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Internal location provider error delivered to listener.
 */

public class LocationError {
    private final static String BUNDLE_FIELD_CODE = "org.tellevik.framework.location.Location.Error.BUNDLE_FIELD_CODE";
    private final static String BUNDLE_FIELD_LAST_KNOWN = "org.tellevik.framework.location.Location.Error.BUNDLE_FIELD_LAST_KNOWN";
    /**
     * The provider uses 0 for a failed service connection and 1 for a timeout, and it takes
     * service-availability codes from LocationUtils.
     */
    private final int mErrorCode;
    private final Location mLastKnownLocation;

    public LocationError(int errorCode, Location lastKnownLocation) {
        mErrorCode = errorCode;
        mLastKnownLocation = lastKnownLocation;
    }

    /**
     * Reads the keys written by toBundle; a bundle without them yields code 0 and a null location.
     */
    public LocationError(Bundle bundle) {
        mErrorCode = bundle.getInt(BUNDLE_FIELD_CODE);
        mLastKnownLocation = bundle.getParcelable(BUNDLE_FIELD_LAST_KNOWN);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(LocationError.BUNDLE_FIELD_CODE, mErrorCode);
        bundle.putParcelable(LocationError.BUNDLE_FIELD_LAST_KNOWN, mLastKnownLocation);
        return bundle;
    }

    public int getCode() {
        return mErrorCode;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }
}
