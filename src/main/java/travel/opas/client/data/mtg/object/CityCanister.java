/*
 * Data-root canister for a single city. It owns a SimpleMtgObjectTankerPump fixed to the "city"
 * type and passes uuid and languages through to it. The pump's state is nested inside the
 * canister's bundle, so the constructor restores both together.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;

public class CityCanister extends DataRootCanister {

    private static final String EXTRA_PUMP = CityCanister.class.getName() + ".EXTRA_PUMP";

    private SimpleMtgObjectTankerPump mPump;

    public CityCanister(String canisterTag, String logTag, Bundle state) {
        super(canisterTag, logTag, state);
        // Without a saved bundle, the pump starts with null state.
        Bundle pumpState = state != null ? state.getBundle(EXTRA_PUMP) : null;
        mPump = new SimpleMtgObjectTankerPump(canisterTag, logTag, pumpState);
        mPump.setType("city");
        applyPump(mPump);
    }

    @Override
    public Bundle toBundle() {
        Bundle state = super.toBundle();
        state.putBundle(EXTRA_PUMP, mPump.toBundle());
        return state;
    }

    public String getUuid() {
        return mPump.getUuid();
    }

    public void setUuid(String uuid) {
        this.mPump.setUuid(uuid);
    }

    public void setLanguages(String[] languages) {
        mPump.setLanguages(languages);
    }


}
