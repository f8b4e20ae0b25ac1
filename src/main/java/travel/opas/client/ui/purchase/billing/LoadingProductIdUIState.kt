/*
 * Singleton billing UI state shown while the product id loads.
 */
package travel.opas.client.ui.purchase.billing

object LoadingProductIdUIState : BillingUIState()
