/*
 * Synchronizes the user's purchases in the background and reports one result code to a listener. A
 * worker is chosen once in the constructor and runs on the AsyncTask thread. Its outcome is kept
 * in the shared mResult field, which the main-thread callbacks hand to the listener. The real
 * worker connects to the Google Play Billing service and waits for the connection attempt to
 * report back. It then checks billing support, queries purchases, fetches the matching objects
 * from the server through a Tankers request, and records each one with PurchaseManager. Each step
 * stops at the first non-zero result, cancellation is checked between steps, and a cancelled task
 * always reports 1 from onCancelled instead of mResult.
 */
package travel.opas.client.purchase.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.LinkedList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.purchase.billing.GooglePlayBillingServiceClient;
import org.tellevik.framework.purchase.billing.GooglePlayPurchase;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.purchase.PurchaseHelper;
import travel.opas.client.purchase.PurchaseManager;
import travel.opas.client.purchase.PurchaseResultCodes;
import travel.opas.client.util.Log;

/**
 * An AsyncTask to synchronize purchased items.
 * 1. connect to the Google Play Billing service;
 * 2. check if the Billing API v3 is supported on the current device;
 * 3. get all products that belong to logged user;
 * 4. get MTG objects from the Core2 server using corresponded product ids.
 *
 * @see travel.opas.client.purchase.PurchaseResultCodes
 */

class SyncPurchasesAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = SyncPurchasesAsyncTask.class.getSimpleName();

    private final Context mContext;
    private final SyncPurchasesAsyncTaskListener mListener;
    private final String[] mLanguages;
    /**
     * Handed unchanged to queryPurchases for each purchase query.
     */
    private final String mAppSignatureBase64;

    /**
     * Written by the worker and its callbacks, read by onPostExecute; 0 means success, and any
     * non-zero value skips the remaining steps.
     */
    private int mResult = 0;
    private ISyncPurchasesWorker mSyncWorker;

    /**
     * Constructor.
     * @param context Context.
     * @param languages Array of languages that is used to get MTG objects from the server.
     * @param appSignatureBase64 Base64 encoded public key of the application.
     * @param listener Listener to report about the synchronization result.
     */
    public SyncPurchasesAsyncTask(Context context, String[] languages, String appSignatureBase64, SyncPurchasesAsyncTaskListener listener) {
        mContext = context;
        mListener = listener;
        mLanguages = languages;
        mAppSignatureBase64 = appSignatureBase64;
        // The purchase mode is read once, at construction; the fake worker reports success without
        // touching billing or the server.
        mSyncWorker = PurchaseHelper.isPurchaseModeReal(context) ? new RealSyncWorker() : new FakeSyncWorker();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return mSyncWorker.doInBackground(params);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task was cancelled, so a
        // cancelled sync reports 1 whatever mResult holds.
        if (mListener != null) {
            mListener.onSyncPurchasesAsyncTaskFinished(1);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onSyncPurchasesAsyncTaskFinished(mResult);
        }
    }

    /**
     * A listener to get the result of the synchronization.
     */
    public interface SyncPurchasesAsyncTaskListener {
        void onSyncPurchasesAsyncTaskFinished(int resultCode);
    }

    private class FakeSyncWorker implements ISyncPurchasesWorker {

        @Override
        public Void doInBackground(Void... params) {
            Log.d(LOG_TAG, "Fake purchases synchronization.");

            mResult = 0;

            return null;
        }
    }

    private class RealSyncWorker implements ISyncPurchasesWorker {
        /**
         * Set by LocalRequestCallback only when the server request succeeds; it stays null when
         * there were no purchases, and the import below then does nothing.
         */
        private IDataRoot mServerObjects;

        @Override
        public Void doInBackground(Void... params) {
            // Lets this background thread wait for the connect listener; both the success and the
            // error callback open it, so block() returns in either case.
            ConditionVariable connectToServiceBlock = new ConditionVariable();
            GooglePlayBillingServiceClient billingServiceClient = new GooglePlayBillingServiceClient(mContext, LOG_TAG, new GooglePlayBillingServiceClient.OnGooglePlayBillingServiceConnectListener() {
                @Override
                public void onGooglePlayBillingServiceConnected(GooglePlayBillingServiceClient client) {
                    Log.d(LOG_TAG, "Connected to Google Play Billing service");
                    connectToServiceBlock.open();
                }

                @Override
                public void onGooglePlayBillingServiceConnectionError(GooglePlayBillingServiceClient client, int errorCode) {
                    Log.e(LOG_TAG, "Connect to Google Play Billing failed, errorCode=" + errorCode);
                    // The connection error code is stored as given, without the
                    // PurchaseResultCodes mapping.
                    mResult = errorCode;
                    connectToServiceBlock.open();
                }

                @Override
                public void onGooglePlayBillingServiceDisconnected(GooglePlayBillingServiceClient client) {
                    Log.d(LOG_TAG, "Google Play Billing service discinnected");
                }
            });

            billingServiceClient.connect();
            connectToServiceBlock.block();
            // Connection state is checked here rather than mResult, because only the error
            // callback wrote mResult so far.
            if (billingServiceClient.isConnectedToService()) {
                if (isCancelled()) {
                    Log.d(LOG_TAG, "Canceled");
                } else {
                    int billingResult = billingServiceClient.isBillingSupported();
                    // For example, billing code 3 maps to internal 2 and ends the sync at the "not
                    // supported" branch; only 0 maps to 0.
                    mResult = PurchaseResultCodes.mapGoogleBillingResultCodeToInternalCode(billingResult);
                    if (mResult == 0) {
                        Log.d(LOG_TAG, "Billing API v3 is supported, query purchases");

                        LinkedList<GooglePlayPurchase> purchases = new LinkedList<>();
                        // Fills the list in place; the returned code is mapped the same way and
                        // decides whether the list is used.
                        billingResult = billingServiceClient.queryPurchases(purchases, mAppSignatureBase64);
                        mResult = PurchaseResultCodes.mapGoogleBillingResultCodeToInternalCode(billingResult);
                        if (mResult == 0) {
                            Log.d(LOG_TAG, "Purchases received successfully, count=" + purchases.size());

                            boolean canceled = false;
                            if(isCancelled()) {
                                Log.d(LOG_TAG, "Canceled");
                                canceled = true;
                            } else if(!purchases.isEmpty()) {
                                int purchasesCount = purchases.size();
                                String[] productIds = new String[purchasesCount];
                                // Product ids keep the order of the purchases list.
                                for(int i=0; i < purchases.size(); i++) {
                                    productIds[i] = purchases.get(i).getProductID();
                                }

                                Log.d(LOG_TAG, "Get MTG objects from the server");
                                Models.ensureModelDefault(Model1_2.class);
                                // One paid-content search covers all product ids in every
                                // requested language.
                                Request request = new RequestBuilderModel1_2(mContext).appendSearchPaid(Action.GET, productIds, mLanguages, null, null, null, null).build(mContext);
                                // mResult and mServerObjects are read right after this call, so
                                // the code below expects the callback to have run by the time it
                                // returns.
                                Tankers.mInstance.initiateRequest(request, new LocalRequestCallback(), false, null);
                                if(mResult != 0) {
                                    // mResult is set in the LocalRequestCallback
                                    Log.e(LOG_TAG, "Get MTG objects failed");
                                } else {
                                    // A count mismatch is only logged; the import still goes over
                                    // every object the server returned.
                                    if (mServerObjects.getListSize() != purchasesCount) {
                                        Log.w(LOG_TAG, "Number of Google Play purchases doesn't match number of MTG objects from the server");
                                    }

                                    if(isCancelled()) {
                                        Log.d(LOG_TAG, "Canceled");
                                        canceled = true;
                                    }
                                }
                            } else {
                                Log.d(LOG_TAG, "There are no purchases");
                            }

                            // Import only if not cancelled, every step succeeded and the server
                            // answered; an empty purchase list leaves mServerObjects null and
                            // imports nothing.
                            if(!canceled && mResult == 0 && mServerObjects != null) {
                                int purchasesCount = mServerObjects.getListSize();
                                Model1_2 model = Models.ensureModel(mServerObjects.getModel(), Model1_2.class);
                                for(int i = 0; i < purchasesCount; i++) {
                                    JsonElement mtgObjectJson = mServerObjects.getListElement(JsonElement.class, i);
                                    IMTGObject mtgObject = model.getMTGObject(mtgObjectJson);

                                    // Only the first content of the object is used
                                    JsonArray contentArray = model.getMTGObjectContentArray(mtgObjectJson);
                                    // Language and title come from the first content entry, and
                                    // the image is then looked up in the content of that same
                                    // language.
                                    String contentLanguage = model.getContentLanguage(contentArray.get(0));
                                    String title = model.getContentTitle(contentArray.get(0));
                                    IMedia imageMedia = mtgObject.getContent(contentLanguage).getFirstImage();
                                    // The image's uuid is what gets stored as the image reference;
                                    // it is null when that content has no image.
                                    String imageUrl = (imageMedia != null) ? imageMedia.getUuid() : null;
                                    // Each object is recorded under its own uuid, together with
                                    // the uuid of its content provider.
                                    PurchaseManager.getInstance().addPurchase(mContext, mtgObject.getUuid(),
                                        contentLanguage, title, imageUrl , mtgObject.getContentProvider().getUuid(), false);
                                }
                            }
                        } else {
                            Log.w(LOG_TAG, "Purchases query failed");
                        }
                    } else {
                        Log.w(LOG_TAG, "Billing API v3 is not supported");
                    }
                }

                // Reached on every connected path, including cancellation and billing failures, so
                // the service connection is always released.
                billingServiceClient.disconnect();
            } else {
                Log.e(LOG_TAG, "Cannot connect to the Billing service");
            }

            return null;
        }

        private class LocalRequestCallback extends RequestCallback {
            @Override
            protected void onRequestComplete(Response response) {
                if(response.isOk()) {
                    mServerObjects = response.getFirst().getValue();
                } else {
                    TankerError tankerError = response.getError();
                    // Server errors become sync codes: 1, 2, 6 and 3 give 9, 4 gives 3, and any
                    // other gives 7; 9 and 7 lie outside the 0 to 6 range that PurchaseResultCodes
                    // returns.
                    switch(tankerError.getErrorCode()) {
                        case 1:
                        case 2:
                        case 6:
                            mResult = 9;
                            Log.e(LOG_TAG, "Connection problems %s", Integer.toString(tankerError.getErrorCode()));
                            break;
                        case 3:
                            mResult = 9;
                            Log.e(LOG_TAG, "Deprecated API");
                            break;
                        case 4:
                            mResult = 3;
                            Log.e(LOG_TAG, "MTG object product id doesn't exist");
                            break;
                        default:
                            mResult = 7;
                            Log.e(LOG_TAG, "Error %s", Integer.toString(tankerError.getErrorCode()));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lets the real and fake sync share the same task callbacks and result reporting.
     */
    private interface ISyncPurchasesWorker {
        Void doInBackground(Void... params);
    }
}
