/*
 * Stores a Cognito sign-up result: on success the user, the confirmation flag and the code
 * delivery details; on failure the exception and its mapped EmailErrorCode. Getters are given only
 * for the exception and the error code.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

public class SimpleSignUpHandler implements SignUpHandler {
    private CognitoUser mCognitoUser;
    private boolean mSignUpConfirmationState;
    private CognitoUserCodeDeliveryDetails mDeliveryDetails;
    private Exception mException;
    private EmailErrorCode mErrorCode;

    @Override
    public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
        mCognitoUser = cognitoUser;
        mSignUpConfirmationState = userConfirmed;
        mDeliveryDetails = cognitoUserCodeDeliveryDetails;
    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
        // The error code comes from the exception; both stay null after a successful sign-up.
        mErrorCode = EmailErrorCode.getErrorCodeFromException(exception);
    }

    public Exception getException() {
        return mException;
    }

    public EmailErrorCode getErrorCode() {
        return mErrorCode;
    }

}
