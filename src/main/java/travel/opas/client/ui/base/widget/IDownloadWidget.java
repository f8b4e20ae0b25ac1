package travel.opas.client.ui.base.widget;

/**
 * Contract for a widget that shows download state and progress and reports cancellation.
 */
public interface IDownloadWidget {

    enum DownloadWidgetState {
        WAITING,
        UPDATE_CHECKING,
        ESTIMATING,
        DOWNLOADING,
        PROCESSING,
        CANCELLING
    }

    interface OnDownloadCancelListener {
        void onDownloadCancel();
    }

    /**
     * Set state
     *
     * @param state
     */
    void setState(DownloadWidgetState state);

    /**
     * Set download progress
     *
     * @param totalSize
     * @param downloadedSize
     * @param percentage
     */
    void setDownloadProgress(long totalSize, long downloadedSize, int percentage);

    /**
     * Set on content download cancel listener
     *
     * @param downloadCancelListener
     */
    void setOnDownloadCancelListener(OnDownloadCancelListener downloadCancelListener);

    /**
     * Get current widget state
     *
     * @return
     */
    DownloadWidgetState getState();

    /**
     * Same signature as View.setVisibility, so a View implementation satisfies it.
     */
    void setVisibility(int visibility);
}
