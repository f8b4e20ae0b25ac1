/*
 * Bridges the app's location provider to osmdroid's my-location overlay. startLocationProvider
 * subscribes to the provider and passes each fix first to the overlay's consumer, then to the
 * onLocationChanged hook for subclasses. Stopping and destroying are forwarded to the provider.
 */
package travel.opas.client.ui.base.map.osm;

import android.location.Location;

import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.utils.LocationUtils;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

class OSMLocationProvider implements IMyLocationProvider {
    private ILocationProvider mLocationProvider;

    OSMLocationProvider(ILocationProvider locationProvider) {
        mLocationProvider = locationProvider;
    }

    @Override
    public Location getLastKnownLocation() {
        return mLocationProvider.getLastKnownLocation();
    }

    @Override
    public boolean startLocationProvider(final IMyLocationConsumer myLocationConsumer) {
        // Uses the same request parameters as GoogleMapsLocationSource. The result of start is
        // returned directly as osmdroid's success flag.
        return mLocationProvider.start(new LocationProviderRequest(Integer.MAX_VALUE, 0L, 1000L, 0, 2), new ILocationProvider.ILocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                myLocationConsumer.onLocationChanged(location, OSMLocationProvider.this);
                OSMLocationProvider.this.onLocationChanged(location);
            }

            @Override
            public void onLocationError(LocationError locationError) {
                // This call resolves to the anonymous listener's own onLocationChanged, so the
                // default location reaches both the consumer and the hook.
                onLocationChanged(LocationUtils.createDefaultLocation());
            }
        });
    }

    @Override
    public void stopLocationProvider() {
        // Stopping only when the provider is active lets this method be called repeatedly.
        if(mLocationProvider.isActive()) {
            mLocationProvider.stop();
        }
    }

    /**
     * An empty hook that runs after the consumer for each fix, including the default location sent
     * on errors.
     */
    protected void onLocationChanged(Location location) {

    }

    public void destroy() {
        mLocationProvider.destroy();
    }
}
