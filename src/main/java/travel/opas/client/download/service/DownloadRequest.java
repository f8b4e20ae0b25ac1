/*
 * Tracks one download or update check: its state, cancellation signal, lazily started downloader
 * context, last forwarded progress and a pending user-response prompt. State and progress changes
 * reach listeners in a copy-on-write set, either directly or posted through the optional handler.
 * A newly added listener is brought up to date with the current state, stored progress or prompt.
 * initiateUserResponse offers a prompt to listeners in turn, with a back stage listener as
 * fallback. setState clears the prompt once the request leaves WAITING_USER_RESPONSE and drops all
 * listeners on DESTROYED.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.util.Log;

/**
 * A download request for a single object that notifies its listeners about state and progress changes.
 */
public class DownloadRequest implements IDownloadRequest {
    private static String LOG_TAG = DownloadRequest.class.getSimpleName();

    private final Uri mUri;
    private final String mTitle;
    private final IModelDownloader mModelDownloader;
    private final boolean mUpdate;

    private IModelDownloaderContext mDownloaderContext;

    private String mTag;

    private State mState = State.INIT;
    private final CopyOnWriteArraySet<IDownloadRequestListener> mListeners = new CopyOnWriteArraySet<>();
    private CancellationSignal mCancelSignal = new CancellationSignal();
    private long mEstimatedSize;
    private int mErrorCode;


    private long mLastDownloadedSize;
    private long mLastTotalSize;
    /**
     * Starts at -1 so that a first report of 0 passes the strictly-greater check in
     * notifyOnProgress.
     */
    private int mLastProgress = -1;
    private IDownloadRequestUserResponseCallback mInternalResponseCallback;
    /**
     * Listener that currently holds the prompt; it is the back stage listener whenever no regular
     * listener accepted.
     */
    private IDownloadRequestListener mCurrentUserResponseListener;
    private IDownloadRequestListener mBackStageListener;
    private UserResponseCode mUserResponseCode;

    private final Handler mInternalHandler;

    /**
     * Regular download: carries a display title and isUpdateChecking returns false.
     */
    public DownloadRequest(Uri uri, String title, IModelDownloader modelDownloader, Handler internalHandler) {
        mUri = uri;
        mTitle = title;
        mModelDownloader = modelDownloader;
        mUpdate = false;
        mInternalHandler = internalHandler;
    }

    /**
     * Update check: empty title and isUpdateChecking returns true.
     */
    public DownloadRequest(Uri uri, IModelDownloader modelDownloader, Handler internalHandler) {
        mUri = uri;
        mTitle = "";
        mUpdate = true;
        mModelDownloader = modelDownloader;
        mInternalHandler = internalHandler;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public IModelDownloader acquireDownloader(Context context) throws DownloaderException {
        // The downloader is started once on the first call, and later calls reuse that context
        // until releaseDownloader clears it. If start throws, the field stays null and the next
        // call tries again.
        if (mDownloaderContext == null) {
            mDownloaderContext = mModelDownloader.start(context, mUri);

            Log.d(LOG_TAG, "Downloader started, token=" + mDownloaderContext);
        }
        return mModelDownloader;
    }

    @Override
    public IModelDownloaderContext getDownloaderContext() {
        return mDownloaderContext;
    }

    @Override
    public void releaseDownloader(int resultCode) {
        if (mDownloaderContext != null) {
            Log.d(LOG_TAG, "Finish the downloader, code=%s", Integer.toString(resultCode));
            // Clearing the context afterwards makes a second release a no-op and lets a later
            // acquire start the downloader anew.
            mModelDownloader.finish(mDownloaderContext, resultCode, this);
            mDownloaderContext = null;
        }
    }

    @Override
    public void addListener(IDownloadRequestListener listener) {
        mListeners.add(listener);

        // Old and new state are passed as the same value, giving the listener a snapshot rather
        // than a transition.
        listener.onNewDownloadRequestState(this, mState, mState);

        // Offer a pending user response to the new listener while only the back stage listener handles it
        if (mState == State.WAITING_USER_RESPONSE && mCurrentUserResponseListener == mBackStageListener) {
            // The newcomer is asked only while the back stage listener holds the prompt. If it
            // accepts, the back stage prompt is cancelled and ownership moves to the newcomer.
            if (listener.onUserResponse(this, mUserResponseCode, mInternalResponseCallback)) {
                mBackStageListener.onUserResponseCancel(this, mUserResponseCode);
                mCurrentUserResponseListener = listener;
            }

            // Returning here also skips the progress replay, which applies only in DOWNLOADING.
            return;
        }

        // Notify about the last download progress, if any
        if (mState == State.DOWNLOADING && mLastProgress > 0) {
            listener.onDownloadProgress(this, mLastTotalSize, mLastDownloadedSize, mLastProgress);
        }

    }

    /**
     *  Removes the listener and promote a back stage listener if it was user-response active
     */
    @Override
    public void removeListener(IDownloadRequestListener listener) {
        mListeners.remove(listener);
        // If the removed listener held the prompt, its prompt is cancelled and the same callback
        // is handed to the back stage listener, whose return value is not checked.
        if (mState == State.WAITING_USER_RESPONSE && mCurrentUserResponseListener == listener) {
            listener.onUserResponseCancel(this, mUserResponseCode);
            mCurrentUserResponseListener = mBackStageListener;
            mCurrentUserResponseListener.onUserResponse(this, mUserResponseCode, mInternalResponseCallback);
        }
    }

    /**
     * Cancels ongoing operation and stops requesting user response
     */
    @Override
    public void cancel() {
        Log.d(LOG_TAG, "Download request canceled, uri=" + mUri);
        State state = getState();
        switch (state) {
            case INIT:
            case CHECKING_UPDATE:
            case ESTIMATING:
            case WAITING_USER_RESPONSE:
            case DOWNLOADING:
            case IMPORTING:
            case ERROR:
                // The signal fires before the state change, so listeners reacting to CANCELED
                // already see isCanceled return true.
                mCancelSignal.cancel();
                setState(State.CANCELED);
                break;
            case CANCELED:
            case DESTROYED:
                Log.w(LOG_TAG, "Cancel ignored since the download state is " + state);
                break;
            // States not listed above reach this branch and throw.
            default:
                throw new RuntimeException("Unknown state " + state);
        }

    }

    @Override
    public CancellationSignal getCancelInterface() {
        return mCancelSignal;
    }

    @Override
    public boolean isCanceled() {
        return mCancelSignal.isCanceled();
    }

    @Override
    public void setState(State newState) {
        // Setting the current state again does nothing and notifies no one.
        if (mState != newState) {
            Log.d(LOG_TAG, "Set new state, from=%s to=%s, uri=%s", mState, newState, mUri);
            State oldState = mState;
            mState = newState;
            notifyOnNewState(oldState, mState);
            // On DESTROYED the prompt holder is told its prompt is gone before the fields are
            // reset below.
            if (mState == State.DESTROYED && mCurrentUserResponseListener != null) {
                mCurrentUserResponseListener.onUserResponseCancel(this, mUserResponseCode);
                mCurrentUserResponseListener = null;
            }

            // Reset the user response state once it is left
            if (mState != State.WAITING_USER_RESPONSE) {
                mInternalResponseCallback = null;
                mBackStageListener = null;
                mCurrentUserResponseListener = null;
            }

        }
    }

    /**
     * Notifies the listeners, through the internal handler if there is one, and drops them once destroyed
     */
    private void notifyOnNewState(final State oldState, final State newState) {
        if (mInternalHandler != null) {
            // A posted runnable reads the listener set when it runs, so a listener added between
            // the post and the run also receives this transition, besides the snapshot addListener
            // gave it.
            mInternalHandler.post(new NotifyStateRunnable(oldState, newState));
        } else {
            for (IDownloadRequest.IDownloadRequestListener listener : mListeners) {
                listener.onNewDownloadRequestState(this, oldState, newState);
            }

            if (newState == State.DESTROYED) {
                mListeners.clear();
            }
        }

    }

    @Override
    public void setEstimatedSize(long size) {
        mEstimatedSize = size;
        Log.d(LOG_TAG, "Set size=%s, uri=%s", Long.toString(size), mUri);
    }

    @Override
    public long getEstimatedSize() {
        return mEstimatedSize;
    }

    @Override
    public void setUserResponseCode(UserResponseCode userResponseCode) {
        mUserResponseCode = userResponseCode;
    }

    /**
     * Offers the user response to the listeners, then to the back stage listener, and confirms it positively when
     * none of them handles it. A single response code is used for all listeners.
     */
    @Override
    public void initiateUserResponse(IDownloadRequestUserResponseCallback responseCallback, IDownloadRequestListener backStageListener) {
        boolean handled = false;
        mInternalResponseCallback = responseCallback;
        mBackStageListener = backStageListener;
        for (IDownloadRequest.IDownloadRequestListener listener : mListeners) {
            // Each listener asked becomes the current holder, even if it declines. Only the first
            // one that returns true keeps the prompt, and later listeners are not asked. Example:
            // A declines, B accepts, so B holds the prompt.
            handled = listener.onUserResponse(this, mUserResponseCode, mInternalResponseCallback);
            mCurrentUserResponseListener = listener;
            if (handled) {
                break;
            }
        }

        if (!handled) {
            // No listener handled it: hand it to the back stage listener, or confirm if that one does not handle it either
            mCurrentUserResponseListener = mBackStageListener;
            // If the back stage listener also declines, the prompt is confirmed at once through
            // positive().
            if (!mCurrentUserResponseListener.onUserResponse(this, mUserResponseCode, mInternalResponseCallback)) {
                mInternalResponseCallback.positive();
            }
        }
    }

    private void notifyOnProgress(final long totalSize, final long downloadedSize, final int progress) {
        // Only strictly rising progress is forwarded: after 25, another 25 or a 20 is dropped.
        if (progress > mLastProgress) {
            if (mInternalHandler != null) {
                mInternalHandler.post(new NotifyProgressRunnable(totalSize, downloadedSize, progress));
            } else if (mState == State.DOWNLOADING) {
                for (IDownloadRequest.IDownloadRequestListener listener : mListeners) {
                    listener.onDownloadProgress(this, totalSize, downloadedSize, progress);
                }
            }
            mLastTotalSize = totalSize;
            mLastDownloadedSize = downloadedSize;
            mLastProgress = progress;
        }
    }

    @Override
    public void setTag(String tag) {
        mTag = tag;
    }

    @Override
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public void onDownloadProgress(long totalSize, long downloadedSize) {
        // Clamping keeps the computed percentage from passing 100 when more bytes arrive than
        // announced.
        if (downloadedSize > totalSize) {
            downloadedSize = totalSize;
        }
        // Example: total 2000 and downloaded 500 give 2000 / 100.0 = 20.0 and 500 / 20.0 = 25.
        // With total 0, downloaded is clamped to 0 and 0 / 0.0 is NaN, which casts to 0.
        final int progress = Math.min((int) (downloadedSize / (totalSize / 100.0f)), 100);

        notifyOnProgress(totalSize, downloadedSize, progress);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isUpdateChecking() {
        return mUpdate;
    }

    @Override
    public String toString() {
        // Only the title appears, not the URI or the state.
        return "[title=" + mTitle + "]";
    }

    private class NotifyStateRunnable implements Runnable {

        private final State mOldState;
        private final State mNewState;

        public NotifyStateRunnable(State oldState, State newState) {
            mOldState = oldState;
            mNewState = newState;
        }

        @Override
        public void run() {
            for (IDownloadRequest.IDownloadRequestListener listener : mListeners) {
                listener.onNewDownloadRequestState(DownloadRequest.this, mOldState, mNewState);
            }

            // Listeners are dropped only after they have all received the DESTROYED transition.
            if (mNewState == State.DESTROYED) {
                mListeners.clear();
            }
        }
    }

    private class NotifyProgressRunnable implements Runnable {

        private final long mTotalSize;
        private final long mDownloadedSize;
        private final int mProgress;

        public NotifyProgressRunnable(long totalSize, long downloadedSize, int progress) {
            mTotalSize = totalSize;
            mDownloadedSize = downloadedSize;
            mProgress = progress;
        }

        @Override
        public void run() {
            // The state is checked when the runnable runs, not when it was posted, so progress
            // queued just before a change away from DOWNLOADING is dropped.
            if (mState == State.DOWNLOADING) {
                for (IDownloadRequest.IDownloadRequestListener listener : mListeners) {
                    listener.onDownloadProgress(DownloadRequest.this, mTotalSize, mDownloadedSize, mProgress);
                }
            }
        }
    }

}
