/*
 * Syncs the user's paid content with the server, starting from a sync intent that carries a list
 * of languages. It connects a billing client, reads Google Play purchases, drops the ad-free
 * products and asks the server for the matching content objects. Finalised and pending purchases
 * are queried separately, and each returned object is stored through PurchaseManager. Locally
 * known uuids that are absent from both results are then removed. Progress goes out as local
 * broadcasts: a syncing state of 1 and then 0, plus either a completion or an error code.
 */
package travel.opas.client.purchase.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import org.tellevik.core2.IDataRoot
import org.tellevik.core2.v1_2.Model1_2
import org.tellevik.framework.model.Models
import org.tellevik.framework.purchase.billing.BillingClientException
import org.tellevik.framework.purchase.billing.GooglePlayPurchase
import org.tellevik.framework.purchase.billing.connectSync
import org.tellevik.framework.purchase.billing.createBillingClient
import org.tellevik.framework.purchase.billing.disconnect
import org.tellevik.framework.purchase.billing.getPurchases
import org.tellevik.framework.tanker.Action
import org.tellevik.framework.tanker.RequestCallback
import org.tellevik.framework.tanker.Response
import org.tellevik.framework.tanker.Tankers

import travel.opas.client.R
import travel.opas.client.model.v1_2.RequestBuilderModel1_2
import travel.opas.client.purchase.PurchaseManager

/**
 * The service is started, never bound, since onBind returns null. Delegating to MainScope makes
 * every launch run on the main thread until it switches dispatcher, and onDestroy cancels that
 * scope.
 */
class SyncPurchaseService: Service(), CoroutineScope by MainScope() {

    /**
     * This flag is set inside the launched coroutine and cleared in its finally block, so
     * syncPurchases ignores new requests while a run is still marked active.
     */
    private var isSyncing = false
    private val localBroadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    /**
     * Purchases whose product id is in this set are left out of the sync. Because it is a Set, an
     * id added more than once counts only once.
     */
    internal val adFreeProductIds: MutableSet<String> = mutableSetOf()

    override fun onCreate() {
        adFreeProductIds += getString(R.string.inapp_product_id_add_free_3_months)
        adFreeProductIds += getString(R.string.inapp_product_id_add_free_6_months)
        adFreeProductIds += getString(R.string.inapp_product_id_add_free_1_year)
        adFreeProductIds += getString(R.string.inapp_product_id_add_free_1_year)
    }

    /**
     * Work starts only for the sync action with a non-empty languages array. A null intent, any
     * other action, or a missing or empty array does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC" -> {
                    val languages = intent.getStringArrayExtra("travel.opas.client.purchase.SYNC_SERVICE_EXTRA_LANGUAGES")
                        ?.takeIf { it.isNotEmpty() }
                    if (languages != null) syncPurchases(languages)
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops an in-flight sync coroutine, and its finally block still
        // disconnects the billing client.
        cancel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun syncPurchases(languages: Array<String>) {
        if (isSyncing) return
        launch {
            isSyncing = true
            sendCurrentStateNotification(true)
            // Each run creates its own billing client and disconnects it in finally, whatever the
            // outcome.
            val billingClient = this@SyncPurchaseService.createBillingClient()
            try {
                // A connection failure thrown as BillingClientException has its resultCode sent in
                // the error broadcast.
                billingClient.connectSync()
                // Reading purchases and the server round trips run on Dispatchers.IO, keeping them
                // off the main thread.
                withContext(Dispatchers.IO) {
                    val purchases = billingClient.getPurchases()
                        .filter { !adFreeProductIds.contains(it.productID) }
                    syncPurchases(languages, purchases)
                    purchases
                }
                // The completion broadcast is sent only when every step succeeded. The state 0
                // broadcast follows in finally in every case.
                sendSyncCompleteNotification()
            } catch (e: BillingClientException) {
                sendErrorNotification(e.resultCode)
            } catch (e: Exception) {
                // Any other failure is reported as code 7, the same code toServerObjects uses for
                // unrecognised server errors.
                sendErrorNotification(7)
            } finally {
                sendCurrentStateNotification(false)
                billingClient.disconnect()
                isSyncing = false
            }
        }
    }

    /**
     * Fetches and stores the server objects for the finalised group and then the pending group,
     * then prunes the local store. For example, with local uuids A, B and C and the server
     * returning A and C, only B is removed.
     */
    private suspend fun syncPurchases(languages: Array<String>, purchases: List<GooglePlayPurchase>) {

        val root1 = toServerObjects(purchases.filter { !it.isPending }, languages, true)
        val root2 = toServerObjects(purchases.filter { it.isPending }, languages, false)

        // A null root means the server returned no list for that group. That group then stores
        // nothing and takes nothing out of uuidList.
        if (root1 != null) {
            storePurchases(root1)
        }
        if (root2 != null) {
            storePurchases(root2)
        }


        // Starts from every uuid PurchaseManager knows and removes each uuid present in either
        // root. What remains is the set of stale purchases.
        val uuidList = PurchaseManager.getInstance().let { pm ->
            pm.getUuids(this).also { uuidList ->
                if (root1 != null) {
                    val model1_2 = Models.ensureModel(root1.model, Model1_2::class.java)
                    for (i in 0 until root1.listSize) {
                        val jsonElement = root1.getListElement(JsonElement::class.java, i)
                        val mtgObject = model1_2.getMTGObject(jsonElement)
                        uuidList.remove(mtgObject.uuid)
                    }
                }
                if (root2 != null) {
                    val model1_2 = Models.ensureModel(root2.model, Model1_2::class.java)
                    for (i in 0 until root2.listSize) {
                        val jsonElement = root2.getListElement(JsonElement::class.java, i)
                        val mtgObject = model1_2.getMTGObject(jsonElement)
                        uuidList.remove(mtgObject.uuid)
                    }
                }
            }
        }

        // Purchases known locally but no longer returned by the server are removed
        for (key in uuidList.keys) {
            PurchaseManager.getInstance().removePurchase(this, uuidList[key])
        }
    }

    /**
     * For each object in the root, it records a purchase with the language and title from the
     * first content entry. The cover is the uuid of the first image in that language's content, or
     * null when there is none. It also stores the provider uuid and the being-purchased flag.
     */
    private fun storePurchases(root: IDataRoot) {
        val model1_2 = Models.ensureModel(root.model, Model1_2::class.java)
        for (i in 0 until root.listSize) {
            val jsonElement = root.getListElement(JsonElement::class.java, i)
            val mtgObject = model1_2.getMTGObject(jsonElement)
            val contentArray = model1_2.getMTGObjectContentArray(jsonElement)
            val language = model1_2.getContentLanguage(contentArray[0])
            val title = model1_2.getContentTitle(contentArray[0])
            val mediaFile = mtgObject.getContent(language).firstImage
            val coverImageUuid = mediaFile?.uuid

            PurchaseManager.getInstance().addPurchase(
                this,
                mtgObject.uuid,
                language,
                title,
                coverImageUuid,
                mtgObject.contentProvider.uuid,
                mtgObject.isBeingPurchased
            )
        }
    }

    /**
     * Turns the callback-based server request into a suspend call. When notPending is false, the
     * group holds pending purchases, and the returned objects get marked as being purchased.
     */
    private suspend fun toServerObjects(googlePlayPurchases: List<GooglePlayPurchase>, languages: Array<String>?, notPending: Boolean): IDataRoot? {
        Models.ensureModelDefault(Model1_2::class.java)

        val products = googlePlayPurchases.map { it.productID }.toTypedArray()

        val requestPurchases = RequestBuilderModel1_2(this).appendSearchPaid(Action.GET, products, languages, null, null, null, null).build(this)

        // A failed or missing response resumes with a BillingClientException. Tanker code 4
        // becomes 3, codes 1, 2, 3 and 6 become 9, and anything else becomes 7, with an empty
        // message when there is none.
        val root = suspendCoroutine<IDataRoot?> { continuation ->
            Tankers.mInstance.initiateRequest(requestPurchases, object : RequestCallback() {
                override fun onRequestComplete(response: Response?) {
                    if (response == null || !response.isOk) {
                        val tankerError = response?.error
                        when (tankerError?.errorCode) {
                            4 -> {
                                continuation.resumeWithException(BillingClientException(3, tankerError.errorMessage))
                            }
                            2, 6, 1, 3 -> {
                                continuation.resumeWithException(BillingClientException(9, tankerError.errorMessage))
                            } else -> continuation.resumeWithException(BillingClientException(7, tankerError?.errorMessage ?: ""))
                        }
                        // Returning here keeps the continuation from being resumed a second time,
                        // which would throw.
                        return
                    }

                    // Only the first list element's value is used. When it is absent, the result
                    // is null and the caller skips the group.
                    val firstListElement = response.first
                    continuation.resume(firstListElement?.value)
                }
            }, false, null)
        }

        if (root == null) return null

        // Pairs each returned object with the purchase at the same index. Since this list holds
        // only pending purchases, every flag set here is true.
        if (!notPending) {
            val model1_2 = Models.ensureModel(root.model, Model1_2::class.java)
            for (i in 0 until root.listSize) {
                val jsonElement = root.getListElement(JsonElement::class.java, i)
                val mtgObject = model1_2.getMTGObject(jsonElement)
                val googlePlayPurchase = googlePlayPurchases[i]
                mtgObject.isBeingPurchased = googlePlayPurchase.isPending
            }
        }

        return root
    }

    /**
     * The state extra is 1 when a sync starts and 0 when it ends. It is sent from finally, so
     * receivers always see the end.
     */
    private fun sendCurrentStateNotification(syncing: Boolean) {
        localBroadcastManager.sendBroadcast(
            Intent("travel.opas.client.purchase.SYNC_SERVICE_ACTION_STATE").apply {
                putExtra("travel.opas.client.purchase.SYNC_SERVICE_EXTRA_STATE", if (syncing) 1 else 0)
            }
        )
    }

    /**
     * The error code is either a billing result code or one of the codes mapped in
     * toServerObjects.
     */
    private fun sendErrorNotification(errorCode: Int) {
        localBroadcastManager.sendBroadcast(
            Intent("travel.opas.client.purchase.SYNC_SERVICE_ACTION_ERROR").apply {
                putExtra("travel.opas.client.purchase.SYNC_SERVICE_EXTRA_ERROR_CODE", errorCode)
            }
        )
    }

    private fun sendSyncCompleteNotification() {
        localBroadcastManager.sendBroadcast(Intent("travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC_COMPLETE"))
    }

}
