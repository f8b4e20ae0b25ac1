/*
 * Runs one download or import of a request on a background thread, but only after the service
 * opens the shared ConditionVariable. It gets a downloader from the request, runs it with the
 * request's cancellation signal, and turns the outcome into a result code: 0 success, 1 canceled,
 * 2 no connection, 3 timeout, 4 error, 5 no space. In the finally block it releases the content
 * provider client, and in some cases releases the downloader with its own code. onPostExecute then
 * passes the code to the listener on the main thread.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ConditionVariable;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.statistic.fabric.CrashlyticsNonFatals;
import travel.opas.client.util.Log;

class DownloadTask extends AsyncTask<Void, Void, Integer> {

	private static final String LOG_TAG = DownloadTask.class.getSimpleName();

	public static enum Mode {
		DOWNLOAD, IMPORT
	}

	interface IDownloadTaskListener {
		public void onTaskComplete(Mode mode, IDownloadRequest request, int result);
	}

	private final IDownloadRequest mRequest;
	private final Context mContext;
	/**
	 * Opened by the task's owner; doInBackground waits on it before touching the request's
	 * downloader.
	 */
	private final ConditionVariable mServiceInitVariable;
	private final IDownloadTaskListener mListener;
	private final Mode mMode;

	public DownloadTask(final Context context, final Mode mode, final IDownloadRequest request, final IDownloadTaskListener listener, final ConditionVariable serviceInitVariable) {
		mContext = context;
		mMode = mode;
		mRequest = request;
		mListener = listener;
		mServiceInitVariable = serviceInitVariable;
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		// Result codes: 0 success, 1 canceled, 2 no connection, 3 connection timeout, 4 error, 5 no space
		Integer result = 0;
		final Uri uri = mRequest.getUri();
		Log.d(LOG_TAG, "Do downloading in the background..., uri=%s", uri);
		// ConditionVariable.block waits until the variable is opened, so the task stalls here for
		// as long as it stays closed.
		mServiceInitVariable.block();
		Log.d(LOG_TAG, "Service has allowed proceeding, uri=%s", uri);
		// A cancel that arrives before work starts returns 1 at once and releases the downloader
		// with code 1, the same code used for errors below.
		if (mRequest.isCanceled()) {
			Log.d(LOG_TAG, "The request is canceled, finish the background call, uri=%s", uri);
			mRequest.releaseDownloader(1);
			return 1;
		}
		DownloadContentProviderClient downloadProvider = null;
		try {
			downloadProvider = new DownloadContentProviderClient(mContext);

			// Can throw DownloaderException, which the first catch maps to a result code just like
			// failures during the run.
			final IModelDownloader modelDownloader = mRequest.acquireDownloader(mContext);
			final IModelDownloaderContext modelDownloaderContext = mRequest.getDownloaderContext();
			final CancellationSignal signal = mRequest.getCancelInterface();

			if (mMode == Mode.DOWNLOAD) {
				Log.d(LOG_TAG, "Execute downloading, uri=%s", uri);
				mRequest.setState(IDownloadRequest.State.DOWNLOADING);
				// The request itself serves as the progress listener, since IDownloadRequest
				// extends IDownloadProgressListener.
				modelDownloader.executeDownload(modelDownloaderContext, signal, mRequest);
			} else {
				Log.d(LOG_TAG, "Execute importing, uri=%s", uri);
				modelDownloader.executeImport(modelDownloaderContext, signal, downloadProvider);
			}

			// A cancel during the run may return normally instead of throwing, so the flag decides
			// between 1 and 0.
			if (mRequest.isCanceled()) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (final DownloaderException ex) {
			// Maps downloader codes to task results: 1 gives 5, 3 gives 3, 2 gives 2, and anything
			// else gives 4.
			if (ex.getErrorCode() == 1) {
				Log.w(LOG_TAG, "Downloader reported exception NO SPACE, uri=%s", uri);
				result = 5;
			} else if (ex.getErrorCode() == 3) {
				Log.w(LOG_TAG, "Downloader reported exception CONNECTION TIMEOUT, uri=%s", uri);
				result = 3;
			} else if (ex.getErrorCode() == 2) {
				Log.w(LOG_TAG, "Downloader reported exception NO CONNECTION, uri=%s", uri);
				result = 2;
			} else {
				Log.w(LOG_TAG, "Downloader reported exception code=%s msg=%s, uri=%s", Integer.toString(ex.getErrorCode()), ex.getErrorMessage(), uri);
				result = 4;
			}

			CrashlyticsNonFatals.logDownloadException(ex);
		} catch (final Exception ex) {
			Log.e(LOG_TAG, ex);
			result = 4;
			CrashlyticsNonFatals.logDownloadException(ex);
		} finally {
			// Runs on every path, including a failure in acquireDownloader.
			if (downloadProvider != null) {
				downloadProvider.release();
				downloadProvider = null;
			}
			// A successful download keeps the downloader held, while every failure and every
			// import releases it. Release codes: result 0 gives 2, result 2 or 3 gives 0, and 1, 4
			// or 5 give 1. For example, a timeout (3) releases with 0, and no space (5) releases
			// with 1.
			if (result != 0 || mMode == Mode.IMPORT) {
				final int resultCode;
				if (result == 0) {
					resultCode = 2;
				} else if (result == 3 || result == 2) {
					resultCode = 0;
				} else {
					resultCode = 1;
				}
				mRequest.releaseDownloader(resultCode);
			}
			if (result == 0)
            {
                OpasApplication.manageSync(mContext, false, null);
            }
		}

		// A late cancel overrides any earlier result; for example, an error result of 4 becomes 1.
		if (mRequest.isCanceled()) {
			Log.d(LOG_TAG, "The request is canceled, uri=%s", uri);
			result = 1;
		}

		Log.d(LOG_TAG, "Download in the background completed, uri=%s result=%s", uri, Integer.toString(result));
		return result;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		if (mListener != null) {
			mListener.onTaskComplete(mMode, mRequest, result);
		}
	}
}
