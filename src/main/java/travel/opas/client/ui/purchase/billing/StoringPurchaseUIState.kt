/*
 * Singleton state marking that the purchase is being saved locally.
 */
package travel.opas.client.ui.purchase.billing

object StoringPurchaseUIState : BillingUIState()
