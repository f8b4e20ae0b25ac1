package travel.opas.client.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.util.Log;

/**
 * Gets the signed-in user's token of the app's account through AccountManager, which asks the
 * Authenticator (AWSAuthenticator) when it holds none, and drops a token the servers refused.
 * The feature argument names what the token is for; every feature is served by the one token type
 * AWSAuthenticator reports.
 */
public final class AuthTokenProvider {
    private static final String LOG_TAG = AuthTokenProvider.class.getSimpleName();
    private static final String TOKEN_TYPE = "auth_token_type_parse_user";

    private AuthTokenProvider() {
    }

    /**
     * Blocks until AccountManager answers, so it must not run on the main thread. Null when there is
     * no account, when the user is not signed in (no sign-in screen is opened from here; with
     * notifyAuthFailure a notification may be) or on an error.
     */
    public static String blockingGetAuthTokenForAccount(Context context, Account account, int feature, boolean notifyAuthFailure) {
        if (account == null) {
            return null;
        }
        try {
            return AccountManager.get(context).blockingGetAuthToken(account, TOKEN_TYPE, notifyAuthFailure);
        } catch (OperationCanceledException | IOException | android.accounts.AuthenticatorException | RuntimeException e) {
            Log.w(LOG_TAG, "No token for feature %d: %s", feature, e.toString());
            return null;
        }
    }

    /**
     * The next request asks the authenticator for a fresh token. A null token is ignored.
     */
    public static void invalidateAuthToken(Context context, String token) {
        if (token != null) {
            AccountManager.get(context).invalidateAuthToken(Authenticator.getAccount(context).type, token);
        }
    }

    /**
     * Asks for the token of the app's account; when the user is not signed in, AccountManager opens
     * the sign-in screen over the activity. The listener hears of the result on the main thread.
     */
    public static void requestAuthTokenForFeature(Activity activity, final int feature, final IAuthResultListener listener) {
        Account account = Authenticator.verifySyncAccount(activity, Authenticator.getAccount(activity));
        AccountManager.get(activity).getAuthToken(account, TOKEN_TYPE, null, activity, (AccountManagerFuture<Bundle> future) -> {
            int errorCode;
            String message;
            try {
                Bundle result = future.getResult();
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    listener.onAuthenticated(token);
                    return;
                }
                errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                message = result.getString(AccountManager.KEY_ERROR_MESSAGE);
            } catch (OperationCanceledException e) {
                errorCode = AccountManager.ERROR_CODE_CANCELED;
                message = e.getMessage();
            } catch (IOException e) {
                errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
                message = e.getMessage();
            } catch (Exception e) {
                errorCode = AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
                message = e.getMessage();
            }
            Log.w(LOG_TAG, "No token for feature %d: %d %s", feature, errorCode, message);
            listener.onFailed(errorCode, message);
        }, null);
    }

    public static boolean isUserAuthenticated(Context context) {
        return AWSUser.getUser(context).isAuthenticated();
    }
}
