/*
 * Runs the email account operations (sign in, email check, sign-up, verification, password reset
 * request, password change, session fetch and confirmation code resend) on AsyncTasks inside a
 * fragment that is retained across activity re-creation. Each public starter builds one task and
 * passes it to executeTask, which keeps at most one task in mTask. Every task calls the shared
 * CognitoEmailUser in doInBackground, then in onPostExecute reports stop, success, error or a
 * signed-in id token to mEmailSignInActivity. Notifications made while mEmailSignInActivity is
 * null are queued and replayed in onAttach. On state save the running task's tag and inputs go
 * into the bundle, and onStart restarts that task from them.
 */
package travel.opas.client.account.email;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import travel.opas.client.account.email.IEmailSignInActivity.BackgroundTaskTag;

public class EmailSignInBackgroundFragment extends ABaseEmailFragment {

    /**
     * Keys carry the class simple name as a prefix so they do not clash with other entries in the
     * same saved-state bundle.
     */
    private static final String EXTRA_BACKGROUND_TASK_TAG = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_TAG";
    private static final String EXTRA_BACKGROUND_TASK_EMAIL = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_EMAIL";
    private static final String EXTRA_BACKGROUND_TASK_PASSWORD = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_PASSWORD";
    private static final String EXTRA_BACKGROUND_TASK_USER_NAME = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_USER_NAME";
    private static final String EXTRA_BACKGROUND_TASK_VERIFICATION_CODE = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_VERIFICATION_CODE";
    private static final String EXTRA_BACKGROUND_TASK_NEW_PASSWORD = EmailSignInBackgroundFragment.class.getSimpleName()
            + "#EXTRA_BACKGROUND_TASK_NEW_PASSWORD";

    /**
     * Fetched on the first onAttach only and kept by the retained fragment. All tasks go through
     * this one object, so GET_SESSION sets no email and reads back whatever getUserEmail holds.
     */
    private CognitoEmailUser mEmailUser;
    /**
     * The single task in flight. While it is non-null, executeTask ignores new requests; the base
     * onPostExecute clears it unless the fragment is destroyed.
     */
    private AEmailBackgroundTask<?> mTask;
    /**
     * Set in onDestroy. Once true, every onPostExecute skips its notifications and leaves mTask
     * set.
     */
    private boolean mIsDestroyed;

    /**
     * Fragment-level password, separate from the same-named task fields. It is written after a
     * successful sign-up or password change, and GET_SESSION authenticates with it.
     */
    private String mPassword;

    /**
     * Holds deferred notifications in the order they were made, until onAttach drains them.
     */
    private Queue<Runnable> mAttachRunnableQueue = new LinkedBlockingQueue<>();

    /**
     * Bundle from onCreate, kept until onStart uses it to rebuild the interrupted task, then
     * cleared.
     */
    private Bundle mSavedInstance;

    /**
     * The retained instance keeps mTask, mEmailUser, mPassword and the queue alive when the
     * activity is re-created on a configuration change.
     */
    public static EmailSignInBackgroundFragment getInstance() {
        final EmailSignInBackgroundFragment fragment = new EmailSignInBackgroundFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mEmailUser == null) {
            mEmailUser = CognitoEmailUser.getInstance(getContext());
        }

        // Drains after super.onAttach. Each queued runnable calls its notify method again: that
        // method delivers if mEmailSignInActivity is now set, or queues itself once more.
        Runnable r;
        while ((r = mAttachRunnableQueue.poll()) != null) {
            r.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSavedInstance = savedInstanceState;
        mIsDestroyed = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        BackgroundTaskTag taskTag;
        // With no bundle, or a bundle without a stored tag, the result is NONE, so the switch
        // starts nothing.
        if (mSavedInstance != null) {
            taskTag = (BackgroundTaskTag) mSavedInstance.getSerializable(EXTRA_BACKGROUND_TASK_TAG);
        } else {
            taskTag = BackgroundTaskTag.NONE;
        }
        if (taskTag == null) {
            taskTag = BackgroundTaskTag.NONE;
        }

        // Example: sign-in was running when state was saved. The bundle holds SIGN_IN with the
        // email and password, so EmailSignInTask(bundle) reads them back and the sign-in runs
        // again.
        switch (taskTag) {
            case SIGN_IN:
                executeTask(new EmailSignInTask(mSavedInstance));
                break;
            case CHECK_EMAIL:
                executeTask(new EmailCheckTask(mSavedInstance));
                break;
            case REQUEST_NEW_PASSWORD:
                executeTask(new EmailRequestNewPasswordTask(mSavedInstance));
                break;
            case SIGN_UP:
                executeTask(new EmailSignUpTask(mSavedInstance));
                break;
            case CHANGE_PASSWORD:
                executeTask(new EmailChangePasswordTask(mSavedInstance));
                break;
            case VERIFY:
                executeTask(new EmailVerifyUserTask(mSavedInstance));
                break;
            case GET_SESSION:
                // GET_SESSION reads nothing from the bundle. It relies on the fragment's mPassword
                // and the user's stored email.
                executeTask(new EmailGetSessionTask());
                break;
            // NONE, and tags with no case here such as RESEND_CONFIRMATION_CODE, start nothing on
            // restore.
            default:
                break;
        }
        // Cleared so a later onStart, for example on returning from the background, does not start
        // the same task a second time.
        mSavedInstance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // NONE is written when idle so that a restore starts nothing. Otherwise the task adds its
        // own inputs under the keys above, next to its tag.
        BackgroundTaskTag taskTag = BackgroundTaskTag.NONE;
        if (mTask != null) {
            taskTag = mTask.getTag();
            mTask.onSaveInstanceState(outState);
        }
        outState.putSerializable(EXTRA_BACKGROUND_TASK_TAG, taskTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    /**
     * Like every starter below, this does nothing while another task is still running; the request
     * is dropped without a callback.
     */
    public void performSignIn(String email, String password) {
        executeTask(new EmailSignInTask(email, password));
    }

    public void checkEmail(String email) {
        executeTask(new EmailCheckTask(email));
    }

    public void resendConfirmationCode() {
        executeTask(new EmailResendConfirmationCodeTask());
    }

    public void requestNewPassword(String email) {
        executeTask(new EmailRequestNewPasswordTask(email));
    }

    public void performSignUp(String email, String password, String userName) {
        executeTask(new EmailSignUpTask(email, password, userName));
    }

    public void changePassword(String verificationCode, String newPassword) {
        executeTask(new EmailChangePasswordTask(verificationCode, newPassword));
    }

    public void verifyUser(String verificationCode) {
        executeTask(new EmailVerifyUserTask(verificationCode));
    }

    public void getSession() {
        executeTask(new EmailGetSessionTask());
    }

    /**
     * True only when mPassword is neither null nor empty, which means a sign-up or password change
     * has succeeded in this fragment instance.
     */
    public boolean hasPassword() {
        return !TextUtils.isEmpty(mPassword);
    }

    /**
     * One task at a time: a second call while mTask is set returns at once. mTask is cleared only
     * by the base onPostExecute.
     */
    private void executeTask(AEmailBackgroundTask<?> task) {
        if (mTask != null) {
            return;
        }
        mTask = task;
        if (mTask != null) {
            mTask.execute();
        }
    }

    /**
     * If mEmailSignInActivity is null, the tag is captured in a runnable and replayed from
     * onAttach. The two notify methods below follow the same pattern.
     */
    private void notifyEmailBackgroundTaskSuccess(final BackgroundTaskTag tag) {
        if (mEmailSignInActivity != null) {
            mEmailSignInActivity.onBackgroundTaskSuccess(tag);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyEmailBackgroundTaskSuccess(tag);
                }
            });
        }
    }

    private void notifyEmailBackgroundTaskError(final BackgroundTaskTag tag,
                                                final EmailErrorCode errorCode, final Exception exception) {
        if (mEmailSignInActivity != null) {
            mEmailSignInActivity.onBackgroundTaskError(tag, errorCode, exception);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyEmailBackgroundTaskError(tag, errorCode, exception);
                }
            });
        }
    }

    private void notifyEmailUserSignedIn(final String email, final String idToken) {
        if (mEmailSignInActivity != null) {
            mEmailSignInActivity.onUserSignedIn(email, idToken);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyEmailUserSignedIn(email, idToken);
                }
            });
        }
    }

    /**
     * Base for all operations. The tag names the operation in activity callbacks and in saved
     * state. The bundle constructor stores only the tag; each subclass reads its own inputs from
     * the bundle.
     */
    private abstract class AEmailBackgroundTask<T> extends AsyncTask<Void, Void, T> {
        final BackgroundTaskTag mTag;

        AEmailBackgroundTask(BackgroundTaskTag tag) {
            mTag = tag;
        }

        AEmailBackgroundTask(BackgroundTaskTag tag, Bundle savedState) {
            mTag = tag;
        }

        public BackgroundTaskTag getTag() {
            return mTag;
        }

        /**
         * Runs on the main thread before doInBackground. The start callback is not queued, so it
         * is lost if no activity is attached at that moment.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mEmailSignInActivity != null) {
                mEmailSignInActivity.onStartBackgroundTask(mTag);
            }
        }

        /**
         * Subclasses call this first. The stop callback and the clearing of mTask therefore happen
         * before their success or error notification, so the activity can start the next task from
         * inside that callback.
         */
        @Override
        protected void onPostExecute(T result) {
            super.onPostExecute(result);
            if (mEmailSignInActivity != null) {
                mEmailSignInActivity.onStopBackgroundTask(mTag);
            }
            if (!mIsDestroyed) {
                mTask = null;
            }
        }

        /**
         * Saves nothing by default. Tasks without inputs (GET_SESSION, RESEND_CONFIRMATION_CODE)
         * keep this empty body.
         */
        public void onSaveInstanceState(Bundle outState) {

        }
    }

    /**
     * Sign-in. Its mEmail and mPassword shadow the fragment's fields, so a successful sign-in does
     * not update the fragment-level mPassword.
     */
    private class EmailSignInTask extends AEmailBackgroundTask<SimpleAuthenticationHandler> {
        private String mEmail;
        private String mPassword;

        EmailSignInTask(String email, String password) {
            super(BackgroundTaskTag.SIGN_IN);
            mEmail = email;
            mPassword = password;
        }

        EmailSignInTask(Bundle savedState) {
            super(BackgroundTaskTag.SIGN_IN, savedState);
            if (savedState != null) {
                mEmail = savedState.getString(EXTRA_BACKGROUND_TASK_EMAIL);
                mPassword = savedState.getString(EXTRA_BACKGROUND_TASK_PASSWORD);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_EMAIL, mEmail);
                outState.putString(EXTRA_BACKGROUND_TASK_PASSWORD, mPassword);
            }
        }

        /**
         * Sets the email before authenticating, because authentication acts on the shared user.
         * The handler is read in onPostExecute, so the result is whatever it holds once
         * authenticateUser has returned.
         */
        @Override
        protected SimpleAuthenticationHandler doInBackground(Void... params) {
            mEmailUser.setUserEmail(mEmail);
            SimpleAuthenticationHandler authenticationHandler = new SimpleAuthenticationHandler();
            mEmailUser.authenticateUser(mPassword, authenticationHandler);
            return authenticationHandler;
        }

        /**
         * There are three outcomes. A session gives the signed-in callback with the email and the
         * JWT id token. No session but an exception gives the error callback. Neither gives only
         * the stop callback from super.
         */
        @Override
        protected void onPostExecute(SimpleAuthenticationHandler authenticationHandler) {
            super.onPostExecute(authenticationHandler);
            if (!mIsDestroyed) {
                final CognitoUserSession session = authenticationHandler.getCognitoUserSession();
                if (session != null) {
                    notifyEmailUserSignedIn(mEmail, session.getIdToken().getJWTToken());
                } else if (authenticationHandler.getException() != null) {
                    notifyEmailBackgroundTaskError(mTag, authenticationHandler.getErrorCode(),
                            authenticationHandler.getException());
                }
            }
        }

    }

    /**
     * Email check. It carries only the email, and its outcome always reaches the activity through
     * the error callback.
     */
    private class EmailCheckTask extends AEmailBackgroundTask<SimpleAuthenticationHandler> {

        private String mEmail;

        EmailCheckTask(String email) {
            super(BackgroundTaskTag.CHECK_EMAIL);
            mEmail = email;
        }

        EmailCheckTask(Bundle savedState) {
            super(BackgroundTaskTag.CHECK_EMAIL, savedState);
            if (savedState != null) {
                mEmail = savedState.getString(EXTRA_BACKGROUND_TASK_EMAIL);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_EMAIL, mEmail);
            }
        }

        /**
         * Calls authenticateUser with an empty string as the password. The handler's error code
         * and exception are then passed on as they stand.
         */
        @Override
        protected SimpleAuthenticationHandler doInBackground(Void... params) {
            mEmailUser.setUserEmail(mEmail);
            SimpleAuthenticationHandler authenticationHandler = new SimpleAuthenticationHandler();
            mEmailUser.authenticateUser("", authenticationHandler);
            return authenticationHandler;
        }

        /**
         * Notifies the error callback on every completion, even when the handler holds no
         * exception; this task never sends success.
         */
        @Override
        protected void onPostExecute(SimpleAuthenticationHandler authenticationHandler) {
            super.onPostExecute(authenticationHandler);
            if (!mIsDestroyed) {
                notifyEmailBackgroundTaskError(mTag, authenticationHandler.getErrorCode(),
                            authenticationHandler.getException());
            }
        }

    }

    /**
     * Password reset request for an email address. It restores and saves only the email.
     */
    private class EmailRequestNewPasswordTask extends AEmailBackgroundTask<SimpleForgotPasswordHandler> {
        private String mEmail;

        EmailRequestNewPasswordTask(String email) {
            super(BackgroundTaskTag.REQUEST_NEW_PASSWORD);
            mEmail = email;
        }

        EmailRequestNewPasswordTask(Bundle savedState) {
            super(BackgroundTaskTag.REQUEST_NEW_PASSWORD, savedState);
            if (savedState != null) {
                mEmail = savedState.getString(EXTRA_BACKGROUND_TASK_EMAIL);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_EMAIL, mEmail);
            }
        }

        @Override
        protected SimpleForgotPasswordHandler doInBackground(Void... params) {
            final SimpleForgotPasswordHandler handler = new SimpleForgotPasswordHandler();
            mEmailUser.requestNewPassword(mEmail, handler);
            return handler;
        }

        /**
         * A continuation from the handler counts as success. Without one, an exception gives an
         * error; with neither, only the stop callback is sent.
         */
        @Override
        protected void onPostExecute(SimpleForgotPasswordHandler handler) {
            super.onPostExecute(handler);
            if (!mIsDestroyed) {
                if (handler.getContinuation() != null) {
                    notifyEmailBackgroundTaskSuccess(mTag);
                } else if (handler.getException() != null) {
                    notifyEmailBackgroundTaskError(mTag, handler.getErrorCode(), handler.getException());
                }
            }
        }
    }

    /**
     * Sign-up. The inputs saved across state restore include the password, so the task can rerun
     * from the bundle.
     */
    private class EmailSignUpTask extends
            AEmailBackgroundTask<SimpleSignUpHandler> {
        private String mEmail;
        private String mPassword;
        private String mUserName;


        EmailSignUpTask(String email, String password, String userName) {
            super(BackgroundTaskTag.SIGN_UP);
            mEmail = email;
            mPassword = password;
            mUserName = userName;
        }

        EmailSignUpTask(Bundle savedState) {
            super(BackgroundTaskTag.SIGN_UP, savedState);
            if (savedState != null) {
                mEmail = savedState.getString(EXTRA_BACKGROUND_TASK_EMAIL);
                mPassword = savedState.getString(EXTRA_BACKGROUND_TASK_PASSWORD);
                mUserName = savedState.getString(EXTRA_BACKGROUND_TASK_USER_NAME);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_EMAIL, mEmail);
                outState.putString(EXTRA_BACKGROUND_TASK_PASSWORD, mPassword);
                outState.putString(EXTRA_BACKGROUND_TASK_USER_NAME, mUserName);
            }
        }

        /**
         * Passes email, password and user name to createUser. The handler's exception, if any,
         * decides the result.
         */
        @Override
        protected SimpleSignUpHandler doInBackground(Void... params) {
            final SimpleSignUpHandler handler = new SimpleSignUpHandler();
            mEmailUser.createUser(mEmail, mPassword, mUserName, handler);
            return handler;
        }

        /**
         * Success means no exception. The password is then copied to the fragment's field, named
         * explicitly because this task's mPassword shadows it, so that a later GET_SESSION can
         * authenticate.
         */
        @Override
        protected void onPostExecute(SimpleSignUpHandler handler) {
            super.onPostExecute(handler);
            if (!mIsDestroyed) {
                if (handler.getException() != null) {
                    notifyEmailBackgroundTaskError(mTag, handler.getErrorCode(), handler.getException());
                } else {
                    EmailSignInBackgroundFragment.this.mPassword = mPassword;
                    notifyEmailBackgroundTaskSuccess(mTag);
                }
            }
        }
    }

    /**
     * Password change using a verification code. It has no mPassword of its own, so mPassword in
     * onPostExecute refers to the fragment's field.
     */
    private class EmailChangePasswordTask extends AEmailBackgroundTask<SimpleForgotPasswordHandler> {

        private String mVerificationCode;
        private String mNewPassword;

        EmailChangePasswordTask(String verificationCode, String newPassword) {
            super(BackgroundTaskTag.CHANGE_PASSWORD);
            mVerificationCode = verificationCode;
            mNewPassword = newPassword;
        }

        EmailChangePasswordTask(Bundle savedState) {
            super(BackgroundTaskTag.CHANGE_PASSWORD, savedState);
            if (savedState != null) {
                mVerificationCode = savedState.getString(EXTRA_BACKGROUND_TASK_VERIFICATION_CODE);
                mNewPassword = savedState.getString(EXTRA_BACKGROUND_TASK_NEW_PASSWORD);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_VERIFICATION_CODE, mVerificationCode);
                outState.putString(EXTRA_BACKGROUND_TASK_NEW_PASSWORD, mNewPassword);
            }
        }

        @Override
        protected SimpleForgotPasswordHandler doInBackground(Void... params) {
            SimpleForgotPasswordHandler handler = new SimpleForgotPasswordHandler();
            mEmailUser.changePassword(mVerificationCode, mNewPassword, handler);
            return handler;
        }

        /**
         * Decided by isSuccess. On success the new password replaces the stored one, so a later
         * GET_SESSION authenticates with it. Any other result goes to the error callback, even
         * without an exception.
         */
        @Override
        protected void onPostExecute(SimpleForgotPasswordHandler handler) {
            super.onPostExecute(handler);
            if (!mIsDestroyed) {
                if (handler.isSuccess()) {
                    mPassword = mNewPassword;
                    notifyEmailBackgroundTaskSuccess(mTag);
                } else {
                    notifyEmailBackgroundTaskError(mTag, handler.getErrorCode(), handler.getException());
                }
            }
        }
    }

    /**
     * Account confirmation with a verification code. It restores and saves only the code.
     */
    private class EmailVerifyUserTask extends AEmailBackgroundTask<SimpleGenericHandler> {

        private String mVerificationCode;

        EmailVerifyUserTask(String verificationCode) {
            super(BackgroundTaskTag.VERIFY);
            mVerificationCode = verificationCode;
        }

        EmailVerifyUserTask(Bundle savedState) {
            super(BackgroundTaskTag.VERIFY, savedState);
            if (savedState != null) {
                mVerificationCode = savedState.getString(EXTRA_BACKGROUND_TASK_VERIFICATION_CODE);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                outState.putString(EXTRA_BACKGROUND_TASK_VERIFICATION_CODE, mVerificationCode);
            }
        }

        @Override
        protected SimpleGenericHandler doInBackground(Void... params) {
            SimpleGenericHandler handler = new SimpleGenericHandler();
            mEmailUser.confirmUser(mVerificationCode, handler);
            return handler;
        }

        /**
         * Success comes from isSuccess. A failure that holds no exception sends only the stop
         * callback.
         */
        @Override
        protected void onPostExecute(SimpleGenericHandler handler) {
            super.onPostExecute(handler);
            if (!mIsDestroyed) {
                if (handler.isSuccess()) {
                    notifyEmailBackgroundTaskSuccess(mTag);
                } else if (handler.getException() != null) {
                    notifyEmailBackgroundTaskError(mTag, handler.getErrorCode(), handler.getException());
                }
            }
        }
    }

    /**
     * Fetches a session for the current user with the fragment-level mPassword set by sign-up or
     * password change. It has no inputs to save.
     */
    private class EmailGetSessionTask extends AEmailBackgroundTask<SimpleAuthenticationHandler> {

        EmailGetSessionTask() {
            super(BackgroundTaskTag.GET_SESSION);
        }

        @Override
        protected SimpleAuthenticationHandler doInBackground(Void... params) {
            final SimpleAuthenticationHandler authenticationHandler = new SimpleAuthenticationHandler();
            mEmailUser.authenticateUser(mPassword, authenticationHandler);
            return authenticationHandler;
        }

        /**
         * Unlike sign-in, any missing session goes to the error callback, even when the handler
         * holds no exception. The email passed to the signed-in callback comes from the shared
         * user, not from this task.
         */
        @Override
        protected void onPostExecute(SimpleAuthenticationHandler authenticationHandler) {
            super.onPostExecute(authenticationHandler);
            if (!mIsDestroyed) {
                final CognitoUserSession session = authenticationHandler.getCognitoUserSession();
                if (session != null) {
                    notifyEmailUserSignedIn(mEmailUser.getUserEmail(), session.getIdToken().getJWTToken());
                } else {
                    notifyEmailBackgroundTaskError(mTag, authenticationHandler.getErrorCode(), authenticationHandler.getException());
                }
            }
        }
    }

    /**
     * Resends the confirmation code for the current user. It saves nothing, and onStart has no
     * case for its tag, so it is not restarted after a restore.
     */
    private class EmailResendConfirmationCodeTask extends AEmailBackgroundTask<SimpleVerificationHandler> {
        EmailResendConfirmationCodeTask() {
            super(BackgroundTaskTag.RESEND_CONFIRMATION_CODE);
        }

        @Override
        protected SimpleVerificationHandler doInBackground(Void... params) {
            final SimpleVerificationHandler verificationHandler = new SimpleVerificationHandler();
            mEmailUser.resendConfirmationCode(verificationHandler);
            return verificationHandler;
        }

        /**
         * Success is judged only by whether the handler reports a delivery medium. Otherwise the
         * handler's error code and exception are sent, even if both are null.
         */
        @Override
        protected void onPostExecute(SimpleVerificationHandler verificationHandler) {
            super.onPostExecute(verificationHandler);
            if (!mIsDestroyed) {
                if (verificationHandler.getVerificationCodeDeliveryMedium() != null) {
                    notifyEmailBackgroundTaskSuccess(mTag);
                } else {
                    notifyEmailBackgroundTaskError(mTag, verificationHandler.getErrorCode(), verificationHandler.getException());
                }
            }
        }
    }

}
