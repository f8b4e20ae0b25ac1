/*
 * Queries stored quiz results through DownloadContentProviderClient, optionally filtered by object
 * URI, context URI or both. The filter is an SQL selection with ? placeholders plus an argument
 * array in the same order. Caught query failures are logged and give a null result, and the client
 * is released whenever it was created.
 */
package travel.opas.client.data.quiz;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import java.io.IOException;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class QuizResultsLoader extends DataRootLoader {

    private String mSpecificObjectUri;
    private String mContextUri;

    private static final String LOG_TAG = QuizResultsLoader.class.getSimpleName();

    public QuizResultsLoader(Context context, String specificObjectUri, String contextUri) {
        super(context);
        this.mSpecificObjectUri = specificObjectUri;
        this.mContextUri = contextUri;
    }

    @Override
    public IDataRoot loadInBackground() {
        Log.d(LOG_TAG, "Call background loading object URI=%s", mSpecificObjectUri);

        // Both stay null when neither URI is set, so the query runs with no selection.
        String selection = null;
        String[] selectionArgs = null;

        //Filter quiz results
        if (mSpecificObjectUri != null || mContextUri != null) {
            StringBuilder builder = new StringBuilder();

            if (mSpecificObjectUri != null) {
                builder.append("object_uri");
                builder.append(" = ?");
            }

            if (mContextUri != null) {
                // AND is added only when the object URI clause came first. For example, with both
                // URIs set the selection is "object_uri = ? AND context_uri = ?".
                if (!builder.toString().isEmpty()) {
                    builder.append(" AND ");
                }

                builder.append("context_uri");
                builder.append(" = ?");
            }

            selection = builder.toString();

            // The arguments must follow the placeholder order above: object URI first, then
            // context URI.
            if (mSpecificObjectUri != null && mContextUri != null) {
                selectionArgs = new String[]{mSpecificObjectUri, mContextUri};
            } else if (mSpecificObjectUri != null) {
                selectionArgs = new String[]{mSpecificObjectUri};
            } else {
                selectionArgs = new String[]{mContextUri};
            }
        }

        DownloadContentProviderClient downloadClient = null;
        IDataRoot result = null;
        try {
            Models.mInstance.ensureInitialized();
            downloadClient = new DownloadContentProviderClient(getContext());
            result = downloadClient.query(UrisModelQuizResults.getQuizResultsUri(), selection, selectionArgs);
        } catch (SQLiteException | RemoteException | IOException e) {
            Log.e(LOG_TAG, e);
        } finally {
            // The client stays null if an exception comes before its construction completes, so
            // release is called only on a client that exists.
            if (downloadClient != null) {
                downloadClient.release();
            }
        }

        Log.d(LOG_TAG, "Call background loading mSpecificUri=%s completed", mSpecificObjectUri);

        return result;
    }
}
