package travel.opas.client.playback.single;

/**
 * Audio playback state
 *
 */
public enum AudioState {
	/** Uninitialized state */
	AUDIO_INIT,
	/** Download in process */
	AUDIO_DOWNLOADING,
	/** Play in process */
	AUDIO_PLAYING,
	/** Play paused */
	AUDIO_PAUSE,
	/** Special state in case of error */
	AUDIO_ERROR
}
