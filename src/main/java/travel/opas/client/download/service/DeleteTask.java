package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import java.util.LinkedList;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

/**
 * Deletes the given URIs or all downloaded objects, then reports which root items disappeared by
 * comparing snapshots taken before and after.
 */
class DeleteTask extends AsyncTask<Void, Void, Integer> {

    private static final String LOG_TAG = DeleteTask.class.getSimpleName();

    interface IDeleteTaskListener {
        void onTaskComplete(int startId, Uri[] urisDeleted, int status);
    }

    private final Context mContext;
    private final Uri[] mUris;
    private final IDeleteTaskListener mListener;
    private final ConditionVariable mServiceInitVariable;
    private final int mStartId;
    private final LinkedList<Uri> mUrisDeleted = new LinkedList<>();

    public DeleteTask(Context context, int startId, Uri uris[], IDeleteTaskListener listener, ConditionVariable serviceInitVariable) {
        mContext = context;
        mUris = uris; // Might be null, if so will delete ALL
        mListener = listener;
        mServiceInitVariable = serviceInitVariable;
        mStartId = startId;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 0 - ok, 2 - failure
        int result = 0;
        Log.d(LOG_TAG, "Do deletion in the background...");
        // serviceInitVariable must be non-null for this task, unlike in CheckUpdateTask.
        mServiceInitVariable.block(); // Ok if the service has already started...
        Log.d(LOG_TAG, "Service has allowed proceeding");

        int counter = 0;
        DownloadContentProviderClient cpClient = null;
        try {
            // Create content provider and make sure there is something for removal
            cpClient = new DownloadContentProviderClient(mContext);

            // Get the set of all the root elements BEFORE the deletion is done (to determine what has
            // actually been deleted).
            final Uri[] rootItemsBefore = cpClient.getRootItemsWithLanguage(true);

            // Delete specified or all URIs from the content provider
            if( mUris != null ) {
                for (Uri uri : mUris) {
                    int affected = cpClient.delete(uri, null, null);
                    counter += affected;
                }
            } else {
                // With no URIs, a single delete on the model's objects uri under the current
                // authority removes everything.
                final String scheme = Models.ensureModelDefault(Model1_2.class).getScheme();
                final String authority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();
                counter = cpClient.delete(UrisModel1_2.getMtgObjectsUri(scheme, authority), null, null);
            }

            // Populate the list of deleted URIs. It is possible that none of the URIs requested
            // have actually been deleted since the object has not been downloaded yet.
            if ( rootItemsBefore != null && rootItemsBefore.length > 0 ) {
                // Second snapshot, after deletion. Every earlier root item missing here counts as
                // deleted, e.g. before {A,B,C} and after {C} give [A,B].
                Uri[] rootItems = cpClient.getRootItemsWithLanguage(true);
                for(Uri beforeItem : rootItemsBefore) {
                    // See if the URI appears in the current set of items
                    boolean found = false;
                    if( rootItems != null && rootItems.length > 0 ) {
                        for (Uri uri : rootItems) {
                            if (uri.equals(beforeItem)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if( !found ) {
                        mUrisDeleted.add(beforeItem);
                    }
                }

                if( mUris != null && mUris.length != mUrisDeleted.size() ) {
                    Log.e(LOG_TAG, "Number of the requested URIs doesn't match the number of the deleted, " +
                            "requested=%d deleted=%d", mUris.length, mUrisDeleted.size());
                }
            }
        } catch(Exception e) {
            // Releasing and nulling here keeps finally from releasing the client a second time.
            if( cpClient != null ) {
                cpClient.release();
                cpClient = null;
            }
            Log.e(LOG_TAG, e);
            result = 2;
        } finally {
            if( cpClient != null ) {
                cpClient.release();
                cpClient = null;
            }

            // Sync management runs whether the deletion succeeded or failed.
            OpasApplication.manageSync(mContext, false, null);
        }

        Log.d(LOG_TAG, "Deletion in the background completed, counter=%s result=%s", Integer.toString(counter), Integer.toString(result));
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if( mListener != null ) {
            // The array is empty when nothing vanished or the first snapshot was empty, and the
            // status is 0 or 2.
            mListener.onTaskComplete(mStartId, mUrisDeleted.toArray(new Uri[mUrisDeleted.size()]), result);
        }
    }
}
