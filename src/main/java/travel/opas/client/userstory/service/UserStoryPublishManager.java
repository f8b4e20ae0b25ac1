/*
 * Runs story publishing inside a Service one story at a time. The active story is driven by a
 * UserStoryPublisherController held in mCurrentBinder, and further story UUIDs wait in
 * mPublishingQueue. The shared mPublishListener turns state and progress callbacks into a
 * foreground upload notification. On cancel, completion or any error it hides that notification
 * and calls onPublishingCompleted, which drops the binder and starts the next queued UUID. Errors
 * also post a per-story error notification, which removeErrorNotification clears.
 */
package travel.opas.client.userstory.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import java.util.LinkedList;
import java.util.Queue;

import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.sync.ClientActionService;
import travel.opas.client.ui.user.story.UserStoryEditorActivity;
import travel.opas.client.ui.user.story.UserStoryListActivity;
import travel.opas.client.util.Log;

class UserStoryPublishManager {

	private static final String LOG_TAG = UserStoryPublishManager.class
			.getSimpleName();
	private Service mService;
	private IUserStoryPublisherBinder mCurrentBinder;
	private Queue<String> mPublishingQueue = new LinkedList<String>();

	UserStoryPublishManager(Service service) {
		mService = service;
	}

	/**
	 * Requests for the story being published, or one already queued, are ignored. A new story is
	 * queued only after its status is stored as "pending", because onPostExecute adds it on the
	 * main thread. If the current one ended meanwhile, it starts at once instead.
	 */
	void publish(final String uuid) {
		// When idle the story starts at once. The listener is registered before publish so that it
		// receives both the controller's immediate replay of its INIT state and every later
		// change.
		if (mCurrentBinder == null) {
			mCurrentBinder = new UserStoryPublisherController(mService, uuid);
			mCurrentBinder.registerUserStoryPublisherListener(mPublishListener);
			mCurrentBinder.publish();
		} else if (!uuid.equals(mCurrentBinder.getUUID())
				&& !mPublishingQueue.contains(uuid)) {
			// THREAD_POOL_EXECUTOR lets the status write run in parallel rather than behind other
			// AsyncTasks on the default serial executor.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					UserStoryPublisher.updateUserStoryPublishedStatusSafely(
							mService, uuid, "pending");
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (mCurrentBinder == null) {
						publish(uuid);
					} else {
						mPublishingQueue.add(uuid);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void cancel(String uuid) {
		Log.d(LOG_TAG, "cancel publishing " + uuid);
		// Only the running story is cancelled through its binder; the listener advances the queue
		// once the CANCELED state arrives.
		if (mCurrentBinder != null && mCurrentBinder.getUUID().equals(uuid)) {
			mCurrentBinder.cancel();
		} else {
			// A queued or unknown story is dropped from the queue and cancelled through a
			// throwaway controller with its own publisher for that UUID. No manager listener is
			// registered on that controller, so its callbacks never reach this manager.
			mPublishingQueue.remove(uuid);
			new UserStoryPublisherController(mService, uuid).cancel();
		}
	}

	void removeErrorNotification(String uuid) {
		NotificationManager notificationManager = (NotificationManager) mService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are identified by tag and id, so tag uuid with id 3 targets the error
		// notification and leaves the untagged foreground notification with the same id alone.
		notificationManager.cancel(uuid, 3);
	}

	private void onPublishingCompleted(IUserStory story) {
		// Callbacks for a story other than the current one are ignored, so a late callback for an
		// earlier story cannot clear the active binder.
		if (mCurrentBinder != null
				&& mCurrentBinder.getUUID().equals(story.getUUID())) {
			// This runs inside the controller's listener loop. Its CopyOnWriteArraySet iterates a
			// snapshot, so unregistering here is allowed.
			mCurrentBinder.unregisterUserStoryPublisherListener(mPublishListener);
			mCurrentBinder = null;
			String uuid = mPublishingQueue.poll();
			if (uuid != null) {
				publish(uuid);
			}
		}
	}

	private IUserStoryPublisherListener mPublishListener = new IUserStoryPublisherListener() {
		// Last reported state and progress in kilobytes. They are not reset between stories and
		// are read whenever the foreground notification is rebuilt.
		private UserStoryPublisher.State mState;
		private int mProgress;
		private int mMax;

		@Override
		public void onPublisherStateChange(IUserStory story, UserStoryPublisher.State state) {
			// INIT, which arrives on registration with a null story and before each error, falls
			// to default and touches no notification.
			switch (state) {
			case CHECKING_MEDIA:
			case UPLOADING_MEDIA:
			case PUBLISHING_STORY:
				updatePublisherState(story, state);
				showBackgroundNotification(story);
				break;
			case CANCELED:
			case COMPLETED:
				updatePublisherState(story, state);
				hideBackgroundNotification();
				// Both end states release the current binder and start the next queued story.
				UserStoryPublishManager.this.onPublishingCompleted(story);
				break;
			default:
				break;
			}
			// Skipping INIT also avoids calling story.getTitle() on the null story that
			// registration passes.
			if (state != UserStoryPublisher.State.INIT)
				Log.d(LOG_TAG, story.getTitle() + " [" + story.getUUID()
						+ "] new state: " + state.toString());
		}

		@Override
		public void onMediaUploaderProgress(IUserStory story,
				long totalTransferred, long total) {
			updatePublisherProgress(story, totalTransferred, total);
			showBackgroundNotification(story);
		}

		@Override
		public void onTankerError(IUserStory story, TankerError error) {
			// authorization error
			if (error.getErrorCode() == 9) {
				ClientActionService
						.notifyPublishedUserStoriesAuthorizationError(mService,
								false);
			}
			hideBackgroundNotification();
			onPublisherError(story);
			Log.e(LOG_TAG, story.getTitle() + " [" + story.getUUID()
					+ "]tanker error: " + error.toString());
		}

		@Override
		public void onDownloadContentProviderError(IUserStory story,
				Exception ex) {
			hideBackgroundNotification();
			onPublisherError(story);
			Log.e(LOG_TAG, story.getTitle() + " [" + story.getUUID()
					+ "]download provider exception: " + ex.toString());
		}

		@Override
		public void onAmazonClientException(IUserStory story, Exception ex) {
			// Only a Cognito NotAuthorizedException is reported as an authorization problem; any
			// other Amazon error just ends the run with the error notification.
			if (ex instanceof NotAuthorizedException) {
				ClientActionService
						.notifyPublishedUserStoriesAuthorizationError(mService,
								false);
			}
			hideBackgroundNotification();
			onPublisherError(story);
			Log.e(LOG_TAG, story.getTitle() + " [" + story.getUUID()
					+ "]amazon client exception: " + ex.toString());
		}

		private void updatePublisherState(IUserStory story, UserStoryPublisher.State state) {
			mState = state;
		}

		private void updatePublisherProgress(IUserStory story,
				long totalTransferred, long total) {
			// Converts to kilobytes for setProgress. For example, 5,242,880 transferred of
			// 10,485,760 gives progress 5120 of max 10240.
			mProgress = (int) totalTransferred / 1024;
			mMax = (int) total / 1024;
		}

		private void onPublisherError(IUserStory story) {
			// The error notification is posted before the binder is dropped and the next queued
			// story starts.
			showErrorNotification(story);
			onPublishingCompleted(story);
		}

		private void showErrorNotification(IUserStory story) {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					mService, "general_id");
			// This notification can be dismissed and opens the editor on the failed story's URI.
			// Tag uuid with id 3 keeps one error entry per story, replaced if the same story fails
			// again.
			notificationBuilder
					.setSmallIcon(R.drawable.ic_stat_warning)
					.setOngoing(false)
					.setAutoCancel(true)
					.setContentIntent(
							createIntentUserStoryDetail(
									UserStoryEditorActivity.getLaunchIntent(
											mService, story.getUUID())
											.setAction(Intent.ACTION_EDIT)
											.setData(UrisModelUserStory.getUserStoryUri(story.getUUID()))
											.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)))
					.setContentTitle(
							mService.getText(R.string.user_story_notification_error_title))
					.setContentText(story.getTitle());
			((NotificationManager) mService
					.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(story.getUUID(), 3,
							notificationBuilder.build());
		}

		private void showBackgroundNotification(IUserStory story) {
			// Only the upload stage reports counts, so every other stage shows an indeterminate
			// bar.
			boolean indeterminate = mState == UserStoryPublisher.State.UPLOADING_MEDIA ? false
					: true;
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					mService, "general_id");
			notificationBuilder
					.setSmallIcon(R.drawable.ic_stat_upload)
					.setOngoing(true)
					.setProgress(mMax, mProgress, indeterminate)
					.setContentIntent(
							createIntentUserStoryDetail(new Intent(mService,
									UserStoryListActivity.class)
									.setAction(UserStoryListActivity.ACTION_SHOW_DRAFTS)
									.addFlags(
											Intent.FLAG_ACTIVITY_NO_HISTORY)));
			notificationBuilder
					.setContentTitle(mService
							.getText(R.string.notification_publishing_content_title_single));
			notificationBuilder.setContentText(story.getTitle());
			// Repeated startForeground calls with id 3 update the same ongoing notification
			// instead of stacking new ones.
			mService.startForeground(3, notificationBuilder.build());
		}

		private PendingIntent createIntentUserStoryDetail(Intent intent) {
			return prepareIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Request code 0 is shared, so PendingIntents are told apart only by action, data and
		// component. FLAG_UPDATE_CURRENT refreshes the extras of a matching one, and
		// FLAG_IMMUTABLE is always added.
		private PendingIntent prepareIntent(Intent intent, int flags) {
			return PendingIntent.getActivity(mService, 0, intent,
					PendingIntent.FLAG_IMMUTABLE | flags);
		}

		private void hideBackgroundNotification() {
			mService.stopForeground(true);
		}
	};
}
