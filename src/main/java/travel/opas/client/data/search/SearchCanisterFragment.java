/*
 * Fragment that runs a search list. It owns a ListDataRootCanister fed by a
 * SearchExtendedDataRootPumpGroup. Builder stores options in the fragment arguments, onCreate
 * reads the feature flags, and onAddCanister builds the pump group from those flags and from any
 * saved pump state. Only on a first start does it apply the query, location and filter from the
 * arguments. Search parameters are forwarded to the pump, and paging, request and invalidation
 * calls go to the canister. onSaveInstanceState stores both so they can be restored.
 */
package travel.opas.client.data.search;

import android.location.Location;
import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.sort.Sort;

public class SearchCanisterFragment extends CanisterFragment implements IRequestable, Invalidatable, ISearchable, IPager {

	private static final String LOG_TAG = SearchCanisterFragment.class.getSimpleName();
	
	/**
	 * Keys for the fragment arguments and saved state; EXTRA_DATA and EXTRA_SOURCE hold the saved
	 * canister and pump bundles, and the rest are argument keys.
	 */
	private static final String MTG_OBJECT_SEARCH_CANISTER_TAG = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG";
	private static final String EXTRA_QUERY = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_QUERY";
	private static final String EXTRA_LOCATION = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_LOCATION";
	private static final String EXTRA_FILTER = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_FILTER";
	private static final String EXTRA_USE_LOCATION = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_USE_LOCATION";
	private static final String EXTRA_ENABLE_PURCHASE = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_ENABLE_PURCHASE";
	private static final String EXTRA_ENABLE_DOWNLOAD = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_ENABLE_DOWNLOAD";
	private static final String EXTRA_ENABLE_BOOKMARKS = "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#EXTRA_ENABLE_BOOKMARKS";
	private static final String EXTRA_DATA = "travel.opas.client.data.mtg.MTGObjectDataExFragment.EXTRA_DATA";
	private static final String EXTRA_SOURCE = "travel.opas.client.data.mtg.MTGObjectDataExFragment.EXTRA_SOURCE";

	/**
	 * Created in onAddCanister; every delegating method below assumes that has already run.
	 */
	private ListDataRootCanister mCanister;
	private SearchExtendedDataRootPumpGroup mPump;
	/**
	 * Feature flags read from the arguments in onCreate and used only when the pump group is
	 * built.
	 */
	private boolean mUseLocation;
	private boolean mEnablePurchase;
	private boolean mEnableDownload;
	private boolean mEnableBookmarks;
	
	/**
	 * Collects options into an arguments Bundle; each call overwrites the value for its key, and
	 * build hands that bundle to a new fragment.
	 */
	public static class Builder {
		
		private Bundle mArguments;

		public Builder() {
			mArguments = new Bundle();
		}

		public Builder enableDownloads() {
			mArguments.putBoolean(SearchCanisterFragment.EXTRA_ENABLE_DOWNLOAD, true);
			return this;
		}

		public Builder enablePurchases() {
			mArguments.putBoolean(SearchCanisterFragment.EXTRA_ENABLE_PURCHASE, true);
			return this;
		}
		public Builder enableBookmarks() {
			mArguments.putBoolean(SearchCanisterFragment.EXTRA_ENABLE_BOOKMARKS, true);
			return this;
		}
		
		public Builder useLocation(boolean useLocation) {
			mArguments.putBoolean(SearchCanisterFragment.EXTRA_USE_LOCATION, useLocation);
			return this;
		}

		public Builder setQuery(String query) {
			mArguments.putString(SearchCanisterFragment.EXTRA_QUERY, query);
			return this;
		}

		public Builder setFilter(Filter filter) {
			mArguments.putParcelable(SearchCanisterFragment.EXTRA_FILTER, filter);
			return this;
		}

		public SearchCanisterFragment build() {
			SearchCanisterFragment fragment = new SearchCanisterFragment();
			fragment.setArguments(mArguments);
			return fragment;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Location defaults to on and the other features to off. With no arguments at all, all
			// four flags keep the field default false.
			mUseLocation = args.getBoolean(EXTRA_USE_LOCATION, true);
			mEnablePurchase = args.getBoolean(EXTRA_ENABLE_PURCHASE, false);
			mEnableDownload = args.getBoolean(EXTRA_ENABLE_DOWNLOAD, false);
			mEnableBookmarks = args.getBoolean(EXTRA_ENABLE_BOOKMARKS, false);
		}
	}

	@Override
	protected void onAddCanister(Bundle instanceState) {
		super.onAddCanister(instanceState);
		Bundle dataBundle = null;
		Bundle sourceBundle = null;
		
		if (instanceState != null) {
			dataBundle = instanceState.getBundle(EXTRA_DATA);
		}
		
		// Saved list data, if any, is handed to the canister so it can restore its contents.
		mCanister = new ListDataRootCanister(MTG_OBJECT_SEARCH_CANISTER_TAG, LOG_TAG, dataBundle, -1);
		{
			SearchExtendedDataRootPumpGroup.Builder pumpBuilder = new SearchExtendedDataRootPumpGroup.Builder(MTG_OBJECT_SEARCH_CANISTER_TAG, LOG_TAG)
				.setInitCanisterList(true);
			// Which extra canisters the pump group uses follows the flags read in onCreate, so
			// they must be set before build.
			pumpBuilder.useLocationCanister(mUseLocation);
			if (mEnableDownload) pumpBuilder.useDownloadCanister();
			if (mEnablePurchase) pumpBuilder.usePurchaseCanister();
			if (mEnableBookmarks) pumpBuilder.useBookmarksCanister();
			if (instanceState != null) {
				// The pump group is rebuilt from its saved state, so a restored fragment keeps its
				// earlier search settings.
				sourceBundle = instanceState.getBundle(EXTRA_SOURCE);
			}
			mPump = pumpBuilder.build(sourceBundle);
			
			// check for arguments passed
			if (instanceState == null) {
				Bundle args = getArguments();
				String query = args.getString(EXTRA_QUERY);
				Location location = (Location) args.getParcelable(EXTRA_LOCATION);
				Filter filter = (Filter) args.getParcelable(EXTRA_FILTER);
				
				// The query is set even when null, while location and filter are set only when
				// present, leaving the pump's own values otherwise.
				mPump.setQuery(query);
				if (location != null) mPump.setSearchLocation(location);
				if (filter != null) mPump.setFilter(filter);
			}
		}
		
		// The pump is attached before the canister is registered, so the canister has its data
		// source when the fragment starts using it.
		mCanister.applyPump(mPump);
		addCanister(mCanister);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both bundles are stored under the keys onAddCanister reads back.
		outState.putBundle(EXTRA_DATA, mCanister.toBundle());
		outState.putBundle(EXTRA_SOURCE, mPump.toBundle());
	}
	
	/**
	 * Returns the maximum limit for a list
	 */
	@Override
	public int getLimit() {
		// Delegates to the pump group, which holds the page size.
		return mPump.getLimit();
	}

	/**
	 * Sets the limit to use with queries
	 * 
	 * @param limit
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

	public String getQuery() {
		return mPump.getQuery();
	}


	public void setQuery(String query) {
		mPump.setQuery(query);
	}

	public void setFilter(Filter filter) {
		mPump.setFilter(filter);
	}

	public Location getSearchLocation() {
		return mPump.getSearchLocation();
	}

	@Override
	public void setSearchLocation(Location location) {
		mPump.setSearchLocation(location);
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

	/**
	 * Invalidation goes to the canister; search parameters stay in the pump unchanged.
	 */
	@Override
	public void invalidate(Bundle bundle) {
		mCanister.invalidate(bundle);
	}

	@Override
	public boolean isInvalidated() {
		return mCanister.isInvalidated();
	}

	@Override
	public void request(Bundle extras) {
		mCanister.request(extras);
	}

	@Override
	public void cancelRequest() {
		mCanister.cancelRequest();
	}

	@Override
	public int getPageMode() {
		return mCanister.getPageMode();
	}

	@Override
	public void setPageMode(int pageMode) {
		mCanister.setPageMode(pageMode);
	}

	@Override
	public boolean hasPreviousPage() {
		return mCanister.hasPreviousPage();
	}

	@Override
	public boolean hasNextPage() {
		return mCanister.hasNextPage();
	}

	@Override
	public void requestPreviousPage() {
		mCanister.requestPreviousPage();
	}

	@Override
	public void requestNextPage() {
		mCanister.requestNextPage();
	}

	/**
	 * Paging state lives in the canister, so these methods only delegate to it.
	 */
	@Override
	public void resetPaging() {
		mCanister.resetPaging();
	}
	/**
	 * Forwards the set of include paths to the pump group.
	 */
	public void setIncludePaths(Set<String> includePaths) {
		mPump.setIncludePaths(includePaths);
		
	}

}
