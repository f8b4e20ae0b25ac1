/*
 * Extends the playback binder with controls and queries for a single media playback, such as
 * speed, seeking, progress and audio state. It also adds three pairs of register and unregister
 * calls for position, state and download progress listeners.
 */
package travel.opas.client.playback.single;

import travel.opas.client.playback.IPlaybackBinder;

/**
 * Single playback binder represents a binder to a single playback
 * instance, e.g. single audio or movie
 */
public interface ISinglePlaybackBinder extends IPlaybackBinder {

	public void setPlaybackSpeed(int speedValue);

	public void seekTo(int position);
	
	public int getProgress();

	public AudioState getAudioState();

	public void registerOnAudioPositionChangeListener(OnAudioPositionChangeListener listener);
	public void unregisterOnAudioPositionChangeListener(OnAudioPositionChangeListener listener);

	public interface OnAudioPositionChangeListener {
		/**
		 * Each call carries both the current position and the total length, so progress can be
		 * computed from one callback.
		 */
		void onPositionChange(int position, int length);
	}

	public void registerOnAudioStateChangeListener(OnAudioStateChangeListener listener);
	public void unregisterOnAudioStateChangeListener(OnAudioStateChangeListener listener);

	public interface OnAudioStateChangeListener {
		void onAudioStateChange(AudioState audioState);
	}

	public void registerOnAudioDownloadProgressListener(OnAudioDownloadProgressListener listener);
	public void unregisterOnAudioDownloadProgressListener(OnAudioDownloadProgressListener listener);

	public interface OnAudioDownloadProgressListener {
		/**
		 * Reports download progress as a percentage value.
		 */
		void onAudioDownloadProgress(int progressPercent);
	}

}
