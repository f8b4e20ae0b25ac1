/*
 * Callbacks an activity receives during AWS and email sign-in: a token on success, a failure, a
 * cancel, email errors, and the start and stop of background work.
 */
package travel.opas.client.account.aws.signin;

import travel.opas.client.account.email.EmailErrorCode;

public interface IAWSAuthenticatorActivity {
    void onEmailSignInCancel(boolean verifyLater);

    void onAWSSignIn(String token);

    void onAWSSignInFailure();

    void onEmailSignInError(EmailErrorCode errorCode, final String exceptionMessage);

    void onStartBackgroundTask();

    void onStopBackgroundTask();
}
