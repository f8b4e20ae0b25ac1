/*
 * Singleton initial billing UI state, with no fields to read.
 */
package travel.opas.client.ui.purchase.billing

object InitUIState : BillingUIState()
