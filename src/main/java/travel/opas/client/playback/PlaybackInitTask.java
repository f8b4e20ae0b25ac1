/*
 * Base for background playback initialization tasks that produce a PlaybackError and hold the
 * listener given at construction. INIT_POOL_EXECUTOR is a shared fixed pool of seven threads that
 * can run these tasks.
 */
package travel.opas.client.playback;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A playback-specific <code>AsyncTask</code> for initialization of playbacks
 */
public abstract class PlaybackInitTask extends AsyncTask<Void, Void, PlaybackError> {

	public static final Executor INIT_POOL_EXECUTOR = Executors.newFixedThreadPool(7);

	protected final APlayback.OnInitializationCompleteListener mListener;

	public PlaybackInitTask(final APlayback.OnInitializationCompleteListener listener) {
		this.mListener = listener;
	}

}
