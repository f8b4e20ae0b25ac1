/*
 * Groups up to three child canisters (server, recent and geocoding) behind one pump. Each child is
 * created only when its constructor flag is set, and subclasses supply the three factory methods
 * and onCanisterUpdate. The child fields stay null until initCanisterList runs, which restores
 * each child from its own sub-bundle of the saved state. toBundle writes those sub-bundles under
 * the same EXTRA keys, so its output can later be passed back as savedState. cancelRequest and
 * invalidate reach each child that exists, and both onSingleCanisterUpdatedInternal and
 * onAllCanistersRestored end in onCanisterUpdate.
 */
package org.tellevik.framework.data.region.search;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.geocoding.GeocodingListCanister;
import org.tellevik.framework.data.pump.APumpGroup;
import org.tellevik.framework.data.region.search.recent.RegionRecentSearchCanister;

/**
 * Поиск по локациям. Объединяет в себе вызовы дочерних канистров
 */
public abstract class ARegionSearchPump extends APumpGroup<RegionSearchData, Void> {

	private static final String LOG_TAG = "ARegionSearchPump";

	/**
	 * Keys for each child's saved state inside the bundle built by toBundle; initCanisterList
	 * reads back the same keys.
	 */
	public static final String EXTRA_CANISTER_SERVER = "org.tellevik.framework.data.region.search.ARegionSearchExPump.EXTRA_CANISTER_SERVER";
	public static final String EXTRA_CANISTER_RECENT = "org.tellevik.framework.data.region.search.ARegionSearchExPump.EXTRA_CANISTER_RECENT";
	public static final String EXTRA_CANISTER_GEOCODING = "org.tellevik.framework.data.region.search.ARegionSearchExPump.EXTRA_CANISTER_GEOCODING";
	/**
	 * Tags handed to the child canisters when they are created, one fixed tag per kind of child.
	 */
	protected static final String CANISTER_TAG_SERVER = "CANISTER_TAG_SERVER";
	protected static final String CANISTER_TAG_RECENT = "CANISTER_TAG_RECENT";
	protected static final String CANISTER_TAG_GEOCODING = "CANISTER_TAG_GEOCODING";

	/**
	 * Fixed at construction, these flags decide which children initCanisterList creates.
	 */
	private final boolean mUseServerCanister;
	private final boolean mUseRecentCanister;
	private final boolean mUseGeocodingCanister;

	/**
	 * Null until initCanisterList creates them, and null for good when their flag is false, so
	 * every method below checks for null before using them.
	 */
	protected RegionRecentSearchCanister mRecentCanister;
	protected Canister<?, ?> mServerCanister;
	protected GeocodingListCanister mGeocodingCanister;

	public ARegionSearchPump(String tag, String ownerTag, boolean recentCanister, boolean serverCanister, boolean geocodingCanister) {
		super(tag, ownerTag);

		mUseRecentCanister = recentCanister;
		mUseServerCanister = serverCanister;
		mUseGeocodingCanister = geocodingCanister;
	}

	protected abstract RegionRecentSearchCanister createRecentCanister(String tag, String ownerTag, Bundle bundle);
	protected abstract Canister<?,?> createServerCanister(String tag, String ownerTag, Bundle bundle);
	protected abstract GeocodingListCanister createGeocodingCanister(String tag, String ownerTag, Bundle bundle);

	@Override
	protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {
	}

	protected void initCanisterList(String ownerTag, Bundle savedState) {
		ensureNotDestroyed("initDataList");

		// A null savedState or a missing key gives null, and the factory then receives no saved
		// state for that child.
		Bundle bundleServer = (savedState != null && savedState.containsKey(EXTRA_CANISTER_SERVER)) ?
				savedState.getBundle(EXTRA_CANISTER_SERVER): null;

		Bundle bundleRecent = (savedState != null && savedState.containsKey(EXTRA_CANISTER_RECENT)) ?
				savedState.getBundle(EXTRA_CANISTER_RECENT): null;

		Bundle bundleGeocoding = (savedState != null && savedState.containsKey(EXTRA_CANISTER_GEOCODING)) ?
				savedState.getBundle(EXTRA_CANISTER_GEOCODING): null;

		// Children are added in the order server, recent, geocoding, skipping disabled ones; with
		// all flags false the list is empty.
		ArrayList<ICanister> list = new ArrayList<ICanister>(3);

		if (mUseServerCanister) {
			mServerCanister = createServerCanister(CANISTER_TAG_SERVER, ownerTag, bundleServer);
			list.add(mServerCanister);
		}

		if (mUseRecentCanister) {
			mRecentCanister = createRecentCanister(CANISTER_TAG_RECENT, ownerTag, bundleRecent);
			list.add(mRecentCanister);
		}

		if (mUseGeocodingCanister) {
			mGeocodingCanister = createGeocodingCanister(CANISTER_TAG_GEOCODING, ownerTag, bundleGeocoding);
			list.add(mGeocodingCanister);
		}

		// The whole savedState is passed on here, not one of the per-child sub-bundles.
		setCanisterList(list, savedState);
	}

	protected abstract void onCanisterUpdate();

	/**
	 * Only existing children are written; a key left out makes initCanisterList pass null to that
	 * child's factory later.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();

		if (mRecentCanister != null) {
			bundle.putBundle(EXTRA_CANISTER_RECENT, mRecentCanister.toBundle());
		}

		if (mServerCanister != null) {
			bundle.putBundle(EXTRA_CANISTER_SERVER, mServerCanister.toBundle());
		}

		if (mGeocodingCanister != null) {
			bundle.putBundle(EXTRA_CANISTER_GEOCODING, mGeocodingCanister.toBundle());
		}

		return bundle;
	}

	@Override
	public void request(Bundle bundle) {
		debugLog(LOG_TAG, "Loading called");
		super.request(bundle);

		if (isLoadingTracking()) {
			cancelRequest();
		}
	}

	@Override
	public void cancelRequest() {
		debugLog(LOG_TAG, "Cancel called");
		ensureNotDestroyed("cancel");

		// Children are cancelled first, then loading tracking is stopped, and the base class
		// cancels last.
		if (mRecentCanister != null) {
			mRecentCanister.cancelRequest();
		}

		if (mServerCanister != null) {
			mServerCanister.cancelRequest();
		}

		if (mGeocodingCanister != null) {
			mGeocodingCanister.cancelRequest();
		}

		if (isLoadingTracking()) {
			stopLoadingTracking();
		}

		super.cancelRequest();
	}

	@Override
	public void invalidate(Bundle bundle) {
		// The base class is invalidated first, then each existing child receives the same bundle.
		super.invalidate(bundle);

		if (mRecentCanister != null) {
			mRecentCanister.invalidate(bundle);
		}

		if (mServerCanister != null) {
			mServerCanister.invalidate(bundle);
		}

		if (mGeocodingCanister != null) {
			mGeocodingCanister.invalidate(bundle);
		}
	}
	
	@Override
	protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle bundle) {
		super.onSingleCanisterUpdatedInternal(canister, bundle);

		// Runs after the base handling, so subclasses see an update the group has already
		// processed.
		onCanisterUpdate();
	}


	@Override
	protected void onAllCanistersRestored(List<ICanister> list) {
		// A full restore also ends in onCanisterUpdate, here without calling the base class.
		onCanisterUpdate();
	}
}
