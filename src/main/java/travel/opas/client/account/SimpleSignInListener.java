/*
 * Implements every sign-in callback as a no-op, so subclasses override only the events they need.
 */
package travel.opas.client.account;

public class SimpleSignInListener implements ISignInListener {
    @Override
    public void onSignInError(int errorCode, String message) {

    }

    @Override
    public void onSignedIn() {

    }

    @Override
    public void onSignedOut() {

    }
}
