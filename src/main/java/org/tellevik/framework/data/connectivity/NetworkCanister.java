/*
 * Holds the current network state for an owner and tag. It restores a saved NetworkData from the
 * extras bundle when one is present, and it always attaches a NetworkPump, which supplies live
 * state once it is given a context.
 */
package org.tellevik.framework.data.connectivity;

import android.os.Bundle;

import org.tellevik.framework.data.Canister;

/**
 * The canister which represents NetworkData
 */
public class NetworkCanister extends Canister<NetworkData, Void> {

    private static final String EXTRA_DATA = "org.tellevik.framework.data.connectivity.NetworkCanister" + ".EXTRA_DATA";

    public NetworkCanister(String tag, String owner, Bundle extra) {
        super(tag, owner, extra);

        // A null extras bundle, or one without EXTRA_DATA, skips the restore, but the pump is
        // still applied below.
        if (extra != null && extra.containsKey(EXTRA_DATA)) {
            NetworkData data = new NetworkData(extra.getBundle(EXTRA_DATA));
            setData(data);
        }

        applyPump(new NetworkPump(tag, owner));
    }

    /**
     * Adds the data structure into the bundle
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();

        NetworkData data = getData();
        if (data != null) {
            bundle.putBundle(EXTRA_DATA, new Bundle());
        }

        return bundle;
    }
}
