/*
 * Builds the notifications shown during free-walking playback. createCurrentPlaybackNotification
 * returns an ongoing notification only while the playback group is PLAYING. Its tap target opens
 * FreeWalkingActivity with the current object selected, or a copy of the stored now-playing intent
 * when there is no object. notify(uuid, tag, ...) handles only the children-loading error tag: it
 * posts a dismissible error notification tagged ".FWM_" plus the uuid. cancel has an empty body.
 */
package travel.opas.client.playback.fwm;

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
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.ui.FreeWalkingActivity;
import travel.opas.client.util.Log;

public class FreeWalkingNotificationManager extends AGroupPlaybackNotificationManager {
	private static final String LOG_TAG = FreeWalkingNotificationManager.class.getSimpleName();
	
	/**
	 * Used only as a template; each use copies it with new Intent(...) before flags are set.
	 */
	private final Intent mNowPlayingIntent;
	
	public FreeWalkingNotificationManager(FreeWalkingPlayback playback, Context context, Intent nowPlayingIntent) {
		super(context, playback);
		mNowPlayingIntent = nowPlayingIntent;
	}

	@Override
	public void cancel(String uuid, String tag) {
	}
	
	@Override
	public void notify(String uuid, String tag, Object arg1, Object arg2) {
		// Example: uuid "abc" gives ".FWM_abc", so each session has its own notification tag.
		String actionTag = getActionTag(uuid);
		
		// Tags other than "action_error_loading_children" post nothing; arg1 and arg2 are not
		// read.
		switch(tag) {
		case "action_error_loading_children":
			Log.d(LOG_TAG, "Post a loading error notification");
			Intent i = FreeWalkingActivity.getLaunchIntent(mContext, true).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						 Intent.FLAG_ACTIVITY_CLEAR_TOP |
						 Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 keeps this PendingIntent apart from the playback one, which uses 1,
			// so FLAG_UPDATE_CURRENT on one does not overwrite the other.
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, i, 	PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			notify(actionTag,
					  mContext.getString(R.string.free_walking_playback_error_title),
				      mContext.getString(R.string.free_walking),
				      mContext.getString(R.string.free_walking_playback_children_loading_error_message),
				      null,
				      null,
				      pi,
				      true);			
			break;
		}
	}
	
	private String getActionTag(String uuid) {
		return String.format("%s_%s", ".FWM", uuid);
	}
	
	@Override
	protected Notification createCurrentPlaybackNotification(IMTGObject object, PlaybackState state, AudioState audioState) {
		// Reads the group's state, not the state parameter; any state other than PLAYING yields
		// null instead of a notification.
		if(mPlaybackGroupAdapter.getPlaybackGroup().getState() != PlaybackState.PLAYING) {
			return null;
		}
		final Intent result;
		if(object != null) {
			result = FreeWalkingActivity.getLaunchIntentWithSelection(mContext, object.getUuid(), getActionTag(object.getUuid())).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					 Intent.FLAG_ACTIVITY_CLEAR_TOP |
					 Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			result = new Intent(mNowPlayingIntent).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					 Intent.FLAG_ACTIVITY_CLEAR_TOP |
					 Intent.FLAG_ACTIVITY_NEW_TASK);
		}

        PlaybackService.getShowNowPlayingIntent(mContext, result);

		// Request code 1; FLAG_UPDATE_CURRENT swaps in the extras of the newest intent.
		final PendingIntent pi = PendingIntent.getActivity(mContext, 1, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews normalView = new RemoteViews(mContext.getPackageName(), R.layout.free_walking_playback_notification_normal);
		RemoteViews bigView = new RemoteViews(mContext.getPackageName(), R.layout.free_walking_playback_notification_big);

		// Both layouts get the same data; only their layout resources differ.
		initRemoteView(normalView, object, state, audioState);
		initRemoteView(bigView, object, state, audioState);
		String title;
		if(object != null) {
			// With an object, its first content's title is shown; otherwise a fixed string is
			// used.
			title = object.getFirstContent().getTitle();
		} else {
			title = mContext.getString(R.string.free_walking_notification_title);
		}

		// Ongoing and not auto-cancelled, so the user cannot swipe it away or remove it by tapping
		// it while playback runs.
		Notification n = new NotificationCompat.Builder(mContext, "general_id")
		.setOngoing(true)
		.setAutoCancel(false)
		.setSmallIcon(R.drawable.ic_stat_playback)
		.setContentText(title)
		.setContentIntent(pi)
		.setContent(normalView)
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		//no necessary time
		.setWhen(0).build();

		// The builder only received the normal view, so the expanded view is attached to the built
		// Notification.
		n.bigContentView = bigView;
		return n;
	}
	
	/**
	 * Always posts with id 1; the tag separates notifications. autoCancel goes to setAutoCancel, so
	 * true removes the notification when it is tapped.
	 */
	private void notify(String notificationTag, String caption, String title, String body, String badge, Uri sound, PendingIntent pi, boolean autoCancel) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "general_id")
				.setContentTitle(title)
	            .setSmallIcon(R.drawable.ic_notif_centre_app_icon)
				.setContentText(body)
				.setContentIntent(pi)
	            .setTicker(caption)
				.setAutoCancel(autoCancel);
	
	    // BigTextStyle lets a long body show in full when expanded.
	    NotificationCompat.BigTextStyle bigStype = new NotificationCompat.BigTextStyle();
	    bigStype.setBigContentTitle(title);
	    bigStype.bigText(body);
	    builder.setStyle(bigStype);
	    
	    // Sound and sub text are added only when given; the loading-error path passes null for
	    // both.
	    if(sound != null) {
	    	builder.setSound(sound);
	    }
	    
	    if(badge != null) {
	    	builder.setSubText(badge);
	    }
	    
		Notification notification = builder.build();
	    ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationTag, 1, notification);
	}
}
