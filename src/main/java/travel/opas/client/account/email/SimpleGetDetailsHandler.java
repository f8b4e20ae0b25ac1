/*
 * Keeps the user details from a Cognito get-details call, or the failure exception; unlike the
 * other handlers it maps no EmailErrorCode. getDetails stays null when the call failed or has not
 * called back.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;

public class SimpleGetDetailsHandler implements GetDetailsHandler {
    private CognitoUserDetails mDetails;
    private Exception mException;

    @Override
    public void onSuccess(CognitoUserDetails cognitoUserDetails) {
        mDetails = cognitoUserDetails;
    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
    }

    public CognitoUserDetails getDetails() {
        return mDetails;
    }

    public Exception getException() {
        return mException;
    }
}
