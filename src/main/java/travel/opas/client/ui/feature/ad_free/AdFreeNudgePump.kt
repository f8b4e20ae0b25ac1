/*
 * Builds the data for the ad-free nudge from Google Play billing. execute connects a billing
 * client and walks the user's purchases. It consumes ad-free purchases whose period has run out
 * and keeps the latest expiry time of the ones still active. It then loads SKU details for the
 * four ad-free products and merges the expiry time with the stored next-shown time. attachContext
 * must run before execute, because it resolves the product ids and creates the preference helper.
 * It also registers a receiver that triggers a refresh, and detachContext unregisters it.
 */
package travel.opas.client.ui.feature.ad_free

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tellevik.framework.data.pump.ACoroutinePump
import org.tellevik.framework.purchase.billing.connectSync
import org.tellevik.framework.purchase.billing.consumePurchase
import org.tellevik.framework.purchase.billing.createBillingClient
import org.tellevik.framework.purchase.billing.disconnect
import org.tellevik.framework.purchase.billing.getPurchases
import org.tellevik.framework.purchase.billing.getSkuDetails

import travel.opas.client.R
import travel.opas.client.app.OpasApplication
import travel.opas.client.ui.ad_free.AdFreePreferenceHelper
import travel.opas.client.util.Log

/**
 * Input and output types are both AdFreeNudgeData, so extractData passes the result through
 * unchanged, and no error type is produced.
 */
class AdFreeNudgePump(
    canisterLogTag: String,
    parentLogTag: String,
) : ACoroutinePump<AdFreeNudgeData, AdFreeNudgeData, Void>(canisterLogTag, parentLogTag) {
    private val TAG = "AdFreeNudgePump"

    /**
     * Filled from string resources in attachContext and matched against purchase product ids in
     * execute; while null, no ad-free branch in execute can match.
     */
    private var adFree1MonthId: String? = null
    private var adFree3MonthId: String? = null
    private var adFree6MonthId: String? = null
    private var adFree1YearId: String? = null
    /**
     * The SKUs whose details are queried; attachContext appends all four ids on every call.
     */
    private val productsIds = ArrayList<String>()
    private var adFreePreferenceHelper: AdFreePreferenceHelper? = null

    // Receiver to handle purchase completion and nudge shown events
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Fires for either action registered in registerBroadcastReceiver and re-runs execute
        // through request.
        override fun onReceive(context: Context, intent: Intent) {
            // Request new data to update the view
            request(null)
        }
    }

    override suspend fun execute(args: Bundle?): AdFreeNudgeData {
        val context = this.context
        // Without a context every billing step below is skipped, and the result falls back to
        // empty details and the preference timestamp.
        val billingClient = if (context != null) context.createBillingClient() else null
        // Stays -1 when no purchase extends it; the max at the end lifts it to at least the stored
        // preference time, or 0.
        var adFreeTS: Long = -1
        var details: List<GooglePlaySkuDetails> = ArrayList()
        var adFreeAvailable = false
        try {
            // Connects on the main thread and waits, so purchases and SKU details can then be read
            // on the current dispatcher.
            withContext(Dispatchers.Main) { if (billingClient != null) billingClient.connectSync() }

            // A null purchase list is treated as empty.
            val purchaseItems = if (billingClient != null) billingClient.getPurchases() ?: emptyList() else emptyList()

            purchaseItems.forEach {
                when (it.productID) {
                    adFree1MonthId -> {
                        // 2592000000 ms is 30 days. A purchase older than that is consumed,
                        // otherwise it counts toward the ad-free period.
                        if (System.currentTimeMillis() - it.purchaseTime > 2592000000L) {
                            // This purchased ad free option has expired => consume purchase
                            if (billingClient != null) {
                                billingClient.consumePurchase(it.token)
                            }
                        } else {
                            // Example: a purchase made 10 days ago at time T gives max(-1, T +
                            // 2592000000), an expiry 20 days from now; the latest expiry among
                            // several purchases wins.
                            adFreeTS = max(adFreeTS, it.purchaseTime + 2592000000L)
                            adFreeAvailable = true
                        }
                    }
                    // 7776000000 ms is 90 days, used both as the expiry check and the period
                    // added.
                    adFree3MonthId -> {
                        if (System.currentTimeMillis() - it.purchaseTime > 7776000000L) {
                            // This purchased ad free option has expired => consume purchase
                            if (billingClient != null) {
                                billingClient.consumePurchase(it.token)
                            }
                        } else {
                            adFreeTS = max(adFreeTS, it.purchaseTime + 7776000000L)
                            adFreeAvailable = true
                        }
                    }
                    // 15552000000 ms is 180 days.
                    adFree6MonthId -> {
                        if (System.currentTimeMillis() - it.purchaseTime > 15552000000L) {
                            // This purchased ad free option has expired => consume purchase
                            if (billingClient != null) {
                                billingClient.consumePurchase(it.token)
                            }
                        } else {
                            adFreeTS = max(adFreeTS, it.purchaseTime + 15552000000L)
                            adFreeAvailable = true
                        }
                    }
                    // 31536000000 ms is 365 days.
                    adFree1YearId -> {
                        if (System.currentTimeMillis() - it.purchaseTime > 31536000000L) {
                            // This purchased ad free option has expired => consume purchase
                            if (billingClient != null) {
                                billingClient.consumePurchase(it.token)
                            }
                        } else {
                            adFreeTS = max(adFreeTS, it.purchaseTime + 31536000000L)
                            adFreeAvailable = true
                        }
                    }
                    else -> {
                        // Any other purchase pushes the timestamp a month ahead
                        adFreeTS = max(adFreeTS, it.purchaseTime + 2592000000L)

                    }
                }
            }

            // The SKU details are only loaded if every earlier step succeeded; an exception leaves
            // details empty, but the purchase results already gathered are kept.
            details = if (billingClient != null) billingClient.getSkuDetails(productsIds) ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, e)
        } finally {
            // Disconnect runs whether or not the billing steps threw, so the client is released on
            // every path.
            try {
                withContext(Dispatchers.Main) { if (billingClient != null) billingClient.disconnect() }
            } catch (e: Exception) {
                // Disconnect failures are ignored
            }
        }

        // With no helper the fallback is 0, so the returned timestamp is never below 0.
        adFreeTS = max(adFreeTS, adFreePreferenceHelper?.getNextTimeDonationShown() ?: 0L)
        return AdFreeNudgeData(
            ArrayList(details),
            adFreeTS,
            adFreeAvailable || OpasApplication.externalServicesHelper.adsFreeFeature,
        )
    }

    override fun extractData(input: AdFreeNudgeData?, bundle: Bundle?): AdFreeNudgeData? {
        return input
    }

    override fun extractError(input: AdFreeNudgeData?): Void? {
        return null
    }

    override fun attachContext(context: Context?) {
        super.attachContext(context)
        registerBroadcastReceiver(context)

        if (context != null) {
            // also stores each id in its field while adding it to the query list, so both always
            // hold the same values.
            productsIds.add(context.getString(R.string.inapp_product_id_add_free_1_month).also { adFree1MonthId = it })
            productsIds.add(context.getString(R.string.inapp_product_id_add_free_3_months).also { adFree3MonthId = it })
            productsIds.add(context.getString(R.string.inapp_product_id_add_free_6_months).also { adFree6MonthId = it })
            productsIds.add(context.getString(R.string.inapp_product_id_add_free_1_year).also { adFree1YearId = it })
        }

        // Created even for a null context.
        adFreePreferenceHelper = AdFreePreferenceHelper(context)
    }


    override fun detachContext() {
        super.detachContext()

        // Unregister broadcast receiver
        val ctx = context
        if (ctx != null) {
            // Skipped when the context is already gone after super.detachContext, in which case
            // the receiver stays registered.
            unregisterBroadcastReceiver(ctx)
        }
    }

    private fun registerBroadcastReceiver(context: Context?) {
        if (context != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            val intentFilter = IntentFilter()
            // Both actions lead to the same refresh in onReceive.
            intentFilter.addAction("travel.opas.client.purchase.ACTION_PURCHASE_COMPLETED")
            intentFilter.addAction("travel.opas.client.ui.ad_free.action_shown")
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
        }
    }

    private fun unregisterBroadcastReceiver(context: Context) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
