/*
 * Holds one web shop offer parsed from remote config, with every field stored as text.
 */
package travel.opas.client.remoteconfig

data class WebShopOffer(
    val icon: String, val title: String, val description: String, val link: String, val label: String
)
