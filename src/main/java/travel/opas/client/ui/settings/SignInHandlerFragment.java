/*
 * Runs sign-in and sign-out as auth-token requests through AuthTokenProvider and passes each
 * outcome to registered ISignInListeners. Results arrive at two static relays, and each fragment
 * instance subscribes its own callbacks to them between onAttach and onDetach. A relay that gets a
 * result while nothing is subscribed holds it and hands it to the next subscriber. A successful
 * sign-in turns off two bookmark sign-in prompts and records the sign-in through AccountHelper.
 * Sign-out always logs the AWS user out, and also invalidates the token when one was obtained.
 */
package travel.opas.client.ui.settings;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.record.AccountHelper;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.util.PreferencesHelper;

public class SignInHandlerFragment extends CanisterFragment implements IMainActivity.ISettings {
    private static final String LOG_TAG = SignInHandlerFragment.class.getSimpleName();
    /**
     * Static, so a request started by one instance reaches whichever instance is attached when the
     * result comes back, for example after the activity is recreated.
     */
    private static SimpleAuthResultListener sSignInListener = new SimpleAuthResultListener(); // SHARED!!
    private static SimpleAuthResultListener sSignOutListener = new SimpleAuthResultListener(); // SHARED!!

    public final static String FRAGMENT_TAG = SignInHandlerFragment.class.getSimpleName();

    /**
     * Receivers of onSignedIn, onSignedOut and onSignInError; duplicates are allowed and each copy
     * is notified.
     */
    private List<ISignInListener> mListeners = new LinkedList<>();
    /**
     * Listeners hear onSignedOut whether the token request succeeds or fails. On failure there is
     * no token to invalidate, and AccountHelper.onSignOut gets false instead of true.
     */
    private IAuthResultListener mAuthResultSignOut = new IAuthResultListener() {
        @Override
        public void onAuthenticated(String token) {
            // A result seen here while detached is dropped, because the relay does not keep a
            // result it has already delivered.
            if (getActivity() == null) {
                return;
            }
            Context appContext = getContext().getApplicationContext();
            AWSUser user = AWSUser.getUser(appContext);
            user.logOut();
            AuthTokenProvider.invalidateAuthToken(getActivity(), token);
            AccountHelper.onSignOut(appContext, true);
            notifySignedOut();
        }

        @Override
        public void onFailed(int errorCode, String message) {
            Context appContext = getContext().getApplicationContext();
            AWSUser user = AWSUser.getUser(appContext);
            user.logOut();
            AccountHelper.onSignOut(appContext, false);
            notifySignedOut();
        }
    };

    /**
     * On failure the error code and message are forwarded unchanged and no account state is
     * touched.
     */
    private IAuthResultListener mAuthResultSignIn = new IAuthResultListener() {
        @Override
        public void onAuthenticated(String token) {
            if (getActivity() == null) {
                return;
            }
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);

            AccountHelper.onSignIn(getActivity(), token);
            notifySignedIn();
        }

        @Override
        public void onFailed(int errorCode, String message) {
            notifySignInError(errorCode, message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListeners and both callbacks across configuration changes,
        // so ISignInListener registrations survive activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // addListener replays any result stored while nothing was attached, so a pending sign-in
        // or sign-out can complete right here, synchronously, through mListeners.
        sSignInListener.addListener(mAuthResultSignIn);
        sSignOutListener.addListener(mAuthResultSignOut);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once removed, later results go to another attached instance if there is one, and are
        // otherwise stored in the relay.
        sSignInListener.removeListener(mAuthResultSignIn);
        sSignOutListener.removeListener(mAuthResultSignOut);
    }

    @Override
    public void addSignInListener(ISignInListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeSignInListener(ISignInListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void addAdFreeNudgeDataListener(ICanisterListener listener) {
    }

    @Override
    public void removeAddFreeNudgeDataListener(ICanisterListener listener) {
    }

    @Override
    public boolean isSignedIn() {
        // Reads the AWS user's state directly, so the answer does not depend on any pending
        // request; it needs an attached context.
        return AWSUser.getUser(getContext().getApplicationContext()).isAuthenticated();
    }

    @Override
    public void performSignIn() {
        // Both requests pass the same feature argument; which outcome runs depends only on which
        // relay the result is given to.
        AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, sSignInListener);
    }

    @Override
    public void performSignOut() {
        AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, sSignOutListener);
    }

    private void notifySignedIn() {
        for (ISignInListener listener : mListeners) {
            listener.onSignedIn();
        }
    }

    private void notifySignedOut() {
        for (ISignInListener listener : mListeners) {
            listener.onSignedOut();
        }
    }

    private void notifySignInError(int errorCode, String err) {
        for (ISignInListener listener : mListeners) {
            listener.onSignInError(errorCode, err);
        }
    }

    // Keeps the last result while no listener is attached and delivers it to the next one added.
    private static class SimpleAuthResultListener implements IAuthResultListener {

        /**
         * Copy-on-write lets callbacks add or remove listeners during delivery without a
         * concurrent modification error.
         */
        private CopyOnWriteArrayList<IAuthResultListener> mListeners = new CopyOnWriteArrayList<>();
        /**
         * There is one pending slot: a non-null mToken or an mErrorCode of zero or more, never
         * both; -1 means no stored failure, so a failure with a negative code is never kept.
         */
        private String mToken;
        private int mErrorCode = -1;
        private String mReason;

        /**
         * Example: onFailed(5, "x") arrives with no listeners and stores 5. The next addListener
         * calls onFailed(5, "x") on the newly added listener only, then resets the code to -1. A
         * stored token is checked first.
         */
        void addListener(IAuthResultListener listener) {
            mListeners.add(listener);
            if (mToken != null) {
                listener.onAuthenticated(mToken);
                mToken = null;
            } else if (mErrorCode >= 0) {
                listener.onFailed(mErrorCode, mReason);
                mErrorCode = -1;
                mReason = null;
            }
        }

        void removeListener(IAuthResultListener listener) {
            mListeners.remove(listener);
        }

        @Override
        public void onAuthenticated(String token) {
            // Clearing first means a newer result replaces an older stored one, so only the latest
            // survives.
            mToken = null;
            mErrorCode = -1;
            mReason = null;
            if (!mListeners.isEmpty()) {
                // Each attached listener receives the same token.
                for (IAuthResultListener listener : mListeners) {
                    listener.onAuthenticated(token);
                }
            } else {
                mToken = token;
            }
        }

        @Override
        public void onFailed(int errorCode, String err) {
            mToken = null;
            mErrorCode = -1;
            mReason = null;
            if (!mListeners.isEmpty()) {
                for (IAuthResultListener listener : mListeners) {
                    listener.onFailed(errorCode, err);
                }
            } else {
                mErrorCode = errorCode;
                mReason = err;
            }
        }
    }
}
