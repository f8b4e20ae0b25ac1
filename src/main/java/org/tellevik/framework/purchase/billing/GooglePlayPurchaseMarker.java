/*
 * Declares an empty public class that holds no state and adds no behavior.
 */
package org.tellevik.framework.purchase.billing;

public class GooglePlayPurchaseMarker {
}
