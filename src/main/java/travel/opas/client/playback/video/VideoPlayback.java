/*
 * Video playback whose readiness and completion come from the lifecycle rather than any media
 * state; it passes its context, descriptor, data and trigger to APlayback with a false final flag
 * and is its own single-playback binder. It always reports itself prepared and counts as complete
 * only once destroyed. Speed, audio state, progress and seeking throw
 * UnsupportedOperationException, so callers must not use those on this binder. Listener
 * registration and the state callbacks are accepted but do nothing.
 */
package travel.opas.client.playback.video;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.trigger.Trigger;

public class VideoPlayback extends APlayback implements ISinglePlaybackBinder {

	public VideoPlayback(final Context context, final PlaybackDescriptor descriptor, final IMTGObject data,
			final Trigger trigger) throws IllegalArgumentException {
		super(context, descriptor, data, trigger, false);
	}

	@Override
	public boolean isComplete() {
		// Completion follows teardown: until destroyed the playback stays incomplete, whatever has
		// been shown.
		return isDestroyed();
	}

	@Override
	public boolean isPrepared() {
		return true;
	}

	@Override
	public void setPlaybackSpeed(int speed) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AudioState getAudioState() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isIntroBeepRequired(final Bundle state) {
		// No intro beep, whatever the saved state bundle holds.
		return false;
	}

	@Override
	protected void onDestroyed(PlaybackState previousState, Bundle state) {
	}

	@Override
	protected void onPlaying(PlaybackState previousState, Bundle state) {
	}

	@Override
	protected void onStopped(PlaybackState previousState, Bundle state) {
	}

	@Override
	public int getProgress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerOnAudioDownloadProgressListener(OnAudioDownloadProgressListener listener) {
	}

	@Override
	public void unregisterOnAudioDownloadProgressListener(OnAudioDownloadProgressListener listener) {
	}

	@Override
	public void registerOnAudioPositionChangeListener(OnAudioPositionChangeListener listener) {
	}

	@Override
	public void unregisterOnAudioPositionChangeListener(OnAudioPositionChangeListener listener) {
	}

	@Override
	public void registerOnAudioStateChangeListener(OnAudioStateChangeListener listener) {
	}

	@Override
	public void unregisterOnAudioStateChangeListener(OnAudioStateChangeListener listener) {
	}

	@Override
	public void seekTo(int msec) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IPlaybackBinder getBinder() {
		// Hands out this same object, so the binder and the playback share all state.
		return this;
	}

}
