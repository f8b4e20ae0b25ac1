/*
 * Persists installation values in a private SharedPreferences file named after the package plus
 * "installation", through one shared instance created by init. Dates are kept as epoch
 * milliseconds and doubles as raw long bits, so both read back exactly. Missing keys read back as
 * null for dates and 0.0 for doubles, which is why callers check contains first.
 */
package travel.opas.client.push.izi_private;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class IziPersistentInstallation {
    private static IziPersistentInstallation mInstance;
    private SharedPreferences mPrefs;

    private IziPersistentInstallation(Context context) {
        mPrefs = context.getSharedPreferences(context.getPackageName() + "installation", Context.MODE_PRIVATE);
    }

    /**
     * Later calls are ignored, so the first context passed decides which preferences file is used.
     */
    static void init(Context context) {
        if (mInstance == null) {
            mInstance = new IziPersistentInstallation(context);
        }
    }

    static IziPersistentInstallation getCurrentInstallation() {
        if (mInstance != null) {
            return mInstance;
        } else {
            throw new IllegalStateException("IziPersistentInstallation must be initialized");
        }
    }

    void put(String key, Date date) {
        mPrefs.edit().putLong(key, date.getTime()).apply();
    }

    void put(String key, double value) {
        mPrefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    Date getDate(String key) {
        long time = mPrefs.getLong(key, 0);
        if (time > 0) {
            return new Date(time);
        } else {
            return null;
        }
    }

    double getDouble(String key) {
        return Double.longBitsToDouble(mPrefs.getLong(key, 0));
    }

    boolean contains(String key) {
        return mPrefs.contains(key);
    }

    void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
