/*
 * Keeps one product id per uuid in a private preferences file, so the id can be looked up later.
 */
package travel.opas.client.data.price

import android.content.Context
import android.content.SharedPreferences

class PriceHelper(context: Context) {

    private val preferenceHelper: SharedPreferences = context.getSharedPreferences("izi_products_ids", Context.MODE_PRIVATE)

    fun setProductId(uuid: String, productId: String) {
        // apply writes in the background, and a second call for the same uuid replaces the earlier
        // id.
        preferenceHelper.edit().putString(uuid, productId).apply()
    }

    fun getProductId(uuid: String): String? {
        // Returns null when no id is stored for the uuid.
        return preferenceHelper.getString(uuid, null)
    }

    fun hasProductId(uuid: String): Boolean {
        return preferenceHelper.contains(uuid)
    }
}
