/*
 * Error categories for the email account flow, plus a mapping from exceptions thrown by the
 * Cognito identity provider client onto them. The mapping rethrows the exception so that the catch
 * clauses choose the category by type. Anything that matches no case stays ERROR_UNKNOWN.
 */
package travel.opas.client.account.email;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.io.IOException;

public enum EmailErrorCode {
    ERROR_UNKNOWN,
    ERROR_USER_NOT_FOUND,
    ERROR_USER_NOT_CONFIRMED,
    ERROR_NO_INTERNET_CONNECTION,
    ERROR_INCORRECT_PASSWORD,
    ERROR_PASSWORD_ATTEMPTS_EXCEEDED,
    ERROR_USER_DISABLED,
    ERROR_USER_ALREADY_EXISTS,
    ERROR_SIGN_UP_INVALID_PASSWORD,
    ERROR_VERIFICATION_CODE_MISMATCH,
    ERROR_VERIFICATION_CODE_EXPIRED,
    ERROR_IO_EXCEPTION,
    ERROR_ATTEMPT_LIMIT_EXCEEDED;

    public static EmailErrorCode getErrorCodeFromException(Exception exception) {
        EmailErrorCode errorCode = ERROR_UNKNOWN;
        // Rethrow to dispatch on the exception type
        try {
            // Catch clauses are tried from top to bottom. The specific Cognito exceptions must
            // stay above AmazonClientException, their common base class, or that clause would
            // catch them first. A null argument makes the throw raise NullPointerException, which
            // lands in the last catch and gives ERROR_UNKNOWN.
            throw exception;
        } catch (UserNotConfirmedException e) {
            errorCode = ERROR_USER_NOT_CONFIRMED;
        } catch (UserNotFoundException e) {
            errorCode = ERROR_USER_NOT_FOUND;
        } catch (NotAuthorizedException e) {
            // NotAuthorizedException covers several cases that differ only in their exact message
            // text. For example, "User is disabled" gives ERROR_USER_DISABLED, and any message not
            // listed leaves ERROR_UNKNOWN.
            String errorMessage = e.getErrorMessage();
            switch (errorMessage) {
                case "Incorrect username or password.":
                    errorCode = ERROR_INCORRECT_PASSWORD;
                    break;
                case "User is disabled":
                    errorCode = ERROR_USER_DISABLED;
                    break;
                case "Password attempts exceeded":
                    errorCode = ERROR_PASSWORD_ATTEMPTS_EXCEEDED;
                    break;
            }
        } catch (UsernameExistsException e) {
            errorCode = ERROR_USER_ALREADY_EXISTS;
        } catch (InvalidPasswordException e) {
            errorCode = ERROR_SIGN_UP_INVALID_PASSWORD;
        } catch (CodeMismatchException e) {
            errorCode = ERROR_VERIFICATION_CODE_MISMATCH;
        } catch (ExpiredCodeException e) {
            errorCode = ERROR_VERIFICATION_CODE_EXPIRED;
        } catch (LimitExceededException e) {
            errorCode = ERROR_ATTEMPT_LIMIT_EXCEEDED;
        } catch (AmazonClientException e) {
            // A client failure is classed as I/O only when its cause is an IOException. Other
            // client failures stay ERROR_UNKNOWN.
            if (e.getCause() instanceof IOException) {
                errorCode = ERROR_IO_EXCEPTION;
            }
        } catch (Exception e) {
            // Do nothing
        }
        return errorCode;
    }
}
