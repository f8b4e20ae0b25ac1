/*
 * Runs email sign-in inside a retained fragment with no UI. signInEmail logs out and launches the
 * email sign-in activity. On success two AsyncTasks are chained: a profile fetch that copies the
 * user pool attributes into mUserAttributes, then token retrieval, which reports sign-in info and
 * syncs those attributes. mIsBusy blocks a second flow until the chain ends in success, failure or
 * cancel. Each callback to the host goes through a notify method that queues itself while no
 * activity is attached and is replayed in onAttach. The busy flag, current step tag and attributes
 * are saved to instance state so onCreate can restart an interrupted step.
 */
package travel.opas.client.account.aws.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.framework.model.izi_private.json.JsonUserSignInInfo;

import travel.opas.client.account.EmailSignInActivity;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.account.email.CognitoEmailUser;
import travel.opas.client.account.email.EmailErrorCode;
import travel.opas.client.account.email.SimpleGetDetailsHandler;
import travel.opas.client.userstory.UserStoryRequestHelper;
import travel.opas.client.util.Log;

/**
 * Invisible retained worker fragment that performs the AWS sign-in steps in background
 * and reports the results to the attached {@link IAWSAuthenticatorActivity}.
 */
public class AWSAuthenticatorBackgroundFragment extends Fragment {
    private final static String LOG_TAG = AWSAuthenticatorBackgroundFragment.class.getSimpleName();
    /**
     * Bundle keys for the three values written in onSaveInstanceState and read back in onCreate.
     */
    private final static String EXTRA_BUSY_FLAG = AWSAuthenticatorBackgroundFragment.class.getSimpleName() + "#EXTRA_BUSY_FLAG";
    private final static String EXTRA_BACKGROUND_TASK_TAG = AWSAuthenticatorBackgroundFragment.class.getSimpleName() + "#EXTRA_BACKGROUND_TASK_TAG";
    private final static String EXTRA_USER_ATTRIBUTES = AWSAuthenticatorBackgroundFragment.class.getSimpleName() + "#EXTRA_USER_ATTRIBUTES";

    /**
     * Request code that lets onActivityResult recognize the email sign-in activity's result.
     */
    private static final int REQUEST_SIGN_IN_EMAIL_USER = 1827;

    private IAWSAuthenticatorActivity mAWSActivity;
    /**
     * Holds host notifications raised while no activity is attached; onAttach drains it in
     * insertion order.
     */
    private Queue<Runnable> mAttachRunnablesQueue = new LinkedBlockingQueue<>();
    /**
     * Keys carry a provider prefix, such as "aws.email", which getUserEmail looks up later.
     */
    private HashMap<String, String> mUserAttributes;
    /**
     * Names the step in flight so it can be restarted after recreation; it returns to NONE when a
     * step completes.
     */
    private BackgroundTaskTag mBackgroundTaskTag = BackgroundTaskTag.NONE;

    private AWSUser mAWSUser;

    private boolean mIsBusy;
    /**
     * Set once the fragment is destroyed; the subclasses' onPostExecute checks it and then skip
     * their state changes and follow-up steps.
     */
    private boolean mIsDestroyed;

    public static AWSAuthenticatorBackgroundFragment getInstance() {
        AWSAuthenticatorBackgroundFragment instance = new AWSAuthenticatorBackgroundFragment();
        // Retention keeps this instance, with its fields and running tasks, across host activity
        // recreation.
        instance.setRetainInstance(true); // fragment will be retained without the entire activity
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsDestroyed = false;
        // Without saved state the defaults are: not busy, no step, and an empty attribute map.
        mIsBusy = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_BUSY_FLAG) : false;
        mBackgroundTaskTag = savedInstanceState != null ? (BackgroundTaskTag) savedInstanceState.getSerializable(EXTRA_BACKGROUND_TASK_TAG) : BackgroundTaskTag.NONE;
        mUserAttributes = (HashMap) (savedInstanceState != null ? savedInstanceState.getSerializable(EXTRA_USER_ATTRIBUTES) : new HashMap<>());
        // A bundle may lack the key, so a null map is replaced to keep later clear and put calls
        // valid.
        if (mUserAttributes == null) {
            mUserAttributes = new HashMap<>();
        }

        if (mBackgroundTaskTag == null) {
            mBackgroundTaskTag = BackgroundTaskTag.NONE;
        }

        // we restore our retained task if it is needed
        switch (mBackgroundTaskTag) {
            case RETRIEVE_AWS_TOKEN:
                retrieveToken();
                break;

            case RETRIEVE_EMAIL_PROFILE:
                retrieveEmailProfile();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement IAWSAuthenticatorActivity, otherwise this cast throws
        // ClassCastException.
        mAWSActivity = (IAWSAuthenticatorActivity) context;

        if (mAWSUser == null) {
            mAWSUser = AWSUser.getUser(context.getApplicationContext());
        }

        Runnable runnable;
        // Each queued runnable calls its notify method again, which now finds the attached
        // activity and delivers the notification directly.
        while((runnable = mAttachRunnablesQueue.poll()) != null) {
            // run all queued tasks
            runnable.run();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With no host attached, later notifications are queued instead of delivered.
        mAWSActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsDestroyed = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_BUSY_FLAG, mIsBusy);
        outState.putSerializable(EXTRA_BACKGROUND_TASK_TAG, mBackgroundTaskTag);
        outState.putSerializable(EXTRA_USER_ATTRIBUTES, mUserAttributes);
    }

    /**
     * Ignored while a flow is running. The existing logins are cleared first, so after sign-in
     * only the new email login is in the map.
     */
    public void signInEmail(final String email) {
        if (!mIsBusy) {
            mAWSUser.logOut();
            startActivityForResult(EmailSignInActivity.getLaunchIntent(
                    getActivity(),
                    email
            ), REQUEST_SIGN_IN_EMAIL_USER);
            mIsBusy = true;
        }
    }

    public boolean isIsBusy() {
        return mIsBusy;
    }

    public String getUnverifiedEmail() {
        return mAWSUser.getUnverifiedEmail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result leaves mIsBusy set because the profile and token steps still follow;
        // error and cancel results end the flow here.
        if (requestCode == REQUEST_SIGN_IN_EMAIL_USER) {
            if (resultCode == Activity.RESULT_OK) {
                onEmailSignIn();
            } else {
                if (data != null && data.hasExtra("email_error")) {
                    EmailErrorCode errorCode = (EmailErrorCode) data.getSerializableExtra("email_error");
                    String errorMessage = data.getStringExtra("email_error_message");
                    notifyEmailSignInError(errorCode, errorMessage);
                } else {
                    // A missing result intent counts as not deferring verification, so the stored
                    // unverified email is cleared.
                    boolean verifyLater = data != null && data.getBooleanExtra("verify_later", false);
                    if (verifyLater) {
                        // The stored address is later returned by getUnverifiedEmail, so the host
                        // can offer verification again.
                        mAWSUser.setUnverifiedEmail(data.getStringExtra("extra_email"));
                    } else {
                        mAWSUser.setUnverifiedEmail(null);
                    }
                    // no error and cancel operation?
                    notifyEmailSignInCancel(verifyLater);
                }

                mIsBusy = false;
            }
        }
    }

    /**
     * Public entry point; onActivityResult calls it as well once the sign-in activity reports
     * success.
     */
    public void onEmailSignIn() {
        retrieveEmailProfile();
    }

    private void retrieveToken() {
        // The tag is set before execute so a state save during the task records the running step.
        mBackgroundTaskTag = BackgroundTaskTag.RETRIEVE_AWS_TOKEN;
        (new RetrieveNewTokenTask()).execute();
    }

    private void retrieveEmailProfile() {
        mBackgroundTaskTag = BackgroundTaskTag.RETRIEVE_EMAIL_PROFILE;
        (new GetEmailUserProfile()).execute();
    }

    /**
     * Clears the busy flag and logs out so a partial sign-in leaves no logins behind before the
     * host is told it failed.
     */
    private void onAWSSignInFailed() {
        mIsBusy = false;
        mAWSUser.logOut();
        // failed to sign in
        notifyAWSSignInFailure();
    }

    /**
     * Every notify method follows the same pattern: deliver now, or queue a retry of itself for
     * onAttach.
     */
    private void notifyStartBackgroundTask() {
        if (mAWSActivity != null) {
            mAWSActivity.onStartBackgroundTask();
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyStartBackgroundTask();
                }
            });
        }
    }

    private void notifyStopBackgroundTask() {
        if (mAWSActivity != null) {
            mAWSActivity.onStopBackgroundTask();
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyStopBackgroundTask();
                }
            });
        }
    }

    private void notifyAWSSignIn(final String token) {
        if (mAWSActivity != null) {
            mAWSActivity.onAWSSignIn(token);
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyAWSSignIn(token);
                }
            });
        }
    }

    private void notifyAWSSignInFailure() {
        if (mAWSActivity != null) {
            mAWSActivity.onAWSSignInFailure();
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyAWSSignInFailure();
                }
            });
        }
    }

    private void notifyEmailSignInCancel(boolean verifyLater) {
        if (mAWSActivity != null) {
            mAWSActivity.onEmailSignInCancel(verifyLater);
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(() -> notifyEmailSignInCancel(verifyLater));
        }
    }

    private void notifyEmailSignInError(EmailErrorCode errorCode, String errorMessage) {
        if (mAWSActivity != null) {
            mAWSActivity.onEmailSignInError(errorCode, errorMessage);
        } else {
            // caller activity is not yet available
            mAttachRunnablesQueue.add(() -> notifyEmailSignInError(errorCode, errorMessage));
        }
    }

    private class GetEmailUserProfile extends AWSAsyncTask<SimpleGetDetailsHandler> {

        @Override
        protected SimpleGetDetailsHandler doInBackground(Void... params) {
            SimpleGetDetailsHandler handler = new SimpleGetDetailsHandler();
            // getDeatails fills the handler on this background thread, and the handler is read
            // once the call returns.
            CognitoEmailUser.getInstance(getActivity()).getDeatails(handler);
            return handler;
        }

        @Override
        protected void onPostExecute(SimpleGetDetailsHandler handler) {
            super.onPostExecute(handler);

            if (!mIsDestroyed) {
                mBackgroundTaskTag = BackgroundTaskTag.NONE;
                mUserAttributes.clear();
                if (handler.getDetails() != null) {
                    Map<String, String> attributes = handler.getDetails().getAttributes().getAttributes();
                    mAWSUser.setUserName(attributes.get("name"));

                    for (String key : attributes.keySet()) {
                        mUserAttributes.put("aws." + key, attributes.get(key));
                    }

                    // The token step starts only after a profile has been read, so mUserAttributes
                    // is filled by then.
                    retrieveToken();
                } else {
                    Log.e(LOG_TAG, "unable to retrieve email user profile", handler.getException());
                    onAWSSignInFailed();
                }
            }
        }
    }

    private class RetrieveNewTokenTask extends AWSAsyncTask<String> {

        @Override
        protected String doInBackground(final Void... params) {
            // Any exception is only logged. If getToken succeeded but reporting failed with an
            // exception, the token obtained is still returned.
            String token = null;
            try {
                token = mAWSUser.getToken();

                notifyUserSignInInfo(token, getUserEmail(), mAWSUser.getLoginKey());
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }
            return token;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // since it is retaining fragment outside the particular activity so check if fragment is destroyed
            if (!mIsDestroyed) {
                mBackgroundTaskTag = BackgroundTaskTag.NONE;
                // On success the pending verification email is dropped and the collected
                // attributes are pushed to the Cognito dataset before the host is notified.
                if (result != null) {
                    // we have a token
                    mAWSUser.setUnverifiedEmail(null);
                    mAWSUser.syncUserAttributes(mUserAttributes);
                    Log.d(LOG_TAG, "User (%s) has successfully signed in", mAWSUser.getId());
                    notifyAWSSignIn(result);
                } else {
                    onAWSSignInFailed();
                }

                // Reached on both branches; onAWSSignInFailed has already cleared the flag on the
                // failure path.
                mIsBusy = false;
            }
        }

        /**
         * Maps the active login to its prefixed attribute key, so email logins read aws.email as
         * filled by the profile step; returns null when the key or value is absent.
         */
        @Nullable
        private String getUserEmail() {
            String userEmailKey = null;
            if(mAWSUser.isAuthenticatedByEmail()) {
                userEmailKey = "aws.email";
            } else if (mAWSUser.isAuthenticatedByFacebook()) {
                userEmailKey = "fb.email";
            } else if (mAWSUser.isAuthenticatedByTwitter()) {
                userEmailKey = "tw.email";
            }

            String userEmail = null;

            if (!TextUtils.isEmpty(userEmailKey) && mUserAttributes != null && mUserAttributes.containsKey(userEmailKey)) {
                userEmail = mUserAttributes.get(userEmailKey);
            }
            return userEmail;
        }

        /**
         * Sends one sign-in record, wrapped in a JSON array, authorized with the fresh token; a
         * failed response is only logged and does not affect sign-in.
         */
        private void notifyUserSignInInfo(final String token, final String userEmail, final String loginKey) {
            final JsonArray dataArray = new JsonArray();
            JsonUserSignInInfo signInInfoData = JsonUserSignInInfo.createUserSignInInfo(userEmail, loginKey);
            dataArray.add(signInInfoData.getData(JsonElement.class));
            if (!UserStoryRequestHelper.sendUserSignInInfo(getContext(), dataArray.toString(), token).isOk()) {
                Log.w(LOG_TAG, "Send user sign-in info failed");
            }
        }
    }

    /**
     * These hooks run on the main thread and pair a start notification with a stop notification
     * for each step. The stop is sent even after destruction, because it runs before the
     * subclasses check mIsDestroyed.
     */
    private abstract class AWSAsyncTask<T> extends AsyncTask<Void, Void, T> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyStartBackgroundTask();
        }

        @Override
        protected void onPostExecute(T result) {
            super.onPostExecute(result);
            notifyStopBackgroundTask();
        }
    }

    /**
     * Stored through putSerializable, so its constants are read back from saved state by name.
     */
    private enum BackgroundTaskTag {
        NONE,
        RETRIEVE_TWITTER_PROFILE,
        RETRIEVE_FACEBOOK_PROFILE,
        RETRIEVE_EMAIL_PROFILE,
        RETRIEVE_AWS_TOKEN
    }
}
