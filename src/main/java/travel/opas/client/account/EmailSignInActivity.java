/*
 * Drives an email sign-in flow. A tagged background fragment runs the account tasks: check email,
 * sign in, sign up, verify and password reset. Their callbacks arrive through the
 * IEmailSignInActivity methods here, where MainFeature swaps the single visible screen according
 * to the outcome. Each task callback is first offered to the loaded screen fragment, and only if
 * it declines does the activity apply its default, such as a wait dialog or an error dialog. Work
 * that touches fragments while the activity is stopped or has saved its state is queued and
 * replayed in onStart. The flow ends with finish() and a result: OK after sign-in, CANCELED with
 * extras otherwise.
 */
package travel.opas.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.AmazonServiceException;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.account.aws.signin.AWSErrorDialogFragment;
import travel.opas.client.account.email.EmailChangePasswordFragment;
import travel.opas.client.account.email.EmailConfirmationFragment;
import travel.opas.client.account.email.EmailErrorCode;
import travel.opas.client.account.email.EmailProgressFragment;
import travel.opas.client.account.email.EmailSignInBackgroundFragment;
import travel.opas.client.account.email.EmailSignInFragment;
import travel.opas.client.account.email.EmailSignUpFragment;
import travel.opas.client.account.email.IEmailSignInActivity;
import travel.opas.client.statistic.fabric.CrashlyticsNonFatals;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.dialog.WaitProgressDialogFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.uservoice.UserVoiceHelper;

public class EmailSignInActivity extends ABaseUiFeatureFragmentActivity implements IEmailSignInActivity {

    // Actions postponed until the activity is started again
    private Queue<Runnable> mStartRunnableQueue = new LinkedBlockingQueue<>();
    /**
     * True from onStart or onResume until onStop or onSaveInstanceState. Once state is saved,
     * fragment commits and DialogFragment.show throw IllegalStateException, so while this is
     * false, callbacks and screen changes are queued instead of run.
     */
    private boolean mIsReachable = false;
    /**
     * Address taken from the launch intent and set only in onCreate. It is used for the initial
     * status check and as the account for password reset requests.
     */
    private String mEmail;

    /**
     * Builds the intent that starts this activity for the given address; onCreate reads it back
     * under the same extra key.
     */
    public static Intent getLaunchIntent(Context context, String email) {
        Intent launchIntent = new Intent(context, EmailSignInActivity.class);
        launchIntent.putExtra("extra_email", email);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so mEmail is already set if feature setup started from there
        // reads it, as MainFeature.onUiFeatureCreate does through checkEmailStatus.
        mEmail = getIntent().getStringExtra("extra_email");
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_orientation_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged background fragment, so it is
        // added only when absent. Every task-forwarding method below looks it up by this same tag
        // and does nothing if it is missing.
        if (fm.findFragmentByTag("email_sign_in_background_fragment") == null) {
            fm.beginTransaction().add(EmailSignInBackgroundFragment.getInstance(), "email_sign_in_background_fragment").commit();
        }
    }


    @Override
    protected void onStart() {
        // Set before super.onStart and before draining the queue, so replayed calls see the
        // activity as reachable and run instead of queuing themselves again.
        mIsReachable = true;
        super.onStart();
        Runnable runnable;
        // Replays deferred calls in the order they were queued; poll removes each one, so it runs
        // once.
        while ((runnable = mStartRunnableQueue.poll()) != null) {
            runnable.run();
        }
    }

    @Override
    protected void onResume() {
        mIsReachable = true;
        super.onResume();
    }

    @Override
    protected void onStop() {
        mIsReachable = false;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved here, so fragment commits would now throw; clearing the flag defers later
        // callbacks until the next onStart.
        mIsReachable = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> features) {
        // Only one feature is registered, and every findFeature(MainFeature.FEATURE_ID) call in
        // this class relies on it.
        features.add(new MainFeature());
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> features) {
        return new UiFeatureManager(this, features, R.layout.activity_outdoor_quest, R.id.activity_fragment_container);
    }

    @Override
    protected void onUiFeatureManagerCreated(UiFeatureManager featureManager) {
        super.onUiFeatureManagerCreated(featureManager);
        featureManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
            @Override
            public boolean isActionBarDisplayed() {
                return false;
            }
        });
    }

    @Override
    public void onStartBackgroundTask(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
        // The loaded screen may handle the start itself. Otherwise a shared wait dialog is shown,
        // except for CHECK_EMAIL, which is issued while MainFeature still shows its initial
        // progress screen.
        if (mIsReachable) {
            if (!((MainFeature) findFeature(MainFeature.FEATURE_ID)).onStartBackgroundTask(backgroundTaskTag)) {
                if (backgroundTaskTag != IEmailSignInActivity.BackgroundTaskTag.CHECK_EMAIL) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment f;
                    // Looking up the tag first keeps a second start from stacking another dialog;
                    // onStopBackgroundTask dismisses the dialog under the same tag.
                    if ((f = fm.findFragmentByTag("wait_progress_dialog_fragment")) == null) {
                        f = WaitProgressDialogFragment.getInstance();
                        WaitProgressDialogFragment newFragment = (WaitProgressDialogFragment) f;
                        newFragment.show(fm, "wait_progress_dialog_fragment");
                    }
                }

            }
        } else {
            // Not reachable: the call is queued with its tag and replayed unchanged from onStart.
            mStartRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    onStartBackgroundTask(backgroundTaskTag);
                }
            });
        }
    }

    @Override
    public void onStopBackgroundTask(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
        if (mIsReachable) {
            // Mirror of onStartBackgroundTask: if the screen does not consume the stop, the wait
            // dialog is dismissed when present.
            if (!((MainFeature) findFeature(MainFeature.FEATURE_ID)).onStopBackgroundTask(backgroundTaskTag)) {
                if (backgroundTaskTag != IEmailSignInActivity.BackgroundTaskTag.CHECK_EMAIL) {
                    FragmentManager fm = getSupportFragmentManager();
                    DialogFragment df;
                    if ((df = (DialogFragment) fm.findFragmentByTag("wait_progress_dialog_fragment")) != null) {
                        df.dismiss();
                    }
                }
            }
        } else {
            mStartRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    onStopBackgroundTask(backgroundTaskTag);
                }
            });
        }
    }

    @Override
    public void signInUser(final String email, final String password) {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.performSignIn(email, password);
        }
    }

    @Override
    public void onUserSignedIn(String email, String idToken) {
        // Ends the flow with RESULT_OK and no result data; the email and token arguments are not
        // passed back to the caller.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackgroundTaskError(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag,
                                      final EmailErrorCode errorCode,
                                      final Exception e) {
        if (mIsReachable) {
            // Errors from the email check are not reported as failures. They signal the account
            // state and choose the next screen in onReceiveEmailStatus.
            if (backgroundTaskTag == IEmailSignInActivity.BackgroundTaskTag.CHECK_EMAIL) {
                onReceiveEmailStatus(errorCode, e);
            } else {

                MainFeature mainFeature = (MainFeature) findFeature(MainFeature.FEATURE_ID);
                if (!mainFeature.onBackgroundTaskError(backgroundTaskTag, errorCode, e)) {

                    // A failed sign-in returns to the sign-in form before the error dialog is
                    // shown over it.
                    if (backgroundTaskTag == IEmailSignInActivity.BackgroundTaskTag.SIGN_IN) {
                        mainFeature.showSignInScreen();
                    }

                    final String errorMessage = getErrorMessage(errorCode, e);
                    // MainFeature.doPositiveClick handles this dialog's positive button under the
                    // same tag and starts the contact flow through UserVoiceHelper.
                    AWSErrorDialogFragment.getInstance(errorMessage).show(getSupportFragmentManager(), "aws_error_dialog_fragment");

                    // Only unrecognised errors are logged as non-fatals; the mapped codes are
                    // expected outcomes with their own messages.
                    if (errorCode == EmailErrorCode.ERROR_UNKNOWN) {
                        CrashlyticsNonFatals.logAWSException(e);
                    }
                }
            }
        } else {
            mStartRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    onBackgroundTaskError(backgroundTaskTag, errorCode, e);
                }
            });
        }
    }

    @Override
    public void onBackgroundTaskSuccess(IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
        // Unlike the other callbacks, this one is not gated on mIsReachable. Screen switches still
        // defer through MainFeature.resetFragment, but getSession calls run at once.
        final FragmentManager fm = getSupportFragmentManager();
        final MainFeature mainFeature = (MainFeature) findFeature(MainFeature.FEATURE_ID);
        if (!mainFeature.onBackgroundTaskSuccess(backgroundTaskTag)) {
            final EmailSignInBackgroundFragment bgFragment =
                    (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment");
            switch (backgroundTaskTag) {
                // Example: VERIFY succeeds and hasPassword() is false, so showSignInScreen sets
                // the tag to email_sign_in_fragment and resets the screen. When a password is
                // held, the flow goes straight on to getSession.
                case VERIFY:
                    if (bgFragment != null) {
                        if (bgFragment.hasPassword()) {
                            bgFragment.getSession();
                        } else {
                            mainFeature.showSignInScreen();
                        }
                    }
                    break;
                // New account created: switches to the confirmation screen.
                case SIGN_UP:
                    ((MainFeature) findFeature(MainFeature.FEATURE_ID)).onUserCreated();
                    break;
                // Password changed: requests a session directly instead of returning to the
                // sign-in form.
                case CHANGE_PASSWORD:
                    if (bgFragment != null) {
                        bgFragment.getSession();
                    }
                    break;
                // Reset requested: switches to the change-password screen.
                case REQUEST_NEW_PASSWORD:
                    ((MainFeature) findFeature(MainFeature.FEATURE_ID)).onNewPasswordRequested();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void signUpUser(String email, String password, String name) {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.performSignUp(email, password, name);
        }
    }

    @Override
    public void resendConfirmationCode() {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.resendConfirmationCode();
        }
    }

    @Override
    public void verifyUser(String verificationCode) {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.verifyUser(verificationCode);
        }
    }

    @Override
    public void requestNewPassword() {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            // The account to reset is the launch address, not anything typed on screen.
            bgFragment.requestNewPassword(mEmail);
        }
    }

    @Override
    public void changeUserPassword(String verificationCode, String newPassword) {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.changePassword(verificationCode, newPassword);
        }
    }

    /**
     * Called from MainFeature.onUiFeatureCreate on a fresh start. Its error outcomes come back
     * tagged CHECK_EMAIL and are routed to onReceiveEmailStatus.
     */
    private void checkEmailStatus(String email) {
        FragmentManager fm = getSupportFragmentManager();
        EmailSignInBackgroundFragment bgFragment;
        if ((bgFragment = (EmailSignInBackgroundFragment) fm.findFragmentByTag("email_sign_in_background_fragment")) != null) {
            bgFragment.checkEmail(email);
        }
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void verifyLater() {
        // Returns the launch intent itself as result data, flagged with verify_later, under
        // RESULT_CANCELED.
        Intent result = getIntent();
        result.putExtra("verify_later", true);
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * Turns the email check's error into the next step. ERROR_USER_NOT_FOUND shows sign-up and
     * ERROR_USER_NOT_CONFIRMED shows verification. A wrong password or too many attempts shows the
     * sign-in screen. Each switch is skipped if the feature is not found.
     */
    private void onReceiveEmailStatus(final EmailErrorCode errorCode, final Exception e) {
        final MainFeature mainFeature = (MainFeature) findFeature(MainFeature.FEATURE_ID);
        switch (errorCode) {
            case ERROR_USER_NOT_FOUND:
                if (mainFeature != null) {
                    mainFeature.showSignUpScreen();
                }
                break;
            case ERROR_USER_NOT_CONFIRMED:
                if (mainFeature != null) {
                    mainFeature.showVerificationScreen();
                }
                break;
            case ERROR_INCORRECT_PASSWORD:
            case ERROR_PASSWORD_ATTEMPTS_EXCEEDED:
                if (mainFeature != null) {
                    mainFeature.showSignInScreen();
                }
                break;
            // Any other code ends the flow. It returns the code and a readable message in the
            // launch intent under RESULT_CANCELED, and ERROR_UNKNOWN is also logged as a
            // non-fatal.
            default:
                Intent result = getIntent();
                result.putExtra("email_error", errorCode);
                result.putExtra("email_error_message", getErrorMessage(errorCode, e));
                if (errorCode == EmailErrorCode.ERROR_UNKNOWN) {
                    CrashlyticsNonFatals.logAWSException(e);
                }
                setResult(Activity.RESULT_CANCELED, result);
                finish();
                break;
        }
    }

    /**
     * Maps a code to a localized string resource. Codes without one fall back to the exception's
     * own text, preferring the service error message of an AmazonServiceException. The result can
     * be null when the exception carries no message.
     */
    private String getErrorMessage(EmailErrorCode errorCode, Exception e) {
        String message;
        switch (errorCode) {
            case ERROR_USER_NOT_FOUND:
                message = getString(R.string.email_sign_in_error_no_such_user);
                break;
            case ERROR_INCORRECT_PASSWORD:
                message = getString(R.string.email_sign_in_error_incorrect_password);
                break;
            case ERROR_PASSWORD_ATTEMPTS_EXCEEDED:
                message = getString(R.string.email_sign_in_error_password_attempts_exceeded);
                break;
            case ERROR_USER_ALREADY_EXISTS:
                message = getString(R.string.email_sign_up_error_user_already_exists);
                break;
            case ERROR_SIGN_UP_INVALID_PASSWORD:
                message = getString(R.string.email_sign_up_error_invalid_password);
                break;
            case ERROR_NO_INTERNET_CONNECTION:
                message = getString(R.string.aws_common_error_no_internet_connection);
                break;
            case ERROR_VERIFICATION_CODE_MISMATCH:
                message = getString(R.string.email_error_wrong_verification_code);
                break;
            case ERROR_VERIFICATION_CODE_EXPIRED:
                message = getString(R.string.email_error_verification_code_expired);
                break;
            case ERROR_USER_DISABLED:
                message = getString(R.string.email_sign_in_error_user_disabled);
                break;
            case ERROR_ATTEMPT_LIMIT_EXCEEDED:
                message = getString(R.string.email_error_attempt_limit_exceeded);
                break;
            case ERROR_IO_EXCEPTION:
                // Example: ERROR_IO_EXCEPTION while ConnectivityUtils.isOnline is false yields the
                // no-connection string. While online, the case falls into default and uses the
                // exception text.
                if (!ConnectivityUtils.isOnline(this)) {
                    message = getString(R.string.aws_common_error_no_internet_connection);
                    break;
                }
                // online: falls through to the exception's own message
            default:
                if (e instanceof AmazonServiceException) {
                    message = ((AmazonServiceException) e).getErrorMessage();
                } else {
                    message = e.getMessage();
                }
                break;
        }
        return message;
    }

    /**
     * Single-fragment feature whose visible screen is chosen by mFragmentTag. Each show method
     * changes the tag and calls resetFragment, and createFragment maps the current tag to a screen
     * fragment. It also relays task callbacks to whichever screen fragment is loaded.
     */
    private class MainFeature extends AUiFeatureOneFragment implements IEmailSignInActivity.IBackgroundTaskListener {

        /**
         * Id passed to findFeature to fetch this feature from the activity.
         */
        static final int FEATURE_ID = 13;
        private static final String TAG_PREFIX = "email_";

        /**
         * Starts on the progress screen. TAG_PREFIX is a compile-time constant, so the same
         * concatenation serves as a switch case label in createFragment.
         */
        private String mFragmentTag = TAG_PREFIX + "progress_tag";

        MainFeature() {
            super(FEATURE_ID);
        }

        void onUserCreated() {
            // Comparing first skips the reset when this screen is already current, so repeated
            // callbacks do not rebuild it; the other show methods follow the same pattern.
            if (!"email_confirmation_fragment".equals(mFragmentTag)) {
                mFragmentTag = "email_confirmation_fragment";
                resetFragment();
            }
        }

        void onNewPasswordRequested() {
            if (!"email_change_password_fragment".equals(mFragmentTag)) {
                mFragmentTag = "email_change_password_fragment";
                resetFragment();
            }
        }

        void showSignInScreen() {
            if (!"email_sign_in_fragment".equals(mFragmentTag)) {

                mFragmentTag = "email_sign_in_fragment";
                resetFragment();
            }
        }

        void showSignUpScreen() {
            if (!"email_sign_up_fragment".equals(mFragmentTag)) {

                mFragmentTag = "email_sign_up_fragment";
                resetFragment();
            }
        }

        void showVerificationScreen() {
            if (!"email_confirmation_fragment".equals(mFragmentTag)) {
                mFragmentTag = "email_confirmation_fragment";
                resetFragment();
            }
        }

        @Override
        public void onUiFeatureCreate(final UiFeatureManager uiFeatureManager, final Bundle savedInstanceState) {
            super.onUiFeatureCreate(uiFeatureManager, savedInstanceState);
            // Skipped when state is restored, so the email check runs once per fresh launch rather
            // than on every recreation.
            if (savedInstanceState == null) {
                checkEmailStatus(mEmail);
            }
        }

        @Override
        protected String getFragmentTag() {
            return mFragmentTag;
        }

        @Override
        protected Fragment createFragment() {
            Fragment fragment;
            switch (mFragmentTag) {
                case "email_sign_in_fragment":
                    fragment = EmailSignInFragment.getInstance();
                    break;
                case "email_sign_up_fragment":
                    fragment = EmailSignUpFragment.getInstance();
                    break;
                case "email_change_password_fragment":
                    fragment = EmailChangePasswordFragment.getInstance();
                    break;
                case "email_confirmation_fragment":
                    fragment = EmailConfirmationFragment.getInstance();
                    break;
                case TAG_PREFIX + "progress_tag":
                    fragment = EmailProgressFragment.getInstance();
                    break;
                // Unknown tags yield null; every tag this class assigns to mFragmentTag has a case
                // above.
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public void doNegativeClick(String tag) {
            super.doNegativeClick(tag);
        }

        @Override
        public void doPositiveClick(String tag) {
            super.doPositiveClick(tag);
            // Only the error dialog's positive button adds behaviour here: it starts the
            // UserVoiceHelper contact screen.
            switch (tag) {
                case "aws_error_dialog_fragment":
                    UserVoiceHelper.startUserVoiceContactUs(getContext(), null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // On the confirmation screen, back finishes through verifyLater and still passes the
            // press to the base handling. On change-password, back returns to sign-in and consumes
            // the press.
            if ("email_confirmation_fragment".equals(mFragmentTag)) {
                verifyLater();
            } else if ("email_change_password_fragment".equals(mFragmentTag)) {
                mFragmentTag = "email_sign_in_fragment";
                resetFragment();
                return true;
            }


            return super.onUiFeatureBackPressed();
        }

        @Override
        public void resetFragment() {
            // A reset requested while unreachable is queued and rerun from onStart. It then uses
            // whatever mFragmentTag holds at that time, so the latest requested screen wins.
            if (mIsReachable) {
                super.resetFragment();
            } else {
                mStartRunnableQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        resetFragment();
                    }
                });
            }
        }


        @Override
        public boolean onBackgroundTaskError(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag, final EmailErrorCode errorCode, Exception e) {
            // The loaded screen gets first refusal. This returns true only if the screen
            // implements the listener and reports the event handled; false lets the activity apply
            // its default.
            final Fragment loadedFragment = getLoadedFragment();
            return loadedFragment != null
                    && loadedFragment instanceof IEmailSignInActivity.IBackgroundTaskListener
                    && ((IEmailSignInActivity.IBackgroundTaskListener) loadedFragment).onBackgroundTaskError(backgroundTaskTag, errorCode, e);
        }

        @Override
        public boolean onStartBackgroundTask(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
            // Same rule for starts: false lets the activity show the wait dialog.
            final Fragment loadedFragment = getLoadedFragment();
            return loadedFragment != null
                    && loadedFragment instanceof IEmailSignInActivity.IBackgroundTaskListener
                    && ((IEmailSignInActivity.IBackgroundTaskListener) loadedFragment).onStartBackgroundTask(backgroundTaskTag);
        }

        @Override
        public boolean onStopBackgroundTask(final IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
            // Same rule for stops: false lets the activity dismiss the wait dialog.
            final Fragment loadedFragment = getLoadedFragment();
            return loadedFragment != null
                    && loadedFragment instanceof IEmailSignInActivity.IBackgroundTaskListener
                    && ((IEmailSignInActivity.IBackgroundTaskListener) loadedFragment).onStopBackgroundTask(backgroundTaskTag);
        }

        @Override
        public boolean onBackgroundTaskSuccess(IEmailSignInActivity.BackgroundTaskTag backgroundTaskTag) {
            // Same rule for successes: false lets the activity's switch on the tag continue the
            // flow.
            final Fragment loadedFragment = getLoadedFragment();
            return loadedFragment != null
                    && loadedFragment instanceof IEmailSignInActivity.IBackgroundTaskListener
                    && ((IEmailSignInActivity.IBackgroundTaskListener) loadedFragment).onBackgroundTaskSuccess(backgroundTaskTag);
        }
    }


}
