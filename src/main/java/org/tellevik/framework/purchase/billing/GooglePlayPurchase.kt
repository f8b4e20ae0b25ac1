package org.tellevik.framework.purchase.billing

import org.json.JSONException
import org.json.JSONObject

/**
 * Representation of user's purchase.
 */
internal data class GooglePlayPurchase(

    /**
     * The unique identifier of a product from Google Play Developer Console.
     */
    val productID: String,

    /** The time the product was purchased, in milliseconds since the epoch. */
    val purchaseTime: Long,

    val token: String,

    val isPending: Boolean
) {
    /**
     * Built from the purchase data JSON of the billing service (productId, purchaseTime,
     * purchaseToken); the item type and signature are not kept.
     */
    @Throws(JSONException::class)
    constructor(itemType: String, jsonPurchaseInfo: String, signature: String) : this(JSONObject(jsonPurchaseInfo))

    private constructor(json: JSONObject) : this(json.getString("productId"), json.optLong("purchaseTime"),
        json.optString("purchaseToken"), false)
}
