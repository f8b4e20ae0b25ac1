/*
 * Keeps one history list canister for this screen. When asked to add canisters, it builds the
 * canister from any previously saved bundle, registers it with the base fragment and starts a
 * request. When state is saved, it writes the canister's bundle back under a private key so that
 * the next creation can restore it.
 */
package travel.opas.client.ui.history;

import android.os.Bundle;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.history.HistoryListCanister;
import travel.opas.client.util.Log;

public class HistoryCanisterFragment extends CanisterFragment {


    public static final String CANISTER_TAG_HISTORY_LIST = HistoryCanisterFragment.class.getName() + "#CANISTER_TAG_HISTORY_LIST";





    private static final String LOG_TAG = HistoryCanisterFragment.class.getSimpleName();
    private static final String EXTRA_CANISTER = HistoryCanisterFragment.class.getName() + "#EXTRA_CANISTER";
    private HistoryListCanister mCanister;

    /**
     * Returns a new instance of this fragment
     *
     * @return A new instance of fragment HistoryCanisterFragment.
     */
    public static HistoryCanisterFragment getInstance() {
        return new HistoryCanisterFragment();
    }

    @Override
    protected void onAddCanister(Bundle savedInstance) {
        Log.v(LOG_TAG, "onAddCanister, savedInstance="+savedInstance);
        super.onAddCanister(savedInstance);

        // The canister's saved bundle is read only when the fragment is being recreated; on a
        // first start null is passed, so the canister begins without restored state.
        mCanister = new HistoryListCanister(CANISTER_TAG_HISTORY_LIST, LOG_TAG, this, 20, savedInstance != null ? savedInstance.getBundle(EXTRA_CANISTER) : null );

        addCanister(mCanister);

        mCanister.request(null);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save canister state
        if(mCanister != null) {

            // The field is null until onAddCanister has run, so nothing is written if state is
            // saved before that.
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());

        }

    }


}
