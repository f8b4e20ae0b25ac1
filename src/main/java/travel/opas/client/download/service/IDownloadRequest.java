/*
 * Declares one download request as the tasks use it: its URI, its cancel flag and
 * CancellationSignal, its state, its estimated size, and its listeners. It also owns the model
 * downloader, which callers get with acquireDownloader and give back with releaseDownloader.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

/**
 * Extends the progress listener so a request can be passed straight to executeDownload as its
 * progress callback.
 */
public interface IDownloadRequest extends IModelDownloader.IDownloadProgressListener {
	public static enum State {
		INIT, CHECKING_UPDATE, ESTIMATING, WAITING_USER_RESPONSE, DOWNLOADING, IMPORTING, FINISHED, CANCELED, ERROR, DESTROYED
	}
	
	public static enum UserResponseCode {
		CONFIRM_LARGE_DOWNLOAD
	}

	public interface IDownloadRequestUserResponseCallback {
		public void positive();
	}

	public interface IDownloadRequestListener {
		public void onNewDownloadRequestState(IDownloadRequest request, State oldState, State newState);

		public boolean onUserResponse(IDownloadRequest request, UserResponseCode responseCode, IDownloadRequestUserResponseCallback callback);

		public void onUserResponseCancel(IDownloadRequest request, UserResponseCode responseCode);

		public void onDownloadProgress(IDownloadRequest request, long totalBytes, long downloadedBytes, int progress);
	}
	
	public void initiateUserResponse(IDownloadRequestUserResponseCallback callback, IDownloadRequestListener listener);

	public void addListener(IDownloadRequestListener listener);

	public void removeListener(IDownloadRequestListener listener);

	public void cancel();

	public boolean isCanceled();

	public State getState();

	public void setState(State state);

	public void setTag(String tag);

	public String getTitle();

	public Uri getUri();

	public boolean isUpdateChecking();

	/**
	 * The tasks pass this signal into each downloader call, and estimation checks it before
	 * storing the size.
	 */
	public CancellationSignal getCancelInterface();

	public void setErrorCode(int errorCode);

	public int getErrorCode();

	public void setUserResponseCode(UserResponseCode userResponseCode);

	public void setEstimatedSize(long estimatedDownloadSize);

	public long getEstimatedSize();

	/**
	 * The tasks call this inside a try block, so a DownloaderException thrown here becomes a
	 * result code.
	 */
	public IModelDownloader acquireDownloader(Context context) throws DownloaderException;

	/**
	 * The tasks pass 0 after connection problems (no connection or timeout), 1 after cancel or
	 * other errors, and 2 after a successful import.
	 */
	public void releaseDownloader(int resultCode);

	public IModelDownloaderContext getDownloaderContext();
}
