/*
 * Fragment that owns the purchase list canister. It creates the canister when canisters are added,
 * restoring its state from the saved bundle if there is one, and requests data at once. It then
 * writes the canister's state back into the outgoing bundle on save.
 */
package travel.opas.client.ui.purchase;

import android.os.Bundle;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.purchase.PurchaseListCanister;
import travel.opas.client.util.Log;

public class PurchaseCanisterFragment extends CanisterFragment {

    public static final String CANISTER_TAG_PURCHASES_LIST = PurchaseCanisterFragment.class.getName() + "#CANISTER_TAG_PURCHASES_LIST";
    private static final String LOG_TAG = PurchaseCanisterFragment.class.getSimpleName();
    private static final String EXTRA_CANISTER = PurchaseCanisterFragment.class.getName() + "#EXTRA_CANISTER";
    private PurchaseListCanister mCanister;

    public static PurchaseCanisterFragment getInstance() {
        return new PurchaseCanisterFragment();
    }

    @Override
    protected void onAddCanister(Bundle savedInstance) {
        Log.v(LOG_TAG, "onAddCanister, savedInstance=" + savedInstance);
        super.onAddCanister(savedInstance);

        // On a fresh start savedInstance is null, so the canister gets a null state bundle; the
        // last argument is always null here.
        addCanister(mCanister = new PurchaseListCanister(CANISTER_TAG_PURCHASES_LIST, LOG_TAG,
                savedInstance != null ? savedInstance.getBundle(EXTRA_CANISTER) : null, null));
        mCanister.request(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guards against a save that happens before onAddCanister has created the canister.
        if (mCanister != null) {
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
        }
    }
}
