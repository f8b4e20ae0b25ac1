/*
 * Holds a list of geocoded addresses with an optional error, and drives a GeocodingPump whose
 * query and result limit it exposes. The constructor restores the error and the pump state from
 * the extras bundle, and toBundle writes both back under the same keys. A canister rebuilt from
 * its own bundle therefore keeps the same query and limit.
 */
package org.tellevik.framework.data.geocoding;

import android.location.Address;
import android.os.Bundle;

import org.tellevik.framework.data.ListParcelableCanister;
import org.tellevik.framework.task.AsyncResult;

public class GeocodingListCanister extends ListParcelableCanister<Address, AsyncResult.Error> {
    private static final String EXTRA_ERROR = "org.tellevik.framework.data.geocoding.DataGeocoding.EXTRA_ERROR";
    private static final String EXTRA_SOURCE = "org.tellevik.framework.data.geocoding.DataGeocoding.EXTRA_SOURCE";

    private GeocodingPump mGeocodingPump;

    public GeocodingListCanister(String tag, String owner, Bundle extra, boolean usePlatform,
                          boolean viewportMandatory) {
        super(tag, owner, extra);

        if (extra != null && extra.containsKey(EXTRA_ERROR)) {
            AsyncResult.Error error = new AsyncResult.Error(extra.getBundle(EXTRA_ERROR));
            setError(error);
        }

        // Without saved pump state, the pump starts with no query and the default limit of 20.
        Bundle geocodingPumpBundle = extra != null && extra.containsKey(EXTRA_SOURCE) ?
                extra.getBundle(EXTRA_SOURCE) : null;
        mGeocodingPump = new GeocodingPump(owner, owner, geocodingPumpBundle, usePlatform,
                                           viewportMandatory);
        applyPump(mGeocodingPump);
    }

    /**
     * Adds the data structure into the bundle
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();

        if (getError() != null) {
            bundle.putBundle(EXTRA_ERROR, getError().toBundle());
        }

        bundle.putBundle(EXTRA_SOURCE, mGeocodingPump.toBundle());

        return bundle;
    }

    public void setMaxNumberOfResults(int max) {
        mGeocodingPump.setMaxNumberOfResults(max);
    }

    /**
     * Delegates to the pump, which trims the query and throws IllegalArgumentException for null or
     * blank text.
     */
    public void setQuery(String query) {
        mGeocodingPump.setQuery(query);
    }
}
