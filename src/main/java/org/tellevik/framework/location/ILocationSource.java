package org.tellevik.framework.location;

import android.location.Location;

/**
 * Abstract source of location information
 */

public interface ILocationSource {

    /**
     * May return null when no location is known.
     */
    Location getLastKnownLocation();
}
