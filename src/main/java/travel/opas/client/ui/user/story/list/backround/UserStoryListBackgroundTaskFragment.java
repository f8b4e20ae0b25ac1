/*
 * Runs two AsyncTasks for the user story list and reports them to the hosting activity, which must
 * implement IUserStoryListBackgroundTaskListener. The first task deletes a tourist attraction
 * through a remote request. The second counts stories whose published_status is "created" in a
 * local content provider. Each task writes its outcome into the same Bundle passed to execute, and
 * that Bundle is handed back through the started, stopped and result callbacks. Callbacks fired
 * while no activity is attached are queued and replayed in order on the next onAttach. The running
 * task's tag survives recreation through instance state.
 */
package travel.opas.client.ui.user.story.list.backround;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.userstory.UserStoryRequestHelper;
import travel.opas.client.util.Log;

public class UserStoryListBackgroundTaskFragment extends CanisterFragment {
	private static final String LOG_TAG = UserStoryListBackgroundTaskFragment.class.getSimpleName();

	private IUserStoryListBackgroundTaskListener mListener;
	/**
	 * Set on the main thread in onPreExecute and cleared in onPostExecute, so it is non-null only
	 * while a task runs; it is the value saved in onSaveInstanceState.
	 */
	private UserStoryListBackgroundTaskTag mCurrentTaskTag;

	/**
	 * Tag read back from saved state, which is null when no task was running at save time.
	 */
	private UserStoryListBackgroundTaskTag mPendingTaskTag;
	// Notifications queued while no listener is attached, delivered in onAttach
	private Queue<Runnable> mAttachRunnableQueue;

	public UserStoryListBackgroundTaskFragment() {
		super();
		mAttachRunnableQueue = new LinkedBlockingQueue<>();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPendingTaskTag = (UserStoryListBackgroundTaskTag) savedInstanceState.getSerializable("extra_task_tag");
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// The cast throws ClassCastException if the host does not implement the listener. It is
		// set before draining, so each replayed Runnable delivers directly instead of queueing
		// itself again.
		mListener = (IUserStoryListBackgroundTaskListener) context;
		Runnable runnable;
		while ((runnable = mAttachRunnableQueue.poll()) != null) {
			runnable.run();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mPendingTaskTag != null) {
			switch (mPendingTaskTag) {
			case DELETE_TOURIST_ATTRACTION:
			case PUBLISHED_TOURIST_ATTRACTION_COUNT:
			default:
				break;
			}
		}
	}

	/**
	 * Returns true only when a task was started. A delete request needs a nested
	 * "extra_key_params" Bundle holding "uuid". For example, params without that nested Bundle
	 * start nothing and return false. The outer params Bundle is what the task later fills with
	 * result keys.
	 */
	public boolean execute(@NonNull Context context, @NonNull UserStoryListBackgroundTaskTag tag, @NonNull Bundle params) {
		switch (tag) {
			case DELETE_TOURIST_ATTRACTION: {
				Bundle p = params.getBundle("extra_key_params");
				String uuid = p != null ? p.getString("uuid") : null;
				if (uuid != null) {
					new TouristAttractionDeletionTask(context, params).execute();
					return true;
				}
			}
			// The break sits outside the case block, so a missing uuid falls through to return
			// false.
			break;
			case PUBLISHED_TOURIST_ATTRACTION_COUNT: {
				new TouristAttractionPublishedCountTask(context, params).execute();
				return true;
			}
		}
		return false;
	}

	/**
	 * Delivers now if a listener is attached, otherwise queues a Runnable that calls this method
	 * again after attach; the stopped and result notifiers below follow the same pattern.
	 */
	private void notifyBackgroundTaskStarted(final UserStoryListBackgroundTaskTag tag, final Bundle bundle) {
		if (mListener != null) {
			mListener.onBackgroundTaskStarted(tag, bundle);
		} else {
			mAttachRunnableQueue.add(new Runnable() {
				@Override
				public void run() {
					notifyBackgroundTaskStarted(tag, bundle);
				}
			});
		}
	}
	private void notifyBackgroundTaskStopped(final UserStoryListBackgroundTaskTag tag, final Bundle bundle) {
		if (mListener != null) {
			mListener.onBackgroundTaskStopped(tag, bundle);
		} else {
			mAttachRunnableQueue.add(new Runnable() {
				@Override
				public void run() {
					notifyBackgroundTaskStopped(tag, bundle);
				}
			});
		}
	}

	private void notifyBackgroundTaskResult(final UserStoryListBackgroundTaskTag tag, final Bundle bundle) {
		if (mListener != null) {
			mListener.onBackgroundTaskResult(tag, bundle);
		} else {
			mAttachRunnableQueue.add(new Runnable() {
				@Override
				public void run() {
					notifyBackgroundTaskResult(tag, bundle);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores null when idle, which onCreate then reads back as no pending task.
		outState.putSerializable("extra_task_tag", mCurrentTaskTag);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener routes later notifications into the attach queue instead of to a
		// detached activity.
		mListener = null;
	}

	/**
	 * Base task whose onPreExecute and onPostExecute run on the main thread; subclasses must call
	 * super so the current tag is tracked and the started and stopped notifications fire.
	 */
	private abstract class UserStoryListBackgroundTask extends AsyncTask<Void, Void, Void> {
		protected final Context mContext;
		final UserStoryListBackgroundTaskTag mTaskTag;
		final Bundle mBundle;

		UserStoryListBackgroundTask(@NonNull Context context, @NonNull UserStoryListBackgroundTaskTag tag, @NonNull Bundle bundle) {
			mContext = context;
			mTaskTag = tag;
			mBundle = bundle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mCurrentTaskTag = mTaskTag;

			notifyBackgroundTaskStarted(mTaskTag, mBundle);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			mCurrentTaskTag = null;

			notifyBackgroundTaskStopped(mTaskTag, mBundle);
		}
	}


	private class TouristAttractionPublishedCountTask extends UserStoryListBackgroundTask {
		private DownloadContentProviderClient mClient;

		TouristAttractionPublishedCountTask(@NonNull Context context, @NonNull Bundle bundle) {
			super(context, UserStoryListBackgroundTaskTag.PUBLISHED_TOURIST_ATTRACTION_COUNT, bundle);
		}

		@Override
		protected void onPreExecute() {
			// Created before super.onPreExecute so the client exists before doInBackground runs;
			// it is released in onPostExecute or in either onCancelled.
			mClient = new DownloadContentProviderClient(mContext);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// A null result or an exception leaves "extra_key_count" unset, yet the result is
				// still delivered, so listeners must handle a missing count.
				IDataRoot result = mClient.query(UrisModelUserStory.getUserStoriesUri(), "published_status=?", new String[] {"created"});
				if (result != null) {
					mBundle.putInt("extra_key_count", result.getListSize());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			releaseClient();

			// super sends the stopped notification, so listeners see stopped before the result.
			super.onPostExecute(v);
			notifyBackgroundTaskResult(mTaskTag, mBundle);
		}

		@Override
		protected void onCancelled() {
			releaseClient();
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Void aVoid) {
			releaseClient();
			super.onCancelled(aVoid);
		}

		/**
		 * Nulling the field after release makes repeated calls harmless.
		 */
		private void releaseClient() {
			if (mClient != null) {
				mClient.release();
				mClient = null;
			}
		}
	}

	private class TouristAttractionDeletionTask extends UserStoryListBackgroundTask {
		TankerError mTankerError;

		TouristAttractionDeletionTask(@NonNull Context context, @NonNull Bundle bundle) {
			super(context, UserStoryListBackgroundTaskTag.DELETE_TOURIST_ATTRACTION, bundle);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			String uuid = null;

			// execute already checked that uuid is present before starting this task.
			Bundle params = mBundle.getBundle("extra_key_params");
			if (params != null) {
				uuid = params.getString("uuid");
			}

			Account account = Authenticator.getAccount(mContext);
			// Blocking token fetch, which is acceptable here only because doInBackground runs off
			// the main thread.
			String authToken = ensureUser(mContext, account);

			if (null != authToken) {
				Response response = UserStoryRequestHelper.deleteTouristAttraction(mContext, uuid, authToken);
				if (!response.isOk()) {
					TankerError tankerError = response.getError();

					// 9: not authorized, retry once with a fresh token
					if (tankerError.getErrorCode() == 9) {
						// The rejected token is invalidated before fetching again, and the request
						// is retried exactly once; a failed retry keeps its error, whatever its
						// code.
						String token = ensureUser(mContext, account, authToken);
						Response newResponse = UserStoryRequestHelper.deleteTouristAttraction(mContext, uuid, token);
						if (!newResponse.isOk()) {
							mTankerError = newResponse.getError();
						}
					} else {
						mTankerError = tankerError;
					}
				}
			} else {
				// With no token, a local TankerError is built that uses the server's
				// not-authorized code 9 when online, or code 1 with a no-connection message when
				// offline.
				if (ConnectivityUtils.isOnline(mContext)) {
					mTankerError = new TankerError(3, "PrivateTanker", 9
							, "User is not authenticated", null);
				} else {
					mTankerError = new TankerError(3, "PrivateTanker", 1
							, "No internet connection", null);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The status key is "error" with an error Bundle, or "success". For example, a
			// deletion returning error code 4 still reports success.
			super.onPostExecute(v);
			// error code 4 (no content) counts as success
			if (mTankerError != null && mTankerError.getErrorCode() != 4) {
				mBundle.putSerializable("extra_key_status", "error");
				mBundle.putBundle("extra_key_error", mTankerError.toBundle());
				notifyBackgroundTaskResult(mTaskTag, mBundle);
			} else {
				mBundle.putString("extra_key_status", "success");
				notifyBackgroundTaskResult(mTaskTag, mBundle);
			}
		}

		private String ensureUser(@NonNull Context context, @NonNull Account account) {
			return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
		}

		/**
		 * Invalidates the given token, then fetches a new one with the same arguments as the
		 * one-argument variant.
		 */
		private String ensureUser(@NonNull Context context, @NonNull Account account, @NonNull String authToken) {
			AuthTokenProvider.invalidateAuthToken(context, authToken);
			return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
		}
	}
}
