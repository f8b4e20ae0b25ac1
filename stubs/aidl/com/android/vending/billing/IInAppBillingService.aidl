// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService, API 3), written from the
// calls of org.tellevik.framework.purchase.billing.GooglePlayBillingServiceClient. build/prepare.sh compiles it
// with Debian's aidl. The served billing library 5.1.0 speaks the same interface (transactions 1 to 5, in this
// order) to a service that supports API 3 only. The stand-in store's service (InAppBillingService) implements it.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
