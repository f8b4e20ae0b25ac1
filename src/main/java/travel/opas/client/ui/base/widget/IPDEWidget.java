package travel.opas.client.ui.base.widget;

/**
 * Contract for a widget offering purchase, download and enter actions for content, driven by
 * PDEWidgetState.
 */
public interface IPDEWidget {

    interface OnPurchaseListener {
        void onPurchase();
    }

    /**
     * Update checking and downloading are separate callbacks on one listener.
     */
    interface OnDownloadListener {
        void onCheckUpdate();

        void onDownload();
    }

    interface OnEnterListener {
        void onEnter();
    }

    /**
     * One value is set at a time through setState.
     */
    enum PDEWidgetState {
        CONTENT_NOT_PAID,
        CONTENT_BEING_PAID,
        CONTENT_ONLINE,
        CONTENT_OFFLINE,
        CONTENT_ONLINE_ONLY,
        CONTENT_DOWNLOADING,
        CONTENT_UPDATE_AVAILABLE,
        CONTENT_OFFLINE_WITHOUT_VIDEO
    }

    /**
     * Set current widget state
     *
     * @param state
     */
    void setState(PDEWidgetState state);

    /**
     * Set on enter listener
     *
     * @param listener
     */
    void setOnEnterListener(OnEnterListener listener);

    /**
     * Set on purchase listener
     *
     * @param listener
     */
    void setOnPurchaseListener(OnPurchaseListener listener);

    /**
     * Set button purchase text
     *
     * @param text
     */
    void setPurchaseButtonText(CharSequence text);

    /**
     * Set on download listener
     *
     * @param listener
     */
    void setOnDownloadListener(OnDownloadListener listener);

    /**
     * Set button open text
     *
     * @param text
     */
    void setOpenButtonText(CharSequence text);

    /**
     * Get IDownloadWidget instance
     *
     * @return
     */
    IDownloadWidget getDownloadWidget();

    /**
     * Set download enabled
     *
     * @param downloadEnabled
     */
    void setDownloadEnabled(boolean downloadEnabled);
}
