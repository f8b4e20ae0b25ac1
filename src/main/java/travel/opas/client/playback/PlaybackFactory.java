/*
 * Builds a playback of the kind named by a descriptor's playback mode, either directly from an
 * already loaded object through produce or by first fetching that object by uuid and language
 * through load. load stores the pending request in a pool keyed by descriptor and hands it a
 * listener that removes the pool entry on completion, then either passes the parsed object to
 * produce or maps the request error onto a PlaybackError. produce creates the playback, attaches
 * the creation tag and starts its asynchronous initialization, whose outcome reaches the caller's
 * callback together with the transition arguments and token. cancelAllLoadings cancels every
 * pooled request, and the listener ignores canceled responses.
 */
package travel.opas.client.playback;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashMap;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.fwm.FreeWalkingPlayback;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlayback;
import travel.opas.client.playback.single.SinglePlayback;
import travel.opas.client.playback.tour.TourPlayback;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.playback.trigger.ExternalTrigger;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.playback.video.VideoPlayback;
import travel.opas.client.util.Log;

class PlaybackFactory {

	private static final String LOG_TAG = PlaybackFactory.class.getSimpleName();

	/**
	 * Receives the outcome of produce or load; the token given to those calls is passed back
	 * unchanged so the caller can match each result to its request.
	 */
	interface PlaybackFactoryCallback {

		public void onPlaybackFactoryError(PlaybackDescriptor playbackDescriptor, PlaybackError error, Object token);

		public void onPlaybackFactoryComplete(APlayback playback, Bundle transArgs, Object token);

	}

	/**
	 * Holds only requests still in flight; a second load with an equal descriptor replaces the
	 * earlier mapping.
	 */
	private HashMap<PlaybackDescriptor, Request> mTaskPool = new HashMap<PlaybackDescriptor, Request>();

	private final MediaPlayerManager mMediaPlayerManager;

	PlaybackFactory(MediaPlayerManager mpManager) {
		mMediaPlayerManager = mpManager;
	}

	/**
	 * When no trigger is given, an ExternalTrigger is built from the descriptor, the object's type
	 * and an optional activation id taken from transArgs, and this trigger is handed to the
	 * playback constructor.
	 */
	void produce(final Context ctx, final PlaybackDescriptor descriptor, final IMTGObject object, final Trigger trigger, final PlaybackFactoryCallback callback, final Bundle transArgs, final String creationTag, boolean showNotification, final Object token) {
		Log.d(LOG_TAG, "Producing is required, descriptor=%s", descriptor.toString());
		APlayback playback = null;
		Trigger justTrigger = trigger;
		if (trigger == null) {
			// transArgs may be null, in which case the activation id is treated as absent.
			final String triggerId = transArgs != null ? transArgs.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA") : null;
			if (triggerId == null) {
				justTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(object), descriptor.mPlaybackMode);
			} else {
				justTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(object), descriptor.mPlaybackMode, triggerId);
			}
		}
		try {
			// FREE_WALKING is built without the object, and only SINGLE and FREE_WALKING receive
			// showNotification.
			switch (descriptor.mPlaybackMode) {
			case VIDEO:
				playback = new VideoPlayback(ctx, descriptor, object, justTrigger);
				break;
			case SINGLE:
				playback = new SinglePlayback(ctx, mMediaPlayerManager, descriptor, object, justTrigger, showNotification);
				break;
			case TOUR:
				playback = new TourPlayback(ctx, mMediaPlayerManager, descriptor, object, justTrigger);
				break;
			case OUTDOOR_QUEST:
				playback = new OutdoorQuestPlayback(ctx, mMediaPlayerManager, descriptor, object, justTrigger);
				break;
			case FREE_WALKING:
				playback = new FreeWalkingPlayback(ctx, mMediaPlayerManager, descriptor, justTrigger, showNotification);
				break;
			default:
				Log.e(LOG_TAG, "Unknown playback mode " + descriptor.mPlaybackMode);
				if (callback != null) {
					callback.onPlaybackFactoryError(descriptor, new PlaybackError(3), token);
				}
				break;
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Exception occured", e);
		}

		if (playback != null) {
			// The tag is attached before initialization starts.
			if (creationTag != null) {
				playback.addCreationTag(creationTag);
			}
			initPlayback(playback, callback, transArgs, token);
		} else {
			callback.onPlaybackFactoryError(descriptor, new PlaybackError(4), token);
		}
	}

	/**
	 * Success or failure is known only when the playback's asynchronous onInit finishes; a null
	 * error counts as success.
	 */
	private void initPlayback(APlayback playback, final PlaybackFactoryCallback callback, final Bundle transArgs, final Object token) {
		Log.d(LOG_TAG, "Initialize a playback, playback=%s", playback.toString());
		APlayback.OnInitializationCompleteListener initCompleteListener = new APlayback.OnInitializationCompleteListener() {

			@Override
			public void onPlaybackInitializationComplete(APlayback playback, PlaybackError error) {
				if (error == null) {
					callback.onPlaybackFactoryComplete(playback, transArgs, token);
				} else {
					// The descriptor is read from the playback itself rather than captured from
					// the caller.
					callback.onPlaybackFactoryError(playback.getDescriptor(), error, token);
				}
			}

		};
		playback.onInit(initCompleteListener);
	}

	/**
	 * Model1_2 is registered as the default model before the request is built; the request asks
	 * for the object in the descriptor's single language, with addRelations controlling whether
	 * relations are included.
	 */
	void load(Context context, PlaybackDescriptor descriptor, Trigger trigger, PlaybackFactoryCallback callback, Bundle transArgs, String creationTag, boolean showNotification, Object token, boolean addRelations) {
		Log.d(LOG_TAG, "Loading is required, descriptor=%s", descriptor.toString());
		Models.ensureModelDefault(Model1_2.class);
		// Form request
		Request request = new RequestBuilderModel1_2(context)
				.appendGetMtgObject(Action.GET, descriptor.mUuid, new String[] { descriptor.mLanguage }, false, addRelations, true, true, true, false, null, null, false, null, null)
				.build(context);
		// The request goes into the pool before it is started, so a cancelAllLoadings issued while
		// it is running can still reach it.
		mTaskPool.put(descriptor, request);
		Tankers.mInstance.initiateRequest(request, new ObtainMTGObjectsByUuidTaskListener(context, descriptor, trigger, callback, transArgs, creationTag, showNotification, token), true, null);
	}

	/**
	 * Each canceled request still completes, and its listener returns early on isCanceled, so no
	 * callback fires for it.
	 */
	void cancelAllLoadings() {
		Log.d(LOG_TAG, "Request to cancel all loadings");
		Collection<Request> loadings = mTaskPool.values();
		Log.d(LOG_TAG, "Number of loading requests " + loadings.size());
		for (Request request : loadings) {
			request.cancel();
		}
		mTaskPool.clear();
	}

	/**
	 * Keeps every argument of load so that produce can be called with the same values once the
	 * object arrives.
	 */
	private class ObtainMTGObjectsByUuidTaskListener extends RequestCallback {

		private final Context mContext;

		private final PlaybackDescriptor mDescriptor;

		private final Trigger mTrigger;

		private final PlaybackFactoryCallback mCallback;

		private final Bundle mTransArgs;

		private final String mCreationTag;

		private final boolean mShowNotification;

		private final Object mToken;

		ObtainMTGObjectsByUuidTaskListener(final Context context, final PlaybackDescriptor descriptor, final Trigger trigger, final PlaybackFactoryCallback callback, final Bundle transArgs, final String creationTag, final boolean showNotification, final Object token) {
			this.mContext = context;
			this.mDescriptor = descriptor;
			this.mTrigger = trigger;
			this.mCallback = callback;
			this.mTransArgs = transArgs;
			this.mCreationTag = creationTag;
			this.mShowNotification = showNotification;
			this.mToken = token;
		}

		@Override
		protected void onRequestComplete(Response response) {
			// The entry is removed for every outcome, including cancellation, which keeps the pool
			// limited to pending requests.
			mTaskPool.remove(mDescriptor);
			if (response.isCanceled()) {
				// the request is canceled -> no action is required
				return;
			}
			if (response.isOk()) {
				// Only the first data root of the response is used; its JSON data is turned into
				// an object by the model that matches the root.
				IDataRoot first = response.getFirst().getValue();
				Model1_2 model = Models.ensureModel(first.getModel(), Model1_2.class);
				IMTGObject object = model.getMTGObject(first.getData(JsonElement.class));
				produce(mContext, mDescriptor, object, mTrigger, mCallback, mTransArgs, mCreationTag, mShowNotification, mToken);
			} else {
				// Request error codes 1, 2, 3 and 6 all become PlaybackError(1), code 4 becomes
				// PlaybackError(2), and any other code, such as 5, becomes PlaybackError(0).
				int errorCode = response.getError().getErrorCode();
				PlaybackError e;
				// map the request error code to a playback error code
				switch (errorCode) {
				case 1:
				case 2:
				case 3:
				case 6:
					e = new PlaybackError(1);
					break;
				case 4:
					e = new PlaybackError(2);
					break;
				default:
					e = new PlaybackError(0);
				}
				mCallback.onPlaybackFactoryError(mDescriptor, e, mToken);
			}
		}

	}

}
