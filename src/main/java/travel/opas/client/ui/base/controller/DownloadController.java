/*
 * Binds the download of one guide in one language to a UI widget and a state listener. The
 * constructor builds the guide's content URI and registers with a DownloadManager. startDownload
 * and startUpdateChecking hand that URI to DownloadService, and the matching IDownloadRequest is
 * attached later through onDownloadManagerReady or onNewDownloadRequestAdded. Request state and
 * progress callbacks are then turned into widget states and listener events, and the request is
 * dropped on error, finish-by-destroy or cancel. The widget may be attached at any moment, so the
 * latest progress is cached and replayed; destroy detaches everything and releases the manager.
 */
package travel.opas.client.ui.base.controller;

import android.content.Context;
import android.net.Uri;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.download.service.DownloadManager;
import travel.opas.client.download.service.DownloadService;
import travel.opas.client.download.service.IDownloadRequest;
import travel.opas.client.download.service.IDownloadRequest.IDownloadRequestUserResponseCallback;
import travel.opas.client.download.service.IDownloadRequest.State;
import travel.opas.client.download.service.IDownloadRequest.UserResponseCode;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.base.widget.IDownloadWidget;
import travel.opas.client.ui.base.widget.IDownloadWidget.DownloadWidgetState;

public class DownloadController implements DownloadManager.IDownloadManagerListener, IDownloadRequest.IDownloadRequestListener, IDownloadWidget.OnDownloadCancelListener {

    /**
     * IMPORT_ERROR is chosen when a request fails from a state other than INIT, CHECKING_UPDATE,
     * ESTIMATING, WAITING_USER_RESPONSE or DOWNLOADING; see the ERROR branch below.
     */
    public static enum DownloadErrorType {
        DOWNLOAD_ERROR, IMPORT_ERROR, DOWNLOAD_ERROR_NO_SPACE
    }

    public static interface DownloadControllerStateListener {
        void onDownloadError(DownloadErrorType errorType);
        void onDownloadStart();
        void onDownloadFinish(boolean success);
        void onUpdateCheckingStart();
        void onUpdateCheckingFinish();
        void onDownloadEnabled();

        /**
         * Asked for only when cancelling a download, not an update check; the confirmed cancel is
         * then performed through cancelConfirmed.
         */
        void showDownloadCancelDialog();
        void removeCancelDialog();
    }

    private DownloadManager mDownloadManager;
    private Context mContext;

    private Uri mCurrentUri;

    private IDownloadWidget mDownloadWidget;

    /**
     * Null whenever no request is attached; isDownloadActive and every cancel path depend on this.
     */
    private IDownloadRequest mDownloadRequest;
    private DownloadControllerStateListener mListener;
    /**
     * Guards the start events so onDownloadStart or onUpdateCheckingStart fires once per started
     * request; reset each time a new download or update check is started.
     */
    private boolean mIsStartNotified;
    private String mTitle;
    private final String mLanguage;

    // store last values to use in case the widget is set AFTER download started
    private long mLastTotalSize;
    private long mLastDownloadedSize;
    /**
     * Stays -1 until the first progress callback, so a widget attached in DOWNLOADING before any
     * progress arrives is replayed a progress of -1.
     */
    private int mLastProgress = -1;

    public DownloadController(Context context, String guideId, String language, String title) {
        mContext = context;
        // Runs after mContext is assigned because updateUri builds a RequestBuilderModel1_2 from
        // the context.
        updateUri(guideId, language);
        mTitle = title;
        mLanguage = language;

        mDownloadManager = new DownloadManager(context);
        mDownloadManager.registerListener(this);
    }

    public void setListener(DownloadControllerStateListener listener) {
        mListener = listener;
    }

    public void setWidget(IDownloadWidget widget) {
        // remove listeners from previous widget if any
        if(mDownloadWidget != null) {
            // The old widget must stop calling back into this controller before it is replaced.
            mDownloadWidget.setOnDownloadCancelListener(null);
            mDownloadWidget = null;
        }

        mDownloadWidget = widget;

        if(mDownloadWidget != null) {
            mDownloadWidget.setOnDownloadCancelListener(this);
            // Syncs a newly attached widget with a request that is already running; FINISHED,
            // ERROR, DESTROYED and CANCELED leave the widget's state untouched.
            if(mDownloadRequest != null) { // request already created
                switch(mDownloadRequest.getState()){
                case INIT:
                case WAITING_USER_RESPONSE:
                    mDownloadWidget.setState(DownloadWidgetState.WAITING);
                    break;
                case CHECKING_UPDATE:
                case ESTIMATING:
                    mDownloadWidget.setState(mDownloadRequest.getState() == State.CHECKING_UPDATE ? DownloadWidgetState.UPDATE_CHECKING : DownloadWidgetState.ESTIMATING);
                    break;
                case DOWNLOADING:
                    mDownloadWidget.setState(DownloadWidgetState.DOWNLOADING);
                    // Replays the cached sizes through the normal progress path, which also
                    // rewrites the cache with the same values.
                    onDownloadProgress(mDownloadRequest, mLastTotalSize, mLastDownloadedSize, mLastProgress);
                    break;

                case IMPORTING:
                    mDownloadWidget.setState(DownloadWidgetState.PROCESSING);
                    break;
                }
            }
        }
    }

    /**
     * Detaches from any previous request without cancelling it; the new request is attached only
     * when the manager reports it through onNewDownloadRequestAdded.
     */
    public void startDownload(boolean data, boolean video, boolean map) {
        // destroy old download request if any
        if(mDownloadRequest != null) {
            mDownloadRequest.removeListener(this);
            mDownloadRequest = null;
        }

        mIsStartNotified = false;
        // For data=true, video=false, map=true the URI gains
        // ?download_data=true&download_map=true&download_video=false; isUriTheSame compares paths
        // only, so the reported request still matches this controller.
        Uri uri = mCurrentUri.buildUpon().appendQueryParameter("download_data", Boolean.toString(data))
                .appendQueryParameter("download_map", Boolean.toString(map))
                .appendQueryParameter("download_video", Boolean.toString(video)).build();
        DownloadService.startDownload(mContext, uri, mTitle);
    }

    public void startUpdateChecking() {
        // Unlike startDownload, a running request is cancelled here before being detached.
        if(mDownloadRequest != null) {
            mDownloadRequest.cancel();
            mDownloadRequest.removeListener(this);
            mDownloadRequest = null;
        }

        mIsStartNotified = false;
        DownloadService.startUpdateChecking(mContext, mCurrentUri);

    }

    public boolean isDownloadActive() {
        return mDownloadRequest != null;
    }

    private void updateUri(String guideId, String language) {
        Model1_2 model = Models.ensureModelDefault(Model1_2.class);
        String authority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();
        mCurrentUri = UrisModel1_2.getContentUri(model.getScheme(), authority, guideId, language);
    }

    boolean isUriTheSame(Uri uri){
        // Compares paths case-insensitively and ignores scheme, authority and query, so the URIs
        // carrying download flags still match the plain content URI.
        return mCurrentUri.getPath().equalsIgnoreCase(uri.getPath());
    }

    public void destroy() {
        if(mDownloadRequest != null) {
            mDownloadRequest.removeListener(this);
            mDownloadRequest = null;
        }

        if(mDownloadWidget != null) {
            mDownloadWidget.setOnDownloadCancelListener(null);
            mDownloadWidget = null;
        }

        // Unregisters before destroying the manager; afterwards mDownloadManager and mContext are
        // null, so the controller cannot start or cancel anything again.
        mDownloadManager.unregisterListener(this);
        mDownloadManager.destroy();
        mDownloadManager = null;
        mContext = null;
    }

    // ------ IDownloadManagerListener implementation ----------------------------------------------
    @Override
    public void onDownloadManagerReady() {
        // Reattaches to a request that already exists for this guide's URI; onDownloadEnabled is
        // sent whether or not one is found.
        IDownloadRequest request = mDownloadManager.findRequest(mCurrentUri);
        if(request != null){
            mDownloadRequest = request;
            request.addListener(this);
        }
        if(mListener != null) mListener.onDownloadEnabled();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onNewDownloadRequestAdded(DownloadManager manager, Uri uri) {
        if(isUriTheSame(uri)) {
            // Looks up by mCurrentUri rather than the reported URI, whose path was already checked
            // to match.
            IDownloadRequest request = mDownloadManager.findRequest(mCurrentUri);
            if(request != null) {
                mDownloadRequest = request;
                request.addListener(this);
            }
        }
    }

    // ------ IDownloadRequestListener implementation ----------------------------------------------
    @Override
    public boolean onUserResponse(IDownloadRequest request, UserResponseCode code,
            IDownloadRequestUserResponseCallback callback) {
        // Returns false and never uses the callback.
        return false;
    }

    @Override
    public void onUserResponseCancel(IDownloadRequest request, UserResponseCode code) {
    }

    @Override
    public void onNewDownloadRequestState(IDownloadRequest request, State prevState, State newState) {
        // Callbacks from requests other than the attached one are ignored.
        if(mDownloadRequest == request) {
            switch(newState) {
            case INIT:
            case WAITING_USER_RESPONSE:
                notifyStartedIfNeeded(newState == State.CHECKING_UPDATE);
                if(mDownloadWidget != null) mDownloadWidget.setState(DownloadWidgetState.WAITING);
                break;

            case CHECKING_UPDATE:
            case ESTIMATING:
                notifyStartedIfNeeded(newState == State.CHECKING_UPDATE);
                if(mDownloadWidget != null) mDownloadWidget.setState(newState == State.CHECKING_UPDATE ? DownloadWidgetState.UPDATE_CHECKING : DownloadWidgetState.ESTIMATING);
                break;

            case DOWNLOADING:
                notifyStartedIfNeeded(false);
                if(mDownloadWidget != null) mDownloadWidget.setState(DownloadWidgetState.DOWNLOADING);
                break;

            case IMPORTING:
                notifyStartedIfNeeded(false);
                if(mDownloadWidget != null) mDownloadWidget.setState(DownloadWidgetState.PROCESSING);
                break;

            case FINISHED:
                // FINISHED keeps the request attached; it is released only when DESTROYED or
                // CANCELED follows.
                if(mListener != null) mListener.removeCancelDialog();
                break;

            case ERROR:
                mDownloadRequest.removeListener(this);
                mDownloadRequest = null;
                // The failing phase decides the type: prevState DOWNLOADING with error code 3
                // gives DOWNLOAD_ERROR_NO_SPACE, DOWNLOADING with another code gives
                // DOWNLOAD_ERROR, and IMPORTING gives IMPORT_ERROR whatever the code.
                DownloadErrorType errorType = (prevState == State.INIT || prevState == State.CHECKING_UPDATE || prevState == State.ESTIMATING ||
                        prevState == State.WAITING_USER_RESPONSE || prevState == State.DOWNLOADING ) ? DownloadErrorType.DOWNLOAD_ERROR : DownloadErrorType.IMPORT_ERROR;
                // error code 3 means no space left on device
                if(errorType == DownloadErrorType.DOWNLOAD_ERROR && request.getErrorCode() == 3){
                    errorType = DownloadErrorType.DOWNLOAD_ERROR_NO_SPACE;
                }
                if(mListener != null) {
                    mListener.removeCancelDialog();
                    mListener.onDownloadError(errorType);
                }
                break;

            case DESTROYED:
                if(mListener != null) mListener.removeCancelDialog();
                // Read before the field is cleared, because the request is no longer reachable
                // through mDownloadRequest afterwards.
                boolean isUpdateChecking = mDownloadRequest.isUpdateChecking();
                mDownloadRequest.removeListener(this);
                mDownloadRequest = null;

                if(mListener != null){
                    if(!isUpdateChecking) {
                        // Reaching DESTROYED without an error or cancel is reported as a
                        // successful finish.
                        mListener.onDownloadFinish(true);
                    }else{
                        mListener.onUpdateCheckingFinish();
                    }
                }
                break;

            case CANCELED:
                if(mListener != null) mListener.removeCancelDialog();
                boolean isUpdateChecking2 = mDownloadRequest.isUpdateChecking();
                mDownloadRequest.removeListener(this);
                mDownloadRequest = null;

                if(mListener != null) {
                    if(!isUpdateChecking2) {
                        // A cancelled download is reported as a finish with success false, while a
                        // cancelled update check only ends the checking.
                        mListener.onDownloadFinish(false);
                    } else {
                        mListener.onUpdateCheckingFinish();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDownloadProgress(IDownloadRequest request, long totalFileSize, long downloadedBytesCount, int progress) {
        if(mDownloadRequest == request) {
            if(mDownloadWidget != null){
                mDownloadWidget.setDownloadProgress(totalFileSize, downloadedBytesCount, progress);
            }
        }
        // Cached regardless of which request reported progress, so the next setWidget replay can
        // use values from a request that is not attached.
        mLastTotalSize = totalFileSize;
        mLastDownloadedSize = downloadedBytesCount;
        mLastProgress = progress;
    }

    private void notifyStartedIfNeeded(boolean isUpdateChecking){
        if(!mIsStartNotified){
            if(mListener != null) {
                if(!isUpdateChecking) {
                    mListener.onDownloadStart();
                } else {
                    mListener.onUpdateCheckingStart();
                }
            }
            mIsStartNotified = true;
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onDownloadCancel() {
        // Update checks are cancelled at once; downloads first go through the listener's
        // confirmation dialog. Nothing happens without an attached request and a listener.
        if(mDownloadRequest != null && mListener != null) {
            if(!mDownloadRequest.isUpdateChecking()) {
                mListener.showDownloadCancelDialog();
            }else{
                cancelConfirmed();
            }
        }
    }

    public void cancelConfirmed() {
        // Cancelling only applies in ESTIMATING, DOWNLOADING or CHECKING_UPDATE; in INIT,
        // WAITING_USER_RESPONSE or IMPORTING the call does nothing.
        if(mDownloadRequest != null && (mDownloadRequest.getState() == State.ESTIMATING || mDownloadRequest.getState() == State.DOWNLOADING || mDownloadRequest.getState() == State.CHECKING_UPDATE) ) {
            DownloadService.cancelDownload(mContext, mCurrentUri);
            // The widget only shows CANCELLING here; the request's later CANCELED state is what
            // detaches it and notifies the listener.
            if(mDownloadWidget != null) mDownloadWidget.setState(DownloadWidgetState.CANCELLING);
        }
    }

    public String getLanguage() {
        return mLanguage;
    }
}
