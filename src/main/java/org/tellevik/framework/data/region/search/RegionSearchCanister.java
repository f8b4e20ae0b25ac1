/*
 * Canister holding RegionSearchData that empties the current data object in place before the base
 * class invalidates.
 */
package org.tellevik.framework.data.region.search;

import android.os.Bundle;

import org.tellevik.framework.data.Canister;

/**
 * Поиск объектов по местоположению
 */
public class RegionSearchCanister extends Canister<RegionSearchData, Void> {

    public RegionSearchCanister(String tag, String ownerTag, Bundle bundle) {
		super(tag, ownerTag, bundle);
	}

	@Override
	public void invalidate(Bundle bundle) {
        // getData may return null before any data has arrived, so the check is needed.
        RegionSearchData data = getData();

        if (data != null) {
            data.clear();
        }
		super.invalidate(bundle);
	}

}
