/*
 * Builds and posts the Android notifications for an outdoor quest playback group.
 * createCurrentPlaybackNotification produces the ongoing now-playing notification from a collapsed
 * and an expanded RemoteViews layout, but only while the group is PLAYING. notify maps five event
 * names to one-off notifications that close when tapped, each opening OutdoorQuestActivity on the
 * quest, some with a pin selected; any other event name posts nothing. Every notification posted
 * through notifyService uses id 1 and a tag from getTag, and cancel rebuilds that tag from the
 * same inputs, so a notify and its cancel must receive identical tag and event strings.
 */
package travel.opas.client.playback.quest.outdoor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.AGroupPlaybackNotificationManager;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.util.Log;

/**
 * Relies on superclass state: mPlaybackGroupAdapter for the active group, plus mContext, mLanguage
 * and mGroupMTGObject.
 */
public class QuestPlaybackNotificationManager extends AGroupPlaybackNotificationManager {

    private final static String LOG_TAG = QuestPlaybackNotificationManager.class.getSimpleName();

    public QuestPlaybackNotificationManager(OutdoorQuestPlayback playback, Context context) {
        super(context, playback);
    }

    @Override
    protected Notification createCurrentPlaybackNotification(final IMTGObject object, final PlaybackState playbackState, final AudioState audioState) {
        // Returning null means there is no now-playing notification in any group state other than
        // PLAYING; the playbackState argument is not consulted for this check.
        if (mPlaybackGroupAdapter.getPlaybackGroup().getState() != PlaybackState.PLAYING) {
            return null;
        }

        Intent launchIntent;
        if (object != null) {
            // Built with mLanguage and the fixed event name, so the tag has the form
            // groupUuid_objectUuid_language_Now_playing; it is handed to the activity together
            // with the object's uuid.
            String tag = getTag(object.getUuid(), mLanguage, "Now_playing");

            // open the quest with the object's pin selected
            launchIntent = OutdoorQuestActivity.getLaunchIntent(mContext, mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getContent(mLanguage).getUri(), "outdoor_quest_playback_view_selected_pin", tag, object.getUuid()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // open the quest
            launchIntent = new Intent(OutdoorQuestActivity.getLaunchIntent(mContext, mGroupMTGObject.getContent(mLanguage).getUri())).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        PlaybackService.getShowNowPlayingIntent(mContext, launchIntent);

        // Request code 1 keys this PendingIntent; with FLAG_UPDATE_CURRENT, a later intent that is
        // equal under Intent.filterEquals and uses the same code replaces the extras of the
        // existing PendingIntent instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews normalViews = new RemoteViews(mContext.getPackageName(), R.layout.free_walking_playback_notification_normal);
        final RemoteViews bigViews = new RemoteViews(mContext.getPackageName(), R.layout.free_walking_playback_notification_big);

        // Both layouts are filled from the same object and states by the superclass helper, so the
        // collapsed and expanded views show the same item.
        initRemoteView(bigViews, object, playbackState, audioState);
        initRemoteView(normalViews, object, playbackState, audioState);

        // With no current object, the title falls back to the group's own first content, in line
        // with the launch intent, which then opens the quest itself.
        String title = object != null ?
                object.getFirstContent().getTitle() :
                mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getFirstContent().getTitle();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "general_id");
        // Ongoing and not auto-cancelled keeps the notification in place while playing; setWhen(0)
        // fixes the shown time instead of using the build time.
        builder.setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_stat_playback)
                .setContentText(title)
                .setContentIntent(pendingIntent)
                .setContent(normalViews)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(0);

        Notification notification = builder.build();
        // The expanded layout is attached after build because the builder was given only the
        // collapsed view through setContent.
        notification.bigContentView = bigViews;

        return notification;
    }



    @Override
    public void notify(String tag, String notification, Object param1, Object param2) {
        APlayback activePlayback = mPlaybackGroupAdapter.getPlaybackGroup();
        // The tag argument fills the uuid slot of getTag, with the descriptor's language. For
        // example, object A, language en and event quest_visit_ta under group G give
        // G_A_en_quest_visit_ta; cancel derives the same string.
        String tagNotification = getTag(tag, activePlayback.getDescriptor().mLanguage, notification);

        if ("end_quest".equals(notification)) {
            Log.d(LOG_TAG, "post a quest completed notification, uuid=%s", tag);

            Intent notifIntent = OutdoorQuestActivity.getLaunchIntent(mContext, activePlayback.getMtgObject().getFirstContent().getUri()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PlaybackService.getShowNowPlayingIntent(mContext, notifIntent);
            // The event branches use request codes 0 to 4, so their PendingIntents don't overwrite
            // each other's extras; code 1 is also used by the now-playing notification.
            PendingIntent completedIntent = PendingIntent.getActivity(mContext, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String tooltip = mContext.getString(R.string.toast_outdoor_quest_complete_bg);
            // Every branch passes a null sound, a null sub text and a vibration of -1, so
            // notifyService adds none of them; true makes the notification close when tapped.
            notifyService(tagNotification, tooltip, activePlayback.getContent().getTitle(), tooltip, null, null, -1, completedIntent, true);

        } else if ("quest_segment_completed".equals(notification)) {
            Log.d(LOG_TAG, "post a quest new segment notification, uuid=%s", tag);

            Intent segmentNotifIntent = OutdoorQuestActivity.getLaunchIntent(mContext, activePlayback.getMtgObject().getFirstContent().getUri()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, segmentNotifIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String tooltip = mContext.getString(R.string.toast_outdoor_quest_segment_open_bg);
            notifyService(tagNotification, tooltip, activePlayback.getContent().getTitle(), tooltip, null, null, -1, pendingIntent, true);

        } else if ("quest_answer_quiz".equals(notification)) {
            Log.d(LOG_TAG, "post an answer a quiz notification, uuid=%s", tag);

            Intent quizNotifIntent = OutdoorQuestActivity.getLaunchIntent(mContext, activePlayback.getMtgObject().getFirstContent().getUri()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PlaybackService.getShowNowPlayingIntent(mContext, quizNotifIntent);
            PendingIntent pendingIntentQuiz = PendingIntent.getActivity(mContext, 2, quizNotifIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String tooltip = mContext.getString(R.string.toast_outdoor_quest_answer_quiz_bg);
            notifyService(tagNotification, tooltip, activePlayback.getContent().getTitle(), tooltip, null, null, -1, pendingIntentQuiz, true);

        } else if ("quest_hidden_ta".equals(notification)) {
            Log.d(LOG_TAG, "post a hidden TA notification notification, uuid=%s", tag);

            // open the quest with the object's pin selected
            Intent hiddenIntent = OutdoorQuestActivity.getLaunchIntent(mContext, mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getContent(mLanguage).getUri(), "outdoor_quest_playback_view_selected_pin", tagNotification, tag).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The intent above passes the full notification tag as the pin tag and the raw tag
            // argument as the object uuid, unlike the now-playing path.
            PendingIntent pendingIntentHidden = PendingIntent.getActivity(mContext, 3, hiddenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // param1 is substituted into the format arguments of the string resource.
            String tooltip = mContext.getString(R.string.toast_outdoor_quest_hidden_ta_visited_bg, param1);

            notifyService(tagNotification, tooltip, activePlayback.getContent().getTitle(), tooltip, null, null, -1, pendingIntentHidden, true);

        } else if ("quest_visit_ta".equals(notification)) {
            Log.d(LOG_TAG, "post a visit TA notification, uuid=%s", tag);

            // open the quest with the object's pin selected
            Intent objIntent = OutdoorQuestActivity.getLaunchIntent(mContext, mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getContent(mLanguage).getUri(), "outdoor_quest_playback_view_selected_pin", tagNotification, tag).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 4, objIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String tooltip = mContext.getString(R.string.toast_outdoor_quest_ta_visited_bg, param1);

            notifyService(tagNotification, tooltip, activePlayback.getContent().getTitle(), tooltip, null, null, -1, pendingIntent, true);

        }
    }

    @Override
    public void cancel(String tag, String notification) {
        String tagNotification = getTag(tag, mPlaybackGroupAdapter.getPlaybackGroup().getDescriptor().mLanguage, notification);
        NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 matches the id every notify call posts with, so only the tag tells quest
        // notifications apart; a tag built from different inputs cancels nothing.
        nMgr.cancel(tagNotification, 1);
    }


    /**
     * Prefixing the group's uuid keeps tags of different quests apart even for the same object,
     * language and event.
     */
    private String getTag(final String uuid, final String language, final String notification) {
        return String.format("%s_%s_%s_%s",
                mPlaybackGroupAdapter.getPlaybackGroup().getObjectUuid(),
                uuid, language,
                notification);
    }


    /**
     * Posts a notification under the given tag and id 1, replacing any notification already shown
     * with that tag and id.
     */
    private void notifyService(String tag, String tickerString, String title, String content, String subText, Uri sound, long vibrateDuration, PendingIntent pendingIntent, boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "general_id");
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notif_centre_app_icon)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setTicker(tickerString)
                .setAutoCancel(autoCancel);
        if (sound != null) {
            builder.setSound(sound);
        }
        if (subText != null) {
            builder.setSubText(subText);
        }
        // A positive duration becomes the pattern {0, duration}: no initial delay, then one
        // vibration of that many milliseconds. Zero or a negative value sets no pattern.
        if (vibrateDuration > 0) {
            builder.setVibrate(new long[]{0, vibrateDuration});
        }
        NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.notify(tag, 1, builder.build());
    }
}
