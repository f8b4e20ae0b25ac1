/*
 * Base activity for user-story screens. It registers two canister fragments, one for sign-in
 * results and one holding the user-story client, plus any a subclass names. Sign-in, listener and
 * sync-status calls are routed to those fragments, looked up by tag, and each call does nothing
 * when its fragment is not found. On an authorization failure it notifies the client action
 * service and may show one not-authorized dialog, whose positive button starts sign-in.
 */
package travel.opas.client.ui.user.story;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import org.apache.commons.lang3.ArrayUtils;
import org.tellevik.framework.data.ui.ICanisterFragment;

import travel.opas.client.account.ISignInListener;
import travel.opas.client.account.UserNotAuthorizedDialogFragment;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.sync.ClientActionService;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.service.IUserStorySyncBinder;

public abstract class AUserStoryActivity extends ABaseUiFeatureFragmentActivity implements IUserStoryActivity {

    @Override
    protected final String[] getCanisterFragmentTags() {
        // The two base tags come first and subclass tags are appended. For example, a subclass
        // returning ["x"] gives [auth result tag, client tag, "x"].
        String[] canisterFragmentTags = new String[] {
                "user_stories_auth_result_fragment",
                "user_story_client_fragment_tag"
        };
        String[] fragmentTags = getActivityCanisterFragmentTags();
        // A null or empty subclass array leaves only the two base tags.
        if (fragmentTags != null && fragmentTags.length > 0) {
            canisterFragmentTags = ArrayUtils.addAll(canisterFragmentTags, fragmentTags);
        }
        return canisterFragmentTags;
    }

    @Override
    protected final ICanisterFragment createCanisterFragment(final String tag) {
        // These case labels must match the tags listed in getCanisterFragmentTags. Any other tag
        // is built by the subclass factory.
        switch (tag) {
            case "user_stories_auth_result_fragment":
                return UserStoryAuthResultFragment.getInstance();

            case "user_story_client_fragment_tag":
                return UserStoryClientFragment.getInstance();

            default:
                return createActivityCanisterFragment(tag);
        }
    }

    @Override
    public IUserStoryClient getUserStoryClient() {
        // Returns null while the client fragment is not found, and every sync method below checks
        // for that.
        UserStoryClientFragment userStoryClientFragment = (UserStoryClientFragment) getSupportFragmentManager().findFragmentByTag("user_story_client_fragment_tag");
        return userStoryClientFragment != null ? userStoryClientFragment.getUserStoryClient() : null;
    }

    @Override
    public void addSignInListener(final ISignInListener signInListener) {
        // When the auth result fragment is absent the listener is dropped without error.
        UserStoryAuthResultFragment authResultFragment = (UserStoryAuthResultFragment) getSupportFragmentManager().findFragmentByTag("user_stories_auth_result_fragment");
        if (authResultFragment != null) {
            authResultFragment.addSignInListener(signInListener);
        }
    }

    @Override
    public void removeSignInListener(final ISignInListener signInListener) {
        UserStoryAuthResultFragment authResultFragment = (UserStoryAuthResultFragment) getSupportFragmentManager().findFragmentByTag("user_stories_auth_result_fragment");
        if (authResultFragment != null) {
            authResultFragment.removeSignInListener(signInListener);
        }
    }

    @Override
    public void registerUserStoriesSyncStatusListener(final IUserStorySyncBinder.IUserStorySyncStatusListener syncStatusChangedListener) {
        // Registration is skipped when no client is available yet.
        IUserStoryClient userStoryClient = getUserStoryClient();
        if (userStoryClient != null) {
            userStoryClient.registerUserStorySyncStateListener(syncStatusChangedListener);
        }
    }

    @Override
    public void requestSyncUserStoriesStatus(final boolean visible) {
        IUserStoryClient userStoryClient = getUserStoryClient();
        if (userStoryClient != null) {
            userStoryClient.requestSyncUserStoryStatus(visible);
        }
    }

    @Override
    public void unregisterUserStoriesSyncStatusListener(final IUserStorySyncBinder.IUserStorySyncStatusListener syncStatusChangedListener) {
        IUserStoryClient userStoryClient = getUserStoryClient();
        if (userStoryClient != null) {
            userStoryClient.unregisterUserStorySyncStateListener(syncStatusChangedListener);
        }
    }

    @Override
    public void onUserAuthorizationFailed(final boolean showPopup) {
        // The service is told about the error with false every time, whether or not a popup
        // follows.
        ClientActionService.notifyPublishedUserStoriesAuthorizationError(this, false);
        if (showPopup) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag lookup keeps repeated failures from stacking a second dialog.
            if (fragmentManager.findFragmentByTag("user_not_authorized_dialog") == null) {
                UserNotAuthorizedDialogFragment.getInstance()
                        .show(fragmentManager, "user_not_authorized_dialog");
            }
        }
    }

    @Override
    public void doNegativeClick(final String tag) {
        // A negative click on the not-authorized dialog is absorbed here. Clicks from any other
        // dialog go to the base class.
        if (!"user_not_authorized_dialog".equals(tag)) {
            super.doNegativeClick(tag);
        }
    }

    @Override
    public void doPositiveClick(final String tag) {
        // A positive click on the not-authorized dialog calls performSignIn with false for
        // isNeedShowConfirmation.
        if ("user_not_authorized_dialog".equals(tag)) {
            // Allow interactive sign in
            performSignIn(false);
        } else {
            super.doPositiveClick(tag);
        }
    }

    @Override
    public boolean isSignedIn() {
        AWSUser user = AWSUser.getUser(this);
        // Signed in means a stored user exists and is authenticated. No stored user counts as
        // signed out.
        return user != null && user.isAuthenticated();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void performSignIn(final boolean isNeedShowConfirmation) {

        // Sign-in is handed to the auth result fragment and does nothing when that fragment is
        // absent.
        UserStoryAuthResultFragment authResultFragment = (UserStoryAuthResultFragment) getSupportFragmentManager().findFragmentByTag("user_stories_auth_result_fragment");
        if (authResultFragment != null) {
            authResultFragment.performSignIn(isNeedShowConfirmation);
        }
    }

    /**
     * Extra canister tags a subclass needs. Null or empty adds none.
     */
    protected abstract String[] getActivityCanisterFragmentTags();

    /**
     * Called for every tag not handled by this class.
     */
    protected abstract ICanisterFragment createActivityCanisterFragment(final String tag);
}
