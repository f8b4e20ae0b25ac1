/*
 * Turns each incoming push message into a system notification and keeps the push registration
 * details current. onMessageReceived reads the title, alert and uri entries from the message data
 * and drops the message when there is no title. It then picks a launch intent from the uri and
 * wraps it in a PendingIntent that fires when the notification is tapped. onNewToken waits for the
 * Firebase installation id, stores that id and the new token in preferences, and only then calls
 * PushInstallation.save, so the save sees both values.
 */
package travel.opas.client.push.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.ui.FreeWalkingActivity;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.IziLinkUriMatcher;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = FcmMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(LOG_TAG,"FCM message received");

        // Only the three keys matched below are used; any other entry is only logged, and a
        // missing entry leaves its variable null.
        final Map<String, String> data = message.getData();
        String title = null;
        String alert = null;
        String uri = null;
        for(String key : data.keySet()) {
            String value = data.get(key);
            Log.d(LOG_TAG,"FCM message data key %s : %s", key, value);
            switch(key){
                case "title" : title = value; break;
                case "alert" : alert = value; break;
                case "uri" : uri = value; break;
            }
        }

        // Title is the only required field, so a message with an alert but no title shows nothing,
        // while a null alert still gives a notification with no body text.
        if(title == null){
            Log.d(LOG_TAG,"No title in the message, discarding");
            return;
        }

        Intent intent = null;
        Context context = getApplicationContext();
        if(uri != null){
            // The matcher is rebuilt for each message from the authority RequestBuilderModel1_2
            // reports at that moment, so the match follows the current authority.
            IziLinkUriMatcher linkUriMatcher = new IziLinkUriMatcher(new RequestBuilderModel1_2(context).getCurrentAuthority());
            int uriMatch = linkUriMatcher.match(Uri.parse(uri));
            switch(uriMatch) {
                // match codes that open the object details screen
                case 0:
                case 1:
                case 2:
                case 3:
                case 10:
                case 11:
                    Log.d(LOG_TAG,"Got browse mtgobject or publisher URI");
                    intent = new Intent(getApplicationContext(), MTGObjectDetailsActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    break;
                case 8:
                    Log.d(LOG_TAG,"Got Featured URI");
                    intent = MainActivity.getShowFeaturedLaunchIntent(context);
                    break;
                case 9:
                    Log.d(LOG_TAG,"Got FWM URI");
                    intent = FreeWalkingActivity.getLaunchIntent(context, false);
                    break;
                default:
                    Log.d(LOG_TAG,"Unsupported URI: %s", uri);
                    break;

            }
        }

        // Reached when there is no uri or the uri matched none of the handled codes; a tap then
        // opens the launcher entry of MainActivity.
        if(intent == null){
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

        }
        // Required because the activity is started from a notification, outside any existing
        // activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // All notifications use request code -1, so intents that compare equal (same action, data,
        // component and categories) share one PendingIntent and FLAG_UPDATE_CURRENT refreshes its
        // extras; intents with different uri data still get separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                -1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "general_id")
                        .setDefaults(NotificationCompat.DEFAULT_SOUND
                                | NotificationCompat.DEFAULT_VIBRATE
                                | NotificationCompat.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_notif_centre_app_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(title)
                                .bigText(alert))
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // A random id per notification keeps a new message from replacing one still shown, unless
        // two random ids happen to be equal.
        notificationManager.notify(new Random().nextInt(), notifBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // If the installation id cannot be fetched, the token is dropped: neither preferences nor
        // PushInstallation are updated.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.d(LOG_TAG, "Failed to get the installation id");
                return;
            }
            final String installationId = task.getResult();
            PreferencesHelper.getInstance(FcmMessagingService.this).setInstanceId(installationId);
            PreferencesHelper.getInstance(FcmMessagingService.this).setPushRegistrationToken(token);
            PushInstallation.save(FcmMessagingService.this);
        });
    }
}
