/*
 * Base listener that records the canister's loading state and the token of the last update, and
 * can save and restore its tokens through a bundle. Its attach, detach and invalidate callbacks do
 * nothing, leaving them for subclasses.
 */
package org.tellevik.framework.data;

import android.os.Bundle;

public class SimpleCanisterListener<C extends ICanister> implements ICanisterListener {

	private boolean mStoreSystemTokenInBundle;	//whether toBundle stores the system token

	private static final String EXTRA_CANISTER_LISTENER_TOKEN = "org.tellevik.framework.data.EXTRA_CANISTER_LISTENER_TOKEN";
	private static final String EXTRA_CANISTER_LISTENER_LOCAL_TOKEN = "org.tellevik.framework.data.EXTRA_CANISTER_LISTENER_LOCAL_TOKEN";

	private boolean mLoading;
	
	protected long mToken = 0;	//this token is set on every canister update
	protected long mLocalToken = 0; //this one can be set manually to reset a changes that were done by children

    public SimpleCanisterListener(boolean storeSystemTokenInBundle) {
		mStoreSystemTokenInBundle = storeSystemTokenInBundle;
	}

	public boolean isLoading() {
		return mLoading;
	}
	
	public long getToken() {
		return mToken;
	}

	public long getLocalToken() {
		return mLocalToken;
	}

	@Override
	public void onDetachFromCanister(ICanister canister) {}

	@Override
	public void onAttachedToCanister(ICanister canister) {}

	@Override
	public void onCanisterInvalidated(ICanister canister, Bundle fetchExtras) {}

	@Override
	public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
		mLoading = loading;
	}
	
	@Override
	public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
		// Both tokens follow every update, so a manual change to the local token lasts only until
		// the next update.
		mToken = token;
		mLocalToken = token;
	}

	public Bundle toBundle() {
		Bundle toReturn = new Bundle();
		
		// The update token is saved only when the constructor flag is set; the local token is
		// always saved.
		if (mStoreSystemTokenInBundle) {
			toReturn.putLong(EXTRA_CANISTER_LISTENER_TOKEN, mToken);
		}
		toReturn.putLong(EXTRA_CANISTER_LISTENER_LOCAL_TOKEN, mLocalToken);
		
		return toReturn;
	}

	public void restoreFromBundle(Bundle toRestore) {
		
		// toRestore must not be null. Without a saved update token the current one is kept, while
		// a missing local token reads as 0 from Bundle.getLong.
		if (toRestore.containsKey(EXTRA_CANISTER_LISTENER_TOKEN)) {
			mToken = toRestore.getLong(EXTRA_CANISTER_LISTENER_TOKEN);
		}

		mLocalToken = toRestore.getLong(EXTRA_CANISTER_LISTENER_LOCAL_TOKEN);
	}
}
