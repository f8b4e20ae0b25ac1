/*
 * Sets up the featured-guides data as a list canister fed by a featured pump, and keeps the pump's
 * request state across recreation through the saved-instance bundle. The canister and pump exist
 * only after onAddCanister runs, so invalidate, request and cancel do nothing if they are called
 * earlier.
 */
package travel.opas.client.ui.featured;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.featured.FeaturedTankerPump;
import travel.opas.client.util.Log;

public class FeaturedGuidesCanisterFragment extends CanisterFragment {
	public static final String CANISTER_TAG_LIST = FeaturedGuidesCanisterFragment.class.getName() + "#CANISTER_TAG_LIST";
	private static final String LOG_TAG = FeaturedGuidesCanisterFragment.class.getSimpleName();
	private static final String EXTRA_PUMP = FeaturedGuidesCanisterFragment.class.getName() + "#EXTRA_PUMP";
	private ListDataRootCanister mListCanister;
	private FeaturedTankerPump mPump;

	public static FeaturedGuidesCanisterFragment getInstance() {
		return new FeaturedGuidesCanisterFragment();
	}

	@Override
	protected void onAddCanister(Bundle savedInstance) {
		Log.v(LOG_TAG, "onAddCanister, savedInstance=" + savedInstance);
		super.onAddCanister(savedInstance);

		mListCanister = new ListDataRootCanister(CANISTER_TAG_LIST, LOG_TAG, null, -1);
		// On first creation there is no saved bundle, so the pump starts with null state.
		Bundle pumpState = savedInstance != null ? savedInstance.getBundle(EXTRA_PUMP) : null;
		mPump = new FeaturedTankerPump(CANISTER_TAG_LIST, LOG_TAG, pumpState);

		mListCanister.applyPump(mPump);

		addCanister(mListCanister);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPump != null) {
			final Bundle pumpState = mPump.toBundle();
			outState.putBundle(EXTRA_PUMP, pumpState);
		}
	}
	
	public void invalidate() {
		if (mListCanister != null) {
			mListCanister.invalidate(null);
		}			
	}

	public void request(String[] langs) {
		if (mPump != null) {
			mPump.setLanguages(langs);
			// The pending request is cancelled before the new one, so only the fetch for the new
			// languages stays active.
			mPump.cancelRequest();
			mPump.request(null);
		}
	}

	public void cancel() {
		if (mPump != null) {
			mPump.cancelRequest();
		}
	}

}
