/*
 * Binds an outdoor quest screen to the playback service. The fragment reads a content URI from its
 * arguments, builds a local playback client for the quest's uuid and content language, and
 * connects it in onCreate. Once connected, the client asks the service to create the playback
 * under a creation tag. That tag is kept across instance-state saves, so a recreated fragment
 * addresses the same playback. The host activity must implement IOutdoorQuestActivity and is told
 * when the playback is created or when creation fails. Teardown runs from both onPause and
 * onDestroy.
 */
package travel.opas.client.ui.quest.outdoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.IQuestSegmentCondition;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackClient;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.util.Log;

/**
 * Fragment that handles quest playback binding.
 */
public class OutdoorQuestPlaybackClientFragment extends CanisterFragment {
	private static final String LOG_TAG = OutdoorQuestPlaybackClientFragment.class.getSimpleName();
	public static final String FRAGMENT_TAG = OutdoorQuestPlaybackClientFragment.class.getSimpleName();

	/**
	 * Argument and saved-state keys carry the full class name as a prefix, keeping them apart from
	 * keys that other classes put in the same Bundle.
	 */
	private static final String ARGS_FIELD_CONTENT_URI = OutdoorQuestPlaybackClientFragment.class.getName() + "#ARGS_FIELD_CONTENT_URI";
	private static final String EXTRA_CREATION_TAG = OutdoorQuestPlaybackClientFragment.class.getName() + "#EXTRA_CREATION_TAG";

	private LocalOutdoorQuestPlaybackClient mLocalOutdoorQuestPlaybackClient;
	private IOutdoorQuestActivity mOutdoorQuestActivity;
	/**
	 * This initial value is always replaced in onCreate, either by the saved tag or by the class
	 * simple name followed by the current time in milliseconds.
	 */
	private String mCreationTag = Long.toString(System.currentTimeMillis());

	/**
	 * The URI stored here is required: onCreate throws IllegalArgumentException when it is
	 * missing.
	 */
	public static OutdoorQuestPlaybackClientFragment getInstance(Uri contentUri) {
		Bundle args = new Bundle();
		args.putParcelable(ARGS_FIELD_CONTENT_URI, contentUri);
		OutdoorQuestPlaybackClientFragment result = new OutdoorQuestPlaybackClientFragment();
		result.setArguments(args);
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing at attach time means the cast below cannot fail later; the reference is then
		// used for notifications until onDetach clears it.
		if (!(activity instanceof IOutdoorQuestActivity)) {
			throw new IllegalArgumentException("The activity must implement IOutdoorQuestActivity");
		}
		mOutdoorQuestActivity = (IOutdoorQuestActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Covers a client that already holds a binder when the activity is created, so the
		// activity receives the client even if it was not notified through onPlaybackCreated.
		if (mLocalOutdoorQuestPlaybackClient != null && mLocalOutdoorQuestPlaybackClient.isConnectedToPlaybackService()
				&& mLocalOutdoorQuestPlaybackClient.getPlaybackBinder() != null) {
			mOutdoorQuestActivity.onPlaybackClientConnected(mLocalOutdoorQuestPlaybackClient);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that client callbacks arriving after detach skip the activity;
		// onPlaybackCreated and onPlaybackCreationError both check for null.
		mOutdoorQuestActivity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri contentUri = getArguments().getParcelable(ARGS_FIELD_CONTENT_URI);
		if (contentUri == null) {
			throw new IllegalArgumentException("Content uri not found");
		}

		// The pair's first value is the object uuid and its second is the content language, passed
		// in that order to the client constructor below.
		Pair<String, String> uuidLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(contentUri);

		// Restoring the saved tag lets a recreated fragment ask for the playback it created
		// before, instead of a new one.
		if (savedInstanceState != null) {
			mCreationTag = savedInstanceState.getString(EXTRA_CREATION_TAG);
		} else {
			mCreationTag = OutdoorQuestPlaybackClientFragment.class.getSimpleName() + Long.toString(System.currentTimeMillis());
		}

		// The intent points back to OutdoorQuestActivity for the same content URI and is handed to
		// the client.
		Intent launchIntent = OutdoorQuestActivity.getLaunchIntent(getContext(), contentUri.toString());
		mLocalOutdoorQuestPlaybackClient = new LocalOutdoorQuestPlaybackClient(getActivity().getApplicationContext(), uuidLanguage.first, uuidLanguage.second,
				launchIntent, LOG_TAG);
		// Connecting leads to onConnected, which creates the playback with mCreationTag, so the
		// tag must be assigned above before this call.
		mLocalOutdoorQuestPlaybackClient.connect();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persisted so that onCreate can restore it after the fragment is recreated.
		outState.putString(EXTRA_CREATION_TAG, mCreationTag);
	}

	@Override
	public void onPause() {
		super.onPause();
		// destroyClient acts only when the activity is finishing, so a plain pause leaves the
		// client connected.
		destroyClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyClient();
		// The playback keeps running under mCreationTag; only this client's connection is released.
		if (mLocalOutdoorQuestPlaybackClient != null) {
			mLocalOutdoorQuestPlaybackClient.disconnect();
		}
		mLocalOutdoorQuestPlaybackClient = null;
	}

	/**
	 * Does nothing while disconnected or once a binder exists, so repeated calls do not request a
	 * second playback.
	 */
	public void createPlayback() {
		if (mLocalOutdoorQuestPlaybackClient != null && mLocalOutdoorQuestPlaybackClient.isConnectedToPlaybackService()
				&& mLocalOutdoorQuestPlaybackClient.getPlaybackBinder() == null) {
			mLocalOutdoorQuestPlaybackClient.create(null, mCreationTag, true);
		}
	}

	public void destroyClient() {
		// Tears down only when the activity is finishing. On a configuration change or a plain
		// pause, the playback keeps running.
		if (mLocalOutdoorQuestPlaybackClient != null && mLocalOutdoorQuestPlaybackClient.isConnectedToPlaybackService() && getActivity().isFinishing()) {
			mLocalOutdoorQuestPlaybackClient.destroy(null, mCreationTag);
			mLocalOutdoorQuestPlaybackClient.disconnect();
			// Nulling the field makes the null check in onDestroy skip a second disconnect.
			mLocalOutdoorQuestPlaybackClient = null;
		}
	}

	/**
	 * An inner, non-static class: it reads the fragment's mCreationTag and mOutdoorQuestActivity
	 * at callback time, so it sees values set after it was built.
	 */
	private class LocalOutdoorQuestPlaybackClient extends OutdoorQuestPlaybackClient {
		public LocalOutdoorQuestPlaybackClient(@NonNull Context context, @NonNull String mtgObjectUuid, @NonNull String contentLanguage,
				@NonNull Intent launchIntent, @NonNull String tag) {
			super(context, mtgObjectUuid, contentLanguage, launchIntent, tag, true, true, false);
		}

		@Override
		protected void onConnected() {
			// Creation is requested as soon as the service connection is up, using the same tag
			// that destroyClient later passes to destroy.
			create(null, mCreationTag, true);
		}

		@Override
		protected void onPlaybackCreated(IOutdoorQuestBinder outdoorQuestBinder) {
			Log.d(LOG_TAG, "QUEST onPlaybackCreated");
			if (mOutdoorQuestActivity != null) {
				mOutdoorQuestActivity.onPlaybackClientConnected(this);
			}

			// Logs the quest structure after the activity has been notified.
			dump(outdoorQuestBinder.getMtgObject());
		}

		@Override
		protected void onPlaybackCreationError(PlaybackError error) {
			Log.d(LOG_TAG, "QUEST onPlaybackCreationError");
			if (mOutdoorQuestActivity != null) {
				mOutdoorQuestActivity.onPlaybackCreationError(error);
			}
		}

		@Override
		protected void onPlaybackDestroyed(IOutdoorQuestBinder binder, PlaybackState playbackState) {
			// no op
		}

		@Override
		protected void onPlaybackPlay(IOutdoorQuestBinder binder, PlaybackState playbackState) {
			// no op
		}

		@Override
		protected void onPlaybackStopped(IOutdoorQuestBinder binder, PlaybackState playbackState) {
			// no op
		}

		@Override
		protected void onSinglePlaybackPlay(IPlaybackGroupBinder binder, PlaybackDescriptor singleDescriptor, ISinglePlaybackBinder singleBinder,
				PlaybackState playbackState) {
			// no op
		}

		@Override
		protected void onSinglePlaybackStopped(IPlaybackGroupBinder binder, PlaybackDescriptor singleDescriptor, ISinglePlaybackBinder singleBinder,
				PlaybackState playbackState) {
			// no op
		}

		@Override
		protected void onSinglePlaybackDestroyed(IOutdoorQuestBinder binder, PlaybackDescriptor singleDescriptor, ISinglePlaybackBinder singleBinder,
				PlaybackState playbackState) {
			// The only single-playback callback that does any work here: it logs the destroyed
			// child's uuid and whether the binder still reports that child as playing.
			Log.d(LOG_TAG, "Destroyed " + singleDescriptor.mUuid + " playing=" + binder.isChildPlaying(singleDescriptor.mUuid));
		}

		@Override
		protected void onQuestObjectChanged(IOutdoorQuestBinder binder, String objectUuid, IPlaybackGroupBinder.ChildObjectState newState) {
			// no op
		}

		@Override
		protected void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState segmentState) {
			//no op
		}

		@Override
		protected void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplier) {
			//no op
		}

		@Override
		protected void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
			//no op
		}

		@Override
		protected void onQuestReset(IOutdoorQuestBinder binder) {
			//no op
		}

		/**
		 * Logs the quest's structure: the title of the first content, then for each segment its
		 * number, item uuids, route or "No route", open conditions and quest-complete conditions,
		 * with a line of slashes after each segment.
		 */
		private void dump(IMTGObject mtgObject) {
			IContent content = mtgObject.getFirstContent();
			Log.i(LOG_TAG, "Quest title=%s", content.getTitle());
			for (IQuestSegment segment : content.getPlayback().getSegments()) {
				Log.i(LOG_TAG, "Segment number=%s", Integer.toString(segment.getNumber()));
				for (String item : segment.getItems()) {
					Log.i(LOG_TAG, "TA uuid=%s", item);
				}
				String route = segment.getRoute();
				if (route != null) {
					Log.i(LOG_TAG, "route %s", route);
				} else {
					Log.i(LOG_TAG, "No route");
				}
				IQuestSegmentCondition openCondition = segment.getOpenCondition();
				if (openCondition != null) {
					for (IQuestSegmentCondition.ICondition condition : openCondition.getOrConditions()) {
						// type 0 is a quiz condition, anything else a zone condition
						Log.i(LOG_TAG, "Open condition OR, type=%s uuid=%s", condition.getType() == 0 ? "QUIZ" : "ZONE",
								condition.getType() == 0 ?
										((IQuestSegmentCondition.IQuizCondition) condition).getUuid() :
										((IQuestSegmentCondition.IZoneCondition) condition).getUuid());
					}
				} else {
					Log.i(LOG_TAG, "No open conditions");
				}
				// Quest-complete conditions are logged in the same type-dependent way as the open
				// conditions above.
				IQuestSegmentCondition questCompleteCondition = segment.getQuestCompleteCondition();
				if (questCompleteCondition != null) {
					for (IQuestSegmentCondition.ICondition condition : questCompleteCondition.getOrConditions()) {
						Log.i(LOG_TAG, "End quest condition OR, type=%s uuid=%s", condition.getType() == 0 ? "QUIZ" : "ZONE",
								condition.getType() == 0 ?
										((IQuestSegmentCondition.IQuizCondition) condition).getUuid() :
										((IQuestSegmentCondition.IZoneCondition) condition).getUuid());
					}
				} else {
					Log.i(LOG_TAG, "No quest end conditions");
				}
				Log.i(LOG_TAG, "///////");
			}
		}
	}
}
