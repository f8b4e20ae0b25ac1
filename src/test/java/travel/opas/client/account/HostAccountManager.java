/*
 * Shadows AccountManager.getAuthToken for the tests. A cached token is answered at once; otherwise
 * the app's Authenticator service is set up in-process and asked for the token through its binder
 * interface. Its answer either carries an intent, started over the given activity while the future
 * stays pending, or a token, cached with setAuthToken before the future completes. Future holds
 * the outcome and posts the caller's callback to the main looper, so callbacks run only when a
 * test idles that looper.
 */
package travel.opas.client.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of AccountManager that Robolectric leaves out: without a cached token, getAuthToken binds the
 * app's authenticator service (Authenticator, as the manifest declares it), starts the sign-in screen it returns over
 * the activity, and caches and hands on the token that screen answers with.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        Future future = new Future(callback);
        // The parent shadow's peekAuthToken reads tokens set with setAuthToken, so a request after
        // a sign-in skips the authenticator.
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            // Holds the account name, account type and token keys, the same keys this method sets.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            future.done(result, null);
            return future;
        }
        // Each uncached call sets up a new Authenticator service; the bind intent carries only the
        // authenticator action.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(Authenticator.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        try {
            // Takes the place of the response the system passes; options default to an empty
            // Bundle when the caller gave none.
            authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    // With no activity the intent is not started; the result, still holding the
                    // intent, completes the future instead.
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                        return;
                    }
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    if (token != null) {
                        setAuthToken(account, authTokenType, token);
                    }
                    future.done(result, null);
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The cancel code maps to OperationCanceledException and any other code to
                    // AuthenticatorException, the only two types getResult rethrows.
                    future.done(null, errorCode == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
                }
            }, account, authTokenType, options == null ? new Bundle() : options);
        } catch (RemoteException e) {
            // A failed binder call completes the future with an AuthenticatorException wrapping
            // the RemoteException.
            future.done(null, new AuthenticatorException(e));
        }
        return future;
    }

    /**
     * Never blocks: getResult answers whatever done has set, nulls before it runs, and the timeout
     * is ignored; cancelling does nothing.
     */
    private static class Future implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> mCallback;
        private Bundle mResult;
        private Exception mError;
        private boolean mDone;

        Future(AccountManagerCallback<Bundle> callback) {
            mCallback = callback;
        }

        /**
         * Fields are set before the callback is posted, so the callback's getResult sees this
         * outcome when the main looper runs it.
         */
        void done(Bundle result, Exception error) {
            mResult = result;
            mError = error;
            mDone = true;
            if (mCallback != null) {
                new Handler(Looper.getMainLooper()).post(() -> mCallback.run(this));
            }
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return mDone; }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // The casts hold because done is only ever given an OperationCanceledException, an
            // AuthenticatorException or null.
            if (mError instanceof OperationCanceledException) throw (OperationCanceledException) mError;
            if (mError != null) throw (AuthenticatorException) mError;
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }
    }
}
