package org.tellevik.framework.purchase.billing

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
)
