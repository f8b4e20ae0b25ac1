/*
 * Wraps one Location, which may be null, so it can be saved to and read from a Bundle under a
 * single key.
 */
package org.tellevik.framework.data.location;

import android.location.Location;
import android.os.Bundle;

public class LocationData {
    private static final String EXTRA_LOCATION = "org.tellevik.framework.data.location.DataLocationItem.EXTRA_LOCATION";

    private Location mLocation;

    /**
     * Only code in this package builds empty instances, whose location stays null until
     * setLocation.
     */
    LocationData() {}

    public LocationData(Bundle dataBundle) {
        // dataBundle must not be null.
        mLocation = dataBundle.getParcelable(LocationData.EXTRA_LOCATION);
    }

    public Location getLocation() {
        return mLocation;
    }

    void setLocation(Location location) {
        mLocation = location;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_LOCATION, mLocation);
        return bundle;
    }

}
