/*
 * Stores a phone number, a token and feature flags in the app's default SharedPreferences, with
 * one instance per Application context. Each property reads and writes its own key, named by a
 * string resource. Values therefore survive restarts and are seen by every caller. invalidateData
 * puts everything back to its default.
 */
package travel.opas.client.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import travel.opas.client.R

/**
 * Singleton for storing data from external services
 */
class ExternalServicesHelper private constructor(context: Context) {

    companion object {
        private var sInstance: ExternalServicesHelper? = null

        /**
         * Synchronized so that two threads cannot each build a helper at once. The
         * applicationContext is kept, not the caller's context.
         */
        @Synchronized
        fun getInstance(context: Context): ExternalServicesHelper {
            // A new Application (a test's, in the same process) gets a helper of its own.
            if (sInstance == null || sInstance!!.mContext !== context.applicationContext) {
                sInstance = ExternalServicesHelper(context.applicationContext)
            }
            return sInstance!!
        }


    }

    private val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val mContext = context

    /**
     * Reads fall back to an empty string when the key is missing. Writes use apply(), which
     * updates memory at once and saves to disk in the background.
     */
    var phoneNumber: String
        get() = mPrefs.getString(mContext.getString(R.string.pref_m_phone_extra), "") ?: ""
        set(value) = mPrefs.edit()
                .putString(mContext.getString(R.string.pref_m_phone_extra), value)
                .apply()

    var phoneToken: String
        get() = mPrefs.getString(mContext.getString(R.string.pref_m_token_extra), "") ?: ""
        set(value) = mPrefs.edit()
                .putString(mContext.getString(R.string.pref_m_token_extra), value)
                .apply()

    var adsFreeFeature: Boolean
        get() = mPrefs.getBoolean(mContext.getString(R.string.pref_m_ads_free), false)
        set(value) = mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_m_ads_free), value)
                .apply()

    var totalFreeContentFeature: Boolean
        get() = mPrefs.getBoolean(mContext.getString(R.string.pref_m_total_free_content), false)
        set(value) = mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_m_total_free_content), value)
                .apply()

    var freeTourIds: Set<String>
        get() = mPrefs.getStringSet(mContext.getString(R.string.pref_m_free_tours_ids), emptySet())
                ?: emptySet()
        set(value) = mPrefs.edit()
                .putStringSet(mContext.getString(R.string.pref_m_free_tours_ids), value)
                .apply()

    /** Whether a subscription opens paid content: all of it, or some tours. */
    val hasPaidContentAccess: Boolean
        get() = totalFreeContentFeature || freeTourIds.isNotEmpty()

    /**
     * Resets every stored value to its getter's default, which makes hasPaidContentAccess false.
     * For example, totalFreeContentFeature false with freeTourIds {"a"} gives true before this
     * call and false after it.
     */
    fun invalidateData() {
        phoneNumber = ""
        phoneToken = ""
        totalFreeContentFeature = false
        adsFreeFeature = false
        freeTourIds = emptySet()
    }
}
