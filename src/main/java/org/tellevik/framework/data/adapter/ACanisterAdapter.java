/*
 * Bridges a canister to an Android list adapter: the canister calls the listener methods, and the
 * adapter keeps the attached canister, cast to the type parameter, together with the last change
 * token. Each attach, invalidation or update calls notifyDataSetChanged so the bound view re-reads
 * the data, while loading and detach events change no state. Image policies are looked up through
 * an optional manager.
 */
package org.tellevik.framework.data.adapter;

import android.os.Bundle;
import android.widget.BaseAdapter;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.ui.base.widget.network_image.IImagePolicyManager;
import travel.opas.client.util.Log;

/*
 * Base adapter for adapters that use canisters as data source
 */
public abstract class ACanisterAdapter<C extends ICanister> extends BaseAdapter implements ICanisterListener {
    private static final String LOG_TAG = ACanisterAdapter.class.getSimpleName();

    /**
     * Last change token received in onCanisterUpdated and reported through getToken; 0 until the
     * first update arrives.
     */
    private long mToken = 0;

    private C mData;

    private IImagePolicyManager mImagePolicyManager;

    public ACanisterAdapter() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttachedToCanister(ICanister canister) {
        Log.d(LOG_TAG, "Data attached to adapter, canister=" + canister);
        // Unchecked cast: because of erasure, a canister that is not a C is not rejected here but
        // fails only where the value is later used as C.
        mData = (C) canister;
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle parameters) {
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean isLoadingStarted, Bundle parameters) {

    }

    @Override
    public void onCanisterUpdated(ICanister canister, long changesToken, Bundle parameters) {
        Log.d(LOG_TAG, "Data updated, canister=" + canister);
        mToken = changesToken;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachFromCanister(ICanister canister) {
        Log.d(LOG_TAG, "Data detached from adapter, canister=" + canister);
    }

    public C getAdapterData() {
        return mData;
    }

    @Override
    public long getToken() {
        return mToken;
    }

    /**
     * Without a policy manager every model name maps to policy 0; otherwise the manager decides.
     */
    public long getImagePolicy(String modelName) {
        if (mImagePolicyManager == null)
            return 0;
        return mImagePolicyManager.getPolicy(modelName);
    }
}
