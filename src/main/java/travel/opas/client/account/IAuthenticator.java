/*
 * Declares what an account authenticator supplies: the token types it issues, an auth token for an
 * account and token type, and account creation. Token and account results come back as Bundles,
 * and those calls may throw NetworkErrorException.
 */
package travel.opas.client.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.os.Bundle;

import java.util.Set;

/**
 * Provides for authentication against a given user account.
 */
public interface IAuthenticator {

    public Set<String> getTokenTypes();
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String tokenType, Bundle options) throws NetworkErrorException;
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException;

}
