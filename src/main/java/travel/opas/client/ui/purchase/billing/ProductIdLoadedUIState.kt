/*
 * Billing UI state holding the product id string once it is loaded.
 */
package travel.opas.client.ui.purchase.billing

class ProductIdLoadedUIState(val productId: String) : BillingUIState()
