/*
 * Wraps a list adapter over a data-root canister as one section of a sectioned recycler list, and
 * forwards every canister callback both to an internal listener and to the wrapped adapter. The
 * internal listener supplies the token reported by getToken. The section itself records the latest
 * loading flag, and whether the canister had an error at its last update, so the surrounding list
 * can show loading or error states for each section. Calls follow the canister order: attach, then
 * the loading, invalidated and updated callbacks, then detach.
 */
package travel.opas.client.ui.base.adapter;

import android.os.Bundle;

import com.google.gson.JsonElement;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;

public class CanisterAdapterSection<D extends DataRootCanister> extends RecyclerViewAdapterSection implements ICanisterListener {

    /**
     * Tracks the canister state whose token getToken reports, and receives each callback before
     * the wrapped adapter does.
     */
    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false);
    private AListDataRootCanisterRecyclerAdapter<D> mCanisterAdapter;
    private boolean mIsLoading;
    private boolean mHasError;

    public CanisterAdapterSection(int sectionId, int baseViewType, AListDataRootCanisterRecyclerAdapter<D> canisterAdapter) {
        super(sectionId, baseViewType, canisterAdapter);
        mCanisterAdapter = canisterAdapter;
    }

    // only items of view type 0 carry data
    @Override
    public Object getItem(int posInSection) {
        // The section position is passed unchanged to the wrapped adapter, because this class does
        // no global-to-local translation for items.
        int type = mCanisterAdapter.getItemViewType(posInSection);
        if (type == 0) {
            return mCanisterAdapter.getItemAs(JsonElement.class, posInSection);
        } else {
            return null;
        }
    }

    @Override
    public long getToken() {
        return mCanisterListener.getToken();
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {
        mCanisterListener.onAttachedToCanister(canister);
        mCanisterAdapter.onAttachedToCanister(canister);
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle extras) {
        mCanisterListener.onCanisterLoading(canister, isLoading, extras);
        mCanisterAdapter.onCanisterLoading(canister, isLoading, extras);
        // Holds whatever value the last loading callback reported, so isLoading reflects only the
        // most recent event.
        mIsLoading = isLoading;
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle extras) {
        mCanisterListener.onCanisterInvalidated(canister, extras);
        mCanisterAdapter.onCanisterInvalidated(canister, extras);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
        mCanisterListener.onCanisterUpdated(canister, token, fetchExtras);
        mCanisterAdapter.onCanisterUpdated(canister, token, fetchExtras);
        // Read after the adapter has processed the update, so the flag matches the data the
        // adapter now holds; only updates refresh it, so a loading or invalidation callback leaves
        // an earlier error flag standing.
        mHasError = canister.hasError();
    }

    @Override
    public void onDetachFromCanister(ICanister canister) {
        mCanisterListener.onDetachFromCanister(canister);
        mCanisterAdapter.onDetachFromCanister(canister);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean hasError() {
        return mHasError;
    }

}
