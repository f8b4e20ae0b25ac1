package travel.opas.client.ui.base.widget.network_image;

/**
 * Image loading progress callback
 */
public interface NetworkImageListener {

    /**
     * Called when image loading started
     * @param path path to image source
     */
    void onLoadingStart(INetworkImagePath path);

    /**
     * Called when error has occurred during loading image
     * @param path path to image source
     */
    void onLoadingError(INetworkImagePath path);

    /**
     * Called when image loading has been successfully completed
     * @param path image's source path
     */
    void onLoadingComplete(INetworkImagePath path);

    /**
     * Called when request for image loading has been cancelled
     * @param path path to image source
     */
    void onLoadingCancel(INetworkImagePath path);
}
