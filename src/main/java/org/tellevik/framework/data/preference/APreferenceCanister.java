/*
 * Base for canisters whose data mirrors one SharedPreferences entry named by a string resource.
 * The constructor restores a saved value from the arguments Bundle, then attaches a
 * PreferencePump. When a context is attached, the pump resolves the key, reads the value and
 * listens for changes until it is detached. Each read passes through updateValue, which stores the
 * value and signals dataUpdated on the first read or whenever it differs. Subclasses supply
 * reading, comparison and Bundle conversion, and toBundle saves the current value for the next
 * constructor.
 */
package org.tellevik.framework.data.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.pump.APump;

@SuppressWarnings("SameParameterValue")
public abstract class APreferenceCanister<D> extends Canister<D, Void> {

    private static final String EXTRA_CANISTER_VALUE = "org.tellevik.framework.data.preference.APreferenceCanister.EXTRA_CANISTER_VALUE";

    public APreferenceCanister(String name, String logTag, int preferenceKeyStringId, Bundle arguments) {
        super(name, logTag, arguments);

        if (arguments != null && arguments.containsKey(EXTRA_CANISTER_VALUE)) {
            // valueFromBundle runs here, before any subclass field initializers or constructor
            // body, so subclasses must not rely on their own fields inside it.
            setData(valueFromBundle(EXTRA_CANISTER_VALUE, arguments));
        }

        // The key is held as a resource id because a Context is needed to resolve it, and none is
        // available until attachContext.
        applyPump(new PreferencePump(name, logTag, preferenceKeyStringId));
    }

    private class PreferencePump extends APump<D, Void> implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final String LOG_TAG = PreferencePump.class.getSimpleName();
        private SharedPreferences mPreferences;
        private String mKey;
        private int mKeyResId;

        public PreferencePump(String name, String logTag, int keyResId) {
            super(name, logTag);

            mKeyResId = keyResId;
        }

        @Override
        public void attachContext(Context context) {
            ensureNotDestroyed("attachContext");

            // The key string and the preferences are resolved here, so onSharedPreferenceChanged
            // and detachContext rely on attachContext having run.
            mKey = context.getString(mKeyResId);
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The initial read happens before the listener is registered, so the current stored
            // value reaches the canister even if no change ever fires.
            updateValue(readValue(mPreferences, mKey));

            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void request(Bundle requestParamters) {
            // The pump is push-only: values come from the preference file and its change events,
            // never from explicit requests.
            throw new UnsupportedOperationException();
        }

        @Override
        public void cancelRequest() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void detachContext() {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            mPreferences = null;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if (!isDestroyed()) {
                // A null key is treated like a change to this key and causes a reread; changes to
                // other keys are ignored.
                if (key == null || key.equals(mKey)) {
                    D val = readValue(mPreferences, mKey);
                    updateValue(val);
                }
            } else {
                warningLog(LOG_TAG, "Preference change failed since the instance is destroyed");
            }
        }
    }

    /**
     * Forces the first updateValue to notify even when the value equals the current data, such as
     * a restored true followed by a stored true.
     */
    protected boolean mIsNeverUpdated = true;

    protected abstract D readValue(SharedPreferences sp, String key);

    protected abstract boolean compareValues(D a, D b);

    protected void updateValue(D val) {
        // After the first update, an equal value is skipped; for example, reading 5 while holding
        // 5 neither calls setData nor dataUpdated.
        if (!compareValues(val, getData()) || mIsNeverUpdated) {
            mIsNeverUpdated = false;

            setData(val);

            dataUpdated(null);
        }
    }

    protected abstract D valueFromBundle(String key, Bundle arguments);

    protected abstract void valueToBundle(String key, Bundle arguments, D data);

    @Override
    public Bundle toBundle() {
        Bundle arguments = super.toBundle();

        // A null value is not saved, so after restoring, the canister starts with no value and
        // takes it from the first preference read.
        if (getData() != null) {
            valueToBundle(EXTRA_CANISTER_VALUE, arguments, getData());
        }

        return arguments;
    }
}
