/*
 * Captures what a Cognito forgot-password flow reports: the continuation handed to getResetCode, a
 * success flag, or the failure exception with its mapped EmailErrorCode. getContinuation returns
 * null until getResetCode has run, and the flag stays false unless onSuccess is called.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

public class SimpleForgotPasswordHandler implements ForgotPasswordHandler {
    private boolean mIsSuccess;
    private Exception mException;
    private EmailErrorCode mErrorCode;
    private ForgotPasswordContinuation mContinuation;

    public SimpleForgotPasswordHandler() {}

    @Override
    public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
        mContinuation = forgotPasswordContinuation;
    }

    @Override
    public void onSuccess() {
        // The flag only ever goes from false to true; nothing resets it, so a reused instance
        // keeps an earlier success.
        mIsSuccess = true;
    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
        mErrorCode = EmailErrorCode.getErrorCodeFromException(exception);
    }

    public ForgotPasswordContinuation getContinuation() {
        return mContinuation;
    }

    public EmailErrorCode getErrorCode() {
        return mErrorCode;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
