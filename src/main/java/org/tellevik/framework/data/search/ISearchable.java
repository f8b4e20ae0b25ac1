package org.tellevik.framework.data.search;

import android.location.Location;

import org.tellevik.framework.data.IPageable;

/**
 * The interface for the searchable canister which can set a current location before making of a search request. It can be an utility
 * as a start point for forming of the search query.
 */
public interface ISearchable extends IPageable {

    /**
     * Sets a current location, or to be detailed, a center of the search area.
     *
     * @param location The current location
     */
    void setSearchLocation(Location location);
}
