/*
 * Asks the request's downloader for the expected download size and stores it on the request, after
 * waiting, as DownloadTask does, for the service to open the ConditionVariable. Results are 0
 * success, 1 canceled, 2 no connection, 3 timeout and 4 any other error. The downloader is
 * released only when the result is non-zero, so a successful estimate leaves it held.
 * onPostExecute reports the result to the listener on the main thread.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ConditionVariable;

import org.tellevik.core2.IDataRoot;

import travel.opas.client.statistic.fabric.CrashlyticsNonFatals;
import travel.opas.client.util.Log;

class EstimateTask extends AsyncTask<Void, Void, Integer> {

	private static final String LOG_TAG = EstimateTask.class.getSimpleName();

    public interface IEstimateTaskListener{
        public void onTaskComplete(IDownloadRequest request, int result);
    }

	private final ConditionVariable mServiceInitVariable;
	private final IDownloadRequest mRequest;
	private final Context mContext;
	private final IEstimateTaskListener mListener;

	public EstimateTask(final Context context, final IDownloadRequest request, final IEstimateTaskListener listener, final ConditionVariable serviceInitVariable) {
		mContext = context;
		mRequest = request;
		mListener = listener;
		mServiceInitVariable = serviceInitVariable;
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		Integer result = 0;
		final Uri uri = mRequest.getUri();
		Log.d(LOG_TAG, "Do estimating in the background..., uri=%s", uri);
		mServiceInitVariable.block();
		Log.d(LOG_TAG, "Service has allowed proceeding, uri=%s", uri);
		// Stays -1 when the task is canceled or fails; it is then used only in the final log line.
		long estimatedDownloadSize = -1;
		if (mRequest.isCanceled()) {
			Log.d(LOG_TAG, "The request is canceled, finish the background call, uri=%s", uri);
			// Returns before acquireDownloader is called, so nothing is released on this path.
			return 1;
		}
		try {
			final IModelDownloader modelDownloader = mRequest.acquireDownloader(mContext);
			final IModelDownloaderContext modelDownloaderContext = mRequest.getDownloaderContext();
			final CancellationSignal signal = mRequest.getCancelInterface();

			Log.d(LOG_TAG, "Execute estimations, uri=%s", uri);
			final IDataRoot sizeRoot = modelDownloader.executeDownloadEstimation(modelDownloaderContext, signal);
			// The size is read and stored only if the signal was not canceled during estimation.
			if (!signal.isCanceled())
            {
                estimatedDownloadSize = sizeRoot.getData(Long.class);
                mRequest.setEstimatedSize(estimatedDownloadSize);
            }

		} catch (final DownloaderException ex) {
			// Downloader code 1 has no branch of its own here, so it falls through to 4.
			if (ex.getErrorCode() == 2) {
				Log.w(LOG_TAG, "Downloader reported exception NO CONNECTION, uri=%s", uri);
				result = 2;
			} else if (ex.getErrorCode() == 3) {
				Log.w(LOG_TAG, "Downloader reported exception CONNECTION TIMEOUT, uri=%s", uri);
				result = 3;
			} else {
				Log.w(LOG_TAG, "Downloader reported exception code=%s msg=%s, uri=%s", Integer.toString(ex.getErrorCode()), ex.getErrorMessage(), uri);
				result = 4;
			}

			CrashlyticsNonFatals.logDownloadException(ex);
		} catch (final Exception ex) {
			Log.e(LOG_TAG, ex);
			result = 4;
			CrashlyticsNonFatals.logDownloadException(ex);
		}

		// A cancel overrides any earlier result, so an error of 4 is reported as 1.
		if (mRequest.isCanceled()) {
			Log.d(LOG_TAG, "The request is canceled, uri=%s", uri);
			result = 1;
		}

		if (result != 0) {
            final int downloadProgressResult;
            // Release codes: 2 or 3 give 0, and 1 or 4 give 1. For example, a canceled estimate
            // releases with 1.
            if (result == 2 || result == 3) {
                downloadProgressResult = 0;
            } else {
                downloadProgressResult = 1;
            }
            mRequest.releaseDownloader(downloadProgressResult);
		}

		Log.d(LOG_TAG, "Estimations in the background completed, uri=%s result=%s size=%s", uri, Integer.toString(result), Long.toString(estimatedDownloadSize));
		return result;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		if (mListener != null) {
			mListener.onTaskComplete(mRequest, result);
		}
	}
}
