/*
 * Deletes stored quiz results on a background thread through DownloadContentProviderClient and
 * reports success as a Boolean. Given quiz URIs, it issues one delete per URI, matched on the uri
 * column and, when a context URI is set, also on context_uri; without quiz URIs it issues a single
 * unfiltered delete. The client is always released, and any exception turns the result into false.
 */
package travel.opas.client.data.quiz;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;

import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class QuizResultDeleteAsyncTask extends AsyncTask<Void, Void, Boolean> {

//region Fields
    private static final String LOG_TAG = QuizResultDeleteAsyncTask.class.getSimpleName();

    private final Context mContext;

    /**
     * When null, every quiz result row is targeted rather than specific URIs.
     */
    private String[] mQuizUris;
    /**
     * When set, each per-URI delete is further limited to rows whose context_uri matches this
     * value.
     */
    private String mContextUri;
//endregion

//region Constructor
    public QuizResultDeleteAsyncTask(
            final Context context, final String[] quizUris, final String contextUri) {
        mContext = context;
        mQuizUris = quizUris;
        mContextUri = contextUri;
    }
//endregion

//region Overriden methods
    @Override protected Boolean doInBackground(final Void... voids) {
        Log.d(LOG_TAG, "QuizResultDeleteAsyncTask starts in the background, quizUris=%s contextUri=%s ",
                Arrays.toString(mQuizUris), mContextUri);
        boolean success = false;
        DownloadContentProviderClient cpClient = null;
        try {
            Models.mInstance.ensureInitialized();
            cpClient = new DownloadContentProviderClient(mContext);

            if (mQuizUris != null) {
                for (int i = 0; i < mQuizUris.length; i++) {
                    String quizUri = mQuizUris[i];

                    // The clause is rebuilt for each URI; for quizUri "q1" and contextUri "c1" it
                    // becomes "uri = ? AND context_uri = ?" with arguments {"q1", "c1"}.
                    StringBuilder whereClauseBuilder = new StringBuilder();
                    whereClauseBuilder.append("uri").append(" = ?");
                    if (mContextUri != null) {
                        whereClauseBuilder.append(" AND ").append("context_uri").append(" = ?");
                    }
                    String whereClause = whereClauseBuilder.toString();

                    String[] whereArgs = null;
                    if (quizUri != null && mContextUri != null) {
                        whereArgs = new String[]{quizUri, mContextUri};
                    } else if (quizUri != null) {
                        whereArgs = new String[]{quizUri};
                    } else {
                        whereArgs = new String[]{mContextUri};
                    }

                    cpClient.delete(
                            UrisModelQuizResults.getQuizResultsUri(),
                            whereClause,
                            whereArgs);
                }
            } else {
                // No selection or arguments are passed, so this call filters out no rows of the
                // quiz results URI.
                cpClient.delete(
                        UrisModelQuizResults.getQuizResultsUri(),
                        null,
                        null);
            }

            Log.d(LOG_TAG, "Background task completed successfully");
            success = true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
        } finally {
            // Runs on every path, so the provider client is released even when a delete throws.
            if (cpClient != null) {
                cpClient.release();
            }
        }

        return success;
    }
//endregion
}
