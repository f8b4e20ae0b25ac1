/*
 * Carries the results of one region search in a single object: recent regions, server data with
 * its error, and geocoder addresses.
 */
package org.tellevik.framework.data.region.search;

import android.location.Address;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

/**
 * Данные искателя по месторасположению
 */
public class RegionSearchData {

    /**
     * Any of the four fields may be null, because the constructor accepts nulls and clear sets
     * them all to null.
     */
    private List<RegionData> mRecentData;
    private IDataRoot mServerData;
    private List<Address> mGeocodingData;
    private MTGObjectExError mServerError;

    public RegionSearchData(List<RegionData> recentData, IDataRoot serverData, List<Address> geocodingData, MTGObjectExError serverError) {
        mRecentData = recentData;
        mServerData = serverData;
        mGeocodingData = geocodingData;
        mServerError = serverError;
    }

    public List<RegionData> getRecentData() {
        return mRecentData;
    }

    public IDataRoot getServerData() {
        return mServerData;
    }

    public List<Address> getGeocodingData() { return mGeocodingData; }

    public MTGObjectExError getServerError() {
        return mServerError;
    }

    /**
     * Clears in place instead of replacing the object, so anyone holding this instance sees the
     * emptied state.
     */
    public void clear() {
        mRecentData = null;
        mServerData = null;
        mGeocodingData = null;
        mServerError = null;
    }
}
