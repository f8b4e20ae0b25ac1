/*
 * Builds a list canister of purchases whose data comes from a PurchasePump, loading either every
 * purchase or just one.
 */
package travel.opas.client.data.purchase;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

public class PurchaseListCanister extends ListDataRootCanister {

//region
    private static final String LOG_TAG = PurchaseListCanister.class.getSimpleName();

    private PurchasePump mPump;
//endregion

//region Initial Canister
    public PurchaseListCanister(String name, String logTag, Bundle extra, String specificUuid) {
        super(name, logTag, extra, -1);

        mPump = new PurchasePump(name, LOG_TAG);
        // Without a uuid the pump loads all purchases; with one it loads only that purchase.
        if (specificUuid != null) {
            mPump.setSpecificUuid(specificUuid);
        }

        applyPump(mPump);
    }
//endregion
}
