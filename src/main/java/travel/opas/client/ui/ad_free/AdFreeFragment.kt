/*
 * Offers ad-free purchases for four durations and runs the Play Billing flow for the chosen one.
 * onAttach creates the billing client and its listeners. A button click maps the checked radio
 * button to a product id, queries that product's details and launches the billing flow. Results
 * arrive in the purchases listener: verified purchases are acknowledged first, then a completion
 * broadcast is sent, statistics are logged and the activity is finished, while failures show a
 * PurchaseAlertDialog with a result code. Prices come from SKU details passed in the fragment
 * arguments, and one shared progress dialog covers each asynchronous billing call.
 */
package travel.opas.client.ui.ad_free

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails
import org.tellevik.framework.purchase.billing.acknowledgePurchase as billingAcknowledgePurchase
import org.tellevik.framework.purchase.billing.isItemAlreadyOwned
import org.tellevik.framework.purchase.billing.isOk
import org.tellevik.framework.purchase.billing.isUserCanceled
import org.tellevik.framework.purchase.billing.isVerified
import org.tellevik.framework.purchase.billing.toResultCode
import org.tellevik.framework.purchase.billing.launchBillingFlow
import org.tellevik.framework.purchase.billing.querySkuDetailsAsync
import travel.opas.client.R
import travel.opas.client.statistic.StatisticHelper
import travel.opas.client.ui.purchase.PurchaseAlertDialog

class AdFreeFragment : Fragment() {
    /**
     * Set in onViewCreated; the checked button decides which product is bought and how many months
     * are logged.
     */
    private var mPriceRadioGroup: RadioGroup? = null

    private var mAdFreePreferenceHelper: AdFreePreferenceHelper? = null

    /**
     * Created in onAttach and cleared on disconnect or in onDetach; while it is null, purchase
     * clicks and acknowledgements do nothing.
     */
    private var billingClient: BillingClient? = null
    /**
     * Non-null only while a dialog is showing, which lets showProgress avoid stacking a second
     * one.
     */
    private var progressDialog: ProgressDialog? = null

    private inner class IziBillingClientStateListener : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) { }

        override fun onBillingServiceDisconnected() {
            // Only onAttach creates a client, so purchase clicks stay inert after a disconnect
            // until the fragment is attached again.
            billingClient = null
        }
    }

    private inner class IziPurchasesUpdatedListener : PurchasesUpdatedListener {

        /**
         * Only the first purchase in the list is examined, and its state decides between
         * acknowledging, completing or showing an error.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            if (billingResult.isOk()) {
                val purchase = purchases?.firstOrNull()
                if (purchase != null) {
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            if (purchase.isVerified()) {
                                acknowledgePurchase(purchase)
                            } else {
                                // Error code 6 is used for unverified purchases, unexpected states
                                // and a missing purchase alike.
                                showPurchaseErrorDialog(6)
                            }
                        }

                        Purchase.PurchaseState.PENDING -> {
                            // A pending purchase is completed at once, without acknowledgement.
                            activity?.let(::completePurchase)
                        }

                        else -> {
                            showPurchaseErrorDialog(6)
                        }
                    }
                } else {
                    showPurchaseErrorDialog(6)
                }
            } else if (billingResult.isItemAlreadyOwned()) {
                // An item that is already owned also counts as completed, which closes the
                // activity.
                activity?.let(::completePurchase)
            } else if (!billingResult.isUserCanceled()) {
                // A user cancellation shows nothing; any other failure maps the billing response
                // code to a dialog result code.
                showPurchaseErrorDialog(billingResult.responseCode.toResultCode)
            }
        }

        private fun acknowledgePurchase(purchase: Purchase) {
            showProgress()

            // The progress dialog stays up until the acknowledgement callback runs.
            billingClient?.billingAcknowledgePurchase(purchase) { ackBillingResult ->
                hideProgress()

                if (ackBillingResult.isOk()) {
                    activity?.let(::completePurchase)
                } else {
                    showPurchaseErrorDialog(ackBillingResult.responseCode.toResultCode)
                }
            }
        }

        private fun completePurchase(activity: FragmentActivity) {
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent("travel.opas.client.purchase.ACTION_PURCHASE_COMPLETED"))

            // Months are read from the radio button checked at completion time; for example, the 1
            // year button logs 12, and no checked button gives a null id and logs 0.
            StatisticHelper.onAdFreePurchase(
                this@AdFreeFragment.activity,
                "Accepted",
                getProductId().getMonths()
            )

            activity.finish()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mAdFreePreferenceHelper = AdFreePreferenceHelper(context)

        // Enabling pending purchases lets PENDING results reach onPurchasesUpdated, where they are
        // treated as completed.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(IziPurchasesUpdatedListener())
            .build()
        billingClient?.startConnection(IziBillingClientStateListener())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_ad_free_nudge, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = view.context

        // Each price label is filled from the argument SKU details; when the arguments or the list
        // are missing, the label gets null text.
        view.findViewById<TextView>(R.id.item_1_price)?.text = getProductDetails(context.getString(R.string.inapp_product_id_add_free_1_month))?.price
        view.findViewById<TextView>(R.id.item_2_price)?.text = getProductDetails(context.getString(R.string.inapp_product_id_add_free_3_months))?.price
        view.findViewById<TextView>(R.id.item_3_price)?.text = getProductDetails(context.getString(R.string.inapp_product_id_add_free_6_months))?.price
        view.findViewById<TextView>(R.id.item_4_price)?.text = getProductDetails(context.getString(R.string.inapp_product_id_add_free_1_year))?.price

        mPriceRadioGroup = view.findViewById(R.id.pricing_radio_group)

        view.findViewById<View>(R.id.make_donation)?.setOnClickListener {
            // With no radio button checked, getProductId returns null and the click does nothing.
            getProductId()?.let(::makePurchase)
        }

        view.findViewById<View>(R.id.do_not_donate)?.setOnClickListener {
            activity?.apply {
                // A decline is logged as 0 months.
                StatisticHelper.onAdFreePurchase(this, "Denied", 0)

                finish()
            }
        }
    }

    /**
     * Matches this product id against the four resource strings; any other value, including null,
     * gives 0.
     */
    private fun String?.getMonths(): Int =
        when (this) {
            getString(R.string.inapp_product_id_add_free_1_month) -> 1
            getString(R.string.inapp_product_id_add_free_3_months) -> 3
            getString(R.string.inapp_product_id_add_free_6_months) -> 6
            getString(R.string.inapp_product_id_add_free_1_year) -> 12
            else -> 0
        }

    override fun onResume() {
        super.onResume()

        // Stamps the time the offer was last shown on every resume, not just on first display.
        mAdFreePreferenceHelper?.lastTimeDonationShown = System.currentTimeMillis()

        context?.let {
            LocalBroadcastManager.getInstance(it)
                .sendBroadcast(Intent("travel.opas.client.ui.ad_free.action_shown"))
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Ending the connection here keeps the client from outliving the fragment's attachment to
        // its context.
        billingClient?.endConnection()
        billingClient = null
    }

    private fun getProductId(): String? =
        when (mPriceRadioGroup?.checkedRadioButtonId) {
            R.id.pricing_3_months -> {
                getString(R.string.inapp_product_id_add_free_3_months)
            }
            R.id.pricing_6_months -> {
                getString(R.string.inapp_product_id_add_free_6_months)
            }
            R.id.pricing_1_year -> {
                getString(R.string.inapp_product_id_add_free_1_year)
            }
            R.id.pricing_1_month -> {
                getString(R.string.inapp_product_id_add_free_1_month)
            }
            else -> {
                null
            }
        }

    private fun getProductDetails(skuId: String): GooglePlaySkuDetails? =
        arguments?.run {
            // first throws when no entry has this product id, so the list must include all four
            // products; a missing list yields null.
            getParcelableArrayList<GooglePlaySkuDetails>("sku_details")?.first { it.productId == skuId }
        }

    private fun makePurchase(skuId: String) {
        // Does nothing while the billing client is null.
        billingClient?.let { makePurchase(it, skuId) }
    }

    private fun showProgress() {
        activity?.let { activity ->
            if (progressDialog == null) {
                // The dialog cannot be cancelled, so the user cannot dismiss it while a billing
                // call is in progress.
                progressDialog = ProgressDialog(activity).apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    setMessage(activity.getText(R.string.dialog_please_wait))
                    show()
                }
            }
        }
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showPurchaseErrorDialog(code: Int) {
        activity?.let {
            PurchaseAlertDialog.newInstance(code).show(it.supportFragmentManager, "PURCHASE_DIALOG")
        }
    }

    /**
     * Queries details for skuId and, if any come back, opens the Play purchase screen; the result
     * of that purchase arrives later in IziPurchasesUpdatedListener.
     */
    private fun makePurchase(billingClient: BillingClient, skuId: String) {
        activity?.let { activity ->
            showProgress()

            billingClient.querySkuDetailsAsync(skuId) { billingResult, skus ->
                hideProgress()

                if (billingResult.isOk()) {
                    val skuDetails = skus?.firstOrNull()
                    if (skuDetails != null) {
                        billingClient.launchBillingFlow(activity, skuDetails)
                    } else {
                        // Error code 3 is used when the query succeeds but returns no details.
                        showPurchaseErrorDialog(3)
                    }
                } else {
                    showPurchaseErrorDialog(billingResult.responseCode.toResultCode)
                }
            }
        }
    }
}
