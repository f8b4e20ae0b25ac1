/*
 * Builds the data for an ad-free purchase nudge by calling the Google Play billing client on the
 * loader's background thread. It connects and waits up to two seconds, then reads the user's
 * purchases. From them it decides whether an ad-free period is active and when the latest one
 * ends, consuming ad-free purchases that are past their term. It then fetches details for the four
 * configured ad-free products. The last result is cached in mResult, so a restarted loader
 * delivers it at once and reloads only when content changed or nothing is cached.
 */
package travel.opas.client.ui.feature.ad_free;

import android.content.Context;
import android.os.ConditionVariable;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.purchase.billing.GooglePlayBillingServiceClient;
import org.tellevik.framework.purchase.billing.GooglePlayPurchase;

import travel.opas.client.R;
import travel.opas.client.purchase.sync.SyncPurchasesService;
import travel.opas.client.ui.ad_free.AdFreePreferenceHelper;
import travel.opas.client.util.Log;

public final class AdFreeNudgeLoader extends AsyncTaskLoader<AdFreeNudgeData> {
    private final static String LOG_TAG = AdFreeNudgeLoader.class.getSimpleName();

    private AdFreeNudgeData mResult = null;
    /**
     * Holds the product IDs from string resources in 1-month, 3-month, 6-month, 1-year order; this
     * same list is sent to getSkuDetails.
     */
    private final ArrayList<String> mProductsIds = new ArrayList<String>();
    /**
     * Kept separately so each purchase can be matched to its own term.
     */
    private final String mAdFree1MonthId, mAdFree3MonthId, mAdFree6MonthId, mAdFree1YearId;
    private final AdFreePreferenceHelper mAdFreePreferenceHelper;

    AdFreeNudgeLoader(final Context context) {
        super(context);

        mAdFree1MonthId = context.getString(R.string.ad_free_product_id_1_month);
        mProductsIds.add(mAdFree1MonthId);
        mAdFree3MonthId = context.getString(R.string.ad_free_product_id_3_months);
        mProductsIds.add(mAdFree3MonthId);
        mAdFree6MonthId = context.getString(R.string.ad_free_product_id_6_months);
        mProductsIds.add(mAdFree6MonthId);
        mAdFree1YearId = context.getString(R.string.ad_free_product_id_1_year);
        mProductsIds.add(mAdFree1YearId);

        mAdFreePreferenceHelper = new AdFreePreferenceHelper(context);
    }

    @Override
    public void deliverResult(final AdFreeNudgeData data) {
        // Null comes from a load that gave up for lack of a billing connection. It is dropped, so
        // the last good result stays cached and is not replaced.
        if (data != null) {
            mResult = data;
            // While stopped the result is only cached; onStartLoading delivers it on the next
            // start.
            if (isStarted()) {
                // The Loader is currently started - it's safe to call deliverResult
                super.deliverResult(data);
            }
        } else {
            Log.d(LOG_TAG, "deliverResult failed, the result is null (canceled)");
        }
    }

    @Override
    public AdFreeNudgeData loadInBackground() {
        //synchronously query google play billing service for product list, purchased by a user and prices of the products

        final ConditionVariable mConnectToServiceBlock = new ConditionVariable();
        final Context context = getContext();
        final GooglePlayBillingServiceClient gpbsClient =
                new GooglePlayBillingServiceClient(context, LOG_TAG, new GooglePlayBillingServiceClient.OnGooglePlayBillingServiceConnectListener() {
                    @Override
                    public void onGooglePlayBillingServiceConnected(final GooglePlayBillingServiceClient serviceClient) {
                        Log.d(LOG_TAG, "Connected to Google Play Billing service");
                        mConnectToServiceBlock.open();
                    }

                    @Override
                    public void onGooglePlayBillingServiceConnectionError(final GooglePlayBillingServiceClient serviceClient, final int errorCode) {
                        Log.e(LOG_TAG, "Connect to Google Play Billing failed, errorCode=" + errorCode);
                        mConnectToServiceBlock.open();
                    }

                    @Override
                    public void onGooglePlayBillingServiceDisconnected(final GooglePlayBillingServiceClient serviceClient) {
                        Log.d(LOG_TAG, "Google Play Billing service disconnected");
                    }
                });

        gpbsClient.connect();

        //wait connection result
        mConnectToServiceBlock.block(2000);

        if (!gpbsClient.isConnectedToService()) {
            //not connected, give up
            gpbsClient.disconnect();
            return null;
        }

        // Stays -1 when no purchase or donation time raises it. Every update goes through
        // Math.max, so it ends as the latest end time found.
        long expirationTimestamp = -1;
        boolean isAdFree = false;

        //check previous purchases
        final List<GooglePlayPurchase> purchases = new LinkedList<GooglePlayPurchase>();
        gpbsClient.queryPurchases(purchases, SyncPurchasesService.APP_SIGNATURE_BASE64);
        for (final GooglePlayPurchase purchase : purchases) {
            Log.d(LOG_TAG, purchase.toString());
            final String productID = purchase.getProductID();
            // A 1-month purchase made 10 days ago is 864000000 ms old, below 2592000000, so it is
            // kept. It sets isAdFree and offers an end 20 days from now.
            if (mAdFree1MonthId.equals(productID)) {
                //expiration check, 30 days
                if (System.currentTimeMillis() - purchase.getPurchaseTime() > 2592000000L) {
                    //expired, consume
                    gpbsClient.consumePurchase(purchase.getToken());
                } else {
                    //non expired
                    isAdFree = true;
                    expirationTimestamp = Math.max(expirationTimestamp, purchase.getPurchaseTime() + 2592000000L);
                }

            } else if (mAdFree3MonthId.equals(productID)) {
                //expiration check, 90 days
                if (System.currentTimeMillis() - purchase.getPurchaseTime() > 7776000000L) {
                    //expired, consume
                    gpbsClient.consumePurchase(purchase.getToken());
                } else {
                    //non expired
                    isAdFree = true;
                    expirationTimestamp = Math.max(expirationTimestamp, purchase.getPurchaseTime() + 7776000000L);
                }

            } else if (mAdFree6MonthId.equals(productID)) {
                //expiration check, 180 days
                if (System.currentTimeMillis() - purchase.getPurchaseTime() > 15552000000L) {
                    //expired, consume
                    gpbsClient.consumePurchase(purchase.getToken());

                } else {
                    //non expired
                    isAdFree = true;
                    expirationTimestamp = Math.max(expirationTimestamp, purchase.getPurchaseTime() + 15552000000L);
                }

            } else if (mAdFree1YearId.equals(productID)) {
                //expiration check, 365 days
                if (System.currentTimeMillis() - purchase.getPurchaseTime() > 31536000000L) {
                    //expired, consume
                    gpbsClient.consumePurchase(purchase.getToken());

                } else {
                    //non expired
                    isAdFree = true;
                    expirationTimestamp = Math.max(expirationTimestamp, purchase.getPurchaseTime() + 31536000000L);
                }

            } else {
                //other product, only extends the timestamp by 30 days
                expirationTimestamp = Math.max(expirationTimestamp, purchase.getPurchaseTime() + 2592000000L);
            }

        }

        //check if the donation was shown
        final long donationShownLastTime = mAdFreePreferenceHelper.getNextTimeDonationShown();
        // The value from getNextTimeDonationShown is merged with the purchase end times, so
        // whichever is later becomes the expiration in the result.
        expirationTimestamp = Math.max(expirationTimestamp, donationShownLastTime);

        //query product list with details
        final List skuList = gpbsClient.getSkuDetails(mProductsIds);

        // Disconnect happens only after getSkuDetails, which still needs the connection. The
        // returned list is then copied into a new ArrayList for AdFreeNudgeData.
        gpbsClient.disconnect();
        return new AdFreeNudgeData(new ArrayList<>(skuList), expirationTimestamp, isAdFree);
    }


    @Override
    protected void onReset() {
        // Clearing mResult after stopping means the next start finds no cache and forces a fresh
        // billing query.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        if (mResult != null) {
            mResult = null;
        }
    }


    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            // Deliver any previously loaded data immediately
            deliverResult(mResult);
        }
        // takeContentChanged also clears the changed flag, so one content change triggers one
        // reload.
        if (takeContentChanged() || mResult == null) {
            // If the content has changed or there is no data yet, force a new load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
