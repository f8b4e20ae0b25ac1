/*
 * Abstract list loader of RegionData for recent region searches, whose input holds a query and a
 * limit, with offset 0. Two inputs count as equal when the base list fields match and both queries
 * are null or equal ignoring case.
 */
package org.tellevik.framework.data.region.search.recent;

import android.content.Context;

import org.tellevik.framework.data.AListLoader;
import org.tellevik.framework.data.ALoader;
import org.tellevik.framework.data.region.search.RegionData;

/**
 * Loader for recent region searches by query
 *
 */
public abstract class ARegionRecentSearchLoader extends AListLoader<RegionData, ARegionRecentSearchLoader.RegionRecentSearchLoaderInData, AListLoader.ListLoaderResult<RegionData, ARegionRecentSearchLoader.RegionRecentSearchLoaderInData>> {

	public static class RegionRecentSearchLoaderInData extends AListLoader.ListInData {

		private String mQuery;

		/**
		 * Gives an input whose query stays null until setQuery is called.
		 */
		protected RegionRecentSearchLoaderInData() {
			super();
		}

		public RegionRecentSearchLoaderInData(String query, int limit)  {
			super(limit, 0, null);
			mQuery = query;
		}

		@Override
		protected boolean compare(ALoader.ALoaderInData newParams) {
			// Comparing with another input type is treated as a programming error, so it throws
			// instead of returning false.
			if (!(newParams instanceof RegionRecentSearchLoaderInData))
				throw new RuntimeException("Compare different inData types");
			RegionRecentSearchLoaderInData newInData = (RegionRecentSearchLoaderInData) newParams;
			if (!super.compare(newParams))
				return false;
			// Two null queries match, and so do "Oslo" and "oslo"; a null query never matches a
			// non-null one.
			if (newInData.mQuery == null && this.mQuery == null)
				return true;
			if (newInData.mQuery != null && this.mQuery != null && newInData.mQuery.equalsIgnoreCase(this.mQuery))
				return true;
			return false;
		}

		public String getQuery() {
			return mQuery;
		}

		protected void setQuery(String query) {
			mQuery = query;
		}
	}

	public ARegionRecentSearchLoader(Context context, String query, int limit) {
		super(context, limit, 0, null);
		// The base constructor takes no query, so the query is set on the input afterwards.
		getInData().setQuery(query);
	}

	@Override
	protected RegionRecentSearchLoaderInData createInData() {
		return new RegionRecentSearchLoaderInData();
	}
}
