/*
 * Search canister that keeps all search and paging parameters in a SearchTankerPump and forwards
 * its getters and setters to it. The constructor rebuilds the pump from a nested bundle in the
 * restored state, sets the page size to 20 and attaches the pump. toBundle writes the pump's state
 * back under the same key, so a canister built from that bundle gets the same search settings.
 */
package travel.opas.client.data.search;

import android.location.Location;
import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.sort.Sort;

public class SearchCanister extends ListDataRootCanister implements ISearchable {
	
	/**
	 * Key of the nested bundle holding the pump's state; the constructor reads it and toBundle
	 * writes it, so both must use this one key.
	 */
	private static final String EXTRA_SOURCE = "travel.opas.client.data.search.JsonSearchCanister.EXTRA_SOURCE";

	private final SearchTankerPump mPump;
	
	public SearchCanister(String tag, String logTag, Bundle restoredInstanceState, int maxPageCount) {
		super(tag, logTag, restoredInstanceState, maxPageCount);
		// With no restored state the source stays null and the pump starts with empty search
		// settings.
		Bundle source = null;
		if (restoredInstanceState != null) {
			source = restoredInstanceState.getBundle(EXTRA_SOURCE);
		}
		mPump = new SearchTankerPump(tag, logTag, source);
		// The limit is set to 20 on every construction, restored or not; setLimit can change it
		// afterwards.
		mPump.setLimit(20);
		applyPump(mPump);
	}

	@Override
	public Bundle toBundle() {
		Bundle b = super.toBundle();
		// The pump's bundle is nested inside the canister's own bundle, keeping the two sets of
		// state apart.
		b.putBundle(EXTRA_SOURCE, mPump.toBundle());
		return b;
	}
	

	public String getQuery() {
		return mPump.getQuery();
	}

	public void setQuery(String query) {
		mPump.setQuery(query);
		
	}

	public Filter getFilter() {
		return mPump.getFilter();
	}

	public void setFilter(Filter filter) {
		mPump.setFilter(filter);
	}

	public Location getSearchLocation() {
		return mPump.getSearchLocation();
	}

	@Override
	public void setSearchLocation(Location searchCentralPoint) {
		mPump.setSearchLocation(searchCentralPoint);
	}

	public void setSearchRadius(long searchRadius) {
		mPump.setSearchRadius(searchRadius);
	}

	public Location[] getSearchBoundingBox() {
		return mPump.getSearchBoundingBox();
	}

	public void setSearchBoundingBox(Location[] boundingBox) {
		mPump.setSearchBoundingBox(boundingBox);
	}

	public Sort getSort() {
		return mPump.getSort();
	}

	public void setSort(Sort sort) {
		mPump.setSort(sort);
	}

	public void setForm(String form) {
		mPump.setForm(form);
	}

	public void setPublishers(String[] publishers) {
		mPump.setPublishers(publishers);
	}

	public int getTankerDomainsMask() {
		return mPump.getTankerDomainsMask();
	}

	public void setTankerDomainsMask(int tankerDomainsMask) {
		mPump.setTankerDomainsMask(tankerDomainsMask);
	}

	@Override
	public int getLimit() {
		return mPump.getLimit();
	}

	/**
	 * Not part of an interface here; it changes the page size the pump sends with its requests.
	 */
	public void setLimit(int limit) {
		mPump.setLimit(limit);
	}
	
	@Override
	public void setOffset(int offset) {
		mPump.setOffset(offset);
	}
	
	@Override
	public int getFirstPageOffset() {
		return mPump.getFirstPageOffset();
	}

	public void setIncludePaths(Set<String> includePaths) {
		mPump.setIncludePaths(includePaths);
		
	}

}
