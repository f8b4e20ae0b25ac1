package travel.opas.client.playback.single;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackGroupListenerAdapter;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;

/**
 * This playback client connects to a particular single playback and implements
 * all {@link ISinglePlaybackBinder} related callbacks. 
 *
 * <p>A bit unusual logic is implemented in this client - if the playback requested by
 * the descriptor is a part of group playback then it starts tracking the group playback
 * binder as well and reports the group playback state changes. Single playbacks
 * created by the group playback are handled as new playbacks of this client.
 * 
 * <p>This class can be subclassed by UI components to handle some callbacks.
 *
 */
public class SinglePlaybackClient extends PlaybackClient<ISinglePlaybackBinder> {

	private static final String LOG_TAG = SinglePlaybackClient.class.getSimpleName();
	/**
	 * Set only while the requested single playback belongs to a tracked group. It is null
	 * otherwise, and again after the group is destroyed or the client disconnects.
	 */
	private IPlaybackGroupBinder mGroupPlaybackBinder;
	
	/**
	 * Creates a playback client of the provided playback mode
	 * @param context context instance
	 * @param appId application id
	 * @param appKey application key
	 * @param userAgent information about user app, version and device
	 * @param mode playback mode
	 * @param descriptor intent holding information about the playback
	 * @param tag any optional tag data used to get information about the playback
	 */
	public SinglePlaybackClient(Context context,
			String appId, String appKey, String userAgent,
			PlaybackDescriptor.PlaybackMode mode, Intent descriptor, String tag) {
		super(context, appId, appKey, userAgent, mode, descriptor, tag, true);
	}

	/**
	 * Creates a playback client of the provided playback mode.
	 * @param context context instance
	 * @param appId application id
	 * @param appKey application key
	 * @param userAgent information about user app, version and device
	 * @param mode playback mode
	 * @param descriptor intent holding information about the playback
	 * @param tag any optional tag data used to get information about the playback
	 * @param bindPlaybackInUIProcess true if playback should be created in UI process
	 * @param tags tags are used to provide additional information about the playback instance
	 */
	public SinglePlaybackClient(Context context,
			String appId, String appKey, String userAgent,
			PlaybackDescriptor.PlaybackMode mode, Intent descriptor, String tag,
			boolean bindPlaybackInUIProcess, Map<String, Object> tags) {
		super(context, appId, appKey, userAgent, mode, descriptor, tag, true, bindPlaybackInUIProcess, tags);
	}
	
	@Override
	protected void onNewPlayback(PlaybackDescriptor descriptor, IPlaybackBinder binder) {
		// A group is adopted only before the single playback is bound, only when no group is
		// tracked yet, and only when it contains the requested descriptor. The first matching
		// group wins.
		if(!isBound() && mGroupPlaybackBinder == null && binder instanceof IPlaybackGroupBinder) {
			IPlaybackGroupBinder groupBinder = (IPlaybackGroupBinder) binder;
			if (groupBinder.contains(mPlaybackDescriptor)) {
				Log.d(LOG_TAG, "Start tracking group playback %s", descriptor.toString());
				mGroupPlaybackBinder = groupBinder;
				// These two listeners are removed together in forgetGroupPlayback().
				mGroupPlaybackBinder.registerGroupPlaybackListener(mGroupPlaybackListener);
				mGroupPlaybackBinder.registerOnPlaybackChangeStateListener(mOnChangeGroupPlaybackStateListener);
				onNewGroupPlayback(groupBinder);
			}
		}
		// Runs for every new playback, group or not. Because it comes after the tracking step,
		// onNewGroupPlayback() fires before the base class handles the binder.
		super.onNewPlayback(descriptor, binder);
	}

	@Override
	protected void registerListeners(ISinglePlaybackBinder playbackSvc) {
		super.registerListeners(playbackSvc);
		if (playbackSvc != null) {
			playbackSvc.registerOnAudioDownloadProgressListener(mOnAudioDownloadProgressListener);
			playbackSvc.registerOnAudioPositionChangeListener(mAudioPositionChangeListener);
			playbackSvc.registerOnAudioStateChangeListener(mOnAudioStateChangeListener);
		}
	}

	@Override
	protected void unregisterListeners(ISinglePlaybackBinder playbackSvc) {
		super.unregisterListeners(playbackSvc);
		if (playbackSvc != null) {
			playbackSvc.unregisterOnAudioDownloadProgressListener(mOnAudioDownloadProgressListener);
			playbackSvc.unregisterOnAudioPositionChangeListener(mAudioPositionChangeListener);
			playbackSvc.unregisterOnAudioStateChangeListener(mOnAudioStateChangeListener);
		}
	}

	@Override
	public void disconnect() {
		// The group listeners are dropped first, so no group callbacks arrive while the base class
		// disconnects.
		forgetGroupPlayback();
		super.disconnect();
	}
	
	private void forgetGroupPlayback() {
		if(mGroupPlaybackBinder != null) {
			mGroupPlaybackBinder.unregisterOnPlaybackChangeStateListener(mOnChangeGroupPlaybackStateListener);
			mGroupPlaybackBinder.unregisterGroupPlaybackListener(mGroupPlaybackListener);
			mGroupPlaybackBinder = null;
		}
	}
	
	/**
	 * These hooks do nothing by default. Subclasses override them to react to group and audio
	 * events.
	 */
	protected void onGroupPlaybackPlay(IPlaybackGroupBinder binder, PlaybackState oldState) {}

	protected void onGroupPlaybackStopped(IPlaybackGroupBinder binder, PlaybackState oldState) {}
	
	protected void onNewGroupPlayback(IPlaybackGroupBinder binder) {}
	
	protected void onGroupPlaybackDestroyed(IPlaybackGroupBinder binder, PlaybackState oldState) {}

	protected void onAudioPositionChange(ISinglePlaybackBinder playbackSvc, int position, int length) {}

	protected void onAudioStateChange(ISinglePlaybackBinder playbackSvc, AudioState audioState) {}

	protected void onDownloadProgressChange(ISinglePlaybackBinder playbackSvc, int progressPercent) {}

	/**
	 * Playback service <code>OnAudioPositionChangeListener</code> implementation that
	 * provides all position callbacks to the UI. 
	 */
	private ISinglePlaybackBinder.OnAudioPositionChangeListener mAudioPositionChangeListener = new ISinglePlaybackBinder.OnAudioPositionChangeListener() {
		@Override
		public void onPositionChange(int position, int length) {
			onAudioPositionChange(getPlaybackBinder(), position, length);
		}		
	};

	/**
	 * Playback service <code>OnAudioDownloadProgressListener</code> implementation that
	 * provides all download progress callbacks to the UI.
	 */
	private ISinglePlaybackBinder.OnAudioDownloadProgressListener mOnAudioDownloadProgressListener = new ISinglePlaybackBinder.OnAudioDownloadProgressListener() {
		@Override
		public void onAudioDownloadProgress(int progressPrecent) {
			onDownloadProgressChange(getPlaybackBinder(), progressPrecent);
		}
	};

	/**
	 * Playback service <code>OnAudioStateChangeListener</code> implementation that
	 * provides all audio state callbacks to the UI.
	 */
	private ISinglePlaybackBinder.OnAudioStateChangeListener mOnAudioStateChangeListener = new ISinglePlaybackBinder.OnAudioStateChangeListener() {
		@Override
		public void onAudioStateChange(AudioState audioState) {
			SinglePlaybackClient.this.onAudioStateChange(getPlaybackBinder(), audioState);
		}
	};
	
	private IPlaybackBinder.OnPlaybackStateChangeListener mOnChangeGroupPlaybackStateListener = new IPlaybackBinder.OnPlaybackStateChangeListener() {
		@Override
		public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState newState, Bundle extras) {
			// Only PLAYING, STOPPED and DESTROYED are accepted. Any other state throws, so a new
			// PlaybackState value needs its own case here.
			switch(newState) {
			case PLAYING:
				onGroupPlaybackPlay(mGroupPlaybackBinder, oldState);
				break;
			case STOPPED:
				onGroupPlaybackStopped(mGroupPlaybackBinder, oldState);
				break;
			case DESTROYED:
				Log.d(LOG_TAG, "Stop tracking group playback: %s", descriptor.toString());
				// The hook runs before forgetGroupPlayback(), so it still receives the group
				// binder. Afterwards the field is null.
				onGroupPlaybackDestroyed(mGroupPlaybackBinder, oldState);
				forgetGroupPlayback();
				break;
			default:
				throw new RuntimeException("Unknown playback state " + newState);
			}
		}		
	};
	
	private IPlaybackGroupBinder.IPlaybackGroupListener mGroupPlaybackListener = new PlaybackGroupListenerAdapter() {
		@Override
		public void onNewSinglePlayback(IPlaybackGroupBinder svc, PlaybackDescriptor descriptor, ISinglePlaybackBinder playback) {
			// Single playbacks created by the group go through this client's onNewPlayback(), the
			// same path as directly connected playbacks. They are therefore handled as new
			// playbacks of this client.
			SinglePlaybackClient.this.onNewPlayback(descriptor, playback);
		}		
	};
}
