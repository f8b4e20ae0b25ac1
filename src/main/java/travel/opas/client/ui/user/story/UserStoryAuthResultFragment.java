/*
 * Runs a sign-in flow from a retained fragment and passes the outcome to the registered
 * ISignInListener callbacks. performSignIn either shows a confirmation dialog, whose OK comes back
 * through onActivityResult as performSignIn(false), or asks AuthTokenProvider for a token with the
 * shared static SimpleAuthResultListener as the callback. That static listener forwards results to
 * this fragment's mAuthResultSignIn only while the fragment is attached, being registered in
 * onAttach and removed in onDetach. Otherwise it holds the latest result and replays it on the
 * next attach. On success, both sign-in dialog preferences are turned off and AccountHelper
 * receives the token before listeners are notified.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.record.AccountHelper;
import travel.opas.client.ui.base.dialog.ConfirmationDialogFragment;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryAuthResultFragment extends CanisterFragment {
    private static final String LOG_TAG = UserStoryAuthResultFragment.class.getSimpleName();

    public static UserStoryAuthResultFragment getInstance() {
        return new UserStoryAuthResultFragment();
    }

    private List<ISignInListener> mListeners = new LinkedList<>();
    /**
     * With no activity this returns before touching preferences or notifying listeners, and the
     * static listener has already cleared its buffer, so that sign-in result is lost.
     */
    private IAuthResultListener mAuthResultSignIn = new IAuthResultListener() {
        @Override
        public void onAuthenticated(final String token) {
            if (getActivity() == null) return;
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

    /**
     * Static so it outlives any one fragment and activity. AuthTokenProvider calls this object
     * rather than the fragment, so a result that arrives between onDetach and onAttach is buffered
     * instead of reaching a detached fragment.
     */
    private static SimpleAuthResultListener sSignInListener = new SimpleAuthResultListener();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sSignInListener.addListener(mAuthResultSignIn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListeners across activity recreation. onDetach and
        // onAttach still run, and the static listener buffers results in the gap between them.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the target set on the confirmation dialog in performSignIn, so an
        // OK there starts the token request without asking again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            performSignIn(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sSignInListener.removeListener(mAuthResultSignIn);
    }

    public void addSignInListener(ISignInListener listener) {
        mListeners.add(listener);
    }

    public void removeSignInListener(ISignInListener listener) {
        mListeners.remove(listener);
    }

    public void performSignIn(boolean isNeedShowConfirmation) {
        if (isNeedShowConfirmation) {
            ConfirmationDialogFragment fragment = ConfirmationDialogFragment.getInstance(
                    R.string.dialog_sign_in_confirmation_title,
                    R.string.dialog_sign_in_confirmation_description,
                    R.string.dialog_sign_in_confirmation_ok,
                    R.string.cancel);
            fragment.setTargetFragment(this, 1);
            fragment.show(getFragmentManager(), "confirmation_dialog");
        } else {
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, sSignInListener);
        }
    }

    private void notifySignedIn() {
        for (ISignInListener listener : mListeners) {
            listener.onSignedIn();
        }
    }

    private void notifySignInError(int errorCode, String message) {
        for (ISignInListener listener : mListeners) {
            listener.onSignInError(errorCode, message);
        }
    }

    // Keeps the last auth result until a listener is attached to receive it.
    private static class SimpleAuthResultListener implements IAuthResultListener {
        private CopyOnWriteArrayList<IAuthResultListener> mListeners = new CopyOnWriteArrayList<>();
        /**
         * -1 means no stored error, and addListener replays only codes of zero or more.
         */
        private int mErrorCode = -1;
        private String mReason;
        private String mToken;

        /**
         * Replays at most one stored result, and only to the listener being added, then clears it.
         * A token is checked before an error, but each new result clears both, so only one is ever
         * held. Example: onFailed(3, "x") with no listeners stores 3 and "x"; the next addListener
         * gets onFailed(3, "x") and the code returns to -1.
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
            // Clearing first discards any older buffered result, so only the newest one can be
            // replayed.
            mToken = null;
            mErrorCode = -1;
            mReason = null;
            if (!mListeners.isEmpty()) {
                for (IAuthResultListener listener : mListeners) {
                    listener.onAuthenticated(token);
                }
            } else {
                mToken = token;
            }
        }

        @Override
        public void onFailed(int errorCode, String reason) {
            mToken = null;
            mErrorCode = -1;
            mReason = null;
            if (!mListeners.isEmpty()) {
                for (IAuthResultListener listener : mListeners) {
                    listener.onFailed(errorCode, reason);
                }
            } else {
                mErrorCode = errorCode;
                mReason = reason;
            }
        }
    }
}
