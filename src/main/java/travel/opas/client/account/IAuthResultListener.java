/*
 * Callback that receives either an auth token or an error code and message.
 */
package travel.opas.client.account;

public interface IAuthResultListener {

    void onAuthenticated(String token);
    void onFailed(int errorCode, String message);
}
