/*
 * Wraps a failed billing response, exposing its code translated through toResultCode.
 */
package org.tellevik.framework.purchase.billing

internal class BillingClientException(responseCode: Int, message: String) : Exception(message) {

    val resultCode: Int = responseCode.toResultCode
}
