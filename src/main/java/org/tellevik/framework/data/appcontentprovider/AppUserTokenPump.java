package org.tellevik.framework.data.appcontentprovider;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import org.tellevik.framework.data.pump.APump;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.util.Log;

/**
 * Fetches the account's auth token off the main thread with AsyncTask. A null or empty result is
 * reported as ERROR_USER_NOT_LOGGED_IN.
 */
class AppUserTokenPump extends APump<AppUserTokenData, AppUserContentProviderError> {
    private static final String LOG_TAG = "AppUserTokenPump";

    private static final String EXTRA_INVALIDATE_TOKEN = "org.tellevik.framework.data.appcontentprovider.AppUserTokenPump.EXTRA_INVALIDATE_TOKEN";
    private static final String EXTRA_REQUEST_BUNDLE = "org.tellevik.framework.data.appcontentprovider.AppUserTokenPump.EXTRA_REQUEST_BUNDLE";

    private Bundle mRequestBundle;
    private AsyncTask mTask;
    private Context mContext;
    private boolean mInvalidateToken;

    AppUserTokenPump(String pumpTag, String parentTag, Bundle bundle) {
        super(pumpTag, parentTag);

        if (bundle != null) {
            mInvalidateToken = bundle.getBoolean(EXTRA_INVALIDATE_TOKEN);
            mRequestBundle = bundle.getBundle(EXTRA_REQUEST_BUNDLE);
        }
    }

    public boolean getInvalidateToken() {
        return mInvalidateToken;
    }

    public void setInvalidateToken(boolean invalidate) {
        mInvalidateToken = invalidate;
    }

    @Override
    public void attachContext(Context context) {
        // Checks for destroy before keeping the context used by the background task.
        ensureNotDestroyed("attachContext");
        mContext = context;
    }

    @Override
    public void detachContext() {
        mContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRequestBundle = null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle(EXTRA_REQUEST_BUNDLE, mRequestBundle);
        bundle.putBoolean(EXTRA_INVALIDATE_TOKEN, mInvalidateToken);
        return bundle;
    }

    @Override
    public void request(Bundle requestBundle) {
        // A running task is cancelled before a new one starts, so at most one fetch is
        // outstanding.
        if (isRequestInProgress()) {
            cancelRequest();
        }

        // Stored so the task callbacks tag their notifications with this request bundle.
        mRequestBundle = requestBundle;
        mTask = new ApplicationUserTokenTask().execute();
    }

    @Override
    public void cancelRequest() {
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }

    private class ApplicationUserTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            notifyOnLoading(true, mRequestBundle);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs on a background thread. Any exception yields null, which is then reported
                // as not logged in.
                Account account = Authenticator.getAccount(mContext);
                String token = AuthTokenProvider.blockingGetAuthTokenForAccount(mContext, account, 1, false);
                // With the flag set, the current token is invalidated and a fresh one is fetched.
                // This serves the group's single retry.
                if (getInvalidateToken()) {
                    AuthTokenProvider.invalidateAuthToken(mContext, token);
                    token = AuthTokenProvider.blockingGetAuthTokenForAccount(mContext, account, 1, false);
                }
                return token;
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String token) {
            // Cleared first so cancelRequest no longer targets a finished task.
            mTask = null;
            if (isDestroyed()) return;

            notifyOnLoading(false, mRequestBundle);
            // Null and empty strings both count as not logged in.
            if (!TextUtils.isEmpty(token)) {
                AppUserTokenData data = new AppUserTokenData();
                data.setUserToken(token);

                Log.i(LOG_TAG, "ApplicationUserTokenTask:onPostExecute: token is not empty");
                notifyOnUpdate(data, mRequestBundle);
            } else {
                Log.w(LOG_TAG, "ApplicationUserTokenTask:onPostExecute: token is empty (raise ERROR_USER_NOT_LOGGED_IN)");
                notifyOnError(new AppUserContentProviderError(AppUserContentProviderError.ERROR_USER_NOT_LOGGED_IN), mRequestBundle);
            }
        }

        @Override
        protected void onCancelled() {
            mTask = null;

            if (!isDestroyed()) {
                Log.i(LOG_TAG, "ApplicationUserTokenTask:onCancelled");
                notifyOnLoading(false, mRequestBundle);
            }
        }
    }
}
