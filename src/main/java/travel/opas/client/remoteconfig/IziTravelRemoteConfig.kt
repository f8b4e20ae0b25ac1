/*
 * Reads the "web_shop" remote config string on every access and parses it into a WebShop with the
 * shared lenient Gson, returning null if parsing throws.
 */
package travel.opas.client.remoteconfig

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

object IziTravelRemoteConfig {

    val webShop: WebShop?
        get() {
            val webShopVal = Firebase.remoteConfig.getString("web_shop")
            return try {
                gson.fromJson(webShopVal, WebShop::class.java)
            } catch (e: Exception) {
                null
            }
        }
}
