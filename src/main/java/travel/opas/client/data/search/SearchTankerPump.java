/*
 * Holds the parameters of a search (location, exclude area, radius, bounding box, query, filter,
 * sort, publishers, limit, offset, form and included paths) and turns them into a search request
 * when the pump loads. Most of them can be saved with toBundle and restored by passing that bundle
 * to the constructor, under keys prefixed with the class name; form and included paths are not
 * part of the bundle. paramsToRequest reads the values through the getters, so the location copies
 * and the lazily created filter and sort are what get sent. invalidate puts the offset back to 0
 * so a reload starts from the first page.
 */
package travel.opas.client.data.search;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Set;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.sort.Sort;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class SearchTankerPump extends ATankerPump implements ISearchable {

    /**
     * Preset path sets for setIncludePaths; the list UI set is the default for mPathsToInclude.
     */
    public static final Set<String> INCLUDE_PATHS_MINIMAL = PredefinedPaths1_2.SET_MTGOBJECT_UUID_CONTENT_LANGUAGE;
    public static final Set<String> INCLUDE_PATHS_LIST_UI = PredefinedPaths1_2.SET_MTGOBJECT_LIST_UI;

    // Keys for saving the search parameters to a bundle
    private static final String EXTRA_SEARCH_LOCATION = SearchTankerPump.class.getSimpleName() + ".EXTRA_SEARCH_LOCATION";
    /**
     * Written and read only together with the search location.
     */
    private static final String EXTRA_SEARCH_SCREEN_ORIENTATION = SearchTankerPump.class.getSimpleName() + ".EXTRA_SEARCH_SCREEN_ORIENTATION";
    private static final String EXTRA_SEARCH_RADIUS = SearchTankerPump.class.getSimpleName() + ".EXTRA_SEARCH_RADIUS";
    private static final String EXTRA_SEARCH_BOUNDING_BOX = SearchTankerPump.class.getSimpleName() + ".EXTRA_SEARCH_BOUNDING_BOX";
    private static final String EXTRA_EXCLUDE_LOCATION = SearchTankerPump.class.getSimpleName() + ".EXTRA_EXCLUDE_LOCATION";
    private static final String EXTRA_EXCLUDE_RADIUS = SearchTankerPump.class.getSimpleName() + ".EXTRA_EXCLUDE_RADIUS";
    private static final String EXTRA_QUERY = SearchTankerPump.class.getSimpleName() + ".EXTRA_QUERY";
    private static final String EXTRA_FILTER = SearchTankerPump.class.getSimpleName() + ".EXTRA_FILTER";
    private static final String EXTRA_SORT = SearchTankerPump.class.getSimpleName() + ".EXTRA_SORT";
    private static final String EXTRA_LIMIT = SearchTankerPump.class.getSimpleName() + ".EXTRA_LIMIT";
    private static final String EXTRA_OFFSET = SearchTankerPump.class.getSimpleName() + ".EXTRA_OFFSET";
    private static final String EXTRA_PUBLISHERS = SearchTankerPump.class.getSimpleName() + ".EXTRA_PUBLISHERS";


    // Using these fields we keep the restrictions for the search
    protected Set<String> mPathsToInclude = SearchTankerPump.INCLUDE_PATHS_LIST_UI;
    protected Location mSearchLocation;
    protected Location mExcludeLocation;
    protected long mSearchRadius;
    protected Location[] mBoundingBox;
    protected long mExcludeRadius;
    protected String mQuery;
    protected Filter mFilter;
    protected Sort mSort;
    /**
     * Defaults when no bundle is given: 20 results per page starting at offset 0, in the "compact"
     * form.
     */
    protected int mLimit = 20;
    protected int mOffset = 0;
    protected String mForm = "compact";
    protected String[] mPublishers;
    /**
     * Configuration orientation taken when the search location is set; it is saved and restored
     * only along with a saved location.
     */
    protected int mSearchScreenOrientation = 0;

    /**
     * Keys missing from args leave most fields at their initializers or null; the two radii are
     * read with getLong and become 0 when missing.
     */
    public SearchTankerPump(String tag, String owner, Bundle args) {
        super(tag, owner);
        if (args != null) {
            if (args.containsKey(EXTRA_SEARCH_LOCATION)) {
                mSearchLocation = args.getParcelable(EXTRA_SEARCH_LOCATION);
                mSearchScreenOrientation = args.getInt(EXTRA_SEARCH_SCREEN_ORIENTATION);
            }
            if (args.containsKey(EXTRA_EXCLUDE_LOCATION)) {
                mExcludeLocation = args.getParcelable(EXTRA_EXCLUDE_LOCATION);
            }
            mSearchRadius = args.getLong(EXTRA_SEARCH_RADIUS);
            if (args.containsKey(EXTRA_SEARCH_BOUNDING_BOX)) {
                // Copied one element at a time, because getParcelableArray returns a Parcelable[]
                // that cannot be cast to Location[].
                Parcelable[] params = args.getParcelableArray(EXTRA_SEARCH_BOUNDING_BOX);
                if (params != null) {
                    mBoundingBox = new Location[params.length];
                    for (int i = 0; i < params.length; i++) {
                        mBoundingBox[i] = (Location) params[i];
                    }
                }
            }
            mExcludeRadius = args.getLong(EXTRA_EXCLUDE_RADIUS);
            mQuery = args.getString(EXTRA_QUERY);
            if (args.containsKey(EXTRA_FILTER)) {
                mFilter = (Filter) args.getParcelable(EXTRA_FILTER);
            }
            if (args.containsKey(EXTRA_SORT)) {
                mSort = (Sort) args.getParcelable(EXTRA_SORT);
            }
            if (args.containsKey(EXTRA_PUBLISHERS)) {
                mPublishers = args.getStringArray(EXTRA_PUBLISHERS);
            }
            mLimit = args.getInt(EXTRA_LIMIT);
            // Offset falls back to 0 when the key is missing.
            mOffset = args.getInt(EXTRA_OFFSET, 0);
        }
    }

    /**
     * Radii, bounding box, query, limit and offset are always written, even when null or 0;
     * location, filter and sort only when set, publishers only when non-empty. E.g. an empty
     * publishers array is dropped, so a restore leaves mPublishers null.
     */
    public Bundle toBundle() {
        Bundle params = new Bundle();
        if (mSearchLocation != null) {
            params.putParcelable(EXTRA_SEARCH_LOCATION, mSearchLocation);
            params.putInt(EXTRA_SEARCH_SCREEN_ORIENTATION, mSearchScreenOrientation);
        }
        if (mExcludeLocation != null) {
            params.putParcelable(EXTRA_EXCLUDE_LOCATION, mExcludeLocation);
        }
        params.putLong(EXTRA_SEARCH_RADIUS, mSearchRadius);
        params.putParcelableArray(EXTRA_SEARCH_BOUNDING_BOX, mBoundingBox);
        params.putLong(EXTRA_EXCLUDE_RADIUS, mExcludeRadius);
        params.putString(EXTRA_QUERY, mQuery);
        if (mFilter != null) {
            params.putParcelable(EXTRA_FILTER, mFilter);
        }
        if (mSort != null) {
            params.putParcelable(EXTRA_SORT, mSort);
        }
        if (mPublishers != null && mPublishers.length > 0) {
          params.putStringArray(EXTRA_PUBLISHERS, mPublishers);
        }
        params.putInt(EXTRA_LIMIT, mLimit);
        params.putInt(EXTRA_OFFSET, mOffset);
        return params;
    }

    @Override
    protected String getResultEntityName() {
        // The request is built with RequestBuilderModel1_2
        return null;
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        // Using all the parameters we can make request here
        Models.mInstance.ensureInitialized();
        Models.ensureModelDefault(Model1_2.class);
        // Region results are preferred only for a real location: a null or default location gives
        // false.
        boolean preferRegionResults = getSearchLocation() != null && !LocationUtils.isDefaultLocation(getSearchLocation());
        // The offset comes from getFirstPageOffset, which is mOffset; getFilter and getSort create
        // empty instances when unset, so neither is null in the request.
        return new RequestBuilderModel1_2(getContext())
                .tankerDomains(tankerDomains)
                .appendSearch(Action.GET, getSearchLocation(), getSearchRadius(), getSearchBoundingBox(), getExcludeLocation(),
                        getExcludeRadius(), getQuery(), getPublishers(), getFilter(), getSort(), getLimit(), getFirstPageOffset(),
                        mForm, preferRegionResults, null, null, mPathsToInclude, null)
                .build(getContext());
    }

    @Override
    public void invalidate(Bundle bundle) {
        super.invalidate(bundle);
        // The offset is reset after super.invalidate, so the next request starts at offset 0.
        mOffset = 0;
    }

    public void setIncludePaths(Set<String> paths) {
        mPathsToInclude = paths;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        this.mQuery = query;
    }

    public Location getSearchLocation() {
        // Returns a copy, so changes by the caller do not alter the stored location.
        return mSearchLocation != null ? new Location(mSearchLocation) : null;
    }

    @Override
    public void setSearchLocation(Location location) {
        // Stores a copy; the orientation is refreshed whenever a context is present, even when the
        // location is cleared.
        if (location != null) {
            mSearchLocation = new Location(location);
        } else {
            mSearchLocation = null;
        }
        if (getContext() != null) {
            mSearchScreenOrientation = getContext().getResources().getConfiguration().orientation;
        }
    }

    public long getSearchRadius() {
        return mSearchRadius;
    }

    public void setSearchRadius(long searchRadius) {
        this.mSearchRadius = searchRadius;
    }

    public Location[] getSearchBoundingBox() {
        // Returns the stored array itself, unlike the location getters, which return copies.
        return mBoundingBox;
    }

    public void setSearchBoundingBox(Location[] boundingBox) {
        this.mBoundingBox = boundingBox;
    }

    public Location getExcludeLocation() {
        return mExcludeLocation != null ? new Location(mExcludeLocation) : null;
    }

    public long getExcludeRadius() {
        return mExcludeRadius;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getFirstPageOffset() {
        // The first page offset is simply the current mOffset, set by setOffset or restored from
        // the bundle.
        return this.mOffset;
    }

    public Filter getFilter() {
        // Created on first access, so callers can change the returned filter in place and the
        // change is kept for the next request.
        if (mFilter == null) {
            mFilter = new Filter();
        }
        return mFilter;
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public Sort getSort() {
        // Same lazy creation as getFilter, so the request always has a Sort.
        if (mSort == null) {
            mSort = new Sort();
        }
        return mSort;
    }

    public void setSort(Sort sort) {
        mSort = sort;
    }

    public void setForm(String form) {
        this.mForm = form;
    }

    public String[] getPublishers() {
        return mPublishers;
    }

    public void setPublishers(String[] publishers) {
        mPublishers = publishers;
    }

}
