package org.tellevik.framework.data.region.search.recent;

import android.os.Bundle;

import java.util.List;

import org.tellevik.framework.data.AListLoader;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.data.region.search.RegionData;

/**
 * The abstract class for the region recent search.
 */
public abstract class ARegionRecentSearchPump extends ACoroutinePump<List<RegionData>, AListLoader.ListLoaderResult<RegionData, Object>, Void> {

    /**
     * Bundle keys are prefixed with the fully qualified class name so they do not clash with other
     * keys in the same bundle. The constructor and toBundle() must use the same keys.
     */
    private static final String LOG_TAG = ARegionRecentSearchPump.class.getSimpleName();

    private static final String QUERY = ARegionRecentSearchPump.class.getName() + ".QUERY";
    private static final String MAX_RESULTS = ARegionRecentSearchPump.class.getName() + ".MAX_RESULTS";

    // The default number of the returned results.
    public static int MAX_NUMBER_RESULTS_DEFAULT = 10;

    protected String mQuery;
    protected int mMaxNumberOfResults = MAX_NUMBER_RESULTS_DEFAULT;

    /**
     * Constructor.
     *
     * @param tag          The pump unique tag
     * @param name         The pump name
     * @param intentBundle The bundle with the pump parameters
     */
    public ARegionRecentSearchPump(String tag, String name, Bundle intentBundle) {
        super(tag, name);

        if (intentBundle != null) {
            debugLog(LOG_TAG, "Construct from a bundle");

            // The query is read only when its key is present, so a bundle without it leaves mQuery
            // null. toBundle() then omits the key as well, so the round trip keeps the same state.
            if (intentBundle.containsKey(QUERY)) {
                mQuery = intentBundle.getString(QUERY);
            }

            // A missing key falls back to MAX_NUMBER_RESULTS_DEFAULT, the same value used when no
            // bundle is given at all.
            mMaxNumberOfResults = intentBundle.getInt(MAX_RESULTS, MAX_NUMBER_RESULTS_DEFAULT);
        }
    }

    /**
     * Converts the pump parameters into a bundle.
     *
     * @return The bundle with the pump parameter
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (mQuery != null) {
            bundle.putString(QUERY, mQuery);
        }
        bundle.putInt(MAX_RESULTS, mMaxNumberOfResults);

        return bundle;
    }

    /**
     * Transformation from the loader data into a pump object
     *
     * @param result The loader result for the following transforming
     * @return The data for the pump
     */
    @Override
    protected List<RegionData> extractData(AListLoader.ListLoaderResult<RegionData, Object> result, Bundle intentBundle) {
        return result.getData();
    }

    /**
     * Transformation from the loader result into a pump error object. The invocation happened only then the loader returns an error.
     *
     * @param result The loader result which contains a loader error
     * @return The pump error object
     */
    @Override
    protected Void extractError(AListLoader.ListLoaderResult<RegionData, Object> result) {
        // The error type is Void, so there is no payload to build and null is the only possible
        // value.
        return null;
    }

}
