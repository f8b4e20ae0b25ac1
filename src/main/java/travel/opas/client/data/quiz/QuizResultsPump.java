/*
 * Loads quiz result rows from the download content provider and returns the data root unchanged,
 * narrowed by an optional object URI and context URI. The three filter fields come from the
 * constructor bundle or setFilter and are written back by toBundle, so a pump rebuilt from its
 * bundle queries the same rows. With change tracking on, attachContext registers a local broadcast
 * receiver for quiz insert and delete actions and detachContext removes it. A matching broadcast
 * calls request(null), which leads to a new execute. A null result from execute becomes an error
 * in extractError.
 */
package travel.opas.client.data.quiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.util.Log;

public class QuizResultsPump extends ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError> {
    private static final String LOG_TAG = "QuizResultsPump";

    // Additional data extras for bundle
    private static final String EXTRA_OBJECT_URI = QuizResultsPump.class.getName()+ ".EXTRA_OBJECT_URI";
    private static final String EXTRA_QUIZ_URI = QuizResultsPump.class.getName()+ ".EXTRA_QUIZ_URI";
    private static final String EXTRA_CONTEXT_URI = QuizResultsPump.class.getName()+ ".EXTRA_CONTEXT_URI";

    /**
     * Fixed at construction; it decides whether attachContext and detachContext register and
     * unregister the broadcast receiver.
     */
    private final boolean mTrackChanges;
    /**
     * The quiz URI is used only to filter broadcasts in onQuizResultsChanged and never enters the
     * query built in execute.
     */
    private String mQuizUri;
    private String mObjectUri;
    private String mContextUri;

    QuizResultsPump(String name, String tag, boolean trackChanges, Bundle bundle) {
        super(name, tag);
        mTrackChanges = trackChanges;
        // With no bundle all three filters stay null, so execute queries every row and every
        // broadcast triggers a reload.
        if(bundle != null) {
            mQuizUri = bundle.getString(EXTRA_QUIZ_URI);
            mObjectUri = bundle.getString(EXTRA_OBJECT_URI);
            mContextUri = bundle.getString(EXTRA_CONTEXT_URI);
        }
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);
        if(mTrackChanges) {
            // The same receiver is registered under two filters, and the single unregisterReceiver
            // call in detachContext removes both registrations.
            LocalBroadcastManager.getInstance(context).registerReceiver(onQuizResultsChanged, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED));
            LocalBroadcastManager.getInstance(context).registerReceiver(onQuizResultsChanged, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_DELETED));
        }
    }

    @Override
    public void detachContext() {
        if(mTrackChanges) {
            // The receiver is unregistered only when a context is still available.
            Context context = getContext();
            if(context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(onQuizResultsChanged);
            }
        }
        super.detachContext();
    }

    /**
     * Only replaces the filter and starts no load; the values take effect on the next execute, and
     * null clears a filter.
     */
    public void setFilter(String quizUri, String objectUri, String contextUri) {
        mQuizUri = quizUri;
        mObjectUri = objectUri;
        mContextUri = contextUri;
    }

    /**
     * Get bundle with pump state
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Null fields are left out, and Bundle.getString in the constructor returns null for
        // missing keys, so a null filter round-trips as null.
        if(mQuizUri != null) {
            bundle.putString(EXTRA_QUIZ_URI, mQuizUri);
        }
        if (mObjectUri != null) {
            bundle.putString(EXTRA_OBJECT_URI, mObjectUri);
        }
        if (mContextUri != null) {
            bundle.putString(EXTRA_CONTEXT_URI, mContextUri);
        }
        return bundle;
    }

    /**
     * Broadcast handler which requests a reload when quiz results of the
     * tracked quiz (or of any quiz, if none is set) change
     */
    private final BroadcastReceiver onQuizResultsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            debugLog(LOG_TAG, "Got quiz results changed notification");
            // A null quiz URI accepts every notification; otherwise an intent without the quiz
            // extra compares against null and is ignored.
            if(mQuizUri == null || mQuizUri.equals(intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI))) {
                request(null);
            }
        }
    };

    /**
     * Performs data processing on the worker thread
     *
     * @param data loaded data
     * @param req request bundle
     * @return transformed data
     */
    @Nullable
    @Override
    protected IDataRoot extractData(@NonNull IDataRoot data,
                                    @Nullable Bundle req)
    {
        // No transformation, so the loaded root is passed on as is.
        return data;
    }

    @Override
    protected Object execute(Bundle args,
                             Continuation<? super IDataRoot> cont)
    {
        Log.d(LOG_TAG, "Call background loading object URI=%s", mObjectUri);
        Object result = null;
        String selection = null;
        String[] selectionArg = null;

        // Builds the SQL selection only when there is at least one filter; with neither set,
        // selection and arguments stay null and the query is unfiltered.
        if(mObjectUri != null || mContextUri != null){
            StringBuilder stringBuilder = new StringBuilder();
            if (mObjectUri != null ){
                stringBuilder.append("object_uri").append(" = ?");
            }
            if (mContextUri != null) {
                // The AND is added only when the object clause already exists, so a context-only
                // filter gives "context_uri = ?".
                if (!stringBuilder.toString().isEmpty()) stringBuilder.append(" AND ");
                stringBuilder.append("context_uri").append(" = ?");
            }
            selection = stringBuilder.toString();
            // The argument order matches the placeholders: both set gives {object, context}, and a
            // single filter gives a one-element array holding that value.
            selectionArg = mObjectUri != null ? mContextUri != null ? new String[]{mObjectUri,mContextUri} : mObjectUri != null ? new String[]{mObjectUri} : new String[]{mContextUri} : mObjectUri != null ? new String[]{mObjectUri} : new String[]{mContextUri};

        }


        DownloadContentProviderClient client = null;
        try {
            // The models are initialized before the provider client is created and queried.
            Models.mInstance.ensureInitialized();
            client = new DownloadContentProviderClient(getContext());
            result = client.query(UrisModelQuizResults.getQuizResultsUri(), selection, selectionArg);
        } catch (SQLiteException | RemoteException | IOException e) {
            Log.e(LOG_TAG, e);
        } finally {
            // The client is null if its constructor or ensureInitialized threw, so it is released
            // only when it exists.
            if (client != null) {
                client.release();
            }
        }

        Log.d(LOG_TAG, "Call background loading mSpecificUri=%s completed", mObjectUri);
        return result;
    }

    @Nullable
    @Override
    protected MTGObjectExError extractError(@Nullable IDataRoot opData) {
        // A null root yields an MTGObjectExError built with code 6 and a short zero
        // AsyncResult.Error; any non-null root counts as success, with no error.
        return opData == null ? new MTGObjectExError(6,
                                                     new AsyncResult.Error(
                                                             (short) 0,
                                                             "quiz results error")) : null;
    }
}
