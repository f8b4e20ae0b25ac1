/*
 * Sealed root of billing UI states, so when-expressions over it can be exhaustive.
 */
package travel.opas.client.ui.purchase.billing

sealed class BillingUIState
