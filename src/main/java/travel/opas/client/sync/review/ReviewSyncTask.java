/*
 * Pushes locally stored reviews to the server and clears their pending flag once the server
 * answers with a review id. isSyncable checks the review table for rows matching the "dirty"
 * range. performSync queries either those rows or the single row named by EXTRA_URI, then posts
 * each one through executePost. executePost starts a POST request with a LocalCallback and reads
 * the callback's stored response straight after the call, so the code relies on the callback
 * having run by the time initiateRequest returns. cancel() sets a shared flag checked before each
 * review and cancels the request held in mRequest, if any.
 */
package travel.opas.client.sync.review;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.model.review.UrisModelReview;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.sync.ISyncTask;
import travel.opas.client.util.Log;

/**
 * Syncs reviews stored in the local db with the 'dirty' flag to the server and
 * sets 'dirty' to 'false' when the server returns the review id.
 *
 */
public class ReviewSyncTask implements ISyncTask {

    private static String LOG_TAG = ReviewSyncTask.class.getSimpleName();
    /**
     * Bundle key for a review uri; when present, performSync syncs just that review and skips the
     * WiFi check.
     */
    public static final String EXTRA_URI = ReviewSyncTask.class.getName() + "#EXTRA_URI";

    /**
     * Set by cancel() and read between reviews; it is never reset, so once canceled this instance
     * breaks out of the loop before the first review of any later sync.
     */
    private AtomicBoolean mCanceled = new AtomicBoolean();
    /**
     * Holds the request only while executePost runs, so cancel() has something to cancel; it is
     * set back to null once the response is read.
     */
    private Request mRequest;
    /**
     * One callback is reused for every post; its response is cleared after each read so it is not
     * carried into the next post.
     */
    private LocalCallback mLocalCallback = new LocalCallback();

    public static void addUriToBundle(Bundle extras, String uri) {
        extras.putString(EXTRA_URI, uri);
    }

    @Override
    public boolean isSyncable(Context context, Account account) {
        boolean syncable = false;
        // We're using content provider to get data.
        DownloadContentProviderClient client = null;
        try {
            Tankers.mInstance.ensureInitialized(context);
            client = new DownloadContentProviderClient(context);
            // Any RemoteException or IOException leaves syncable false, so a provider failure
            // reads as nothing to sync.
            IDataRoot reviews = client.query(UrisModelReview.getReviewUri(), "dirty", null);
            // If list is not empty we could sync.
            if (reviews != null && reviews.getListSize() > 0) {
                syncable = true;
            }
        }
        catch (RemoteException | IOException e) {
            Log.w(LOG_TAG, "Got exception when querying content provider", e);
        }
        finally {
            // The client is released on every path, including after an exception.
            if (client != null) {
                client.release();
            }
        }
        return syncable;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(LOG_TAG, "Do sync");
        String uri = extras.getString(EXTRA_URI, null);
        // Only the presence of the "force" key matters, not its value.
        boolean isForced = extras.containsKey("force");
        // For example, with no uri, no "force" key and a mobile-data connection, isSyncAllowed
        // returns false and the sync ends here without querying anything.
        if (!isForced && uri == null && !isSyncAllowed(context)) {
            Log.d(LOG_TAG, "Syncing is not allowed at this moment");
            return;
        }
        DownloadContentProviderClient client = null;
        String range = "dirty";
        String[] rangeArgs = null;
        try {
            Tankers.mInstance.ensureInitialized(context);
            // A given uri replaces the "dirty" range, so that one review is selected whether or
            // not it is still flagged.
            if (uri != null) {
                range = "uri = ?";
                rangeArgs = new String[] { uri };
            }
            client = new DownloadContentProviderClient(context);
            IDataRoot reviews = client.query(UrisModelReview.getReviewUri(), range, rangeArgs);
            if (reviews != null && reviews.getListSize() > 0) {
                ModelReview reviewModel = Models.mInstance.getModel(ModelReview.class);
                Iterator iterator = reviews.getIterator(JsonElement.class);
                while (iterator.hasNext()) {
                    if (mCanceled.get()) {
                        Log.d(LOG_TAG, "The task is canceled");
                        break;
                    }
                    JsonElement review = (JsonElement) iterator.next();
                    // The uri variable is reused and from here holds each review's own uri.
                    uri = reviewModel.getUri(review);
                    if (uri == null) {
                        Log.e(LOG_TAG, "Review URI not extracted from the table row");
                        continue;
                    }
                    String hash = reviewModel.getHash(review);
                    int rating = reviewModel.getRating(review);
                    String reviewText = reviewModel.getText(review);
                    String reviewerName = reviewModel.getName(review);
                    // Only hash and reviewer name are required; rating and text are sent as read,
                    // and a skipped row keeps its dirty flag.
                    if (hash == null || reviewerName == null) {
                        Log.e(LOG_TAG, "One of the parameters incorrect hash=%s reviewer_name=%s", hash, reviewerName);
                        continue;
                    }
                    // Failures are caught per review so one bad post does not stop the rest; a
                    // review that gets no id stays dirty and matches the next "dirty" query.
                    try {
                        String id = executePost(context, uri, hash, rating, reviewText, reviewerName);
                        if (id != null) {
                            Log.d(LOG_TAG, "Review syncing success, uri=" + uri);
                            // If successful, set 'dirty'=0 and put review id to the database.
                            ContentValues valuesToUpdate = new ContentValues();
                            valuesToUpdate.put("id", id);
                            // The uri goes into the values because this update call is given no
                            // selection arguments.
                            valuesToUpdate.put("uri", uri);
                            valuesToUpdate.put("dirty", Boolean.FALSE);
                            client.update(UrisModelReview.getReviewUri(), valuesToUpdate);
                        }
                        else {
                            Log.w(LOG_TAG, "Review syncing failed, uri=" + uri);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e);
                    }
                }
            } else {
                Log.d(LOG_TAG, "Reviews list is empty");
            }
            Log.d(LOG_TAG, "Reviews sync completed");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e);
        }
        finally {
            if (client != null) {
                client.release();
            }
        }
    }

    private String executePost(Context context, String uri, String hash, int rating, String text, String reviewerName) throws UnsupportedEncodingException {
        Log.d(LOG_TAG, "Execute review syncing, uri=%s hash=%s reviewer_name=%s", uri, hash, reviewerName);
        // Generate a request object.
        mRequest = new RequestBuilderModel1_2(context)
                .appendReview(Action.POST, uri, hash, rating, text, reviewerName, null, null)
                .build(context);
        // The response is taken from the callback immediately after this call returns.
        Tankers.mInstance.initiateRequest(mRequest, mLocalCallback, false, null);
        Response response = mLocalCallback.mResponse;
        // Clearing the callback and the request keeps the next review from seeing this response
        // and keeps cancel() from touching a finished request.
        mLocalCallback.clear();
        mRequest = null;

        // The review id is read from the POST response; it stays null on failure.
        String id = null;
        // Only an ok response yields an id; anything else returns null and the caller leaves the
        // review dirty.
        if (response.isOk()) {
            Log.d(LOG_TAG, "Post executed successfully");
            IDataRoot data = response.getFirst().getValue();
            Model1_2 model = Models.ensureModel(data.getModel(), Model1_2.class);
            // The id is read from the first list element of the first response entry, through the
            // version 1.2 model.
            id = model.getMTGObjectReviewIdFromResponse(data.getListElement(JsonElement.class, 0));
        }
        else {
            Log.w(LOG_TAG, "Post failed");
        }
        return id;
    }

    @Override
    public void init(Context context, Handler handler) {
    }

    private boolean isSyncAllowed(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // If connected check if the connection is WIFI
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Example: WiFi that is still connecting counts as allowed, while a connected mobile
        // network gives isWifi false and blocks the sync.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        // We're allowed to sync only if connected and connection is WiFi.
        return isConnected && isWifi;
    }

    @Override
    public void cancel() {
        mCanceled.set(true);
        // Cancel the current request if exists
        if (mRequest != null) {
            // The flag is set first, so even if no request is in flight the loop stops before the
            // next review.
            mRequest.cancel();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getTag() {
        // Fixed tag identifying this task.
        return "TAG_REVIEWS";
    }

    /**
     * Stores the response handed to onRequestComplete so executePost can read it once
     * initiateRequest returns.
     */
    private static class LocalCallback extends RequestCallback {
        public Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
        }

        public void clear() {
            mResponse = null;
        }
    }

}
