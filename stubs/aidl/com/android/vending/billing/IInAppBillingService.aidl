// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService, API 3), written from the
// calls of org.tellevik.framework.purchase.billing.GooglePlayBillingServiceClient. build/prepare.sh compiles it
// with Debian's aidl. No store is installed here, so the client finds no service to bind to and answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
