/*
 * Keeps a RecyclerView adapter in step with the canister it listens to. Attaching stores the
 * canister as the adapter's data, and attach, invalidate and update events each trigger a full
 * rebind. The token passed with each update is kept and reported back through getToken.
 */
package org.tellevik.framework.data.adapter.recycler;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.ui.base.widget.network_image.IImagePolicyManager;
import travel.opas.client.util.Log;

public abstract class ACanisterRecyclerAdapter<C extends ICanister, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements ICanisterListener {

    private static final String LOG_TAG = "ACanisterRecyclerAdapter";

    private C mData;
    /**
     * Zero until the first update, then the token from the latest onCanisterUpdated call.
     */
    private long mToken = 0L;
    private IImagePolicyManager mImagePolicyManager;

    public C getAdapterData() {
        return mData;
    }

    public void applyImagePolicyManager(IImagePolicyManager imagePolicyManager) {
        mImagePolicyManager = imagePolicyManager;
    }

    @Override
    public long getToken() {
        return mToken;
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {

        Log.d(LOG_TAG, "Data attached to adapter, canister=" + canister);

        // Unchecked cast, so a canister of another type only shows up where the result is used as
        // C.
        mData = (C) canister;
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean loading, @Nullable Bundle fetchExtras) {
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, @Nullable Bundle fetchExtras) {
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, @Nullable Bundle fetchExtras) {

        Log.d(LOG_TAG, "Data updated, canister=" + canister);

        mToken = token;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachFromCanister(ICanister canister) {

        Log.d(LOG_TAG, "Data detached from adapter, canister=" + canister);
    }
}
