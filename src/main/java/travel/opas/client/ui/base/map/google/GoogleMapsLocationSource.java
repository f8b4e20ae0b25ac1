/*
 * Adapts the app's location provider to the Google Maps LocationSource contract. activate stores
 * the map's listener and starts the provider with this object as its listener; deactivate stops
 * the provider and drops the listener. Fixes are forwarded only while a listener is set.
 */
package travel.opas.client.ui.base.map.google;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.utils.LocationUtils;

public class GoogleMapsLocationSource implements LocationSource, ILocationProvider.ILocationChangeListener {
    private final ILocationProvider mLocationProvider;
    private OnLocationChangedListener mOnLocationChangedListener;

    public GoogleMapsLocationSource(ILocationProvider locationProvider) {
        mLocationProvider = locationProvider;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mOnLocationChangedListener = onLocationChangedListener;
        mLocationProvider.start(new LocationProviderRequest(Integer.MAX_VALUE, 0L, 1000L, 0, 2), this);
    }

    @Override
    public void deactivate() {
        mLocationProvider.stop();
        // Clearing the listener makes any callback that arrives after stop a no-op, through the
        // null checks below.
        mOnLocationChangedListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mOnLocationChangedListener != null) {
            mOnLocationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onLocationError(LocationError locationError) {
        // On a provider error the map still receives a fix: the default location from
        // LocationUtils.
        if (mOnLocationChangedListener != null) {
            mOnLocationChangedListener.onLocationChanged(LocationUtils.createDefaultLocation());
        }
    }
}
