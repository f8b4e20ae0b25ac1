/*
 * Runs the insert of one review on a background thread and the follow-up on the UI thread.
 * doInBackground builds a JSON review with the current local time and inserts it through
 * DownloadContentProviderClient; any exception is logged and counts as not stored. onPostExecute
 * does nothing unless the insert returned a uri; otherwise it reports the rating to statistics,
 * asks for an expedited manual sync carrying this review's uri, and only then runs the callback.
 * The constructor copies every value, so the task reads no activity state later.
 */
package travel.opas.client.data.review;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.model.review.UrisModelReview;

import travel.opas.client.R;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.sync.review.ReviewSyncTask;
import travel.opas.client.util.Log;

/**
 * Keeps the user's review of a content in the download content provider (marked dirty there) and
 * then asks the sync adapter to post that review to the server. The optional callback runs on the
 * UI thread once the review is stored.
 */
public class AddReviewAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = AddReviewAsyncTask.class.getSimpleName();

    private final Context mContext;
    private final String mUri;
    private final String mHash;
    private final int mRating;
    private final String mReview;
    private final String mReviewerName;
    private final String mTitle;
    private final Runnable mOnStored;

    public AddReviewAsyncTask(FragmentActivity activity, String uri, String hash, int rating, String review,
                              String reviewerName, String title, Runnable onStored) {
        // The application context outlives the activity, so the task keeps no activity alive while
        // it runs.
        mContext = activity.getApplicationContext();
        mUri = uri;
        mHash = hash;
        mRating = rating;
        mReview = review;
        mReviewerName = reviewerName;
        mTitle = title;
        mOnStored = onStored;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        DownloadContentProviderClient client = null;
        try {
            // The model registry must be ready before getModel is called on it for the JsonRoot
            // below.
            Models.mInstance.ensureInitialized();
            JsonObject review = new JsonObject();
            review.addProperty("uri", mUri);
            review.addProperty("hash", mHash);
            review.addProperty("rating", mRating);
            review.addProperty("review", mReview);
            review.addProperty("reviewer_name", mReviewerName);
            review.addProperty("local_time", System.currentTimeMillis());
            client = new DownloadContentProviderClient(mContext);
            // Stored means the insert gave back a non-null uri; a null uri returns false, and
            // onPostExecute then skips statistics, sync and callback.
            return client.insert(UrisModelReview.getReviewUri(), new JsonRoot(review, Models.mInstance.getModel(ModelReview.class))) != null;
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
            return false;
        } finally {
            // The client is released whether the insert succeeds or throws; it is still null only
            // when the failure came before it was created.
            if (client != null) {
                client.release();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        if (!stored) {
            return;
        }
        Uri uri = Uri.parse(mUri);
        String uuid = null;
        String language = null;
        // Only uris the matcher maps to 13 yield a uuid and language; for any other uri both stay
        // null in the statistics.
        if (Model1_2.sUriMatcher.match(uri) == 13) {
            Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
            uuid = uuidAndLanguage.first;
            language = uuidAndLanguage.second;
        }
        // getActiveNetworkInfo returns null with no active network, so the rating is reported as
        // offline then, or when the network is not connected.
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        StatisticHelper.onRating(mContext, mTitle, uuid, language, network == null || !network.isConnected(), mReview, mRating);

        Account account = Authenticator.getAccount(mContext);
        Bundle extras = new Bundle();
        // A manual sync ignores the user's sync settings and an expedited one is scheduled ahead
        // of others; the extras also carry the reviews task tag and this review's uri for the sync
        // adapter.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ClientSyncService.addTaskTag(extras, "TAG_REVIEWS");
        ReviewSyncTask.addUriToBundle(extras, mUri);
        ContentResolver.requestSync(account, mContext.getString(R.string.sync_authority), extras);

        // Runs last and only for a stored review, after statistics and the sync request.
        if (mOnStored != null) {
            mOnStored.run();
        }
    }
}
