/*
 * Adapts the callback-based Play Billing client to coroutines and to this package's own types. A
 * client from createBillingClient is connected with connectSync before the query, consume and
 * acknowledge helpers are used, and disconnect ends that connection. Each suspend helper starts
 * one asynchronous library call and resumes its continuation from the callback. The result comes
 * back as a value or, in connectSync and getPurchases, as a thrown BillingClientException. Library
 * Purchase objects become GooglePlayPurchase values after state and signature filtering. Library
 * response codes are folded into a smaller set of result codes by toResultCode.
 */
package org.tellevik.framework.purchase.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Pending purchases are enabled here, which is what lets pending entries reach the filter in
 * getPurchases.
 */
internal fun Context.createBillingClient(): BillingClient {

    return BillingClient.newBuilder(this)
        .enablePendingPurchases()
        .setListener { billingResult, purchases -> }
        .build()
}

/**
 * Returns true on a successful setup and otherwise throws BillingClientException carrying the
 * setup's response code and debug message, so callers never receive false from this function.
 */
internal suspend fun BillingClient.connectSync(): Boolean =
    suspendCoroutine { continuation ->
        startConnection(object : BillingClientStateListener {

            // Guards against the setup callback resuming the continuation more than once
            var isResumed = false

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (!isResumed) {
                    if (billingResult.isOk()) {
                        continuation.resume(true)
                    } else {
                        continuation.resumeWithException(
                            BillingClientException(
                                billingResult.responseCode,
                                billingResult.debugMessage
                            )
                        )
                    }
                    // Set only after resuming, so any later setup callback on this listener is
                    // ignored; resuming the same continuation twice would throw
                    // IllegalStateException.
                    isResumed = true
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

/**
 * Verifies that the purchase was signed correctly for this developer's public key.
 *
 *
 * Note: It's strongly recommended to perform such check on your backend since hackers can
 * replace this method with "constant true" if they decompile/rebuild your app.
 */
fun Purchase.isVerified(): Boolean {
    val base64Key =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmXN7NjL9JCIuekMKNDmmvDtKHUJf" +
                "Tv5niJleHjOuZDQ8ib9As/IPB/mQ/H79usCytKMilhgxaHy6t90spVPTcgbfWe4HODTSC5I5" +
                "rhiPs1DVzs2KzzlUeokwYoWRU2tai0odf1qimbuVsAjg3+a2PHndUcnG61cphLK8bG9uyKwg" +
                "CBz+Y4kHmgi8lR+g5OAnFQtLPZN6pqP/ehrpogoBKoF9VCpQK6Pro1HjbK2ma97KyAHINZF9" +
                "Rs6bTyTbpcLV19sFXmtZvnitorLus6i7CLJHiH7z/iCO3ap5CG+7mcb+wKHzr5c1p82TWeR0" +
                "ZvVgnc97U3JU3kEL+DVM/HNDAQIDAQAB"
    // The raw purchase JSON and its signature are checked together against the key above, so the
    // purchase counts as verified only when Security.verifyPurchase returns true for that pair.
    return Security.verifyPurchase(base64Key, originalJson, signature)
}

/**
 * Returns true if the purchase state is [Purchase.PurchaseState.PURCHASED].
 */
fun Purchase.isPurchased(): Boolean {
    return purchaseState == Purchase.PurchaseState.PURCHASED
}

/**
 * Returns true if the purchase state is [Purchase.PurchaseState.PENDING].
 */
fun Purchase.isPending(): Boolean {
    return purchaseState == Purchase.PurchaseState.PENDING
}

/**
 * Queries owned in-app purchases, keeps the relevant ones, acknowledges any purchased one not yet
 * acknowledged, and maps the kept list to GooglePlayPurchase values. A failed query throws
 * BillingClientException; for example a SERVICE_DISCONNECTED response yields an exception whose
 * resultCode is 7.
 */
internal suspend fun BillingClient.getPurchases(): List<GooglePlayPurchase> {
    val purchaseParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    // Pending purchases pass without a signature check, purchased ones must also pass isVerified,
    // and purchases in any other state are dropped.
    val purchases: List<Purchase> =
        suspendCoroutine<List<Purchase>> { continuation ->
            queryPurchasesAsync(purchaseParams) { billingResult, queryPurchases ->
                if (billingResult.isOk()) {
                    continuation.resume(queryPurchases)
                } else {
                    continuation.resumeWithException(
                        BillingClientException(
                            responseCode = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                }
            }
        }.filter { purchase: Purchase ->
            (purchase.isPurchased() && purchase.isVerified()) || purchase.isPending()
        }
    // Acknowledge purchased items that are not acknowledged yet
    purchases.forEach { purchase ->
        if (purchase.isPurchased() && !purchase.isAcknowledged) {
            // Each acknowledgement is awaited before the next one starts, and its Boolean outcome
            // does not change the list that is returned.
            suspendCoroutine<Boolean> { continuation ->
                acknowledgePurchase(purchase) { billingResult ->
                    continuation.resume(billingResult.isOk())
                }
            }
        }
    }
    // Only the first product of each purchase is kept, and first() throws NoSuchElementException
    // if a purchase lists no products.
    return purchases.map { purchase ->
        GooglePlayPurchase(
            productID = purchase.products.first(),
            purchaseTime = purchase.purchaseTime,
            token = purchase.purchaseToken,
            isPending = purchase.isPending()
        )
    }
}

/**
 * A null list from the callback comes back as null; otherwise each SkuDetails is rebuilt as
 * GooglePlaySkuDetails from its original JSON.
 */
internal suspend fun BillingClient.getSkuDetails(skuList: List<String>): List<GooglePlaySkuDetails>? {
    return suspendCoroutine { continuation ->
        querySkuDetailsAsync(createSkuDetailsParam(skuList)) { _, skuDetails ->
            continuation.resume(skuDetails?.map { GooglePlaySkuDetails(it.originalJson) })
        }
    }
}

/**
 * Reports a failed consume as false rather than throwing, unlike connectSync and getPurchases.
 */
internal suspend fun BillingClient.consumePurchase(purchaseToken: String): Boolean {
    return suspendCoroutine { continuation ->
        consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        ) { billingResult, _ ->
            continuation.resume(billingResult.isOk())
        }
    }
}

internal fun BillingClient.acknowledgePurchase(
    purchase: Purchase,
    listener: AcknowledgePurchaseResponseListener
) {
    // The acknowledgement is identified by the purchase token alone.
    acknowledgePurchase(createAcknowledgePurchaseParams(purchase.purchaseToken), listener)
}

internal fun BillingClient.querySkuDetailsAsync(productId: String, listener: SkuDetailsResponseListener) {
    // Wraps a single product id in a one-element list and reuses the same in-app parameters that
    // getSkuDetails builds.
    querySkuDetailsAsync(createSkuDetailsParam(listOf(productId)), listener)
}

internal fun BillingClient.launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
    launchBillingFlow(activity, createBillingFlowParams(skuDetails))
}

/**
 * Always queries the in-app type, matching the INAPP product type that getPurchases asks for.
 */
internal fun createSkuDetailsParam(skuList: List<String>): SkuDetailsParams {
    return SkuDetailsParams.newBuilder()
        .setSkusList(skuList)
        .setType(BillingClient.SkuType.INAPP)
        .build()
}

internal fun createBillingFlowParams(skuDetails: SkuDetails): BillingFlowParams {
    return BillingFlowParams.newBuilder()
        .setSkuDetails(skuDetails)
        .build()
}

internal fun createAcknowledgePurchaseParams(purchaseToken: String): AcknowledgePurchaseParams {
    return AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build()
}

/**
 * connectSync, getPurchases and consumePurchase use this check to decide between success and
 * failure.
 */
internal fun BillingResult.isOk(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.OK
}

internal fun BillingResult.isItemAlreadyOwned(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
}

internal fun BillingResult.isUserCanceled(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.USER_CANCELED
}

/**
 * After this, connectSync has to run again before the other helpers can reach the billing service.
 */
internal fun BillingClient.disconnect() {
    endConnection()
}

/**
 * Folds library response codes into this package's result codes. SERVICE_UNAVAILABLE and
 * BILLING_UNAVAILABLE both give 2, SERVICE_DISCONNECTED gives 7, and any code not listed here
 * falls through to 6.
 */
internal val Int.toResultCode: Int
    get() {
        return when (this) {
            BillingClient.BillingResponseCode.OK -> 0
            BillingClient.BillingResponseCode.USER_CANCELED -> 1
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> 2
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> 3
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> 4
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> 5
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> 7
            else -> 6
        }
    }
