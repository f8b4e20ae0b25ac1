/*
 * Builds and posts the system notifications for a tour playback. These are the ongoing now-playing
 * notification plus event notifications for tour end, inactivity timeout, arrival at the next stop
 * and recommendations. Every notification is posted with id 1 and a tag that combines the tour
 * UUID, the event object UUID, the language and the action, so the tag alone identifies it for
 * replacement or cancellation. The UUIDs of recommended objects are collected in
 * mRecommendingObjects so that one cancel call can remove all their notifications.
 */
package travel.opas.client.playback.tour;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.AGroupPlaybackNotificationManager;
import travel.opas.client.playback.APlaybackGroup;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.util.Log;

public class TourPlaybackNotificationManager extends AGroupPlaybackNotificationManager {

    private static final String LOG_TAG = "TourPlaybackNotificationManager";
    /**
     * Language taken from the tour's descriptor at construction. It is used both to pick content
     * titles and URIs and to build every tag.
     */
    private final String mLanguage;
    /**
     * UUIDs from both recommend actions. Duplicates are kept, and the list is emptied only by
     * cancelling tour_recommend_many.
     */
    private List<String> mRecommendingObjects = new LinkedList<>();

    public TourPlaybackNotificationManager(TourPlayback tourPlayback, Context context) {
        super(context, tourPlayback);
        mLanguage = tourPlayback.getDescriptor().mLanguage;
    }

    @Override
    protected Notification createCurrentPlaybackNotification(IMTGObject childMtgObject, PlaybackState state, AudioState audioState) {
        // No notification is built unless the whole tour group is PLAYING, whatever state is
        // passed in.
        if (mPlaybackGroupAdapter.getPlaybackGroup().getState() != PlaybackState.PLAYING) {
            return null;
        }

        final Intent intent;
        // With a child, tapping opens the tour screen with that child's pin selected and the
        // Now_playing tag as the event tag; without one, it opens the tour screen alone.
        if (childMtgObject != null) {
            String eventTag = getTag(childMtgObject.getUuid(), mLanguage, "Now_playing");
            intent = OutdoorTourActivity.getLaunchIntent(mContext, mPlaybackGroupAdapter.getPlaybackGroup().getMtgObject().getContent(mLanguage).getUri(), "outdoor_tour_playback_view_selected_pin", eventTag, childMtgObject.getUuid()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(OutdoorTourActivity.getLaunchIntent(mContext, mGroupMTGObject.getContent(mLanguage).getUri())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // Request code 1 is shared with the arrived_to notification. With FLAG_UPDATE_CURRENT, a
        // later PendingIntent with an equal intent and the same code overwrites the extras of the
        // existing one. FLAG_IMMUTABLE is the mutability flag newer Android versions require.
        PendingIntent pendingintent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final RemoteViews normal = new RemoteViews(mContext.getPackageName(),
                R.layout.free_walking_playback_notification_normal);
        final RemoteViews big = new RemoteViews(mContext.getPackageName(),
                R.layout.free_walking_playback_notification_big);

        // Both sizes receive the same child and state, so the collapsed and expanded views show
        // matching data.
        initRemoteView(big, childMtgObject, state, audioState);
        initRemoteView(normal, childMtgObject, state, audioState);

        // A child's title comes from its first content, while the tour's title is looked up in
        // mLanguage.
        String message = childMtgObject != null ? childMtgObject.getFirstContent().getTitle() : mGroupMTGObject.getContent(mLanguage).getTitle();

        // Ongoing and not auto-cancelled, so the user cannot swipe it away. A when of 0 keeps the
        // post time fixed across updates.
        final Notification notification = new NotificationCompat.Builder(mContext, "general_id")
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_stat_playback)
                .setContentText(message)
                .setContentIntent(pendingintent)
                .setContent(normal)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(0)
                .build();
        // The builder only received the collapsed view, so the expanded layout is set on the built
        // notification.
        notification.bigContentView = big;

        return notification;
    }

    @Override
    public void notify(String eventObjUuid, String eventAction, Object arg1, Object arg2) {
        // For example, tour g1 with object c7 in en for arrived_to gives the tag
        // g1_c7_en_arrived_to, which cancel later rebuilds the same way.
        String eventTag = getTag(eventObjUuid, mLanguage, eventAction);
        APlaybackGroup group = mPlaybackGroupAdapter.getPlaybackGroup();
        // The title and URI come from the group's descriptor language, which is not necessarily
        // mLanguage.
        IContent tour = group.getMtgObject().getContent(group.getDescriptor().mLanguage);

        if ("end_tour".equals(eventAction)) {
            Log.d(LOG_TAG, "post an end tour notification, uuid=" + eventObjUuid);
            Intent intent = OutdoorTourActivity.getLaunchIntent(mContext, tour.getUri());
            intent.setAction("outdoor_tour_playback_view_results").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes differ by event: 0 for end tour, 1 for arrival, 2 for timeout and 3
            // for both recommend actions.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notify(eventTag, mContext.getString(R.string.tour_complete), tour.getTitle(),
                    mContext.getString(R.string.tour_complete), null, null, -1, pi, true);

        } else if ("tour_error_time_out".equals(eventAction)) {
            Log.d(LOG_TAG, "post a time out notification, uuid=" + eventObjUuid);
            Intent intent = OutdoorTourActivity.getLaunchIntent(mContext, tour.getUri()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(mContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notify(eventTag, mContext.getString(R.string.tour_inactivity_notification_ticker), tour.getTitle(),
                    mContext.getString(R.string.tour_inactivity_notification_text), null, null, -1, pi, true);

        } else if ("arrived_to".equals(eventAction)) {
            // The event UUID must match a child of the group; otherwise the event is only logged
            // and nothing is posted.
            IMTGObject child = group.findChild(eventObjUuid);
            if (child != null) {
                Log.d(LOG_TAG, "post an arrived to notification, uuid=%s child=%s", eventObjUuid, child.getUuid());

                Intent intent = OutdoorTourActivity.getLaunchIntent(mContext, tour.getUri(), "outdoor_tour_playback_view_selected_pin", eventTag, child.getUuid()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Arrival is the only event here that plays the default notification sound.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notify(eventTag, mContext.getString(R.string.tour_arrived_to_next),
                        child.getContent(mLanguage).getTitle(),
                        mContext.getString(R.string.tour_arrived_to_next), null, uri, 300, pi, true);
            } else {
                Log.e(LOG_TAG, "Child object not found, uuid=" + eventObjUuid);
            }

        } else if ("tour_recommend_one".equals(eventAction)) {
            Log.d(LOG_TAG, "post a recommend one notification, child=%s", eventObjUuid);
            // Recorded so that cancelling tour_recommend_many also removes this notification.
            mRecommendingObjects.add(eventObjUuid);
            Intent intent = MTGObjectDetailsActivity.getIntent(mContext, eventObjUuid, mLanguage);
            PendingIntent pi = PendingIntent.getActivity(mContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // arg1 is cast to String and used as the title; arg2 fills the ticker format and also
            // becomes the sub-text.
            notify(eventTag, mContext.getString(R.string.tour_recommend_notification_ticker, arg2),
                    (String) arg1, mContext.getString(R.string.tour_recommend_notification_text), (String) arg2, null, -1, pi, true);

        } else if ("tour_recommend_many".equals(eventAction)) {
            Log.d(LOG_TAG, "post a recommend many notification, uuid=%s", eventObjUuid);
            mRecommendingObjects.add(eventObjUuid);
            // Opens the tour's references view for this object, with no event tag.
            Intent intent = OutdoorTourActivity.getLaunchIntent(mContext, tour.getUri(), "outdoor_tour_playback_view_references", null, eventObjUuid).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(mContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notify(eventTag, mContext.getString(R.string.tour_recommend_notification_ticker, arg2),
                    (String) arg1, mContext.getString(R.string.tour_recommend_notification_text), (String) arg2, null, -1, pi, true);

        } else {
            // Any action not handled above is a caller error.
            throw new IllegalArgumentException("Unexpected action value " + eventAction);
        }
    }

    @Override
    public void cancel(String eventObjUuid, String eventAction) {
        // Only these three actions and tour_recommend_many can be cancelled; tour_recommend_one
        // throws here.
        if ("end_tour".equals(eventAction)
                || "tour_error_time_out".equals(eventAction)
                || "arrived_to".equals(eventAction)) {
            String eventTag = getTag(eventObjUuid, mLanguage, eventAction);
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(eventTag, 1);

        } else if ("tour_recommend_many".equals(eventAction)) {
            NotificationManager notificationManager = ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
            // Both recommend tags are tried for every recorded UUID, because a UUID may have been
            // added by either action.
            for (String childUuid : mRecommendingObjects) {
                notificationManager.cancel(getTag(childUuid, mLanguage, "tour_recommend_many"), 1);
                notificationManager.cancel(getTag(childUuid, mLanguage, "tour_recommend_one"), 1);
            }
            mRecommendingObjects.clear();

        } else {
            throw new IllegalArgumentException("Unexpected action value " + eventAction);
        }
    }

    private String getTag(String eventObjUuid, String language, String action) {
        // The group's object UUID comes first, so tags from different tours cannot collide even
        // when the event UUID is the same.
        return String.format("%s_%s_%s_%s", mPlaybackGroupAdapter.getPlaybackGroup().getObjectUuid(), eventObjUuid, language, action);
    }

    private void notify(String tag, String ticker, String contentTitle,
                        String contentText, String subText, Uri sound, long ledBlink, PendingIntent contentIntent, boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "general_id")
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_notif_centre_app_icon)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setTicker(ticker)
                .setAutoCancel(autoCancel);

        // BigTextStyle lets a long content text wrap fully when the notification is expanded.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(contentTitle);
        bigTextStyle.bigText(contentText);

        builder.setStyle(bigTextStyle);

        // Sound and sub-text are applied only when given, so null keeps the builder's defaults.
        if (sound != null) {
            builder.setSound(sound);
        }

        if (subText != null) {
            builder.setSubText(subText);
        }

        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, 1, builder.build());
    }
}
