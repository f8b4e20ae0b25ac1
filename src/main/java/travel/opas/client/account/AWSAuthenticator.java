/*
 * Answers Android AccountManager requests for the app's account from an AWSUser session. When the
 * user is not signed in, a request returns an intent for AWSAuthenticatorActivity instead of a
 * token, carrying the authenticator response so the activity can answer AccountManager later. When
 * signed in, the token from AWSUser becomes the account's auth token; an authorization failure
 * maps to ERROR_CODE_INVALID_RESPONSE and any other failure to ERROR_CODE_NETWORK_ERROR.
 * addAccount also creates the account and caches the token, while getAuthToken only hands it back.
 */
package travel.opas.client.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import java.util.HashSet;
import java.util.Set;

import travel.opas.client.R;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.util.Log;

class AWSAuthenticator implements IAuthenticator {
    private static final String LOG_TAG = AWSAuthenticator.class.getSimpleName();

    private final Context mContext;
    /**
     * Token types this authenticator declares; the constructor adds the single entry.
     */
    private final Set<String> tokenTypes = new HashSet<>(2);

    AWSAuthenticator(Context context) {
        super();
        mContext = context;
        tokenTypes.add("auth_token_type_parse_user");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                                   String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        final AWSUser user = AWSUser.getUser(mContext);
        final Bundle result = new Bundle();
        // The name comes from a string resource rather than the request, so every account added
        // here gets the same name.
        String accountName = mContext.getString(R.string.account_name);

        if (!user.isAuthenticated()) {
            result.putParcelable(AccountManager.KEY_INTENT, getAuthActivityIntent(mContext, response, accountName, accountType, authTokenType));
            Log.d(LOG_TAG, "addAccount: Auth token is NOT known");
        } else {
            String token = null;
            // NotAuthorizedException is caught before Exception, its supertype, as Java requires;
            // both branches return at once with an error bundle.
            try {
                token = user.getToken();
            } catch (NotAuthorizedException e) {
                Log.e(LOG_TAG, "unable to retrieve token", e);
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't authorize user");

                return result;
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to retrieve token", e);
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't get aws token");
                return result;
            }
            // On success the account is added with no password and no extras, and the token is
            // stored under the requested token type, so AccountManager can hand it out later
            // without calling back here.
            if(token != null) {
                final Account account = new Account(accountName, accountType);
                AccountManager accountManager = AccountManager.get(mContext);
                accountManager.addAccountExplicitly(account, null, null);
                accountManager.setAuthToken(account, authTokenType, token);

                result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            } else {
                // A null token without an exception is reported as a network error here, whereas
                // getAuthToken asks the user to sign in again.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't get aws token");
            }
        }
        return result;
    }

    private Intent getAuthActivityIntent(Context context, AccountAuthenticatorResponse response, String accountName, String accountType, String authTokenType) {
        // The activity receives account name, type and requested token type under plain string
        // keys, plus the response object under AccountManager's key.
        Intent intent = new Intent(context, AWSAuthenticatorActivity.class);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        intent.putExtra("token_type", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        final AWSUser user = AWSUser.getUser(mContext);
        final Bundle result = new Bundle();
        String accountName = mContext.getString(R.string.account_name);
        if (!user.isAuthenticated()) {
            // The account type comes from OpasApplication, unlike addAccount, which passes on its
            // own argument.
            result.putParcelable(AccountManager.KEY_INTENT, getAuthActivityIntent(mContext, response, accountName, OpasApplication.getSyncAccountType(mContext), authTokenType));
            Log.d(LOG_TAG, "getAuthToken: user is not authenticated");
        } else {
            String token;
            try {
                token = user.getToken();
            } catch (NotAuthorizedException e) {
                Log.e(LOG_TAG, "unable to retrieve token", e);
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't authorize user");
                return result;
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to retrieve token", e);
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't get aws token");
                return result;
            }

            // A missing token sends the user back to sign in rather than failing.
            if (token == null) {
                result.putParcelable(AccountManager.KEY_INTENT, getAuthActivityIntent(mContext, response, accountName, OpasApplication.getSyncAccountType(mContext), authTokenType));
                Log.d(LOG_TAG, "getAuthToken: Auth token is NOT known");
            } else {
                // The name comes from the passed account and the type from the application
                // setting.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, OpasApplication.getSyncAccountType(mContext));
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                Log.d(LOG_TAG, "getAuthToken: Auth token is known");
            }
        }
        return result;
    }

    @Override
    public Set<String> getTokenTypes() {
        return tokenTypes;
    }
}
