/*
 * Exposes the network-mode setting as an integer canister, translating the string stored through
 * PreferencesHelper into a code of 0, 1 or 2. attachContext loads the three known string values
 * from a resource array before the parent attaches, so readValue can match against them. The
 * integer travels through Bundles as a plain int.
 */
package travel.opas.client.data.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.tellevik.framework.data.preference.APreferenceCanister;

import travel.opas.client.R;
import travel.opas.client.util.PreferencesHelper;

public class NetworkModePreferenceCanister extends APreferenceCanister<Integer> {

    private Context mContext;
    /**
     * The three fields below hold the resource strings that map to codes 0, 1 and 2 in
     * convertNetworkMode.
     */
    private String mNetworkModeValueAll;
    private String mNetworkModeValueWiFi;
    private String mNetworkModeValueNoAccess;

    public NetworkModePreferenceCanister(String name, String logTag, int keyId, Bundle extra) {
        super(name, logTag, keyId, extra);
    }

    @Override public void attachContext(Context context) {
        mContext = context;
        // The resource array needs at least three entries; positions 0, 1 and 2 become the codes
        // returned by convertNetworkMode.
        String[] networkModeSwitchesValues = context.getResources().getStringArray(R.array.network_mode_values);
        mNetworkModeValueAll = networkModeSwitchesValues[0];
        mNetworkModeValueWiFi = networkModeSwitchesValues[1];
        mNetworkModeValueNoAccess = networkModeSwitchesValues[2];

        // Called last so that mContext and the three mode strings are ready if the parent reads
        // the value during attach.
        super.attachContext(context);
    }

    @Override public void detachContext() {
        super.detachContext();
        mContext = null;
    }

    @Override
    protected void valueToBundle(String key, Bundle b, Integer value) {
        b.putInt(key, value);
    }

    @Override
    protected Integer valueFromBundle(String key, Bundle b) {
        // Bundle.getInt returns 0 when the key is absent, which convertNetworkMode also uses for
        // the first mode.
        return b.getInt(key);
    }

    @Override
    protected boolean compareValues(Integer value1, Integer value2) {
        return value1.equals(value2);
    }

    @Override
    protected Integer readValue(SharedPreferences preferences, String key) {
        PreferencesHelper helper = PreferencesHelper.getInstance(mContext);
        String networkMode = helper.getNetworkMode();
        return convertNetworkMode(networkMode);
    }

    /**
     * Matches the stored string against the resource values in order; for example, a value equal
     * to the second array entry yields 1. A null or unrecognised value matches none of the three
     * and throws.
     */
    private int convertNetworkMode(String networkModePreferenceValue) {
        if (mNetworkModeValueAll.equals(networkModePreferenceValue)) {
            return 0;
        } else if (mNetworkModeValueWiFi.equals(networkModePreferenceValue)) {
            return 1;
        } else if (mNetworkModeValueNoAccess.equals(networkModePreferenceValue)) {
            return 2;
        } else {
            throw new RuntimeException("unknown network mode setting value ");
        }
    }




}
