/*
 * Looks up a location object by the device's IP address through one data-root canister fed by
 * MTGObjectByIpPump, and returns the result as a Model 1.2 object. onAddCanister builds the pump
 * and canister from the preferred languages and their saved bundles. onSaveInstanceState writes
 * both states back under separate keys so they can be restored independently. invalidate drops the
 * current result, so getMtgObject returns null until a fresh, valid result arrives.
 */
package travel.opas.client.data.location;

import android.os.Bundle;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.mtg.object.MTGObjectByIpPump;
import travel.opas.client.util.PreferencesHelper;

public class LocationByIpCanisterFragment extends CanisterFragment {
    private static final String LOG_TAG = LocationByIpCanisterFragment.class.getSimpleName();

    private static final String EXTRA_MTG_OBJECT = LocationByIpCanisterFragment.class.getName() + "#EXTRA_MTG_OBJECT";
    private static final String EXTRA_PUMP = LocationByIpCanisterFragment.class.getName() + "#EXTRA_PUMP";

    public static final String CANISTER_TAG_MTG_OBJECT = LocationByIpCanisterFragment.class.getName() + "#CANISTER_TAG_MTG_OBJECT";

    private DataRootCanister mMtgObjectCanister;
    private MTGObjectByIpPump mMtgObjectByIpPump;

    public static LocationByIpCanisterFragment getInstance() {
        return new LocationByIpCanisterFragment();
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        // Languages are read from preferences on every creation, so a restored pump is built from
        // the current preferences together with its own saved bundle.
        String[] languages = PreferencesHelper.getInstance(getActivity()).getLanguages();
        mMtgObjectByIpPump = new MTGObjectByIpPump(CANISTER_TAG_MTG_OBJECT, LOG_TAG, languages, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_PUMP) : null);
        mMtgObjectCanister = new DataRootCanister(CANISTER_TAG_MTG_OBJECT,LOG_TAG, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_MTG_OBJECT) : null);
        mMtgObjectCanister.applyPump(mMtgObjectByIpPump);
        addCanister(mMtgObjectCanister);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(EXTRA_MTG_OBJECT, mMtgObjectCanister.toBundle());
        outState.putBundle(EXTRA_PUMP, mMtgObjectByIpPump.toBundle());
    }

    public void invalidate() {
        if (mMtgObjectCanister != null) {
            mMtgObjectCanister.invalidate(null);
        }
    }

    public IMTGObject getMtgObject() {
        // All three checks are needed: before onAddCanister there is no canister, and an
        // invalidated canister can still hold its old data.
        if(mMtgObjectCanister != null && !mMtgObjectCanister.isInvalidated() && mMtgObjectCanister.getData() != null) {
            IDataRoot dataRoot = mMtgObjectCanister.getData();
            // The raw JSON payload is turned into an object through the data root's own model,
            // taken as Model1_2.
            return Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));
        }
        return null;
    }
}
