/*
 * Runs the recent-region search for the query and result limit held by the base pump (mQuery,
 * mMaxNumberOfResults), calling RegionRecentSearchLoader synchronously inside execute.
 */
package travel.opas.client.data.region.search.recent;

import android.os.Bundle;

import org.tellevik.framework.data.AListLoader;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.recent.ARegionRecentSearchPump;

import kotlin.coroutines.Continuation;

/**
 * Loads the recently chosen regions that match the query, newest first, from
 * RegionRecentSearchProvider through RegionRecentSearchLoader.
 */
public class RegionRecentSearchPump extends ARegionRecentSearchPump {

    public RegionRecentSearchPump(String tag, String name, Bundle intentBundle) {
        super(tag, name, intentBundle);
    }

    @Override
    protected Object execute(Bundle args, Continuation<? super AListLoader.ListLoaderResult<RegionData, Object>> completion) {
        // The continuation is not passed on; the loader's result is returned directly as the
        // pump's result.
        return new RegionRecentSearchLoader(getContext(), mQuery, mMaxNumberOfResults).loadInBackground();
    }
}
