/*
 * Records the result of a Cognito call that returns no data: a flag set on success, or on failure
 * the exception and its mapped EmailErrorCode, all read back later through the getters.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;

public class SimpleGenericHandler implements GenericHandler {
    private boolean mIsSuccess;
    private Exception mException;
    private EmailErrorCode mErrorCode;

    public SimpleGenericHandler() {}

    @Override
    public void onSuccess() {
        mIsSuccess = true;
    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
        mErrorCode = EmailErrorCode.getErrorCodeFromException(exception);
    }

    /**
     * False both before any callback and after a failure, so check getException to tell those
     * apart.
     */
    public boolean isSuccess() {
        return mIsSuccess;
    }

    public EmailErrorCode getErrorCode() {
        return mErrorCode;
    }

    public Exception getException() {
        return mException;
    }
}
