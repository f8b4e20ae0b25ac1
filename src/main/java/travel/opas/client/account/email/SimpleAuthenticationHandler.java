/*
 * Keeps the outcome of a Cognito authentication call in fields instead of acting inside the
 * callbacks: the user session on success, or the exception plus an EmailErrorCode derived from it
 * on failure. The getters read these back once the SDK has called in. The continuation, challenge
 * and MFA callbacks store nothing, and every field stays null until its callback runs.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

public class SimpleAuthenticationHandler implements AuthenticationHandler {

    private CognitoUserSession mCognitoUserSession;
    private Exception mException;
    private EmailErrorCode mErrorCode;

    @Override
    public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
        mCognitoUserSession = cognitoUserSession;
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {

    }

    @Override
    public void authenticationChallenge(ChallengeContinuation challengeContinuation) {

    }

    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
        // The code is derived from the exception once, here; getErrorCode returns null until
        // onFailure has run.
        mErrorCode = EmailErrorCode.getErrorCodeFromException(exception);
    }

    public CognitoUserSession getCognitoUserSession() {
        return mCognitoUserSession;
    }

    public Exception getException() {
        return mException;
    }

    public EmailErrorCode getErrorCode() {
        return mErrorCode;
    }
}
