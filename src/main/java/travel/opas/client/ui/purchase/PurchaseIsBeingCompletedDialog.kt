/*
 * Shows the purchase-processing dialog unless a fragment with that tag exists, so repeated calls
 * show it once.
 */
package travel.opas.client.ui.purchase

import androidx.fragment.app.FragmentManager

fun showPurchaseIsBeingProcessDialog(fm: FragmentManager) {
    if (fm.findFragmentByTag("purchase_is_being_processed_tag") == null) {
        PurchaseIsBeingProcessDialog().show(fm, "purchase_is_being_processed_tag")
    }
}
