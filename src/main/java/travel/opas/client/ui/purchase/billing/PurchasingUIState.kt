/*
 * Singleton state marking that the store purchase is in progress.
 */
package travel.opas.client.ui.purchase.billing

object PurchasingUIState : BillingUIState()
