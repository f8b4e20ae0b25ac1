package org.tellevik.framework.data.mtg.dataroot;

import android.os.Bundle;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

/**
 * A canister containing the loaded/cached data root object as data and MTGObjectExError as error
 */
public class DataRootCanister extends Canister<IDataRoot, MTGObjectExError> {

    /**
     * The key is built from DataRootCanister.class, so subclasses share it.
     */
    private static final String EXTRA_ERROR = DataRootCanister.class.getSimpleName() + ".EXTRA_ERROR";

    /**
     * Creates an instance of canister. The canister keeps the pump connected to it and allows to recreate
     * the pump from the canister bundle.
     * @param tag
     * @param owner
     * @param canisterBundle
     */
    public DataRootCanister(String tag, String owner, Bundle canisterBundle) {
        super(tag, owner, canisterBundle);
        // Only the error is read here. A bundle without the key leaves the error as super set it.
        if (canisterBundle != null && canisterBundle.containsKey(EXTRA_ERROR)) {
            setError(new MTGObjectExError(canisterBundle.getBundle(EXTRA_ERROR)));
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle result = super.toBundle();
        // The error is written only when present, so a null error adds no key.
        if (getError() != null) {
            result.putBundle(EXTRA_ERROR, getError().toBundle());
        }
        return result;
    }
}
