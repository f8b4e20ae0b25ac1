/*
 * Holds web shop data parsed from remote config JSON: a version string and its list of offers.
 */
package travel.opas.client.remoteconfig

data class WebShop(val version: String, val items: ArrayList<WebShopOffer>)
