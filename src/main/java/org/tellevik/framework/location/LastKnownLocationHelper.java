/*
 * Persists the latest latitude and longitude in a private SharedPreferences file and rebuilds a
 * Location from them. Each double is stored as its long bit pattern, since SharedPreferences has
 * no double type. A single shared instance is created from the application context.
 */
package org.tellevik.framework.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

/**
 * Helper class to maintain and provide access to last known location information.
 *
 */

public class LastKnownLocationHelper {
    private static final String PREF_LATITUDE = "latitude";
    private static final String PREF_LONGITUDE = "longitude";
    private static LastKnownLocationHelper sInstance;
    private final SharedPreferences mPrefs;

    private LastKnownLocationHelper(Context context) {
        mPrefs = context.getSharedPreferences("last_known_location", Context.MODE_PRIVATE);
    }

    public static synchronized LastKnownLocationHelper getInstance(Context context) {
        if (sInstance == null) {
            // make sure we work with application context as this class lives longer than just the
            // Activity or Application object, and we wouldn't risk a memory leak.
            sInstance = new LastKnownLocationHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Null is ignored, and apply writes in the background. Latitude is stored as raw bits and
     * longitude as canonical bits; both decode the same way for any value other than NaN.
     */
    void setLastKnownLocation(Location lastKnownLocation) {
        if (lastKnownLocation != null) {
            mPrefs.edit()
                    .putLong(PREF_LATITUDE, Double.doubleToRawLongBits(lastKnownLocation.getLatitude()))
                    .putLong(PREF_LONGITUDE, Double.doubleToLongBits(lastKnownLocation.getLongitude()))
                    .apply();
        }
    }

    public Double getLastKnownLatitude() {
        // With nothing saved, the default of 0 bits decodes to 0.0.
        return Double.longBitsToDouble(mPrefs.getLong(PREF_LATITUDE, 0));
    }

    public Double getLastKnownLongitude() {
        return Double.longBitsToDouble(mPrefs.getLong(PREF_LONGITUDE, 0));
    }

    /**
     * Returns null unless both keys exist. The rebuilt Location carries only the coordinates and
     * the GPS provider name, with no time or accuracy set.
     */
    public Location getLastKnownLocation() {
        if (mPrefs.contains(PREF_LATITUDE) && mPrefs.contains(PREF_LONGITUDE)) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(getLastKnownLatitude());
            location.setLongitude(getLastKnownLongitude());
            return location;
        } else {
            return null;
        }
    }
}
