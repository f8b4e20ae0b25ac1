/*
 * Asks the Android sync framework to run the bookmark and user-story sync tasks when an account
 * signs in or out. Each call builds one manual, expedited sync bundle for the app's account and
 * sync authority, marks by tag which tasks should run and sets their modes. The bundle is then
 * handed to ContentResolver.requestSync.
 */
package travel.opas.client.record;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import travel.opas.client.R;
import travel.opas.client.account.Authenticator;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.sync.bookmark.BookmarkSyncTask;
import travel.opas.client.sync.userstory.UserStorySyncTask;

public final class AccountHelper {

    /**
     * Call this when user successfully logs in.
     * @param uid - user ID.
     */
    public static void onSignIn(Context context, String uid) {
        // A null uid means no login happened, so no sync is requested.
        if (uid != null) {
            //User logged in. Request sync of bookmarks and user stories.
            Account account = Authenticator.getAccount(context);
            String authority = context.getString(R.string.sync_authority);

            Bundle bundle = new Bundle();
            // Manual and expedited flags ask the framework to run this sync right away instead of
            // waiting for its schedule.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            BookmarkSyncTask.addSyncModeToBundle(bundle, 1);
            ClientSyncService.addTaskTag(bundle, "TAG_BOOKMARKS");

            AWSUser user = AWSUser.getUser(context);
            // With no stored user the publisher id is null, and that null is still passed to the
            // user-story task.
            final String publisherId = (user != null) ? user.getUserName() : null;
            UserStorySyncTask.setPublisherSyncMode(bundle, publisherId);
            ClientSyncService.addTaskTag(bundle, "TAG_USER_STORY");

            ContentResolver.requestSync(account, authority, bundle);
        }
    }

    /**
     * Call this when user logs out.
     */
    public static void onSignOut(Context context, boolean userSignOut) {
        Account account = Authenticator.getAccount(context);
        String authority = context.getString(R.string.sync_authority);

        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Sign-out uses bookmark sync mode 2, while sign-in uses mode 1.
        BookmarkSyncTask.addSyncModeToBundle(bundle, 2);
        ClientSyncService.addTaskTag(bundle, "TAG_BOOKMARKS");

        // User stories are synced only when the user chose to sign out; otherwise only the
        // bookmark task is queued.
        if (userSignOut) {
            UserStorySyncTask.setLogoutSyncMode(bundle);
            ClientSyncService.addTaskTag(bundle, "TAG_USER_STORY");
        }

        ContentResolver.requestSync(account, authority, bundle);
    }
}
