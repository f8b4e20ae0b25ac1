/*
 * Defines a location source that is started with a request and a listener, stopped, asked for its
 * last fix and finally destroyed, with results and errors delivered through the nested listener.
 */
package org.tellevik.framework.location;

import android.location.Location;

public interface ILocationProvider {

    boolean start(LocationProviderRequest request, ILocationChangeListener listener);

    void stop();

    boolean isActive();

    Location getLastKnownLocation();

    void destroy();

    interface ILocationChangeListener {
        void onLocationChanged(Location location);

        void onLocationError(LocationError error);
    }
}
