/*
 * Holds the outcome of a Cognito request for a verification code: the delivery details on success,
 * or the exception and its mapped EmailErrorCode on failure, each read back through a getter.
 */
package travel.opas.client.account.email;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

public class SimpleVerificationHandler implements VerificationHandler {
    private Exception mException;
    private CognitoUserCodeDeliveryDetails mVerificationCodeDeliveryMedium;
    private EmailErrorCode mErrorCode;

    @Override
    public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
        mVerificationCodeDeliveryMedium = verificationCodeDeliveryMedium;
    }

    @Override
    public void onFailure(Exception exception) {
        mException = exception;
        mErrorCode = EmailErrorCode.getErrorCodeFromException(exception);
    }

    public EmailErrorCode getErrorCode() {
        return mErrorCode;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Null when the request failed or has not called back yet, so check it before reading the
     * delivery details.
     */
    public CognitoUserCodeDeliveryDetails getVerificationCodeDeliveryMedium() {
        return mVerificationCodeDeliveryMedium;
    }
}
