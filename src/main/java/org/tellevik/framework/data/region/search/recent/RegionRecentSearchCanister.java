package org.tellevik.framework.data.region.search.recent;

import android.os.Bundle;

import org.tellevik.framework.data.ListParcelableCanister;
import org.tellevik.framework.data.region.search.RegionData;

/**
 * The canister for getting of the recent region list.
 */
public class RegionRecentSearchCanister extends ListParcelableCanister<RegionData, Void> {

    /**
     * Constructor
     *
     * @param tag          The canister unique tag
     * @param name         The canister name
     * @param intentBundle The bundle with parameters as parcelable object
     */
    public RegionRecentSearchCanister(String tag, String name, Bundle intentBundle) {
        // All parameters arrive through the bundle. This class adds no state of its own and fixes
        // the element type to RegionData with no error payload.
        super(tag, name, intentBundle);
    }

}
