/*
 * Reacts to authorization failures reported by bookmark or published-story sync. The static notify
 * methods start this service with an action and a toast flag. onStartCommand logs the AWS user
 * out, runs the account sign-out, and sets both bookmark sign-in dialog flags so those dialogs
 * appear again. The work runs on the service's start callback, and the service is not restarted by
 * the system after being killed.
 */
package travel.opas.client.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import travel.opas.client.R;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.record.AccountHelper;
import travel.opas.client.util.PreferencesHelper;

/**
 * Service handling authorization error actions by signing the user out
 */
public class ClientActionService extends Service {
    private final static String LOG_TAG = ClientActionService.class.getSimpleName();

    private static final String ACTION_BOOKMARK_AUTH_ERROR = "bookmark_error_authorization_action";
    private static final String ACTION_PUBLISH_STORIES_AUTH_ERROR = "published_stories_error_authorization_action";
    private static final String EXTRA_SHOW_TOAST = "extra_show_toast";

    public static void notifyBookmarkAuthorizationError(Context context, boolean showToast) {
        context.startService(new Intent(context, ClientActionService.class)
                .setAction(ACTION_BOOKMARK_AUTH_ERROR)
                .putExtra(EXTRA_SHOW_TOAST, showToast));
    }

    public static void notifyPublishedUserStoriesAuthorizationError(Context context, boolean showToast) {
        context.startService(new Intent(context, ClientActionService.class)
                .setAction(ACTION_PUBLISH_STORIES_AUTH_ERROR)
                .putExtra(EXTRA_SHOW_TOAST, showToast));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action other than the two known ones leads to no work, and the
        // method just returns.
        String action = intent == null ? null : intent.getAction();
        if (action != null && (action.equals(ACTION_BOOKMARK_AUTH_ERROR)
                || action.equals(ACTION_PUBLISH_STORIES_AUTH_ERROR))) {
            Context context = getApplicationContext();
            AWSUser.getUser(context).logOut();
            AccountHelper.onSignOut(context, true);
            PreferencesHelper.getInstance(context).setShouldShowBookmarksAddSignInDialog(true);
            PreferencesHelper.getInstance(context).setShouldShowBookmarksSyncSignInDialog(true);
            // The toast is shown only for the bookmark action; a published-stories error signs the
            // user out silently even when showToast is true.
            if (intent.getBooleanExtra(EXTRA_SHOW_TOAST, false) && action.equals(ACTION_BOOKMARK_AUTH_ERROR)) {
                Toast.makeText(context, R.string.toast_bookmark_sync_auth_error, Toast.LENGTH_SHORT).show();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it; only a new notify call starts it again.
        return  Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding; it is driven only by start intents.
        return null;
    }
}
