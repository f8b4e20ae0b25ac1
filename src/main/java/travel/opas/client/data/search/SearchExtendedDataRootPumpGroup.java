/*
 * Runs a search that can first get a device location, then loads the search results and merges
 * them with purchases, downloads, bookmarks, reviews, quiz results and prices before a background
 * processing step. request attaches a location request to the request bundle. When the location
 * canister reports, its location, or a default one if its error is ignored, becomes the search
 * location of the objects canister. When the objects canister reports, the UUIDs of results that
 * carry purchase data go to the price canister. After any canister update, the merge runs once the
 * objects canister has data or an error. Query, filter, paging and similar settings are forwarded
 * to the single SearchCanister made by createMtgObjectsCanister.
 */
package travel.opas.client.data.search;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.location.LocationCanister;
import org.tellevik.framework.data.location.LocationPump;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.sort.Sort;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.data.mtg.object.DataRootProcessing;
import travel.opas.client.data.price.PriceListCanister;
import travel.opas.client.data.purchase.PurchaseListCanister;

/**
 *         This request group uses API v1.2. This model allows to use different roots with results or errors and matching MTGObjects.
 */
public class SearchExtendedDataRootPumpGroup extends AExtendedDataRootPumpGroup implements ISearchable, IPager {
    private static final String LOG_TAG = SearchExtendedDataRootPumpGroup.class.getSimpleName();
    /**
     * Set by createMtgObjectsCanister; the search and paging getters and setters below dereference
     * it directly, so they need that canister to exist first.
     */
    private SearchCanister mSearchCanister;

    /**
     * Put into the location provider request each time request runs; 5000 unless
     * setLocationTimeout changes it.
     */
    private long mLocationTimeout = 5000;
    /**
     * Handed to setLastLocationExpirePeriod on each location request; 0 unless changed.
     */
    private long mLastLocationExpirePeriod = 0;
	/**
	 * When false, onAllCanistersUpdated gives no location to DataRootProcessing, even if the
	 * search used a real one.
	 */
	private boolean mCalculateDistance = true;
	/**
	 * Page limit handed to the SearchCanister when it is created.
	 */
	private final int mMaxPageCount;

    /**
     * With initList false the canister list is not built here, so mSearchCanister stays null until
     * the list is built some other way. Three of the flags passed to super come from the caller;
     * the others are fixed.
     */
    protected SearchExtendedDataRootPumpGroup(String name, String logTag,
			boolean useReviewsCanister, boolean useLocationCanister,
			boolean useRegionCanister, Bundle savedState, boolean initList, int maxPageCount) {
		super(name, logTag, true, true, useLocationCanister, false, useReviewsCanister, false,
				false, useRegionCanister, true);
		// Must be set before the canister list is built, because createMtgObjectsCanister passes
		// mMaxPageCount to the new SearchCanister.
		mMaxPageCount = maxPageCount;
		if(initList) {
			initCanisterList(logTag, savedState);
		}
	}
    /**
     * Public form that always builds the canister list.
     */
    public SearchExtendedDataRootPumpGroup(String name, String logTag,
			boolean useReviewsCanister, boolean useLocationCanister,
			boolean useRegionCanister, Bundle savedState, int maxPageCount) {
		this(name, logTag, useReviewsCanister, useLocationCanister, useRegionCanister, savedState, true, maxPageCount);
	}
	/**
	 * Reached only through Builder.build; the page count is -1 unless changed, and the list is
	 * built only if setInitCanisterList(true) was called.
	 */
	private SearchExtendedDataRootPumpGroup(Builder builder, Bundle bundle) {
		super(builder);
		mMaxPageCount = builder.mMaxPageCount;
		if(builder.mInitCanisterList) {
			initCanisterList(builder.mParentLogTag, bundle);
		}
	}

    @Override
    public void request(Bundle requestBundle) {
        // A null bundle is replaced because the location request bundle must be attached to it
        // before super.request.
        if (requestBundle == null) {
            requestBundle = new Bundle();
        }

        // A fresh location request is built on every call from the current mLocationTimeout and
        // mLastLocationExpirePeriod, so setter changes apply from the next request on.
        Bundle locationLoaderBundle = new Bundle();
        LocationProviderRequest providerRequest = new LocationProviderRequest(1,
                mLocationTimeout, 0, 0, 1);
        providerRequest.setLastLocationExpirePeriod(mLastLocationExpirePeriod);
        LocationPump.addLocationRequestToLoadBundle(locationLoaderBundle, providerRequest);
        // The location bundle must be inside the request bundle before super.request passes it on.
        addLocationCanisterBundle(requestBundle, locationLoaderBundle);
        super.request(requestBundle);
    }

	@Override
	protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle bundle) {
        // Location updates set the search location on the objects canister; objects updates feed
        // the price canister; all other canisters go straight to super.
        if ("CANISTER_LOCATION".equals(canister.getTag())) {
            LocationCanister locationCanister = (LocationCanister) canister;
            // On success the fresh location becomes the search location of the objects canister
            // before super sees the update.
            if(locationCanister.getError() == null) {
                ISearchable searchable = (ISearchable) findCanister("CANISTER_TAG_MTG_OBJECTS");
                Location location = locationCanister.getData().getLocation();
                searchable.setSearchLocation(location);
            } else {
                // failOnLocationCanisterError returns false in this class, so unless a subclass
                // overrides it the default location is used and loading goes on.
                if(!failOnLocationCanisterError()) {
                    // if we're here location canister failed but we're not interested in this error,
                    // therefore we use default location and carry on
                    ISearchable searchable = (ISearchable) findCanister("CANISTER_TAG_MTG_OBJECTS");
                    searchable.setSearchLocation(LocationUtils.createDefaultLocation());
                } else {
                    // Failing path: pass the update up, stop loading tracking and report the
                    // location error; the return skips the second super call below.
                    super.onSingleCanisterUpdatedInternal(canister, bundle);
                    stopLoadingTracking();
                    notifyOnError(new MTGObjectExError(locationCanister.getError()), null);
                    return;
                }
            }
            // Both non-failing location branches end here.
            super.onSingleCanisterUpdatedInternal(canister, bundle);
        } else if ("CANISTER_TAG_MTG_OBJECTS".equals(canister.getTag())) {

            // mSearchCanister is the canister created under this tag. When its data is null the
            // update is not passed to super at all.
            IDataRoot dataRoot = mSearchCanister.getData();
            if(dataRoot != null) {
                Model1_2 model = Models.mInstance.getModel(Model1_2.class);
                Iterator<JsonElement> purchaseIterator = dataRoot.getIterator(JsonElement.class);
                List<String> listWithPurchaseUUIDs = new LinkedList<>();
                // Walks every result; e.g. three results of which only the second has purchase
                // data give a one-element list holding that result's UUID.
                while(purchaseIterator.hasNext()) {
                    JsonElement element = purchaseIterator.next();
                    IMTGObject object = model.getMTGObject(element);
                    if(object.getPurchase() != null) {
                        listWithPurchaseUUIDs.add(object.getUuid());
                    }
                }
                PriceListCanister priceListCanister = (PriceListCanister) findCanister("CANISTER_TAG_PRICE");
                // The price canister is optional; the UUID list is built even when it is absent.
                if(priceListCanister != null) {
                    priceListCanister.setSpecificUUIDs(listWithPurchaseUUIDs);
                }

                super.onSingleCanisterUpdatedInternal(canister, bundle);
            }
        } else {
            super.onSingleCanisterUpdatedInternal(canister, bundle);
        }
	}

	@Override
	protected Canister<?, ?> createMtgObjectsCanister(String canisterLogTag, String parentLogTag, Bundle savedState) {
		mSearchCanister = new SearchCanister("CANISTER_TAG_MTG_OBJECTS", parentLogTag, savedState, mMaxPageCount);
		mSearchCanister.setTankerDomainsMask(1);
		return mSearchCanister;
	}

	@Override
	protected boolean useLocationCanisterBeforeLoading() {
		// Location is fetched first only if the superclass allows it and the search has no region
		// filter, no bounding box and no location yet; e.g. a search with a bounding box set skips
		// it. Before the search canister exists the answer is false.
		if(mSearchCanister != null && super.useLocationCanisterBeforeLoading()) {
			boolean hasFilter = (mSearchCanister.getFilter().getRegionFilterValue() != null ||
					mSearchCanister.getSearchBoundingBox() != null);
			boolean hasLocation = (mSearchCanister.getSearchLocation() != null);
			return !hasFilter && !hasLocation;
		}
		return false;
	}

    /**
     * The merge runs on any canister's update once the objects canister has data or an error,
     * without waiting for the others, so it can run several times during one load.
     */
    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {
        super.onSingleCanisterUpdated(canister, bundle);
        if (mMtgObjectsCanister.getData() != null || mMtgObjectsCanister.hasError()) {
            onAllCanistersUpdated(bundle);
        }
    }

	@Override
	protected void onAllCanistersUpdated(Bundle args) {
		ensureNotDestroyed("onCanistersUpdate");
		// Cancels any job under id 0 before the new merge is scheduled under the same id at the
		// end.
		cancelExecuteOnBgThread(0);
		// Only the objects canister is used without a null check; every other canister is optional
		// and checked below.
		SearchCanister mtgObjectsCanister = (SearchCanister) findCanister("CANISTER_TAG_MTG_OBJECTS");
		PurchaseListCanister purchaseListCanister = (PurchaseListCanister) findCanister("CANISTER_PURCHASES");
		ListDataRootCanister downloadsCanister = (ListDataRootCanister) findCanister("CANISTER_DOWNLOADS");
		ListDataRootCanister bookmarksCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_BOOKMARKS");
		ListDataRootCanister reviewsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_REVIEWS");
		ListDataRootCanister quizResultsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_QUIZ_RESULTS");
        PriceListCanister priceListCanister = (PriceListCanister) findCanister("CANISTER_TAG_PRICE");

		// The objects canister is the primary source; an error there ends the merge with loading
		// off and the error reported.
		MTGObjectExError dataExError = mtgObjectsCanister.getError();
		// So if primary request returned error, we fail. Failure is a failure, there are no results.
		if (dataExError != null) {
			notifyOnLoading(false, null);
			notifyOnError(dataExError, null);
			return;
		}
		// Processing gets the root returned by copy() instead of the canister's own root.
		IDataRoot result = mtgObjectsCanister.getData().copy();
		IDataRoot purchaseRoot = null;
		// Each secondary canister follows the same rule: if it is absent or reports an error, the
		// error is only logged and its root stays null, so the merge still runs without that data.
		if (purchaseListCanister != null) {
			MTGObjectExError purchaseExError = purchaseListCanister.getError();
			if (purchaseExError == null) {
				purchaseRoot = purchaseListCanister.getData();
			} else {
				errorLog(LOG_TAG, "Purchase canister reported an error %s", purchaseExError);
			}
		}
		IDataRoot downloadsRoot = null;
		if (downloadsCanister != null) {
			MTGObjectExError downloadsExError = downloadsCanister.getError();
			if (downloadsExError == null) {
				downloadsRoot = downloadsCanister.getData();
			} else {
				errorLog(LOG_TAG, "Downloads canister reported an error %s", downloadsExError);
			}
		}
		IDataRoot bookmarksRoot = null;
		if (bookmarksCanister != null) {
			MTGObjectExError bookmarksExError = bookmarksCanister.getError();
			if (bookmarksExError == null) {
				bookmarksRoot = bookmarksCanister.getData();
			} else {
				errorLog(LOG_TAG, "Bookmarks canister reported an error %s", bookmarksExError);
			}
		}
		IDataRoot reviewsRoot = null;
		if (reviewsCanister != null) {
			MTGObjectExError reviewsExError = reviewsCanister.getError();
			if (reviewsExError == null) {
				reviewsRoot = reviewsCanister.getData();
			} else {
				errorLog(LOG_TAG, "Reviews canister reported an error %s", reviewsExError);
			}
		}

		IDataRoot quizResultsRoot = null;
		if (quizResultsCanister != null) {
			MTGObjectExError quizExError = quizResultsCanister.getError();
			if (quizExError == null) {
				quizResultsRoot = quizResultsCanister.getData();
			} else {
				errorLog(LOG_TAG, "Quiz results canister reported an error %s", quizExError);
			}
		}
        IDataRoot priceListRoot = null;
        if (priceListCanister != null) {
            MTGObjectExError priceListCanisterError = priceListCanister.getError();
            if (priceListCanisterError != null) {
                errorLog(LOG_TAG, "Price canister reported an error %s", priceListCanisterError);
            } else {
                priceListRoot = priceListCanister.getData();
            }
        }
		DataRootProcessing dataProcessing = new DataRootProcessing(result, downloadsRoot, purchaseRoot, bookmarksRoot, reviewsRoot, quizResultsRoot, null, priceListRoot, args);
		Location location = mtgObjectsCanister.getSearchLocation();
		// Distances are set only for a real location: no location, the default location used after
		// a location failure, or calculateDistanceOnRequest(false) each skip it.
		if (location != null && !LocationUtils.isDefaultLocation(location) && getCalculateDistanceOnRequest()) {
			dataProcessing.setLocation(location);
		}
		// Scheduled under id 0, the same id cancelled at the start of this method.
		executeOnBgThread(0, dataProcessing);
	}
    /**
     * If true, the whole loading fails when the location canister reports an error.
     * @return whether a location error fails the loading
     */
    @Override
    protected boolean failOnLocationCanisterError() {
        // Returning false sends location failures down the default-location branch of
        // onSingleCanisterUpdatedInternal.
        return false;
    }

    public void setLocationTimeout(long locationTimeout) {
        this.mLocationTimeout = locationTimeout;
    }

    public void setLastLocationExpirePeriod(long lastLocationExpirePeriod) {
        this.mLastLocationExpirePeriod = lastLocationExpirePeriod;
    }

    @Override
    public int getLimit() {
        // Here and below the search and paging calls are forwarded unchanged to mSearchCanister.
        return mSearchCanister.getLimit();
    }

    public void setLimit(int limit) {
        mSearchCanister.setLimit(limit);
    }

    @Override
    public void setOffset(int offset) {
		mSearchCanister.setOffset(offset);
    }

	@Override
	public int getFirstPageOffset() {
		return mSearchCanister.getFirstPageOffset();
	}

	public String getQuery() {
		return mSearchCanister.getQuery();
	}

    public void setQuery(String query) {
		mSearchCanister.setQuery(query);
    }

    public Filter getFilter() {
        return mSearchCanister.getFilter();
    }

    public void setFilter(Filter filter) {
		mSearchCanister.setFilter(filter);
    }

    public Location getSearchLocation() {
        return mSearchCanister.getSearchLocation();
    }

    @Override
    public void setSearchLocation(Location location) {
		mSearchCanister.setSearchLocation(location);
    }

    public void setSearchRadius(long radius) {
		mSearchCanister.setSearchRadius(radius);
    }

    public Location[] getSearchBoundingBox() {
        return mSearchCanister.getSearchBoundingBox();
    }

    public void setSearchBoundingBox(Location[] boundingBox) {
		mSearchCanister.setSearchBoundingBox(boundingBox);
    }

    public void setSort(Sort sort) {
		mSearchCanister.setSort(sort);
    }
    
    public void setForm(String form) {
		mSearchCanister.setForm(form);
    }

    public void setPublishers(String[] publishers) {
		mSearchCanister.setPublishers(publishers);
    }

	public int getTankerDomainsMask() {
		return mSearchCanister.getTankerDomainsMask();
	}

	public void setTankerDomainsMask(int domains) {
		mSearchCanister.setTankerDomainsMask(domains);
	}
	
	/**
	 * Read at merge time, so a change affects the next merge even if the request was already sent.
	 */
	public void calculateDistanceOnRequest(boolean calculate) {
		mCalculateDistance = calculate;
	}
	
	public boolean getCalculateDistanceOnRequest() {
		return mCalculateDistance;
	}
	@Override
	public int getPageMode() {
		return mSearchCanister.getPageMode();
	}
	@Override
	public void setPageMode(int mode) {
		mSearchCanister.setPageMode(mode);
	}
	@Override
	public boolean hasPreviousPage() {
		return mSearchCanister.hasPreviousPage();
	}
	@Override
	public void requestPreviousPage() {
		mSearchCanister.requestPreviousPage();
	}
	@Override
	public boolean hasNextPage() {
		return mSearchCanister.hasNextPage();
	}
	@Override
	public void requestNextPage() {
		mSearchCanister.requestNextPage();
	}
	@Override
	public void resetPaging() {
		mSearchCanister.resetPaging();
	}
	public void setIncludePaths(Set<String> paths) {
		mSearchCanister.setIncludePaths(paths);
	}
	/**
	 * mMaxPageCount has no setter here and stays -1; mInitCanisterList is false by default, so
	 * build leaves the canister list unbuilt unless setInitCanisterList(true) was called.
	 */
	public static class Builder extends ABuilder {
		private int mMaxPageCount = -1;
		private boolean mInitCanisterList;
		public Builder(String canisterLogTag, String parentLogTag) {
			super(canisterLogTag, parentLogTag);
		}
		public Builder setInitCanisterList(boolean initCanisterList) {
			mInitCanisterList = initCanisterList;
			return this;
		}
		public SearchExtendedDataRootPumpGroup build(Bundle bundle) {
			return new SearchExtendedDataRootPumpGroup(this, bundle);
		}
	}
}
