/*
 * Unchecked exception that carries an integer error code and a message. The tasks read the code: 1
 * means no space, 2 no connection and 3 timeout, and any other value counts as a general error.
 */
package travel.opas.client.download.service;

public class DownloaderException extends RuntimeException {

	private final int mErrorCode;
	private final String mErrorMessage;

    public DownloaderException(final int errorCode, final String errorMessage) {
        // The text is built from both fields; for example, code 2 with message "x" gives "Download
        // error code 2 errorMessage=x".
        super("Download error code " + Integer.toString(errorCode) + " errorMessage=" + errorMessage);
        mErrorCode = errorCode;
		mErrorMessage = errorMessage;
    }

    public DownloaderException(final int errorCode, final String errorMessage, final Throwable throwable) {
        super("Download error code " + Integer.toString(errorCode) + " errorMessage=" + errorMessage, throwable);
        mErrorCode = errorCode;
		mErrorMessage = errorMessage;
    }
    
    public int getErrorCode() {
    	return mErrorCode;
    }
    
    public String getErrorMessage() { return mErrorMessage; }
}
