/*
 * Exposes the user's chosen languages as a string-array preference canister whose value lives in
 * PreferencesHelper rather than in the SharedPreferences handed in by the parent. A context must
 * be attached before values are read or stored. Values move through Bundles as string arrays and
 * are compared element by element.
 */
package travel.opas.client.data.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;

import org.tellevik.framework.data.preference.APreferenceCanister;

import travel.opas.client.R;
import travel.opas.client.util.PreferencesHelper;

public class LanguagesPreferenceCanister extends APreferenceCanister<String[]> {

    private Context mContext;

    public LanguagesPreferenceCanister(String name, String logTag, Bundle extra) {
        super(name, logTag, R.string.pref_languages_key, extra);
    }

    @Override
    public void attachContext(Context context) {
        // Set first, because the parent's attach reads the value through readValue.
        mContext = context;
        super.attachContext(context);
    }

    @Override
    protected String[] readValue(SharedPreferences preferences, String key) {
        // The preferences and key arguments are ignored; the value always comes from
        // PreferencesHelper, which needs the context set in attachContext.
        PreferencesHelper helper = PreferencesHelper.getInstance(mContext);
        return helper.getLanguages();
    }

    /**
     * Updates the canister's in-memory data first, then persists it through PreferencesHelper;
     * throws if called while detached.
     */
    public void storeValues(String[] languages) {
        if (mContext == null) {
            throw new RuntimeException("Values cannit be updated when the context is detached");
        }
        setData(languages);
        PreferencesHelper helper = PreferencesHelper.getInstance(mContext);
        helper.setLanguages(languages);
    }

    @Override
    public void detachContext() {
        // The parent detaches while mContext is still set; clearing it afterwards makes later
        // storeValues calls fail fast.
        super.detachContext();
        mContext = null;
    }

    @Override public void valueToBundle(String key, Bundle b, String[] value) {
        b.putStringArray(key, value);
    }
    @Override public String[] valueFromBundle(String key, Bundle b) {
        return b.getStringArray(key);
    }

    /**
     * Arrays.equals treats two null arrays as equal and compares the others element by element.
     */
    @Override
    public boolean compareValues(String[] value1, String[] value2) {
        return Arrays.equals(value1, value2);
    }
}
