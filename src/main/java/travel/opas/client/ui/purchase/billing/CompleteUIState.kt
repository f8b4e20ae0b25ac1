/*
 * Singleton billing UI state for completion; it holds no fields.
 */
package travel.opas.client.ui.purchase.billing

object CompleteUIState : BillingUIState()
