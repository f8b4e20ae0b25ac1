/*
 * Declares what user-story screens need from their hosting activity: sync-status requests and
 * listener registration, the user-story client, sign-in state and flow with sign-in listeners, and
 * a callback for failed authorization.
 */
package travel.opas.client.ui.user.story;

import travel.opas.client.account.ISignInListener;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.service.IUserStorySyncBinder;

interface IUserStoryActivity {
    void requestSyncUserStoriesStatus(boolean visible);
    void unregisterUserStoriesSyncStatusListener(IUserStorySyncBinder.IUserStorySyncStatusListener syncStatusListener);
    void registerUserStoriesSyncStatusListener(IUserStorySyncBinder.IUserStorySyncStatusListener syncStatusListener);

    IUserStoryClient getUserStoryClient();

    boolean isSignedIn();
    void performSignIn(boolean isNeedShowConfirmation);
    void addSignInListener(ISignInListener listener);
    void removeSignInListener(ISignInListener listener);

    void onUserAuthorizationFailed(boolean showPopup);
}
