/*
 * Tracks the purchase flow for one content object and exposes it to the screen as LiveData of
 * BillingUIState. The caller first supplies the object with setMtgObject. getProductId then looks
 * up the store product id through a network request on the IO dispatcher. The caller moves the
 * state on with setPurchasing and setAcknowledging, and storePurchase records the purchase locally
 * and ends in CompleteUIState. Failures become ErrorUIState with a numeric code and are reported
 * to StatisticHelper, and reset returns to InitUIState.
 */
package travel.opas.client.ui.purchase.billing

import android.content.Context
import android.database.sqlite.SQLiteException

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.google.gson.JsonElement

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import org.tellevik.core2.v1_2.Model1_2
import org.tellevik.framework.model.Models
import org.tellevik.framework.tanker.Action
import org.tellevik.framework.tanker.RequestCallback
import org.tellevik.framework.tanker.Response
import org.tellevik.framework.tanker.Tankers

import travel.opas.client.model.v1_2.RequestBuilderModel1_2
import travel.opas.client.purchase.PurchaseManager
import travel.opas.client.statistic.StatisticHelper
import travel.opas.client.util.Log
import travel.opas.client.util.PreferencesHelper

class PurchaseBillingViewModel : ViewModel() {
    private val _uiState = MutableLiveData<BillingUIState>(InitUIState)
    /**
     * Stays null until setMtgObject is called, so getProductId fails with code 3 when called
     * before it.
     */
    private var uuid: String? = null
    /**
     * Written only by setPurchasing and cleared by reset; the statistics calls send it as it
     * stands, which may be null.
     */
    var productId: String? = null
        private set
    private var language: String? = null
    private var title: String? = null
    private var imageUUID: String? = null
    private var cpUUID: String? = null
    private var availableLanguages: Array<String>? = null

    val uiState: LiveData<BillingUIState>
        get() = _uiState

    fun setMtgObject(uuid: String, language: String, availableLanguages: Array<String>, title: String, imageUUID: String?, cpUUID: String) {
        this.uuid = uuid
        this.language = language
        this.availableLanguages = availableLanguages
        this.title = title
        this.imageUUID = imageUUID
        this.cpUUID = cpUUID
    }

    /**
     * Uses postValue rather than value, so each state update is queued to the main thread instead
     * of being set directly.
     */
    fun getProductId(context: Context) {
        viewModelScope.launch {
            _uiState.postValue(LoadingProductIdUIState)
            try {
                val productId = withContext(Dispatchers.IO) {
                    // A missing uuid throws PurchaseException(3) inside the IO block, and the
                    // first catch below turns it into error code 3.
                    getProductId(context, uuid ?: throw PurchaseException(3))
                }
                _uiState.postValue(ProductIdLoadedUIState(productId))
            } catch (e: PurchaseException) {
                setError(context, e.resultCode)
            } catch (e: Exception) {
                setError(context, 7)
            }
        }
    }

    fun storePurchase(context: Context, isPending: Boolean) {
        viewModelScope.launch {
            // Assigned directly, since the launch inside viewModelScope runs on the main
            // dispatcher.
            _uiState.value = StoringPurchaseUIState
            try {
                // The language preference is updated only when both the available languages and
                // the chosen language were set.
                availableLanguages?.let { languages ->
                    language?.let { lang ->
                        PreferencesHelper.getInstance(context).addLanguageIfNonPresented(languages, lang)
                    }
                }
                withContext(Dispatchers.IO) {
                    PurchaseManager.getInstance().addPurchase(context, uuid, language, title, imageUUID, cpUUID, isPending)
                }
            } catch (e: Exception) {
                // Database failures map to code 8; every other failure maps to code 7.
                if (e is SQLiteException) {
                    setError(context, 8)
                } else {
                    setError(context, 7)
                }
            }
            StatisticHelper.onContentPurchase(context, if (isPending ) "pending" else "success", uuid, productId)
            _uiState.value = CompleteUIState
        }
    }

    /**
     * Must run on the main thread because it assigns value directly; it also logs an "error"
     * statistic with the current uuid and productId.
     */
    fun setError(context: Context, errorCode: Int) {
        _uiState.value = ErrorUIState(errorCode)
        StatisticHelper.onContentPurchase(context, "error", uuid , productId)
    }

    fun setPurchasing(productId: String) {
        this.productId = productId
        _uiState.value = PurchasingUIState
    }

    fun setAcknowledging() {
        _uiState.value = AcknowledgePurchaseUIState
    }

    fun reset() {
        productId = null
        _uiState.value = InitUIState
    }

    /**
     * Turns the callback request into a suspend call; each branch of the callback resumes the
     * continuation exactly once. Request error codes map as follows: 4 gives 3, while 1, 2, 3 and
     * 6 give 9. A null response or any other code gives 7, so a response with error code 2, for
     * example, becomes PurchaseException(9).
     */
    private suspend fun getProductId(context: Context, uuid: String): String {
        return suspendCoroutine { continuation ->
            Models.ensureModelDefault(Model1_2::class.java)
            val requests = RequestBuilderModel1_2(context)
                .appendGetMtgObjectProductId(Action.GET, uuid, null, null).build(context)
            Tankers.mInstance.initiateRequest(requests, object : RequestCallback() {
                override fun onRequestComplete(response: Response?) {
                    if (response != null && response.isOk ) {
                        // The first response value is read as raw JSON, and the model extracts the
                        // product id from it.
                        continuation.resume(Models.ensureModelDefault(Model1_2::class.java).getMTGObjectProductId(response.first.value.getData(JsonElement::class.java)))
                    } else {
                        val error = response?.error
                        when {
                            error?.errorCode == 4 -> {
                                Log.e("PurchaseBillingViewModel", "MTG object product id doesn't exist")
                                continuation.resumeWithException(PurchaseException(3))
                            }
                            error?.errorCode == 2
                                    || error?.errorCode == 6
                                    || error?.errorCode == 1 -> {
                                Log.e("PurchaseBillingViewModel", "Connection problems %s", error!!.errorCode.toString())
                                continuation.resumeWithException(PurchaseException(9))
                            }
                            error?.errorCode == 3 -> {
                                Log.e("PurchaseBillingViewModel", "Deprecated API")
                                continuation.resumeWithException(PurchaseException(9))
                            }
                            else -> {
                                Log.e("PurchaseBillingViewModel", "Error %s", error?.errorCode?.toString() ?: "null")
                                continuation.resumeWithException(PurchaseException(7))
                            }
                        }
                    }
                }
            }, false, null)
        }
    }

    /**
     * resultCode is the value later passed to setError and stored in ErrorUIState.
     */
    internal class PurchaseException(val resultCode: Int) : Exception()
}
