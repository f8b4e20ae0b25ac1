package org.tellevik.framework.data;

import android.os.Bundle;

/**
 * Interface to communicate with a canister. Its methods are called by the canister.
 *
 */
public interface ICanisterListener {

    /**
     * Getter method to access current token of the listener
     */
    public long getToken();

	/**
	 * Modify the canister load status.
	 *
	 * @param loading
	 *            Canister load status
	 */
	public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras);

	/**
	 * Do something with modified token
	 */
	public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras);

    /**
     * Do something while we detaching listener from a canister
     */
    public void onDetachFromCanister(ICanister canister);

    /**
     * Do something after we attach listener to a canister
     */
    public void onAttachedToCanister(ICanister canister);

	/**
	 * A simple method to notice the listener that a canister was just invalidated.
	 * A listener here must decide if it needs to unsubscribe from canister listener, because the canister is dead and this listener will never get updates
	 * @param fetchExtras Additional data which was obtained with fetch request
	 */
	public void onCanisterInvalidated(ICanister canister, Bundle fetchExtras);
}
