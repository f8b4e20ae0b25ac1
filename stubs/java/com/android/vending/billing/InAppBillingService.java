/*
 * Stand-in for the app store's billing service: the service that answers "com.android.vending.billing.
 * InAppBillingService.BIND" with the IInAppBillingService binder (stubs/aidl). Written from the calls of the served
 * billing library (com.android.billingclient 5.1.0, which speaks this interface at API version 3 when the service
 * supports no newer one) and of GooglePlayBillingServiceClient. The store is not rebuilt: it supports in-app products
 * at API version 3 only, lists the products of the catalogue stubs/store/catalogue.json with their prices, answers
 * every purchase as cancelled by the user and owns no purchase. The host binds the app to it (under Robolectric:
 * travel.opas.client.app.TestStore).
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

    /** The store's answers (RESPONSE_CODE). */
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    /** What reached the store, as "method products" (for example "getBuyIntent ad_free_1_year"), for tests to check. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supports(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            requests.add("getSkuDetails " + (skus != null ? String.join(",", skus) : ""));
            if (!supports(apiVersion, type)) {
                return answer(BILLING_UNAVAILABLE);
            }
            if (skus == null) {
                return answer(DEVELOPER_ERROR);
            }
            JSONObject catalogue = catalogue();
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                JSONObject product = catalogue.optJSONObject(sku);
                if (product != null) {
                    details.add(details(sku, type, product));
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            requests.add("getBuyIntent " + sku);
            if (!supports(apiVersion, type)) {
                return answer(BILLING_UNAVAILABLE);
            }
            // no purchase is paid here: a product of the catalogue is answered as the user's cancel
            return answer(catalogue().has(sku) ? USER_CANCELED : ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            requests.add("getPurchases");
            if (!supports(apiVersion, type)) {
                return answer(BILLING_UNAVAILABLE);
            }
            // the store owns no purchase
            Bundle answer = answer(OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            requests.add("consumePurchase " + purchaseToken);
            return apiVersion == 3 ? ITEM_NOT_OWNED : BILLING_UNAVAILABLE;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static boolean supports(int apiVersion, String type) {
        return apiVersion == 3 && "inapp".equals(type);
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    /** The products on sale, by product id: {"title", "price" (a decimal), "currency" (ISO 4217)}. */
    private static JSONObject catalogue() {
        File file = new File("stubs/store/catalogue.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("the store's catalogue " + file + " can't be read", e);
        }
    }

    /** A product's SKU details as the store gives them: the price in micros and as the user's locale writes it. */
    private static String details(String sku, String type, JSONObject product) {
        BigDecimal price = new BigDecimal(product.optString("price"));
        Currency currency = Currency.getInstance(product.optString("currency"));
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(currency);
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", product.optString("title"))
                    .put("price", format.format(price))
                    .put("price_amount_micros", price.movePointRight(6).longValueExact())
                    .put("price_currency_code", currency.getCurrencyCode())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
