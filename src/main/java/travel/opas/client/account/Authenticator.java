package travel.opas.client.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;

/**
 * The authenticator service of the app's account type (declared in the manifest with
 * res/xml/authenticator.xml). AccountManager binds it and its requests are handed on to
 * AWSAuthenticator. The static part names the one account of the app, which the sync adapter runs on.
 */
public class Authenticator extends Service {

    private AccountAuthenticator mAuthenticator;

    /**
     * The app's account: the name from resources and the account type of this build.
     */
    public static Account getAccount(Context context) {
        return new Account(context.getString(R.string.account_name), OpasApplication.getSyncAccountType(context));
    }

    /**
     * Makes sure the account exists in AccountManager and is syncable on the app's authority, so that
     * syncs can be requested on it before any sign-in.
     */
    public static Account verifySyncAccount(Context context, Account account) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account existing : accountManager.getAccountsByType(account.type)) {
            if (existing.equals(account)) {
                return account;
            }
        }
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, context.getString(R.string.sync_authority), 1);
        }
        return account;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new AccountAuthenticator(this, new AWSAuthenticator(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Hands adding the account and getting its token on to the IAuthenticator; the account has no
     * credentials or features of its own to edit or check.
     */
    private static class AccountAuthenticator extends AbstractAccountAuthenticator {
        private final IAuthenticator mAuthenticator;

        AccountAuthenticator(Context context, IAuthenticator authenticator) {
            super(context);
            mAuthenticator = authenticator;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return mAuthenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            return mAuthenticator.getAuthToken(response, account, authTokenType, options);
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return mAuthenticator.getTokenTypes().contains(authTokenType) ? authTokenType : null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
            return result;
        }
    }
}
