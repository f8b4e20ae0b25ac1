/*
 * Billing UI state carrying an integer error code, one instance per error.
 */
package travel.opas.client.ui.purchase.billing

class ErrorUIState(val errorCode: Int) : BillingUIState()
