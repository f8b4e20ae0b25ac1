/*
 * Holds display settings for network images as plain mutable fields with matching getters and
 * setters and no validation. They cover a loading delay in milliseconds, default and error image
 * and colour resource ids, a flag for requesting without dimensions, and an array of loading
 * colours.
 */
package travel.opas.client.ui.base.widget.network_image;

public class NetworkImageConfiguration {
    /**
     * Stays 0 until set, as do the resource ids below, while the flag stays false.
     */
    private long mLoadingDelayMs;
    private int mDefaultImageResId;
    private int mDefaultColorResId;
    private int mErrorImageResId;
    private int mErrorColorResId;
    private boolean mRequestWithoutDimensions;
    /**
     * Stays null until setLoadingColors is called; the array is stored and returned by reference,
     * so later changes made by a caller through either reference show up here.
     */
    private int[] mLoadingColors;

    public void setLoadingDelay(long loadingDelayMs) {
        mLoadingDelayMs = loadingDelayMs;
    }

    public long getLoadingDelay() {
        return mLoadingDelayMs;
    }

    public void setDefaultResId(int defaultImageResId) {
        mDefaultImageResId = defaultImageResId;
    }

    public int getDefaultResId() {
        return mDefaultImageResId;
    }

    public void setDefaultColorResId(int defaultColorResId) {
        mDefaultColorResId = defaultColorResId;
    }

    public int getDefaultColorResId() {
        return mDefaultColorResId;
    }

    public void setErrorResId(int errorImageResId) {
        mErrorImageResId = errorImageResId;
    }

    public int getErrorResId() {
        return mErrorImageResId;
    }

    public void setErrorColorResId(int errorColorResId) {
        mErrorColorResId = errorColorResId;
    }

    public int getErrorColorResId() {
        return mErrorColorResId;
    }

    public void setRequestWithoutDimensions(boolean requestWithoutDimensions) {
        mRequestWithoutDimensions = requestWithoutDimensions;
    }

    public boolean getRequestWithoutDimensions() {
        return mRequestWithoutDimensions;
    }

    public void setLoadingColors(int[] colors) {
        mLoadingColors = colors;
    }

    public int[] getLoadingColors() {
        return mLoadingColors;
    }
}
