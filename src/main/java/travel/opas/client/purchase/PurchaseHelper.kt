/*
 * Runs one in-app purchase through Google Play Billing and a billing view model. Construction
 * registers the content with the view model, observes its UI state and opens the billing
 * connection. start() asks for a product id, and each UI state is turned into an action: a
 * progress dialog, the billing flow, an error dialog or a completion broadcast. Results from the
 * billing listener and the async queries go back into the view model, which emits the next state.
 * destroy() ends the billing connection.
 */
package travel.opas.client.purchase

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.tellevik.framework.purchase.billing.acknowledgePurchase
import org.tellevik.framework.purchase.billing.toResultCode
import org.tellevik.framework.purchase.billing.isOk
import org.tellevik.framework.purchase.billing.isVerified
import org.tellevik.framework.purchase.billing.launchBillingFlow
import org.tellevik.framework.purchase.billing.querySkuDetailsAsync
import travel.opas.client.R
import travel.opas.client.purchase.sync.sendSyncIntent
import travel.opas.client.statistic.StatisticHelper
import travel.opas.client.ui.purchase.PurchaseAlertDialog
import travel.opas.client.ui.purchase.billing.AcknowledgePurchaseUIState
import travel.opas.client.ui.purchase.billing.BillingUIState
import travel.opas.client.ui.purchase.billing.CompleteUIState
import travel.opas.client.ui.purchase.billing.ErrorUIState
import travel.opas.client.ui.purchase.billing.InitUIState
import travel.opas.client.ui.purchase.billing.LoadingProductIdUIState
import travel.opas.client.ui.purchase.billing.ProductIdLoadedUIState
import travel.opas.client.ui.purchase.billing.PurchaseBillingViewModel
import travel.opas.client.ui.purchase.billing.PurchasingUIState
import travel.opas.client.ui.purchase.billing.StoringPurchaseUIState
import travel.opas.client.util.PreferencesHelper

class PurchaseHelper(
        private val activity: FragmentActivity,
        private val viewModel: PurchaseBillingViewModel,
        private val uuid: String,
        language: String,
        availableLanguages: Array<String>,
        title: String,
        subtitle: String?,
        cpUUID: String) {

    /**
     * Built with onPurchasesUpdated as its listener; connected in init and disconnected in
     * destroy.
     */
    private val billingClient: BillingClient
    /**
     * Non-null only while the dialog is showing; hideProgress clears it so showProgress can build
     * a new one.
     */
    private var progressDialog: ProgressDialog? = null

    init {
        viewModel.setMtgObject(uuid, language, availableLanguages, title, subtitle, cpUUID)
        viewModel.uiState.observe(activity, this::onUIStateUpdated)

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build()
        // Both callbacks of ConnectionStateListener are empty, so neither a finished setup nor a
        // disconnection changes any state here.
        billingClient.startConnection(ConnectionStateListener())
    }

    /**
     * The product id comes back only through uiState; a ProductIdLoadedUIState then leads to
     * initPurchase.
     */
    fun start() {
        viewModel.getProductId(activity)
    }

    fun destroy() {
        billingClient.endConnection()
    }

    private fun onUIStateUpdated(state: BillingUIState) {
        when (state) {
            is InitUIState,
            is PurchasingUIState -> {
                hideProgress()
            }
            is ErrorUIState -> {
                showPurchaseErrorDialog(state.errorCode)
                // Reset follows every error, as it follows completion below.
                viewModel.reset()
            }
            is CompleteUIState -> {
                // A local broadcast, so only receivers registered in this app's process get it.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("travel.opas.client.purchase.ACTION_PURCHASE_COMPLETED"))
                hideProgress()
                viewModel.reset()
            }
            is LoadingProductIdUIState,
            is StoringPurchaseUIState,
            is AcknowledgePurchaseUIState -> {
                // showProgress does nothing if a dialog is already up, so these states in a row
                // keep a single dialog.
                showProgress()
            }
            is ProductIdLoadedUIState -> {
                initPurchase(state.productId)
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // OK and ITEM_ALREADY_OWNED go through the same per-purchase checks.
            BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchases?.forEach { purchase ->
                    // Check if it's the purchase we've asked for (on the case it'll come more purchases)
                    val p = viewModel.productId
                    // Only purchases whose SKUs include the requested product id are handled here;
                    // return@forEach moves on to the next purchase, so a match never reaches the
                    // sync below.
                    if (p != null && purchase != null && purchase.skus?.contains(p) == true) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PENDING -> {
                                // A pending purchase is stored with the flag true; the purchased
                                // branch stores with false, after acknowledging when needed.
                                viewModel.storePurchase(activity, true)
                            }
                            Purchase.PurchaseState.PURCHASED -> {
                                if (purchase.isVerified()) {
                                    if (!purchase.isAcknowledged) {
                                        acknowledgePurchase(purchase)
                                    } else {
                                        viewModel.storePurchase(activity, false)
                                    }
                                } else {
                                    // Purchase is not valid
                                    viewModel.setError(activity, 6)
                                }
                            }
                            else -> {
                                viewModel.setError(activity, 3)
                            }
                        }
                        return@forEach
                    }
                    // With no product id in the view model, each purchase in the list sends a sync
                    // intent with the preferred languages.
                    if (viewModel.productId == null) {
                        sendSyncIntent(activity, PreferencesHelper.getInstance(activity).languages)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                StatisticHelper.onContentPurchase(activity, "cancel", uuid, viewModel.productId)
                viewModel.reset()
            }
            else -> {
                // Any other response code is converted with toResultCode and shown through the
                // error state.
                viewModel.setError(activity, result.responseCode.toResultCode)
            }
        }
    }

    /**
     * Marks the view model as purchasing, then queries details for this one id. The first result
     * launches the billing flow, whose outcome arrives in onPurchasesUpdated. An empty list or a
     * failed query becomes an error.
     */
    private fun initPurchase(productId: String) {
        viewModel.setPurchasing(productId)
        billingClient.querySkuDetailsAsync(productId) { billingResult, skuDetailsList ->
            if (billingResult.isOk()) {
                val skuDetailsParams = skuDetailsList?.firstOrNull()
                skuDetailsParams?.let {
                    billingClient.launchBillingFlow(activity, it)
                }?: run {
                    viewModel.setError(activity, 3)
                }
            } else {
                viewModel.setError(activity, billingResult.responseCode.toResultCode)
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // The state is set before the async call, so progress shows while acknowledgement is
        // pending; success stores the purchase as not pending.
        viewModel.setAcknowledging()
        billingClient.acknowledgePurchase(purchase) { billingResult ->
            if (billingResult.isOk()) {
                viewModel.storePurchase(activity, false)
            } else {
                viewModel.setError(activity, billingResult.responseCode.toResultCode)
            }
        }
    }

    private fun showProgress() {
        if (progressDialog == null) {
            // Neither back nor an outside touch can dismiss it; only hideProgress does.
            progressDialog = ProgressDialog(activity).apply {
                setCancelable(false)
            }
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.setMessage(activity.getText(R.string.dialog_please_wait))
            progressDialog?.show()
        }
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showPurchaseErrorDialog(errorCode: Int) {
        // The fixed tag names this dialog in the activity's fragment manager.
        PurchaseAlertDialog.newInstance(errorCode).show(activity.supportFragmentManager, "PURCHASE_DIALOG")
    }

    companion object {
        /**
         * True when the purchase mode test setting holds its default, "real".
         */
        @JvmStatic
        fun isPurchaseModeReal(context: Context): Boolean =
            PreferencesHelper.getInstance(context).testPurchases == context.getString(R.string.pref_test_purchase_default)
    }

    private inner class ConnectionStateListener : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
        }

        override fun onBillingServiceDisconnected() {
        }
    }
}
