/*
 * Callback for sign-in errors, with code and message, and for sign-in and sign-out events.
 */
package travel.opas.client.account;

public interface ISignInListener {

    public void onSignInError(int errorCode, String message);
    public void onSignedIn();
    public void onSignedOut();
}
