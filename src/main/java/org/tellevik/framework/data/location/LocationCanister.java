/*
 * Keeps location data and its error for a tag and owner. It rebuilds the data and a LocationPump
 * from a saved Bundle and writes them back in toBundle, each under its own nested key.
 */
package org.tellevik.framework.data.location;

import android.os.Bundle;

import org.tellevik.framework.data.Canister;
import org.tellevik.framework.location.LocationError;

public class LocationCanister extends Canister<LocationData, LocationError> {
    private static String EXTRA_DATA            = "org.tellevik.framework.data.location.LocationCanister.EXTRA_DATA";
    private static String EXTRA_ERROR           = "org.tellevik.framework.data.location.LocationCanister.EXTRA_ERROR";
    private static String EXTRA_PUMP            = "org.tellevik.framework.data.location.LocationCanister.EXTRA_PUMP";

    /**
     * @param tag
     * @param owner
     * @param canisterBundle
     */
    public LocationCanister(String tag, String owner, Bundle canisterBundle) {
        super(tag, owner, canisterBundle);
        // Restore extras
        setData(canisterBundle != null && canisterBundle.containsKey(EXTRA_DATA) ? new LocationData(canisterBundle.getBundle(EXTRA_DATA)) : new LocationData());

        // A pump is created even when there is no saved bundle, and LocationPump then starts with
        // no request and not paused.
        applyPump(new LocationPump(tag, owner, canisterBundle != null ? canisterBundle.getBundle(EXTRA_PUMP) : null));
    }

    @Override
    public Bundle toBundle() {
        Bundle answer = super.toBundle();
        // Add extras
        if (getData() != null) {
            answer.putBundle(EXTRA_DATA, getData().toBundle());
        }

        if (getError() != null) {
            answer.putBundle(EXTRA_ERROR, getError().toBundle());
        }
        // The cast relies on the pump applied in the constructor being a LocationPump.
        answer.putBundle(EXTRA_PUMP, ((LocationPump) getPump()).toBundle());
        return answer;
    }
}
