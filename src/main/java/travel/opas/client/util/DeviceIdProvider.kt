package travel.opas.client.util

import android.content.Context
import android.preference.PreferenceManager
import java.util.UUID

/**
 * The id this installation sends to the phone-subscription API as its device id: a random UUID,
 * made on the first call and kept in the default preferences.
 */
object DeviceIdProvider {

    private const val PREF_DEVICE_ID = "travel.opas.client.util.DEVICE_ID"

    @JvmStatic
    fun getDeviceId(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(PREF_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(PREF_DEVICE_ID, it).apply() }
    }
}
