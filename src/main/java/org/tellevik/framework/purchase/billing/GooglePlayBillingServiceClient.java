/*
 * Wraps the Google Play in-app billing service. It binds and unbinds the service, asks about
 * billing support, SKU details and owned purchases, launches the buy flow and parses its result,
 * and consumes purchases. connect() comes first, the listener learns when the binder arrives, and
 * isConnectedToService() reports true from the moment binding starts. Every remote call passes API
 * version 3 and item type "inapp". When the client is not connected or a remote call throws, the
 * int methods return 6, the single-SKU lookup returns null and the list lookup returns an empty
 * list. Purchase data is kept only when Security.verifyPurchase accepts it for the given developer
 * payload.
 */
package org.tellevik.framework.purchase.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import travel.opas.client.util.Log;

public class GooglePlayBillingServiceClient {

    private static final String LOG_TAG = GooglePlayBillingServiceClient.class.getSimpleName();
    /**
     * The action names the billing service. The package set in the static block makes the intent
     * explicit, which bindService requires on current Android releases, and limits binding to that
     * one package.
     */
    private static final Intent sServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

    static {
        sServiceIntent.setPackage("com.android.vending");
    }

    /**
     * Outcome of handlePurchaseResult. mResultCode is this client's own code, chosen by branch
     * there. mServerResponseCode is the RESPONSE_CODE read from the result intent, or -1 when the
     * intent or its purchase data could not be used. mPurchase is set only for a verified
     * purchase.
     */
    public static class HandledPurchase {
        public final int mResultCode;
        public final int mServerResponseCode;
        public final GooglePlayPurchase mPurchase;

        public HandledPurchase(int resultCode, int serverResponseCode, GooglePlayPurchase purchase) {
            mResultCode = resultCode;
            mPurchase = purchase;
            mServerResponseCode = serverResponseCode;
        }

        public HandledPurchase(int resultCode, int serverResponseCode) {
            this (resultCode, serverResponseCode, null);
        }
    }

    /**
     * Callback object for the current bind. Each connect() that starts binding creates a new one,
     * and it is cleared once the service is unbound.
     */
    private ServiceConnection mConnection;
    /**
     * Binder proxy, set in onServiceConnected and cleared in onServiceDisconnected; every remote
     * call goes through it.
     */
    private IInAppBillingService mService;
    private final Context mContext;
    private OnGooglePlayBillingServiceConnectListener mConnectionListener;
    /**
     * True from bindService until onServiceConnected. If disconnect() clears it while a bind is
     * pending, onServiceConnected unbinds instead of notifying the listener.
     */
    private boolean mWaitForConnection;
    protected final String mLogTag;

    /**
     * Throws IllegalArgumentException for a null context. The listener may be null, since every
     * notification checks it first. logTagSuffix goes into mLogTag so log lines of several clients
     * can be told apart.
     */
    public GooglePlayBillingServiceClient(Context context, String logTagSuffix,
            OnGooglePlayBillingServiceConnectListener connectionListener) {
        if (context == null)
            throw new IllegalArgumentException("context is null");

        mContext = context;
        mConnectionListener = connectionListener;
        mLogTag = GooglePlayBillingServiceClient.class.getSimpleName() + "["+ logTagSuffix +
            "]";
    }

    /**
     * Initiate service binding
     */
    public void connect() {

        // Skipped both when already bound and while a bind is pending, since
        // isConnectedToService() is true in both cases, so repeated calls never bind twice.
        if (!isConnectedToService()) {

            Log.d(mLogTag, "initiate service binding");

            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    Log.d(mLogTag, "service bound successfully");
                    // Turns the raw binder into the IInAppBillingService proxy that every query
                    // uses.
                    mService = IInAppBillingService.Stub.asInterface(service);

                    // The bind is still wanted: clear the flag so a later disconnect() takes the
                    // unbind path, then report the connection.
                    if (mWaitForConnection) {
                        mWaitForConnection = false;

                        if (null != mConnectionListener) {
                            mConnectionListener.onGooglePlayBillingServiceConnected(GooglePlayBillingServiceClient.this);
                        }
                    } else {
                        // if disconnect() was called before onServiceConnected,
                        // unbind the service, which is still connected now

                        mContext.unbindService(mConnection);
                        mConnection = null;
                    }
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    Log.d(mLogTag, "service unbound successfully");
                    // Dropping the binder makes isConnectedToService() false, because
                    // mWaitForConnection was already cleared in onServiceConnected. The query
                    // methods then return their failure values until connect() binds again.
                    mService = null;

                    if (null != mConnectionListener) {
                        mConnectionListener.onGooglePlayBillingServiceDisconnected(GooglePlayBillingServiceClient.this);
                    }
                }
            };

            // Binding is tried only when at least one service answers the intent. Otherwise the
            // listener gets onGooglePlayBillingServiceConnectionError with code 3, and
            // mWaitForConnection stays false.
            List<ResolveInfo> infos = mContext.getPackageManager().queryIntentServices(
                    sServiceIntent, 0);

            if (null != infos && !infos.isEmpty()) {
                mContext.bindService(sServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
                // Marks the bind as pending, so isConnectedToService() is true at once and
                // onServiceConnected knows the connection is still wanted.
                mWaitForConnection = true;
            } else {
                // the google play billing service is not available,
                // notify the listener about the connection error

                if (null != mConnectionListener) {
                    mConnectionListener
                            .onGooglePlayBillingServiceConnectionError(this, 3);
                }
            }
        }
    }

    /**
     * Initiate service unbinding
     */
    public void disconnect() {

        // Covers both a completed bind and a pending one. A pending bind is not unbound here;
        // clearing mWaitForConnection below makes onServiceConnected unbind it when it arrives.
        if (isConnectedToService()) {

            Log.d(mLogTag, "initiate service unbinding");

            if (!mWaitForConnection) {

                if (mConnection != null) {

                    try {
                        mContext.unbindService(mConnection);
                    } catch (Exception exception) {
                        // Errors from unbindService are logged and swallowed, so the connection
                        // reference is still cleared.
                        Log.e(LOG_TAG, exception);
                    }

                    mConnection = null;
                }
            }
        }

        // Cleared in every case, even when nothing was connected, so a later onServiceConnected
        // treats the bind as unwanted.
        mWaitForConnection = false;
    }

    /**
     * Verify Google Play Billing support level
     *
     * @return one of BILLING_RESPONSE_... codes
     */
    public int isBillingSupported() {
        // Returns the service's answer for API version 3 and type "inapp" unchanged. Returns 6
        // when not connected or when the remote call throws.
        Log.d(mLogTag, "isBillingSupported called");

        if (isConnectedToService()) {

            String packageName = mContext.getPackageName();

            try {
                // Check to see if in-app billing v3 is supported, if so we are good
                int billingResponse = mService.isBillingSupported(3, packageName, "inapp");
                Log.d(mLogTag, "Check for the Billing v3 support response=" + billingResponse);

                return billingResponse;
            } catch (RemoteException e) {
                Log.e(mLogTag, "remote exception occurred");
            } catch (Exception e) {
                Log.e(mLogTag, "something went wrong", e);
            }
        } else {
            Log.e(mLogTag, "try to connect to the not connected service");
        }

        return 6;
    }

    /**
     * Query object with information about SKU
     *
     * @param sku is the item SKU ID
     * @return the corresponding object or null if error occurred
     */
    public GooglePlaySkuDetails getSkuDetails(String sku) {
        // Looks up one SKU. The ID is wrapped in a one-element ITEM_ID_LIST, and only the first
        // entry of the returned DETAILS_LIST is parsed. Any failure on the way is logged and gives
        // null.
        Log.d(mLogTag, "getSkuDetails called");

        if (isConnectedToService()) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(sku);

            Bundle skusBundle = new Bundle();
            skusBundle.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = null;

            try {

                skuDetails = mService.getSkuDetails(3, mContext.getPackageName(),
                        "inapp", skusBundle);

            } catch (RemoteException e) {
                Log.e(mLogTag, "remote exception occurred");
            } catch (Exception e) {
                Log.e(mLogTag, "something went wrong", e);
            }

            if (skuDetails != null) {

                // Bundle.getInt yields 0 when RESPONSE_CODE is absent, so a reply without it is
                // handled like an OK reply.
                int responseCode = skuDetails.getInt("RESPONSE_CODE");

                if (responseCode == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null && responseList.size() > 0) {
                        String thisResponse = responseList.get(0);

                        if (null != thisResponse) {
                            try {
                                return new GooglePlaySkuDetails(thisResponse);
                            } catch (JSONException e) {
                                Log.e(mLogTag, "json exception occurred", e.toString());
                            }
                        } else {
                            Log.e(mLogTag, "sku details response string not available");
                        }
                    } else {
                        Log.e(mLogTag, "sku details response list not available");
                    }
                } else {
                    Log.e(mLogTag, "sku details response not ok (%d)", responseCode);
                }
            } else {
                Log.e(mLogTag, "sku details response not available");
            }
        } else {
            Log.e(mLogTag, "try to access not connected service");
        }

        return null;
    }

    /**
     * Query objects with information about SKUs
     *
     * @param skus are the item SKU IDs
     * @return the corresponding objects, empty if error occurred
     */
    public List<GooglePlaySkuDetails> getSkuDetails(ArrayList<String> skus) {
        // Same request as the single-SKU lookup, but for all given IDs. Every non-null
        // DETAILS_LIST entry that parses is added, so the result may hold fewer items than
        // requested. On failure the list is empty, never null.
        Log.d(mLogTag, "getSkuDetails called");

        List<GooglePlaySkuDetails> products = new LinkedList<>();

        if (isConnectedToService()) {
            Bundle skusBundle = new Bundle();
            skusBundle.putStringArrayList("ITEM_ID_LIST", skus);

            Bundle skuDetails = null;

            try {

                skuDetails = mService.getSkuDetails(3,
                        mContext.getPackageName(), "inapp", skusBundle);

            } catch (RemoteException e) {
                Log.e(mLogTag, "remote exception occurred");
            } catch (Exception e) {
                Log.e(mLogTag, "something went wrong", e);
            }

            if (skuDetails != null) {

                int responseCode = skuDetails.getInt("RESPONSE_CODE");

                if (responseCode == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {

                        // Entries that are null or fail to parse are skipped one by one instead of
                        // failing the whole list.
                        for (String thisResponse : responseList) {

                            if (null != thisResponse) {
                                try {
                                    products.add(new GooglePlaySkuDetails(thisResponse));
                                } catch (JSONException exception) {
                                    Log.e(mLogTag, "json exception occurred", exception.toString());
                                }
                            } else {
                                Log.e(mLogTag, "sku details response string not available");
                            }
                        }
                    } else {
                        Log.e(mLogTag, "sku details response list not available");
                    }
                } else {
                    Log.e(mLogTag, "sku details response not ok (%d)", responseCode);
                }
            } else {
                Log.e(mLogTag, "sku details response not available");
            }
        } else {
            Log.e(mLogTag, "try to access not connected service");
        }

        return products;
    }

    /**
     * Ask Google Play for purchase information
     *
     * @param purchases list to store available purchases
     * @param developerPayload - verification data
     * @return one of BILLING_RESPONSE_... codes
     */
    public int queryPurchases(List<GooglePlayPurchase> purchases, String developerPayload) {
        // Appends to the caller's list without clearing it. Purchases added from earlier pages
        // stay there even when a later page fails.
        Log.d(mLogTag, "queryPurchases called");

        if (isConnectedToService()) {
            String packageName = mContext.getPackageName();
            // Null on the first request; afterwards it holds the token from the previous page, so
            // each loop pass fetches the next page.
            String continuationToken = null;

            try {
                // Get the list purchases that were made
                while (true) {
                    Log.d(mLogTag, "Query purchases with continuation token="+
                            continuationToken);

                    Bundle purchaseItems = mService.getPurchases(3,
                            packageName, "inapp", continuationToken);

                    int reponseCode = getResponseCodeFromBundle(purchaseItems);
                    Log.d(mLogTag, "reponse code=" + String.valueOf(reponseCode));

                    // A non-OK page code is returned as is, after any purchases from earlier pages
                    // were already appended.
                    if(reponseCode != 0) {
                        Log.w(mLogTag, "Response is not OK");
                        return reponseCode;
                    }

                    // All three parallel lists are needed. If any of them is missing, the loop
                    // breaks and the method returns 6.
                    if (purchaseItems.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
                            purchaseItems.containsKey("INAPP_PURCHASE_DATA_LIST") &&
                            purchaseItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

                        ArrayList<String> ownedSkus =
                                purchaseItems.getStringArrayList(
                                        "INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                purchaseItems.getStringArrayList(
                                        "INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                purchaseItems.getStringArrayList(
                                        "INAPP_DATA_SIGNATURE_LIST");

                        Log.d(mLogTag, "Number of owned IDs=%d, purchase data=%d, signatures=%d",
                                ownedSkus.size(),
                                purchaseDataList.size(),
                                signatureList.size());

                        // Set information about each purchase
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            // The three lists are read at the same index, bounded by the purchase
                            // data list, so the item and signature lists must be at least as long.
                            // Example: a page with two data entries whose signatures verify adds
                            // two purchases. A rejected signature or unparsable data skips only
                            // that entry.
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String productID = ownedSkus.get(i);

                            Log.d(mLogTag, "Check signature for the product ID=%s", productID);

                            if (Security.verifyPurchase(developerPayload, purchaseData, signature)) {
                                Log.d(mLogTag, "Signature is OK");

                                try {
                                    purchases.add(new GooglePlayPurchase("inapp",
                                            purchaseData, signature));
                                } catch (JSONException e) {
                                    Log.e(mLogTag, "Purchase creation failed (productId=%s). " +
                                                    "Not adding item.",
                                            productID);
                                }
                            } else {
                                Log.e(mLogTag, "Purchase signature verification failed " +
                                                "(productId=%s). Not adding item.",
                                        productID);
                            }
                        }

                        // If continuationToken != null, call getPurchases again
                        // and pass in the token to retrieve more items
                        continuationToken =
                                purchaseItems.getString("INAPP_CONTINUATION_TOKEN");

                        // An empty or missing token ends paging and returns this page's code,
                        // which is 0 here. Example: a first page with a token and a second without
                        // one make two getPurchases calls, and the list gets the verified items of
                        // both.
                        if (TextUtils.isEmpty(continuationToken)) {
                            return reponseCode;
                        }
                    } else {
                        Log.e(mLogTag, "Bundle returned from getPurchases() " +
                                "doesn't contain required fields.");
                        break;
                    }
                }
            } catch (RemoteException e) {
                // Any caught exception ends paging. The method then returns 6, and the purchases
                // already added stay in the list.
                Log.e(mLogTag, "remote exception occurred, ex="+e);
            } catch (IllegalArgumentException e) {
                // Among others, getResponseCodeFromBundle throws this when RESPONSE_CODE is
                // neither Integer nor Long.
                Log.e(mLogTag, "illegal argument exception occured, ex="+e);
            } catch (Exception e) {
                Log.e(mLogTag, "unexpected exception occurred, ex="+e);
            }
        } else {
            Log.e(mLogTag, "try to connect to the not connected service");
        }

        return 6;
    }

    /**
     * Creates purchase intent and starts it in given activity
     *
     * @param activity activity to start purchase intent
     * @param sku is the item SKU ID
     * @param requestCode to return result
     * @param developerPayload will be returned during response verification
     * @return response code from server
     */
    public int initiatePurchaseFlow(Activity activity, String sku, int requestCode,
            String developerPayload) {
        // A return of 0 only means the buy screen was launched. The outcome reaches the activity's
        // onActivityResult under requestCode, and handlePurchaseResult parses it.
        Log.d(mLogTag, "initiatePurchaseFlow called");

        if (isConnectedToService()) {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3,
                        activity.getPackageName(), sku, "inapp",
                        developerPayload);

                int reponseCode = getResponseCodeFromBundle(buyIntentBundle);
                Log.d(mLogTag, "reponse code=" + String.valueOf(reponseCode));

                if(reponseCode != 0) {
                    Log.w(mLogTag, "Response is not OK");
                    return reponseCode;
                }

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                Log.d(mLogTag, "Launching buy intent for %s (request code: %s)",
                        sku, requestCode);
                // The empty fill-in Intent and the three zero arguments (flags mask, flag values,
                // extra flags) leave the sender's intent unchanged.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

                return reponseCode;
            } catch (IntentSender.SendIntentException e) {
                Log.e(mLogTag, "send intent exception occured, ex="+e);
            } catch (RemoteException e) {
                Log.e(mLogTag ,"remote exception occured, ex="+e);
            } catch (IllegalArgumentException e) {
                Log.e(mLogTag, "illegal argument exception occured, ex="+e);
            } catch (Exception e) {
                Log.e(mLogTag, "something went wrong", e);
            }
        } else {
            Log.e(mLogTag, "try to connect to the not connected service");
        }

        return 6;
    }

    /**
     * Handles purchase intent result
     *
     * @param resultCode for purchase intent execution
     * @param data - purchase intent result
     * @param developerPayload - verification data
     * @return handled and verified purchase object
     */
    public HandledPurchase handlePurchaseResult(int resultCode, Intent data,
                                                      String developerPayload) {
        // Maps the activity result code and the intent's RESPONSE_CODE c to a HandledPurchase.
        // RESULT_OK with c 0 and verified data gives (0, 0, purchase). RESULT_OK with a nonzero c
        // gives (0, c), RESULT_CANCELED gives (3, c), and any other result code gives (1, c). A
        // null intent, missing data, a JSON failure or an unexpected code type gives (1, -1). A
        // rejected signature gives (2, -1).
        Log.d(mLogTag, "handlePurchaseResult called");

        if (null != data) {
            try {
                final int responseCode = getResponseCodeFromIntent(data);
                Log.d(mLogTag, "response code=%d", responseCode);

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if ((resultCode == Activity.RESULT_OK) &&
                        (responseCode == 0)) {
                    Log.d(mLogTag, "result code is OK and reponse code is OK too, parse intent");

                    if (purchaseData != null && signature != null) {

                        try {
                            // The purchase is parsed before verification so that its product ID is
                            // available for the failure log.
                            GooglePlayPurchase purchase = new GooglePlayPurchase(
                                    "inapp", purchaseData, signature);

                            if (Security.verifyPurchase(developerPayload, purchaseData,
                                    signature)) {
                                return new HandledPurchase(0, 0, purchase);
                            } else {
                                String productID = purchase.getProductID();
                                Log.e(mLogTag, "Signature verification failed for productId=" + productID);
                                return new HandledPurchase(2, -1);
                            }
                        } catch (JSONException e) {
                            Log.e(mLogTag, "JSON parsing failed");
                            return new HandledPurchase(1, -1);
                        }
                    } else {
                        Log.e(mLogTag, "corrupted intent, no purchase data or signature");
                        return new HandledPurchase(1, -1);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    Log.w(mLogTag, "result code was OK, but in-app billing response was not OK");
                    return new HandledPurchase(0, responseCode);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(mLogTag, "user canceled");
                    return new HandledPurchase(3, responseCode);
                } else {
                    Log.e(mLogTag, "Purchase failed (result code=%s, reponse code=%s)",
                            Integer.toString(resultCode), Integer.toString(responseCode));
                    return new HandledPurchase(1, responseCode);
                }
            } catch(IllegalArgumentException e) {
                // Thrown by getResponseCodeFromIntent for a RESPONSE_CODE of an unexpected type.
                Log.e(mLogTag, "illegal argument exception occured, ex=" + e);

                return new HandledPurchase(1, -1);
            }
        } else {
            Log.e(mLogTag, "Response intent is null");

            return new HandledPurchase(1, -1);
        }
    }

    /**
     * Initiate consume operation
     *
     * @param token - purchase token to consume
     * @return one of BILLING_RESPONSE_... codes
     */
    public int consumePurchase(String token) {
        // Returns the service's result for consuming the token as is. Returns 6 when not connected
        // or when the call throws.
        Log.d(mLogTag, "initiate consume");

        if (isConnectedToService()) {
            try {
                return mService.consumePurchase(3, mContext.getPackageName(), token);
            } catch (RemoteException e) {
                Log.e(mLogTag, "remote exception occured, ex="+e);
            } catch (Exception e) {
                Log.e(mLogTag, "something went wrong", e);
            }
        } else {
            Log.e(mLogTag, "try to connect to the not connected service");
        }

        return 6;
    }

    /**
     * Retrieves response code from bundle
     *
     * @param response bundle containing response code
     * @return extracted from bundle response code
     */
    private int getResponseCodeFromBundle(Bundle response) {
        // A missing RESPONSE_CODE counts as 0. Integer and Long values are both accepted, and a
        // Long is narrowed to int. Any other type throws IllegalArgumentException, which both
        // callers catch.
        Object code = response.get("RESPONSE_CODE");

        if (code == null) {
            return 0;
        }

        if (code instanceof Integer) {
            return (Integer) code;
        }

        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }

        throw new IllegalArgumentException("Unexpected type for bundle response code: " +
                code.getClass().getName());
    }

    /**
     * Retrieves response code from intent
     *
     * @param response intent containing response code
     * @return extracted from intent response code
     */
    private int getResponseCodeFromIntent(Intent response) {
        // Same rules as getResponseCodeFromBundle, applied to the intent's extras.
        Object code = response.getExtras().get("RESPONSE_CODE");

        if (code == null) {
            return 0;
        }

        if (code instanceof Integer) {
            return (Integer) code;
        }

        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }

        throw new IllegalArgumentException("Unexpected type for intent response code: " +
                code.getClass().getName());
    }

    /**
     * Checks if service connected
     *
     * @return true if service connected and false otherwise
     */
    public boolean isConnectedToService() {
        // True from the moment binding starts, not only once mService is set. This way connect()
        // never binds twice, and disconnect() also reaches a pending bind.
        return mWaitForConnection || (mService != null);
    }

    /**
     * onGooglePlayBillingServiceConnected fires once a bind started by connect() completes while
     * it is still wanted. onGooglePlayBillingServiceDisconnected fires when the system drops the
     * service. onGooglePlayBillingServiceConnectionError fires from connect(), with code 3, when
     * no service answers the bind intent.
     */
    public interface OnGooglePlayBillingServiceConnectListener {

        void onGooglePlayBillingServiceConnected(GooglePlayBillingServiceClient client);

        void onGooglePlayBillingServiceDisconnected(GooglePlayBillingServiceClient client);

        void onGooglePlayBillingServiceConnectionError(GooglePlayBillingServiceClient client,
                int errorCode);
    }
}
