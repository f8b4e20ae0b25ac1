/*
 * Wraps one story UUID around a lazily created UserStoryPublisher and relays every publisher
 * callback to the listeners registered through the binder interface. mCurrentState remembers the
 * last state so a new listener receives it at once. mPublisher is cleared on CANCELED, COMPLETED
 * and each error, which lets publish start a fresh publisher afterwards.
 */
package travel.opas.client.userstory.service;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.account.aws.AWSUser;

class UserStoryPublisherController implements IUserStoryPublisherBinder {
	private final String mUserStoryUUID;
	private UserStoryPublisher mPublisher;
	private final Context mContext;
	/**
	 * Copy-on-write iteration lets a listener unregister itself from inside a callback, as the
	 * manager does on completion, without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArraySet<IUserStoryPublisherListener> mUserStoryPublisherListeners = new CopyOnWriteArraySet<IUserStoryPublisherListener>();
	private UserStoryPublisher.State mCurrentState;

	public UserStoryPublisherController(Context context, String storyUuid) {
		mContext = context;
		mUserStoryUUID = storyUuid;
		mCurrentState = UserStoryPublisher.State.INIT;

	}

	@Override
	public String getUUID() {
		return mUserStoryUUID;
	}

	@Override
	public void publish() {
		// A second publish while a publisher is active does nothing.
		if (mPublisher == null) {
			mPublisher = new UserStoryPublisher(mContext,
					AWSUser.getUser(mContext), mUserStoryUUID, mListener);
			mPublisher.publishStory();
		}
	}

	@Override
	public void cancel() {
		// With no active publisher, one is created only so that cancel can be sent for this UUID.
		if (mPublisher == null)
			mPublisher = new UserStoryPublisher(mContext,
					AWSUser.getUser(mContext), mUserStoryUUID, mListener);
		mPublisher.cancel();
	}

	@Override
	public void registerUserStoryPublisherListener(
			IUserStoryPublisherListener listener) {
		mUserStoryPublisherListeners.add(listener);
		// The replay passes a null story, so listeners must handle null in this first call.
		listener.onPublisherStateChange(null, mCurrentState);
	}

	@Override
	public void unregisterUserStoryPublisherListener(
			IUserStoryPublisherListener listener) {
		mUserStoryPublisherListeners.remove(listener);
	}

	private IUserStoryPublisherListener mListener = new IUserStoryPublisherListener() {

		@Override
		public void onPublisherStateChange(IUserStory story, UserStoryPublisher.State state) {
			mCurrentState = state;
			for (IUserStoryPublisherListener listener : mUserStoryPublisherListeners) {
				listener.onPublisherStateChange(story, state);
			}
			switch (state) {
			// Both CANCELED and COMPLETED release the publisher; only cancellation shows the
			// toast.
			case CANCELED: {
				Toast.makeText(mContext,
						R.string.user_story_publication_canceled,
						Toast.LENGTH_SHORT).show();
				// this fall through is intended
			}
			case COMPLETED: {
				mPublisher = null;
				break;
			}
			default:
				break;
			}
		}

		@Override
		public void onMediaUploaderProgress(IUserStory story,
				long totalTransferred, long total) {
			for (IUserStoryPublisherListener listener : mUserStoryPublisherListeners) {
				listener.onMediaUploaderProgress(story, totalTransferred, total);
			}
		}

		@Override
		public void onTankerError(IUserStory story, TankerError error) {
			// Each error first drops the publisher and reports INIT, so the stored state resets
			// before listeners see the error itself.
			mPublisher = null;
			onPublisherStateChange(story, UserStoryPublisher.State.INIT);
			for (IUserStoryPublisherListener listener : mUserStoryPublisherListeners) {
				listener.onTankerError(story, error);
			}
		}

		@Override
		public void onDownloadContentProviderError(IUserStory story, Exception ex) {
			mPublisher = null;
			onPublisherStateChange(story, UserStoryPublisher.State.INIT);
			for (IUserStoryPublisherListener listener : mUserStoryPublisherListeners) {
				listener.onDownloadContentProviderError(story, ex);
			}
		}

		@Override
		public void onAmazonClientException(IUserStory story, Exception ex) {
			mPublisher = null;
			onPublisherStateChange(story, UserStoryPublisher.State.INIT);
			for (IUserStoryPublisherListener listener : mUserStoryPublisherListeners) {
				listener.onAmazonClientException(story, ex);
			}
		}

	};

}
