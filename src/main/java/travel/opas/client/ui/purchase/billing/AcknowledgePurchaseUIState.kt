/*
 * Singleton billing UI state for the acknowledge step, carrying no data.
 */
package travel.opas.client.ui.purchase.billing

object AcknowledgePurchaseUIState : BillingUIState()
