/*
 * Looks up store prices for a list of object uuids in two stages. First, uuids whose product id
 * PriceHelper does not know yet are sent in one backend request, and the returned product ids are
 * stored in PriceHelper. Then billing details are fetched only for products not already cached in
 * detailsMap. Finally, execute builds a JSON array holding uuid, product id, price and currency.
 * attachContext must run before execute, because it creates PriceHelper and connects the billing
 * client; detachContext disconnects that client.
 */
package travel.opas.client.data.price

import android.content.Context
import android.os.Bundle

import com.android.billingclient.api.BillingClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import kotlinx.coroutines.launch

import org.tellevik.core2.IDataRoot
import org.tellevik.core2.base.json.JsonRoot
import org.tellevik.core2.v1_2.Model1_2
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError
import org.tellevik.framework.data.pump.ACoroutinePump
import org.tellevik.framework.model.Models
import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails
import org.tellevik.framework.purchase.billing.connectSync
import org.tellevik.framework.purchase.billing.createBillingClient
import org.tellevik.framework.purchase.billing.disconnect
import org.tellevik.framework.purchase.billing.getSkuDetails
import org.tellevik.framework.tanker.Action
import org.tellevik.framework.tanker.Request
import org.tellevik.framework.tanker.RequestCallback
import org.tellevik.framework.tanker.Response
import org.tellevik.framework.tanker.Tankers

import travel.opas.client.model.v1_2.RequestBuilderModel1_2

class PriceListPump(canisterLogTag: String, parentLogTag: String) : ACoroutinePump<IDataRoot, PriceListResponse, MTGObjectExError>(canisterLogTag, parentLogTag) {
    private var billingClient: BillingClient? = null
    private var priceHelper: PriceHelper? = null

    /**
     * Keyed by uuid and never cleared, so details fetched once are reused by later execute calls.
     */
    private val detailsMap: HashMap<String, GooglePlaySkuDetails> = HashMap()
    /**
     * Set through setSpecificUUID or setSpecificUUIDs before execute; if it is empty, execute
     * returns an empty array.
     */
    private var uuids: ArrayList<String> = ArrayList()
    private class Callback : RequestCallback() {
        lateinit var mResponse: Response
        override fun onRequestComplete(response: Response) {
            mResponse = response
        }
    }

    override fun attachContext(context: Context?) {
        super.attachContext(context)
        // Built once from the application context; a null context leaves it null, and every uuid
        // is then treated as unknown.
        if (null == priceHelper) {
            priceHelper = context?.applicationContext?.let { PriceHelper(it) }
        }
        // The connection is made in a coroutine, so execute may run while billingClient is still
        // null; a failed connect also leaves it null, and then no details are fetched.
        launch {
            billingClient = context?.createBillingClient()
            try {
                billingClient?.connectSync()
            } catch (e: Exception) {
                billingClient = null
            }
        }
    }

    override suspend fun execute(bundle: Bundle?): PriceListResponse {
        // A null request means every product id is already known, or building the request failed;
        // in both cases the backend step is skipped.
        createRequest()?.let { request ->
            execute(request)?.let { response ->
                updatePriceList(response)
            }
        }
        updateDetails(toProducts(uuids))

        return PriceListResponse(JsonRoot(JsonArray().apply {
            for (uuid in uuids) {
                // Uuids without cached details are left out: for uuids [a, b] with details only
                // for a, the array holds one object.
                detailsMap[uuid]?.let { details ->
                    add(JsonObject().apply {
                        setUuid(uuid)
                        setProductId(details.productId)
                        setPurchase(JsonObject().apply {
                            setPrice(details.priceAsDouble)
                            setCurrency(details.priceCurrencyCode)
                        })
                    })
                }
            }
        }, Models.mInstance.getModel(Model1_2::class.java)))
    }

    /**
     * execute builds the response with data only, so this yields null for responses made here.
     */
    override fun extractError(response: PriceListResponse?): MTGObjectExError? = response?.error

    override fun extractData(response: PriceListResponse?, bundle: Bundle?): IDataRoot? = response?.data

    override fun detachContext() {
        billingClient?.disconnect()
        billingClient = null
        super.detachContext()
    }

    /**
     * Restricts the price check to a single uuid.
     */
    fun setSpecificUUID(uuid: String) {
        uuids.clear()
        uuids.add(uuid)
    }

    /**
     * Replaces the uuids whose prices are checked.
     */
    fun setSpecificUUIDs(uuids: List<String>) {
        this.uuids.clear()
        this.uuids.addAll(uuids)
    }

    /**
     * Request backend - mtg_object/ action=get.
     */
    private fun createRequest(): Request? = try {
        // Keeps only uuids with no stored product id, so repeat calls skip the backend once the
        // ids are known.
        uuids.filter {
            if (null == priceHelper) {
                true
            } else {
                false == priceHelper?.hasProductId(it)
            }
        }.takeIf {
            it.isNotEmpty()
        }?.let { unknownUuids ->
            context?.let { context ->
                RequestBuilderModel1_2(context).apply {
                    tankerDomain("server.izi.travel")
                    appendGetMtgObjectsProductId(Action.GET, unknownUuids, null, null)
                }.build(context)
            }
        }
    } catch (e: Throwable) {
        null
    }


    private fun execute(request: Request): Response? {
        Tankers.mInstance.apply {
            ensureInitialized(context)
            with(Callback()) {
                // mResponse is read right after this call, so the callback must have fired inside
                // initiateRequest; otherwise the lateinit read throws.
                initiateRequest(request, this, false, null)
                return this.mResponse
            }
        }
    }

    private fun updatePriceList(response: Response) {
        // A response that is not ok is ignored, and its uuids stay unknown until the next execute
        // tries again.
        if (response.isOk) {
            getData(response)?.forEach {
                addToPriceList(it.asJsonObject)
            }
        }
    }

    /**
     * Putting data into internal memory - collecting data for further uses.
     */
    private fun addToPriceList(mtgObject: JsonObject) {
        // Objects whose uuid or product_id is missing or JSON null are skipped.
        val mtgObjectUuid = mtgObject.getUuid() ?: return
        val productId = mtgObject.getProductId() ?: return
        priceHelper?.setProductId(mtgObjectUuid, productId)
    }


    private fun getData(response: Response): JsonArray? {
        return response.first?.value?.getData(JsonArray::class.java)
    }

    /**
     * Collecting products (productId-uuid) that needs price (skuDetails).
     */
    private fun toProducts(uuids: ArrayList<String>): ArrayList<Product> {
        // Keeps the order of uuids; a uuid with no known product id yields no Product.
        return ArrayList<Product>(uuids.size).apply {
            uuids.forEach { uuid ->
                priceHelper?.getProductId(uuid)?.let {
                    Product(uuid, it)
                }?.let {
                    add(it)
                }
            }
        }
    }

    /**
     * Gets informations from google.
     * Collecting new products (productId-uuid) and adding data to internal cache.
     */
    private suspend fun updateDetails(products: ArrayList<Product>) {
        // Only products whose uuid has no cached details are queried, so a fully cached list sends
        // an empty id list.
        val productIds = products.filter {
            false == detailsMap.containsKey(it.uuid)
        }.map {
            it.productId
        }
        // Billing errors are logged and treated like a missing client: nothing is added to the
        // cache.
        val details = try {
            billingClient?.getSkuDetails(productIds)
        } catch (e: Exception) {
            warningLog("PriceListPump", e.toString())
            null
        }
        details?.forEach {
            // Each SKU goes to the first product with a matching id: for products (a, p) and (b,
            // p), only a gets details.
            products.find { product ->
                product.productId == it.productId
            }?.let { product ->
                detailsMap[product.uuid] = it
            }
        }
    }


    /**
     * Returns null when the key is absent or holds JSON null.
     */
    private fun JsonObject.getProductId(): String? {
        return this["product_id"]?.let {
            if (it.isJsonNull) {
                null
            } else {
                it.asString
            }
        }
    }


    private fun JsonObject.setProductId(str: String) {
        addProperty("product_id", str)
    }


    private fun JsonObject.getUuid(): String? {
        return this["uuid"]?.let {
            if (it.isJsonNull) {
                null
            } else {
                it.asString
            }
        }
    }


    private fun JsonObject.setUuid(str: String) {
        addProperty("uuid", str)
    }


    private fun JsonObject.setPurchase(value: JsonObject) {
        this.add("purchase", value)
    }


    private fun JsonObject.setPrice(v: Double) {
        this.addProperty("price", v)
    }


    private fun JsonObject.setCurrency(v: String) {
        this.add("currency", JsonPrimitive(v))
    }


}
