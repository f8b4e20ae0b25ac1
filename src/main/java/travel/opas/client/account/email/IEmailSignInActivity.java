/*
 * Contract between the email account fragments and their host: the fragments call the action
 * methods (sign in, sign up, verify, password reset, resend code), and the host reports each
 * background task's start, stop, success or error, tagged with a BackgroundTaskTag.
 * IBackgroundTaskListener is the matching fragment-side set; the sign-in and sign-up fragments
 * implement it and return a boolean for each tag they receive.
 */
package travel.opas.client.account.email;

public interface IEmailSignInActivity {
    interface IBackgroundTaskListener {
        boolean onBackgroundTaskError(BackgroundTaskTag tag, EmailErrorCode code, Exception exception);
        boolean onStartBackgroundTask(BackgroundTaskTag tag);
        boolean onStopBackgroundTask(BackgroundTaskTag tag);
        boolean onBackgroundTaskSuccess(BackgroundTaskTag tag);
    }

    String getEmail();
    void onUserSignedIn(String email, String idToken);
    void signInUser(String email, String password);
    void signUpUser(String email, String password, String name);
    void verifyUser(String verificationCode);
    void verifyLater();
    void requestNewPassword();
    void changeUserPassword(String verificationCode, String newPassword);
    void resendConfirmationCode();
    void onStartBackgroundTask(BackgroundTaskTag tag);
    void onStopBackgroundTask(BackgroundTaskTag tag);
    void onBackgroundTaskError(BackgroundTaskTag tag, EmailErrorCode code, Exception exception);
    void onBackgroundTaskSuccess(BackgroundTaskTag tag);

    /**
     * Names which background operation a callback refers to; the fragments switch on it to choose
     * which part of their UI to update.
     */
    enum BackgroundTaskTag {
        NONE,
        CHECK_EMAIL,
        SIGN_IN,
        SIGN_UP,
        REQUEST_NEW_PASSWORD,
        RESEND_CONFIRMATION_CODE,
        VERIFY, CHANGE_PASSWORD, GET_SESSION
    }

}
