package travel.opas.client.download.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.statistic.fabric.CrashlyticsNonFatals;
import travel.opas.client.util.Log;

/**
 * Class implements a background call to the downloaders API
 * to check for the availability of the content updates.
 */
public class CheckUpdateTask extends AsyncTask<Void, Void, Integer> {

    private static final String LOG_TAG = CheckUpdateTask.class.getSimpleName();

    public interface ICheckUpdateTaskListener {
        /**
         * Called on the update check complete to indicate its result.
         *
         * @param request Request object being processed
         * @param status Result code of the update check
         * @param updateAvailable Whether an update is available for the download
         */
        void onTaskComplete(IDownloadRequest request, int status, boolean updateAvailable);
    }
    private final IDownloadRequest mRequest;
    private final ICheckUpdateTaskListener mListener;
    private final ConditionVariable mServiceInitVariable;
    private final Context mContext;
    private boolean mUpdateAvailable;

    /**
     * Constructs a new check update task
     * @param context Context to work in
     * @param request Request to check the updates for
     * @param listener Listener to return the status onto
     * @param serviceInitVariable Service is started in the async mode, so it is very likely that
     *                            the task will be created long before the service init will complete.
     *                            Use this variable to make the update checking block till service start
     *                            is completed (or fails). After unblock proceed with the update checking.
     */
    public CheckUpdateTask(Context context, IDownloadRequest request, ICheckUpdateTaskListener listener, ConditionVariable serviceInitVariable) {
        mContext = context;
        mRequest = request;
        mListener = listener;
        mServiceInitVariable = serviceInitVariable;
    }

    /**
     * Returns 0 ok, 1 canceled, 2 no connection, 3 timeout or 4 other error. mUpdateAvailable is
     * set only when the provider update changed at least one row.
     */
    @Override
    protected Integer doInBackground(Void... params) {

        Uri uri = mRequest.getUri();
        // 0 - ok, 1 - canceled, 2 - no connection, 3 - connection timeout, 4 - other error
        int result = 0;

        // Check if the service has already started and wait if not.
        // Must do this before any other processing to allow for the service to properly
        // initialize; without synchronization at this step the background thread could reference
        // members of the service that are still being initialized.
        if( mServiceInitVariable != null) {
            Log.d(LOG_TAG, "Do update checking in the background..., uri=%s", uri);
            // block() returns at once if the variable is already open but has no timeout. If
            // service init never opens it, this background thread waits indefinitely.
            mServiceInitVariable.block(); // Ok if the service has already started...
        }
        Log.d(LOG_TAG, "Service has allowed proceeding, uri=%s", uri);

        // Cancellation is checked before a downloader is acquired and again after checkUpdate.
        // Either way nothing is written for a canceled request.
        if( mRequest.isCanceled() ) {
            Log.d(LOG_TAG, "The request is canceled, finish the background call, uri=%s", uri);
            return 1;
        }

        Log.d(LOG_TAG, "Check updates for %s", uri);

        IModelDownloader downloader = null;
        DownloadContentProviderClient cpClient = null;
        try {
            cpClient = new DownloadContentProviderClient(mContext);
            downloader = mRequest.acquireDownloader(mContext);
            ContentValues updateValues = downloader.checkUpdate(mRequest.getDownloaderContext(), mRequest.getCancelInterface(), cpClient);
            if( mRequest.isCanceled() ) {
                Log.d(LOG_TAG, "The request is canceled, finish the background call, uri=%s", uri);
                return 1;
            } else {
                if (updateValues != null) {
                    // Values are written only when the downloader returned some. A count above 0
                    // means a stored row for this uri was updated.
                    final int affected = cpClient.update(uri, updateValues);
                    mUpdateAvailable = (affected > 0);
                }
            }
        } catch(DownloaderException de) {
            Log.e(LOG_TAG, de);
            if (de.getErrorCode() == 2) {
                Log.w(LOG_TAG, "Downloader reported exception NO CONNECTION, uri=%s", uri);
                result = 2;
            } else if (de.getErrorCode() == 3) {
                Log.w(LOG_TAG, "Downloader reported exception CONNECTION TIMEOUT, uri=%s", uri);
                result = 3;
            } else {
                Log.w(LOG_TAG, "Downloader reported exception code=%s msg=%s, uri=%s", Integer.toString(de.getErrorCode()), de.getErrorMessage(), uri);
                result = 4;
            }

            CrashlyticsNonFatals.logDownloadException(de);
        } catch(Exception e) {
            Log.e(LOG_TAG, e);
            result = 4;

            CrashlyticsNonFatals.logDownloadException(e);
        } finally {
            if( downloader != null ) {
                // finish gets 2 while result is still 0 and 1 for codes 2–4. The cancel return
                // after checkUpdate leaves result at 0, so that path also passes 2.
                downloader.finish(mRequest.getDownloaderContext(),
                        (result == 0 ? 2 : 1),
                        null);
            }
            if (cpClient != null) {
                cpClient.release();
                cpClient = null;
            }
        }

        return result;
    }

    public boolean getResult() {
        return mUpdateAvailable;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if( mListener != null ) {
            mListener.onTaskComplete(mRequest, result, getResult());
        }
    }

    /**
     * Runs the same work on the calling thread and may block on the init variable and the network.
     * onPostExecute is not called, so the caller reads the code and getResult() itself.
     */
    public Integer doSync() {
        return doInBackground();
    }
}
