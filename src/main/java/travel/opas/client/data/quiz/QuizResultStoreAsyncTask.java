/*
 * Saves one quiz answer, together with the object and context it belongs to, as a new quiz result
 * record on a background thread. The constructor captures every value. doInBackground asks
 * ModelQuizResults to build the JSON record, wraps it in a JsonRoot and inserts it at the quiz
 * results URI through DownloadContentProviderClient. The task reports true only when the insert
 * returns a non-null result, and any exception is logged and reported as false.
 */
package travel.opas.client.data.quiz;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.ModelQuizResults;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class QuizResultStoreAsyncTask extends AsyncTask<Void, Void, Boolean> {

//region Fields
    private static final String LOG_TAG = QuizResultStoreAsyncTask.class.getSimpleName();

    private final Context mContext;
    /**
     * These values are passed unchanged, in this order, to ModelQuizResults.createJsonRoot.
     */
    final String mQuizUri;
    final String mObjectUri;
    final String mObjectTitle;
    final String mObjectImageUri;
    final String mAnswer;
    final String mContextUri;
    final String mContextTitle;
    final String mContextImageUri;
    /**
     * The number of children of the context object, stored with the record alongside the context
     * title and image.
     */
    final int mContextChildrenCount;
//endregion

//region Constructor
    public QuizResultStoreAsyncTask(
            final Context context,
            final String quizUri,
            final String objectUri,
            final String objectTitle,
            final String objectImageUri,
            final String answer,
            final String contextUri,
            final String contextTitle,
            final String contextImageUri,
            int contextChildrenCount) {
        mContext = context;
        mQuizUri = quizUri;
        mObjectUri = objectUri;
        mObjectTitle = objectTitle;
        mObjectImageUri = objectImageUri;
        mAnswer = answer;
        mContextUri = contextUri;
        mContextTitle = contextTitle;
        mContextImageUri = contextImageUri;
        mContextChildrenCount = contextChildrenCount;
    }
//endregion

//region Overriden methods
    @Override protected Boolean doInBackground(final Void... voids) {
        // Integer.toString is used so every argument matches a %s placeholder.
        Log.d(LOG_TAG, "QuizResultStoreAsyncTask starts in the background, quizUri=%s objectUri=%s objectTitle=%s objectImageUri=%s answer=%s contextUri=%s contextTitle=%s contextImageUri=%s contextChildrenCount=%s",
                mQuizUri, mObjectUri, mObjectTitle, mObjectImageUri, mAnswer, mContextUri, mContextTitle, mContextImageUri, Integer.toString(mContextChildrenCount));
        boolean success = false;
        DownloadContentProviderClient cpClient = null;
        try {
            // The model registry must be initialised before getModel is asked for
            // ModelQuizResults.
            Models.mInstance.ensureInitialized();
            ModelQuizResults model = Models.mInstance.getModel(ModelQuizResults.class);
            JsonObject quizResult = model.createJsonRoot(mQuizUri, mObjectUri, mObjectTitle, mObjectImageUri, mAnswer, mContextUri, mContextTitle, mContextImageUri, mContextChildrenCount);
            cpClient = new DownloadContentProviderClient(mContext);
            // The JsonRoot pairs the record with its model so the provider client can insert it as
            // a quiz result.
            JsonRoot jsonRoot = new JsonRoot(quizResult, model);
            // A null return from insert leaves success false without throwing.
            if (cpClient.insert(
                    UrisModelQuizResults.getQuizResultsUri(),
                    jsonRoot) != null) {
               success = true;
            }

            Log.d(LOG_TAG, "Background task completed successfully");
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
        } finally {
            // Runs on every path, so the client is released even when building or inserting the
            // record throws.
            if (cpClient != null) {
                cpClient.release();
            }
        }

        return success;
    }
//endregion
}
