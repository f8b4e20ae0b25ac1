/*
 * Implements the typed preference canister by dispatching on the class passed in for reads,
 * restores and comparison, and on the value's runtime class for saving. Because the base
 * constructor calls valueFromBundle before mClazz is assigned, that call only records the Bundle
 * key in mBundleKey. This constructor then converts the saved value once mClazz exists. A restored
 * value also clears mIsNeverUpdated, so the first preference read notifies only if the value
 * differs.
 */
package org.tellevik.framework.data.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Provides canister that contains the {@link android.content.SharedPreferences} data.
 *
 * Listens to the {@link android.content.SharedPreferences} changes and updates the value of the canister
 * when the preference changes. Allowed types: String, Integer, Long, Boolean, Float.
 *
 * @param <D> type of value. Allowed types: String, Integer, Long, Boolean, Float.
 */
@SuppressWarnings("SameParameterValue")
public class PreferenceCanister<D> extends APreferenceCanister<D> {

    private final Class<D> mClazz;

    public PreferenceCanister(Class<D> clazz, String name, String logTag, int preferenceKeyStringId, Bundle arguments) {
        // Note valueFromBundle(String, Bundle) is called from within super constructor.
        super(name, logTag, preferenceKeyStringId, arguments);
        // mClazz must be set before valueFromBundleInternal, which dispatches on it.
        mClazz = clazz;

        // mBundleKey is non-null only when the base constructor found a saved value in the
        // arguments.
        if (mBundleKey != null) {
            setData(valueFromBundleInternal(mBundleKey, arguments));
            // Counting the restored value as an update makes an equal first preference read a
            // no-op.
            mIsNeverUpdated = false;
        }
    }

    @Override
    protected D readValue(SharedPreferences sp, String key) {
        D val;
        // Missing keys read as defaults: null for String, 0 for Integer and Long, false for
        // Boolean, 0.0f for Float. Any other class throws on every read.
        if (mClazz.getName().equals(String.class.getName())) {
            val = (D) sp.getString(key, null);
        } else if (mClazz.getName().equals(Integer.class.getName())) {
            val = (D) Integer.valueOf(sp.getInt(key, 0));
        } else if (mClazz.getName().equals(Long.class.getName())) {
            val = (D) Long.valueOf(sp.getLong(key, 0L));
        } else if (mClazz.getName().equals(Boolean.class.getName())) {
            val = (D) Boolean.valueOf(sp.getBoolean(key, false));
        } else if (mClazz.getName().equals(Float.class.getName())) {
            val = (D) Float.valueOf(sp.getFloat(key, 0.0f));
        } else {
            throw new RuntimeException("The generic must be String, Integer, Boolean, Long or Float class");
        }
        return val;
    }

    @Override
    protected boolean compareValues(D a, D b) {
        // Exactly one null means different; for example, null against 5 returns false here.
        if (a != null ^ b != null) {
            return false;
        }

        // Both null counts as equal; otherwise equals decides, so Integer 5 equals Integer 5.
        return a != null ? a.equals(b) : true;
    }

    /**
     * This field must stay without an initializer: one would run after super() and overwrite the
     * key recorded by valueFromBundle.
     */
    private String mBundleKey;

    @Override
    protected D valueFromBundle(String key, Bundle arguments) {
        // This is called from within super constructor, so mClazz is not set yet. Just remember the key.
        mBundleKey = key;

        return null;
    }

    private D valueFromBundleInternal(String key, Bundle arguments) {
        D val;

        // The caller passes arguments that contain the key, so the primitive getters read the
        // saved value rather than their defaults.
        if(mClazz.getName().equals(String.class.getName())) {
            val = (D)arguments.getString(key);
        } else if (mClazz.getName().equals(Integer.class.getName())) {
            val = (D) Integer.valueOf(arguments.getInt(key));
        } else if (mClazz.getName().equals(Long.class.getName())) {
            val = (D) Long.valueOf(arguments.getLong(key));
        } else if (mClazz.getName().equals(Boolean.class.getName())) {
            val = (D) Boolean.valueOf(arguments.getBoolean(key));
        } else if (mClazz.getName().equals(Float.class.getName())) {
            val = (D) Float.valueOf(arguments.getFloat(key));
        } else {
            throw new RuntimeException("The generic must be String, Integer, Boolean, Long or Float class");
        }

        return val;
    }

    @Override
    protected void valueToBundle(String key, Bundle arguments, D data) {
        // Dispatches on the value's own class rather than mClazz; the base toBundle calls this
        // only for non-null data, so getClass is not reached with null.
        if(data.getClass().equals(String.class)) {
            arguments.putString(key, (String)data);
        } else if (data.getClass().equals(Integer.class)) {
            arguments.putInt(key, (Integer)data);
        } else if (data.getClass().equals(Long.class)) {
            arguments.putLong(key, (Long)data);
        } else if (data.getClass().equals(Boolean.class)) {
            arguments.putBoolean(key, (Boolean)data);
        } else if (data.getClass().equals(Float.class)) {
            arguments.putFloat(key, (Float)data);
        } else {
            throw new RuntimeException("The generic must be String, Integer, Boolean, Long or Float class");
        }
    }
}
