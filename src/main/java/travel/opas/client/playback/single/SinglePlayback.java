/*
 * Plays one audio item for a playback object. It finds the audio source in one of three ways: an
 * offline item URI, a streaming endpoint URL, or a file downloaded into the cache. It then drives
 * a media player obtained from a manager and maps the outer playback state (INIT, PLAYING,
 * STOPPED, DESTROYED) onto its own audio sub-state. Outer transitions arrive through onPlaying,
 * onStopped and onDestroyed, which call playAudio and pauseAudio. setAudioState is the only writer
 * of the audio state, and it also notifies listeners, refreshes the notification, sets the
 * proximity wake lock and starts or stops the one-second position ticker. Audio focus loss and the
 * phone-state listener pause through a bit mask of reasons, so audio resumes only when every
 * reason has cleared. On destruction it reports play statistics and releases the receiver,
 * listeners, player callbacks, file stream and audio focus.
 */
package travel.opas.client.playback.single;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.tellevik.core2.IServerAPI;
import org.tellevik.core2.base.file.FileRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;
import travel.opas.client.download.cp.DownloadContentProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackInitTask;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.media.IMediaPlayer;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.trigger.ExternalTrigger;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Acts as its own binder (getBinder returns this) and as the audio focus listener, so the same
 * object is passed to requestAudioFocus and abandonAudioFocus.
 */
public class SinglePlayback extends APlayback implements ISinglePlaybackBinder, AudioManager.OnAudioFocusChangeListener {

	private static final String LOG_TAG = SinglePlayback.class.getSimpleName();

	// pause reason flags kept in mPauseArray
	private static final int PAUSE_REASON_AUDIOMANAGER = 1;

	/**
	 * Reason values must stay distinct single bits because they are OR-ed into mPauseArray and
	 * cleared with AND-NOT. For example, a focus loss followed by a call gives 1 | 2 = 3.
	 */
	private static final int PAUSE_REASON_PHONE_CALL = 2;

	private AudioManager mAudioManager;

	/**
	 * Starts at AUDIO_INIT and is written only by setAudioState, so listeners, notification, wake
	 * lock and ticker always follow the same value.
	 */
	private AudioState mAudioState = AudioState.AUDIO_INIT;

	/**
	 * Filled in when the download request completes; setDataSource uses it only when mAudioUri is
	 * null.
	 */
	private File mAudioFile;

	/**
	 * Set during background init from the offline item URI or from a streaming endpoint URL; when
	 * non-null it takes priority over mAudioFile.
	 */
	private Uri mAudioUri;

	/**
	 * Keeps the stream behind the local file's descriptor open between setDataSource calls; it is
	 * closed again on destroy.
	 */
	private FileDescriptorHolder mFileDescriptorHolder;

	private HeadSetBroadcastReceiver mHeadsetPlugBroadcastReceiver = new HeadSetBroadcastReceiver();

	/**
	 * Set only by the completion listener, so it stays false when the playback is destroyed for
	 * any other reason.
	 */
	private boolean mIsComplete;

	private LinkedList<ISinglePlaybackBinder.OnAudioStateChangeListener> mAudioStateListeners = new LinkedList<OnAudioStateChangeListener>();

	private LinkedList<ISinglePlaybackBinder.OnAudioPositionChangeListener> mAudioPositionChangeListeners = new LinkedList<OnAudioPositionChangeListener>();

	private LinkedList<ISinglePlaybackBinder.OnAudioDownloadProgressListener> mAudioDownloadProgressListeners = new LinkedList<OnAudioDownloadProgressListener>();

	/**
	 * Null when the device does not support the proximity screen-off level; both lock helpers
	 * check for null.
	 */
	private final PowerManager.WakeLock mProximityLock;

	private final String mUseReceiverAsOutPutKey;

	/**
	 * Bound to the looper of the thread that constructs the playback; the position ticker and the
	 * delayed start check both run on it.
	 */
	private Handler mHandler = new Handler();

	private Bitmap mIcon;

	/**
	 * Bit mask of pause reasons; zero means no focus or call reason is holding the audio paused.
	 */
	private int mPauseArray;

	/**
	 * Returned by isPrepared; set during background init when a source URI exists or no intro beep
	 * is needed, and again after a successful download.
	 */
	private boolean mIsPrepared;

	/**
	 * True from seekTo until the seek-complete callback, so the ticker does not read and report
	 * the position from before the seek.
	 */
	private boolean mIsSeeking;

	/**
	 * Milliseconds. It is updated by the ticker, set to the duration on completion and rewound on
	 * interruption; preparePlayer restores it and the statistics turn it into a percentage.
	 */
	private int mLastPosition;

	private Request mRequest;

	/**
	 * Non-null while an icon request is in flight, which stops each notification rebuild from
	 * starting another request.
	 */
	private RequestCallback mLoadIconRequestCallback;

	/**
	 * Label sent to statistics on destroy; completion, error or the destroy transition extras
	 * overwrite it.
	 */
	private String mCompletionReason = "Interrupted";

	/**
	 * One instance serves as both the request callback and the entity progress listener for every
	 * audio download.
	 */
	private LocalRequestCallback mLocalRequestCallback = new LocalRequestCallback();

	/**
	 * When non-null, onDestroyed stops the phone listener on it and clears the reference.
	 */
	private TelephonyManager mTelephonyMgr;

	//time stamp of audio playback start.
	private long mStartTime = -1;

	private SharedPreferences mPreferences;

	private final IMedia mAudio;

	private final MediaPlayerManager mMediaPlayerManager;

	/**
	 * Read once at construction and passed unchanged to the play statistics.
	 */
	private boolean mIsRentalModeEnabled;

	/**
	 * On a natural end the last position becomes the full duration, so the statistics show the
	 * whole track played. The playback is then destroyed with reason "Finished", which stays
	 * unless the destroy extras override it.
	 */
	private IMediaPlayer.OnMediaPlayerCompletionListener mOnCompletionListener =
			new IMediaPlayer.OnMediaPlayerCompletionListener() {

				@Override
				public void onMediaPlayerCompletion(IMediaPlayer mp) {
					Log.v(LOG_TAG, "%s complete playing audio", mLogTag);
					mIsComplete = true;
					mLastPosition = mMediaPlayer.getDuration();
					mCompletionReason = "Finished";
					setNewState(PlaybackState.DESTROYED, null);
				}
			};

	/**
	 * After a seek, the ticker is removed and posted again so listeners get the new position at
	 * once instead of up to a second later. Removing it first avoids two ticker chains running
	 * together.
	 */
	private IMediaPlayer.OnMediaPlayerSeekCompleteListener mOnSeekCompleteListener =
			new IMediaPlayer.OnMediaPlayerSeekCompleteListener() {

				@Override
				public void onMediaPlayerSeekComplete(IMediaPlayer mediaPlayer) {
					mIsSeeking = false;
					mHandler.removeCallbacks(mAudioPositionNotifier);
					mHandler.post(mAudioPositionNotifier);
				}
			};

	/**
	 * Moving to AUDIO_ERROR makes setAudioState destroy the whole playback with reason "Error".
	 */
	private IMediaPlayer.OnMediaPlayerErrorListener mOnErrorListener =
			new IMediaPlayer.OnMediaPlayerErrorListener() {

				@Override
				public void onMediaPlayerError(IMediaPlayer mp, int what, int extra) {
					Log.e(LOG_TAG, "%s Media player error, what=" + what + " extra=" + extra, mLogTag);
					setAudioState(AudioState.AUDIO_ERROR);
				}
			};

	/**
	 * Buffering percentages from a streamed source are reported through the same listeners as
	 * download progress.
	 */
	private IMediaPlayer.OnMediaPlayerBufferUpdateListener mOnBufferUpdateListener =
			new IMediaPlayer.OnMediaPlayerBufferUpdateListener() {

				@Override
				public void onMediaPlayerBufferUpdate(IMediaPlayer mp, int percent) {
					notifyDownloadProgress(percent);
				}
			};

	/**
	 * Reschedules itself every 1000 ms only while the audio is playing; in any other state the
	 * next run ends the chain. setAudioState posts it again on entering AUDIO_PLAYING.
	 */
	private Runnable mAudioPositionNotifier = new Runnable() {

		@Override
		public void run() {
			if (mAudioState == AudioState.AUDIO_PLAYING) {
				if (!mIsSeeking) {
					mLastPosition = mMediaPlayer.getCurrentPosition();
					notifyCurrentPositionChange();
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Ringing or an active call sets the phone-call reason bit; returning to idle clears it. Other
	 * states are only logged.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.w(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE resume");
					onInternalResume(PAUSE_REASON_PHONE_CALL);
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					Log.w(LOG_TAG, "TelephonyManager.CALL_STATE_OFFHOOK or RINGING: pause");
					onInternalPause(PAUSE_REASON_PHONE_CALL);
					break;

				default:
					Log.w(LOG_TAG, "%s Unknown phone state, state=" + state, mLogTag);
			}
		}
	};

	/**
	 * Only the receiver-as-output key causes the stream to be switched; changes to other
	 * preferences are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mAudioOutputChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if (mUseReceiverAsOutPutKey.equals(key)) {
						toogleAudioStream();
					}
				}
			};

	private final String mLogTag;

	/**
	 * Takes the first audio of the content, which may be null; onInit reports that case as an
	 * initialization error instead of throwing here.
	 */
	public SinglePlayback(Context context, MediaPlayerManager mediaPlayerManager, PlaybackDescriptor descriptor,
			IMTGObject mtgObject, Trigger trigger, boolean intentionallyStarted) throws IllegalArgumentException {
		super(context, descriptor, mtgObject, trigger, intentionallyStarted);
		mLogTag = getLogTag();
		mMediaPlayerManager = mediaPlayerManager;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mFileDescriptorHolder = new FileDescriptorHolder();
		mTelephonyMgr = null;
		mAudio = mContent.getFirstAudio();
		mIsRentalModeEnabled = PreferencesHelper.getInstance(context).isRentalModeEnabled();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		mUseReceiverAsOutPutKey = context.getString(R.string.pref_receiver_as_audio_output_key);
		final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getName());
			// Not reference counted because checkProximityLock may call acquire on every change
			// into AUDIO_PLAYING; one release then frees the lock.
			mProximityLock.setReferenceCounted(false);
		} else {
			mProximityLock = null;
		}
	}

	/**
	 * The preference listener is registered before the async work so an output switch made during
	 * init is still seen. Source resolution runs on the init pool, and the result reaches the
	 * listener in onPostExecute.
	 */
	@Override
	@SuppressLint("StaticFieldLeak")
	protected void onInit(OnInitializationCompleteListener listener) {
		Log.d(LOG_TAG, "%s onInit called", mLogTag);

		// listen for changes in the audio preferences
		mPreferences.registerOnSharedPreferenceChangeListener(mAudioOutputChangeListener);

		PlaybackInitTask task = new PlaybackInitTask(listener) {

			@Override
			protected PlaybackError doInBackground(Void... params) {
				Log.d(LOG_TAG, "%s Background initialization started", mLogTag);
				PlaybackError error = null;

				// Source priority: the offline URI first, then a streaming URL if streaming is
				// enabled. Otherwise mAudioUri stays null and playAudio later starts a download.
				if (mAudio != null) {
					if (mAudio.isOfflineAvailable()) {
						final String uri = mAudio.getUri();
						mAudioUri = Uri.parse(uri);
					} else if (PreferencesHelper.getInstance(mContext).isAudioStreaming()) {
						// The streaming URL is built from the model scheme, the current authority,
						// the content provider UUID and the audio UUID, then expanded into a full
						// endpoint URL with the default HTTP scheme.
						final Model1_2 model = Models.ensureModelDefault(Model1_2.class);
						RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
						final String authority = requestBuilder.getCurrentAuthority();
						final Uri uri = UrisModel1_2.getAudioUri(model.getScheme(), authority,
								mMtgObject.getContentProvider().getUuid(), mAudio.getUuid());
						final IServerAPI.IEndpoint constructEndpointData = model.getApi().constructEndpointData(
								AHttpServerTransport.getUrlDefaultScheme(), uri, null, null, null, null);
						mAudioUri = Uri.parse(constructEndpointData.getUrl());
					}
					// Prepared when a source URI exists or no intro beep is required; otherwise
					// the audio is fetched ahead with startPlayback false, so the download ends in
					// AUDIO_INIT.
					if (mAudioUri != null || !isIntroBeepRequired(null)) {
						mIsPrepared = true;
					}
					if (!mIsPrepared && mAudioFile == null) {
						downloadAudio(false);
					}
				} else {
					Log.e(LOG_TAG, "%s No audio file", mLogTag);
					error = new PlaybackError(5);
				}
				Log.d(LOG_TAG, "%s Background initialization complete", mLogTag);
				return error;
			}

			// Runs after the background step. If the playback was destroyed meanwhile, nothing is
			// done and the listener is not told. On success it resets any attached player and
			// starts watching headset unplug events; the listener always gets the result.
			@Override
			protected void onPostExecute(PlaybackError result) {
				if (!isDestroyed()) {
					Log.d(LOG_TAG, "%s Initialization complete", mLogTag);
					if (result == null) {
						if (mMediaPlayer != null) {
							mMediaPlayer.reset();
						}
						mHeadsetPlugBroadcastReceiver.register();
					}

					if (mListener != null) {
						mListener.onPlaybackInitializationComplete(SinglePlayback.this, result);
					}
				} else {
					Log.d(LOG_TAG, "%s Initialization complete but the playback is destroyed", mLogTag);
				}
			}
		};
		task.executeOnExecutor(PlaybackInitTask.INIT_POOL_EXECUTOR);
		Log.d(LOG_TAG, "%s onInit complete", mLogTag);
	}

	/**
	 * super stores the player in mMediaPlayer first, so the callbacks are set on the new player.
	 * onMediaPlayerDetached and onDestroyed clear them again.
	 */
	@Override
	public void onMediaPlayerAttached(IMediaPlayer mediaPlayer) {
		super.onMediaPlayerAttached(mediaPlayer);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
		mMediaPlayer.setOnErrorListener(mOnErrorListener);
		mMediaPlayer.setOnBufferUpdateListener(mOnBufferUpdateListener);
	}

	/**
	 * Refuses to restart a playback the user stopped. Example: state STOPPED, not interrupted, no
	 * extras: externalCall is false, so the call is only logged. With the external-call extra set
	 * and a reason other than "Skipped", the call reaches super.play.
	 */
	@Override
	public void play(Bundle transitionExtra) throws IllegalStateException {
		boolean externalCall = transitionExtra != null && transitionExtra.getBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", false);
		boolean playbackSkipped = transitionExtra != null && "Skipped".equals(transitionExtra.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA",  null));
		// don't play if it's stopped manually
		if ((!externalCall||playbackSkipped) && getState() != PlaybackState.INIT && !isInterrupted()) {
			Log.d(LOG_TAG, "%s Playback is not played since it's stopped manually", mLogTag);
		} else {
			super.play(transitionExtra);
		}
	}

	/**
	 * A PLAYING-to-PLAYING request is not forwarded. If the audio is paused by focus loss alone,
	 * it requests focus again, clears the mask and resumes. Mask 1 resumes; mask 3 (focus and
	 * call) fails the second test and stays paused; mask 0 (a manual pause) fails the first test.
	 */
	@Override
	protected void setNewState(PlaybackState newState, Bundle data) throws IllegalStateException {
		if (newState == PlaybackState.PLAYING && getState() == newState) {
			if (mAudioState == AudioState.AUDIO_PAUSE) {
				if ((mPauseArray & PAUSE_REASON_AUDIOMANAGER) != 0 && (mPauseArray & ~PAUSE_REASON_AUDIOMANAGER) == 0) {
					int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						Log.w(LOG_TAG, "%s Cannot obtain audio focus", mLogTag);
					}
					// Must be cleared before playAudio, whose AUDIO_PAUSE branch resumes only when
					// the mask is zero.
					mPauseArray = 0;
					playAudio();
				}
			}
		} else {
			super.setNewState(newState, data);
		}
	}

	/**
	 * Only a transition from INIT or STOPPED requests focus and starts audio. The focus stream is
	 * the voice-call stream when the phone receiver is the chosen output.
	 */
	@Override
	protected void onPlaying(PlaybackState previousState, Bundle data) {
		Log.d(LOG_TAG, "%s onPlaying called", mLogTag);

		int stream = AudioManager.STREAM_MUSIC;
		switch (previousState) {
			case INIT:
			case STOPPED:
				if (PreferencesHelper.getInstance(mContext).isPhoneReceiverUsedAsAudioOutput()) {
					stream = AudioManager.STREAM_VOICE_CALL;
				}

				int result = mAudioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.w(LOG_TAG, "%s Cannot obtain audio focus", mLogTag);
				}

				// (re)start audio
				if (mStartTime == -1) {
					// Only the first start is stamped; a stop and restart keep it, so the service
					// later receives the time since that first start.
					mStartTime = SystemClock.elapsedRealtime();
				}
				playAudio();
				break;
			case PLAYING:
			case DESTROYED:
				// ignore repeating calls
				break;
			default:
				Log.v(LOG_TAG, "%s onPlaying() unknown previous playback state %s", mLogTag, previousState.toString());
		}

		Log.d(LOG_TAG, "%s onPlaying complete", mLogTag);
	}

	/**
	 * Pausing cancels a running download or pauses the player. Focus, listeners and the
	 * notification stay in place so playback can resume.
	 */
	@Override
	protected void onStopped(PlaybackState previousState, Bundle data) {
		Log.d(LOG_TAG, "%s onStopped called", mLogTag);

		switch (previousState) {
			case PLAYING:
			case INIT:
				// stop audio playback
				pauseAudio();
				break;
			default:
				break;
		}

		Log.d(LOG_TAG, "%s onStopped complete", mLogTag);
	}

	/**
	 * Rewinds half a second, clamped at zero: 12300 ms becomes 11800, and 300 ms becomes 0. The
	 * player is seeked and listeners notified only when a player is attached.
	 */
	@Override
	protected void onInterrupted() {
		super.onInterrupted();
		mLastPosition -= 500;
		if (mLastPosition < 0) {
			mLastPosition = 0;
		}

		// seek half a second back
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(mLastPosition);
			notifyCurrentPositionChange();
		}
	}

	@Override
	protected void onDestroyed(PlaybackState previousState, Bundle data) {
		Log.d(LOG_TAG, "%s onDestroyed called", mLogTag);

		mPreferences.unregisterOnSharedPreferenceChangeListener(mAudioOutputChangeListener);

		// A completion reason in the transition extras overrides the one set by the completion or
		// error paths.
		if (data != null && data.containsKey("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA")) {
			mCompletionReason = data.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA");
		}
		// Must run before the player reset below, because getDuration reads the player's duration
		// while the audio state is still paused or playing.
		statisticOnPlaybackPlay();
		mHeadsetPlugBroadcastReceiver.unregister();
		mHandler.removeCallbacks(mAudioPositionNotifier);

		if (mTelephonyMgr != null) {
			mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mTelephonyMgr = null;
		}

		// Callbacks are removed before reset so this destroyed playback gets no further player
		// events.
		if (isMediaPlayerAttached()) {
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferUpdateListener(null);
			mMediaPlayer.reset();
		}
		mFileDescriptorHolder.close();

		mAudioManager.abandonAudioFocus(this);

		// After destroy, checkDestroyed in the register methods rejects new listeners, so the
		// lists stay empty.
		mAudioStateListeners.clear();
		mAudioPositionChangeListeners.clear();
		mAudioDownloadProgressListeners.clear();

		if (canShowNotification()) {
			hideNotification();
		}

		tryReleaseProximityLock();

		Log.d(LOG_TAG, "%s onDestroyed complete", mLogTag);
	}

	/**
	 * While the playback is alive, losing the player returns the audio to AUDIO_INIT, so the next
	 * playAudio prepares a player again from mAudioUri or mAudioFile.
	 */
	@Override
	public IMediaPlayer onMediaPlayerDetached() {
		if (!isDestroyed()) {
			setAudioState(AudioState.AUDIO_INIT);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferUpdateListener(null);
		} else {
			Log.w(LOG_TAG, "%s no media player while detaching", mLogTag);
		}
		return super.onMediaPlayerDetached();
	}

	@Override
	public boolean isPrepared() {
		return mIsPrepared;
	}

	/**
	 * Listeners hear the new state before the side effects run. INIT and ERROR leave any shown
	 * notification as it is. Entering AUDIO_ERROR ends by destroying the playback, so callers must
	 * expect it to be destroyed on return.
	 */
	private void setAudioState(AudioState state) {
		Log.d(LOG_TAG, "%s Set new audio state " + state, mLogTag);

		mAudioState = state;

		for (ISinglePlaybackBinder.OnAudioStateChangeListener listener : mAudioStateListeners) {
			listener.onAudioStateChange(mAudioState);
		}

		switch (mAudioState) {
			case AUDIO_DOWNLOADING:
			case AUDIO_PAUSE:
			case AUDIO_PLAYING:
				if (canShowNotification()) {
					showNotification(createPlaybackNotification());
				}
				break;
			case AUDIO_INIT:
			case AUDIO_ERROR:
			default:
		}

		checkProximityLock();

		if (mAudioState == AudioState.AUDIO_PLAYING) {
			mHandler.post(mAudioPositionNotifier);
		} else {
			mHandler.removeCallbacks(mAudioPositionNotifier);
		}

		if (mAudioState == AudioState.AUDIO_ERROR) {
			mCompletionReason = "Error";
			setNewState(PlaybackState.DESTROYED, null);
		}
	}

	/**
	 * Ignored when no player is attached; the speed is not stored, so it applies only to the
	 * current player.
	 */
	@Override
	public void setPlaybackSpeed(int playbackSpeed) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setSpeed(playbackSpeed);
		}
	}

	@Override
	public AudioState getAudioState() {
		return mAudioState;
	}

	/**
	 * Requests a player when none is held, then acts on the audio state. A download in progress
	 * waits for LocalRequestCallback. A paused player resumes without preparing, but only when no
	 * pause reason remains. INIT either prepares from a known source or downloads with
	 * startPlayback true.
	 */
	private void playAudio() throws IllegalStateException {
		Log.v(LOG_TAG, "%s playAudio() called. Audio state: %s", mLogTag, mAudioState.toString());

		if (mMediaPlayer == null) {
			Log.d(LOG_TAG, "%s Request new player", mLogTag);
			mMediaPlayerManager.requestPlayer(this);
		}

		switch (mAudioState) {
			case AUDIO_DOWNLOADING:
				// just wait on 'download listener' notification
				break;
			case AUDIO_PAUSE:
				// playback paused before
				checkMediaPlayer("resume audio");
				if (mPauseArray == 0) {
					startAudioFile(false);
				} else {
					Log.d(LOG_TAG, "%s There is a reason to keep audio paused, flags=" + mPauseArray, mLogTag);
				}
				break;
			case AUDIO_INIT:
				if (mAudioFile == null && mAudioUri == null) {
					downloadAudio(true);
				} else {
					startAudioFile(true);
				}
				break;
			case AUDIO_ERROR:
				// do nothing
				break;
			case AUDIO_PLAYING:
				// do nothing
				break;
			default:
				Log.w(LOG_TAG, "%s playAudio() unknown audio state %s", mLogTag, mAudioState.toString());
		}
	}

	/**
	 * A download in progress is cancelled when a request is held, and the state returns to
	 * AUDIO_INIT. A playing player is paused and the state moves to AUDIO_PAUSE. Other states need
	 * no action.
	 */
	private void pauseAudio() {
		Log.v(LOG_TAG, "%s pauseAudio() called. Audio state: %s", mLogTag, mAudioState.toString());

		switch (mAudioState) {
			case AUDIO_DOWNLOADING:
				// cancel audio download request
				if (mRequest != null) {
					Log.v(LOG_TAG, "%s canceling download", mLogTag);
					mRequest.cancel();
					mRequest = null;
				}

				setAudioState(AudioState.AUDIO_INIT);
				break;
			case AUDIO_PAUSE:
			case AUDIO_ERROR:
			case AUDIO_INIT:
				// do nothing
				break;
			case AUDIO_PLAYING:
				// pause playing audio
				Log.v(LOG_TAG, "%s pausing player", mLogTag);
				mMediaPlayer.pause();
				setAudioState(AudioState.AUDIO_PAUSE);
				break;
			default:
				Log.w(LOG_TAG, "%s pauseAudio() unknown audio state %s", mLogTag, mAudioState.toString());
		}
	}

	/**
	 * Valid only from AUDIO_INIT; otherwise it throws. The audio is saved to a cache file named by
	 * the audio UUID, in the cache directory chosen by the storage priorities.
	 */
	private void downloadAudio(boolean startPlayback) throws IllegalStateException {
		if (mAudioState == AudioState.AUDIO_INIT) {

			RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(mContext).tankerDomain("server.izi.travel",
					RequestBuilderModel1_2.class);

			Request.Entity entity = builder.createAudio(Action.GET, mMtgObject.getContentProvider().getUuid(), mAudio.getUuid(),
					false, null, null, null, null);

			entity.setAsFile(new File(FileUtils.getCacheDir(mContext,
					PreferencesHelper.getInstance(mContext).getDownloadStoragePriotities()), mAudio.getUuid()));

			entity.setProgressListener(mLocalRequestCallback);
			builder.appendEntity(entity);

			// change state
			setAudioState(AudioState.AUDIO_DOWNLOADING);

			// schedule download
			Tankers.mInstance.initiateRequest(builder.build(mContext), mLocalRequestCallback, true,
					null, null, startPlayback);
		} else {
			throw new IllegalStateException("Unable to start download, state is not INIT");
		}
	}

	/**
	 * Builds an ongoing notification with a custom layout whose cancel, stop and start buttons
	 * send service intents for this descriptor. Tapping the body opens the now-playing screen.
	 */
	private Notification createPlaybackNotification() {

		// intent to show Single-playback screen
		Intent showIntent = new Intent(mDescriptor.mNowPlayingIntent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PlaybackService.getShowNowPlayingIntent(mContext, showIntent);

		Intent singleDetailsIntent = new Intent(mDescriptor.mNowPlayingIntent);
		singleDetailsIntent = singleDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent pendingintent = PendingIntent.getActivity(this.mContext,
				1, singleDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.single_playback_notification);
		// control buttons
		// cancel button
		remoteViews.setOnClickPendingIntent(R.id.cancel_button,
				PendingIntent.getService(mContext, 1, PlaybackService.getCancelPlaybackIntent(mContext, mDescriptor.mUuid, mDescriptor.mLanguage),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// stop button
		remoteViews
				.setOnClickPendingIntent(R.id.stop_button, PendingIntent.getService(mContext, 1,
						PlaybackService.getStopPlaybackIntent(mContext, mDescriptor.mUuid, mDescriptor.mLanguage),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		// start button
		remoteViews.setOnClickPendingIntent(R.id.start_button, PendingIntent.getService(mContext, 1,
				PlaybackService.getStartPlaybackIntent(mContext, mDescriptor.mUuid, mDescriptor.mLanguage),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		remoteViews.setTextViewText(android.R.id.title, mContent.getTitle());

		// Paused shows only start; downloading or playing shows only stop. Other states keep the
		// layout defaults.
		switch (mAudioState) {
			case AUDIO_PAUSE:
				remoteViews.setViewVisibility(R.id.start_button, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.stop_button, View.GONE);
				break;
			case AUDIO_DOWNLOADING:
			case AUDIO_PLAYING:
				remoteViews.setViewVisibility(R.id.start_button, View.GONE);
				remoteViews.setViewVisibility(R.id.stop_button, View.VISIBLE);
				break;
			case AUDIO_ERROR:
			case AUDIO_INIT:
			default:
				break;
		}

		// Without a loaded icon the notification is built without it, and loadPlaybackIcon
		// rebuilds it when the bitmap arrives.
		if (mIcon != null) {
			remoteViews.setImageViewBitmap(android.R.id.icon, mIcon);
		} else {
			loadPlaybackIcon();
		}

		return new NotificationCompat.Builder(this.mContext, "general_id")
				.setOngoing(true)
				.setAutoCancel(false)
				.setSmallIcon(R.drawable.ic_stat_playback)
				.setContentText(mContent.getTitle())
				.setContentIntent(pendingintent)
				.setContent(remoteViews)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setWhen(0)
				.build();
	}

	/**
	 * At most one request runs at a time, and none starts when the content has no image. It asks
	 * for a square jpg sized to the platform's large notification icon width.
	 */
	private void loadPlaybackIcon() {
		if (mLoadIconRequestCallback == null && mContent.getFirstImage() != null) {
			int iconSize = (int) mContext.getResources().getDimension(android.R.dimen.notification_large_icon_width);

			Set<String> fields = new HashSet<>();
			fields.add("image");
			fields.add("data");
			fields.add("etag");

			final String authority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();
			RequestBuilderModel1_2 builder = (RequestBuilderModel1_2) new RequestBuilderModel1_2(mContext)
					.authority(authority).tankerDomain("izi.travel");

			builder.appendEntity(builder.createImage(Action.GET, mMtgObject.getContentProvider().getUuid(), mContent.getFirstImage().getUuid(), iconSize, iconSize, 0, true, "jpg", false, null, null, fields, null));

			Request request = builder.build(mContext);
			mLoadIconRequestCallback = new RequestCallback() {

				@Override
				protected void onRequestComplete(Response response) {
					// Cleared before checking the result, so a failed load lets the next
					// notification rebuild try again.
					mLoadIconRequestCallback = null;
					if (response.isOk()) {
						ImageRoot.ImageData model = response.getFirst().getValue().getData(ImageRoot.ImageData.class);
						mIcon = model.bitmap;
						// The notification is refreshed only in states that show one and only
						// while the playback is alive.
						switch (mAudioState) {
							case AUDIO_DOWNLOADING:
							case AUDIO_PAUSE:
							case AUDIO_PLAYING:
								if (!isDestroyed()) {
									showNotification(createPlaybackNotification());
								}
								break;
							default:
								break;
						}
					}
				}
			};

			Tankers.mInstance.initiateRequest(request, mLoadIconRequestCallback, true, null, null, null);
		}
	}

	/**
	 * With prepare true, it sets the source and prepares first; with false, it resumes an already
	 * prepared player. If preparation fails, the state becomes AUDIO_ERROR, which destroys the
	 * playback.
	 */
	private void startAudioFile(boolean prepare) {
		if (!prepare || preparePlayer()) {
			mMediaPlayer.start();
			// start can lead the error listener to set AUDIO_ERROR; that case is only logged so
			// PLAYING does not overwrite it.
			if (mAudioState != AudioState.AUDIO_ERROR) {

				// change state to playing
				setAudioState(AudioState.AUDIO_PLAYING);

				// Pause reasons gathered during a download or init are applied right after
				// starting, so the audio ends paused with the mask kept.
				if (mPauseArray != 0) {
					Log.d(LOG_TAG, "%s There is a reason to pause the audio immediately, flags=" + mPauseArray, mLogTag);
					pauseAudio();
				} else if (!mMediaPlayer.isCompatible(true, false, false)) {
					// Audio might not have started, so seek explicitly after a short delay.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!isDestroyed() && mAudioState == AudioState.AUDIO_PLAYING && mMediaPlayer.getCurrentPosition() <= 0) {
								Log.w(LOG_TAG, "%s Audio didn't start, force the seek", mLogTag);
								mMediaPlayer.seekTo(0);
							}
						}
					}, 200);
				}
			} else {
				Log.e(LOG_TAG, "%s Audio state moved into ERROR state after start", mLogTag);
			}
		} else {
			setAudioState(AudioState.AUDIO_ERROR);
		}
	}

	/**
	 * The stream type is chosen from the receiver preference before prepare, because it cannot
	 * change afterwards; that is why toogleAudioStream swaps players. A positive mLastPosition is
	 * restored, so re-preparing resumes at the old position.
	 */
	private boolean preparePlayer() {
		checkMediaPlayer("prepare player");
		if (setDataSource()) {
			try {
				Log.d(LOG_TAG, "%s Call prepare on the media player", mLogTag);
				boolean useReceiver = PreferencesHelper.getInstance(mContext).isPhoneReceiverUsedAsAudioOutput();
				mMediaPlayer.setAudioStreamType(useReceiver ? IMediaPlayer.AudioStreamType.VOICE_AUDIO_STREAM
						: IMediaPlayer.AudioStreamType.MUSIC_AUDIO_STREAM);
				mMediaPlayer.prepare(false);

				// last position
				if (mLastPosition > 0) {
					Log.d(LOG_TAG, "%s Seek to position " + mLastPosition, mLogTag);
					mMediaPlayer.seekTo(mLastPosition);
				}
				return true;
			} catch (IllegalStateException | IOException err) {
				Log.w(LOG_TAG, mLogTag + "Unable to prepare player", err);
			}
		}
		return false;
	}

	/**
	 * http and https URIs go straight to the player. Other URI schemes are mapped through
	 * DownloadContentProvider's content URI. With no URI, the local file is used. On any failure
	 * the player is reset and false is returned.
	 */
	private boolean setDataSource() {
		Log.d(LOG_TAG, "%s Setting file data source for media player file=%s uri=%s", mLogTag,
				mAudioFile != null ? mAudioFile.getAbsolutePath() : null, mAudioUri);
		try {
			if (mAudioUri != null) {
				if (mAudioUri.getScheme().equalsIgnoreCase("http")
						|| mAudioUri.getScheme().equalsIgnoreCase("https")) {
					mMediaPlayer.setDataSource(mContext, mAudioUri);
				} else {
					Uri resultUri = DownloadContentProvider.getContentUri(DownloadContentProvider.getAuthority(mContext), mAudioUri);
					mMediaPlayer.setDataSource(mContext, resultUri);
				}
			} else {
				// The descriptor only confirms the file can be opened, and the holder keeps that
				// stream open; the player is given the File itself.
				FileDescriptor fd = mFileDescriptorHolder.open(mAudioFile);
				if (fd == null) {
					Log.w(LOG_TAG, "%s unable to obtain file descriptor", mLogTag);
					return false;
				} else {
					mMediaPlayer.setDataSource(mAudioFile);
				}
			}
			return true;
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, mLogTag + " Unable to set data source", e);
		} catch (SecurityException e) {
			Log.w(LOG_TAG, mLogTag + " Unable to set data source", e);
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, mLogTag + " Unable to set data source", e);
		} catch (IOException e) {
			Log.w(LOG_TAG, mLogTag + " Unable to set data source", e);
		}
		mMediaPlayer.reset();
		return false;
	}

	// Receives headset plug/unplug event.
	private class HeadSetBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Guards both directions so repeated register or unregister calls are harmless;
		 * unregistering a receiver that is not registered would otherwise throw.
		 */
		private boolean mRegistered;

		/**
		 * The sticky broadcast sent on registration only reports the current plug state, so it is
		 * ignored. A real unplug while playing stops the whole playback rather than just pausing
		 * the audio, so play() then ignores restarts that are not external.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isInitialStickyBroadcast()) {
				return;
			}

			int state = intent.getIntExtra("state", 0 /* unplugged */);
			if (state == 0 /* unplugged */) {
				if (mAudioState == AudioState.AUDIO_PLAYING) {
					setNewState(PlaybackState.STOPPED, null);
				}
			}
		}

		public void register() {
			if (!mRegistered) {
				mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
				mRegistered = true;
			}
		}

		public void unregister() {
			if (mRegistered) {
				mContext.unregisterReceiver(this);
				mRegistered = false;
			}
		}
	}

	/**
	 * While downloading, the bit is kept so startAudioFile pauses right after starting. A user
	 * pause (mask 0) records no reason, so no later resume can restart it. Playing audio gets the
	 * bit and is paused. In INIT or ERROR nothing is recorded.
	 */
	private void onInternalPause(int reason) {
		Log.d(LOG_TAG, "%s On internal pause called, reason=%d, currentFlags=%d", mLogTag, reason, mPauseArray);
		switch (mAudioState) {
			case AUDIO_DOWNLOADING:
				Log.d(LOG_TAG, "%s Audio is being downloaded, it will be paused before the playing", mLogTag);
				mPauseArray |= reason;
				break;
			case AUDIO_PAUSE:
				if (mPauseArray == 0) {
					Log.d(LOG_TAG, "%s Audio already paused manually", mLogTag);
				} else {
					if ((mPauseArray & reason) != 0) {
						Log.d(LOG_TAG, "%s Such reason is already used in the flags", mLogTag);
					} else {
						Log.d(LOG_TAG, "%s Audio already paused by internal reason, add new flag" , mLogTag);
						mPauseArray |= reason;
					}
				}
				break;
			case AUDIO_PLAYING:
				Log.d(LOG_TAG, "%s Audio is playing, add the flag and stop it", mLogTag);
				mPauseArray |= reason;
				pauseAudio();
				break;
			case AUDIO_ERROR:
				Log.d(LOG_TAG, "%s Audio is in the error state, ignore the pausing", mLogTag);
				break;
			case AUDIO_INIT:
				Log.d(LOG_TAG, "%s Audio is in the init state, it will be paused before the playing", mLogTag);
				break;
			default:
				Log.w(LOG_TAG, "%s unknown audio state %s", mLogTag, mAudioState.toString());
		}
		Log.d(LOG_TAG, "%s On internal pause complete, currentFlags=%d", mLogTag, mPauseArray);
	}

	/**
	 * Audio restarts only when the state is AUDIO_PAUSE, the reason was set, the mask reaches zero
	 * and the outer playback is PLAYING. Example: mask 3, the call ends (reason 2) so mask 1 stays
	 * paused; focus then returns (reason 1), mask 0, and playAudio runs.
	 */
	private void onInternalResume(int reason) {
		Log.d(LOG_TAG, "%s On internal resume called, reason=%d, currentFlags=%d", mLogTag, reason, mPauseArray);
		switch (mAudioState) {
			case AUDIO_DOWNLOADING:
				Log.d(LOG_TAG, "%s Audio is being downloaded", mLogTag);
				mPauseArray &= ~reason;
				break;
			case AUDIO_PAUSE:
				Log.d(LOG_TAG, "%s Audio is paused", mLogTag);
				if ((mPauseArray & reason) != 0) {
					mPauseArray &= ~reason;
					if (mPauseArray == 0) {
						if (getState() == PlaybackState.PLAYING) {
							playAudio();
						} else {
							Log.d(LOG_TAG, "%s The whole playback is not in the playing state", mLogTag);
						}
					} else {
						Log.d(LOG_TAG, "%s Flag is dropped but there is another reason to keep the pause", mLogTag);
					}
				} else {
					Log.d(LOG_TAG, "%s Reason is not found in the flags, skip it", mLogTag);
				}
				break;
			case AUDIO_PLAYING:
				Log.d(LOG_TAG, "%s Audio is already playing", mLogTag);
				mPauseArray &= ~reason;
				break;
			case AUDIO_ERROR:
				Log.d(LOG_TAG, "%s Audio is in the error state", mLogTag);
				mPauseArray &= ~reason;
				break;
			case AUDIO_INIT:
				Log.d(LOG_TAG, "%s Audio is in the init state", mLogTag);
				mPauseArray &= ~reason;
				break;
			default:
				Log.w(LOG_TAG, "%s unknown audio state %s", mLogTag, mAudioState.toString());
		}
		Log.d(LOG_TAG, "%s On internal resume complete, currentFlags=%d", mLogTag, mPauseArray);
	}

	/**
	 * Whole seconds by integer division, so 65900 ms gives 65. It is 0 whenever there is no
	 * prepared player.
	 */
	@Override
	public int getProgress() {
		switch (mAudioState) {
			case AUDIO_ERROR:
			case AUDIO_INIT:
			case AUDIO_DOWNLOADING:
				return 0;
			case AUDIO_PAUSE:
			case AUDIO_PLAYING:
				return mMediaPlayer.getCurrentPosition() / 1000;
			default:
				Log.w(LOG_TAG, "%s getProgress() unknown audio state %s", mLogTag, mAudioState.toString());
				return 0;
		}
	}

	/**
	 * Takes seconds. A target within the last second ends the playback: duration 120500 ms and a
	 * seek to 120 s gives 120000 >= 119500, so it is destroyed. A duration of 0 skips this check.
	 */
	@Override
	public void seekTo(int newProgressSeconds) {

		if (mAudioState == AudioState.AUDIO_PLAYING || mAudioState == AudioState.AUDIO_PAUSE) {
			int duration = mMediaPlayer.getDuration();
			if (duration != 0 && (newProgressSeconds * 1000) >= duration - 1000) {
				Log.d(LOG_TAG, "%s seek %s equals or greater than duration %s - 1000", mLogTag, Integer.toString(newProgressSeconds * 1000),
						Integer.toString(duration));
				setNewState(PlaybackState.DESTROYED, null);
				return;
			}

			mIsSeeking = true;
			mMediaPlayer.seekTo(newProgressSeconds * 1000);
		} else {
			Log.w(LOG_TAG, "%s seekTo() unable to seek. audioState = %s", mLogTag, mAudioState.toString());
		}
	}

	/**
	 * Whole seconds, 0 until the player is prepared; used for position updates and the statistics
	 * percentage.
	 */
	public int getDuration() {
		switch (mAudioState) {
			case AUDIO_ERROR:
			case AUDIO_INIT:
			case AUDIO_DOWNLOADING:
				return 0;
			case AUDIO_PAUSE:
			case AUDIO_PLAYING:
				return mMediaPlayer.getDuration() / 1000;
			default:
				Log.w(LOG_TAG, "%s getDuration() unknown audio state %s", mLogTag, mAudioState.toString());
				return 0;
		}
	}

	@Override
	public boolean isComplete() {
		return mIsComplete;
	}

	/**
	 * The stream type is fixed at prepare time, so switching output needs another player. When
	 * paused, it takes a new player, prepares it (restoring mLastPosition) and stays paused;
	 * setAudioState refreshes the notification and wake lock. When playing, it releases the player
	 * and lets playAudio request another and continue from the current audio state.
	 */
	private void toogleAudioStream() {
		switch (mAudioState) {
			case AUDIO_PAUSE:
				mMediaPlayerManager.releasePlayer(this);
				mMediaPlayerManager.requestPlayer(this);
				preparePlayer();
				setAudioState(AudioState.AUDIO_PAUSE);
				break;
			case AUDIO_PLAYING:
				mMediaPlayerManager.releasePlayer(this);
				playAudio();
				break;
			default:
				break;
		}
	}

	/**
	 * Duplicates are ignored and registration after destroy is refused; unregistering has no such
	 * check.
	 */
	@Override
	public void registerOnAudioStateChangeListener(ISinglePlaybackBinder.OnAudioStateChangeListener listener) {
		checkDestroyed("register audio change state listener");
		if (!mAudioStateListeners.contains(listener)) {
			mAudioStateListeners.add(listener);
		}
	}

	@Override
	public void unregisterOnAudioStateChangeListener(ISinglePlaybackBinder.OnAudioStateChangeListener listener) {
		mAudioStateListeners.remove(listener);
	}

	@Override
	public void registerOnAudioPositionChangeListener(ISinglePlaybackBinder.OnAudioPositionChangeListener listener) {
		checkDestroyed("register audio position listener");
		if (!mAudioPositionChangeListeners.contains(listener)) {
			mAudioPositionChangeListeners.add(listener);
		}
	}

	@Override
	public void unregisterOnAudioPositionChangeListener(ISinglePlaybackBinder.OnAudioPositionChangeListener listener) {
		mAudioPositionChangeListeners.remove(listener);
	}

	@Override
	public void registerOnAudioDownloadProgressListener(ISinglePlaybackBinder.OnAudioDownloadProgressListener listener) {
		checkDestroyed("register audio download listener");
		if (!mAudioDownloadProgressListeners.contains(listener)) {
			mAudioDownloadProgressListeners.add(listener);
		}
	}

	@Override
	public void unregisterOnAudioDownloadProgressListener(ISinglePlaybackBinder.OnAudioDownloadProgressListener listener) {
		mAudioDownloadProgressListeners.remove(listener);
	}

	/**
	 * Both values are in seconds: the last polled position and the player duration.
	 */
	private void notifyCurrentPositionChange() {
		for (ISinglePlaybackBinder.OnAudioPositionChangeListener listener : mAudioPositionChangeListeners) {
			final int duration = getDuration();
			listener.onPositionChange(mLastPosition / 1000, duration);
		}
	}

	private void notifyDownloadProgress(int percent) {
		for (ISinglePlaybackBinder.OnAudioDownloadProgressListener listener : mAudioDownloadProgressListeners) {
			listener.onAudioDownloadProgress(percent);
		}
	}

	/**
	 * Maps the trigger type to the activation label sent to statistics. External triggers supply
	 * their own label; non-geo, unknown and missing triggers give null.
	 */
	private String getPlaybackActivationType() {
		Trigger trigger = getTrigger();
		if (trigger != null) {
			switch (trigger.getType()) {
				case ZONE_TRIGGER:
					return "GPS";
				case SEQUENCE_TRIGGER:
					return "Autoplay";
				case EXTERNAL_TRIGGER:
					ExternalTrigger extTrigger = (ExternalTrigger) trigger;
					return extTrigger.getActivationType();
				case NON_GEO_TRIGGER:
					return null;
				default:
					Log.w(LOG_TAG, "%s unwknown trigger type", mLogTag);
			}
		} else {
			Log.w(LOG_TAG, "%s Unable to determine the activation type. Trigger is null", mLogTag);
		}

		return null;
	}

	/**
	 * Skipped for navigation stories and for the user content provider, which also leaves
	 * mStartTime unchanged.
	 */
	private void statisticOnPlaybackPlay() {
		Log.v(LOG_TAG, "%s statisticOnPlaybackPlay", mLogTag);
		if (mMtgObject.isStoryNavigation() || "user_content_provider_uuid".equals(mMtgObject.getContentProvider().getUuid())) {
			Log.d(LOG_TAG, "%s do not send \"play\" event for navigation story or user's story", mLogTag);
			return;
		}

		IMTGObject parentTour = null;
		// A parent tour passed in the descriptor metadata decides the purchasable and purchased
		// flags; without one both are false.
		if (mDescriptor.mMetadata != null) {
			parentTour = (IMTGObject) mDescriptor.mMetadata.get("parent_tour");
		}

		boolean purchasableTour = parentTour != null && parentTour.canBePurchased();
		boolean purchasedTour = parentTour != null && parentTour.isPurchased();

		int duration = getDuration();
		int playProgress = mLastPosition / 1000;
		// Example: last position 45000 ms and duration 180 s give 45 * 100 / 180 = 25 percent; a
		// zero duration gives 0.
		int playPercent = duration != 0 ? (playProgress * 100) / duration : 0;
		StatisticHelper.onPlay(mContext, mMtgObject.getType(), mContent.getTitle(), mMtgObject.getUuid(),
				mDescriptor.mUIContext, mAudio.getUuid(), mContent.getLanguage(), "Audio",
				getPlaybackActivationType(), mCompletionReason, playPercent, mContent.isDownloaded(),
				mIsRentalModeEnabled, purchasableTour, purchasedTour);

		((PlaybackService) mContext).onAudioFinished(SystemClock.elapsedRealtime() - mStartTime);

		// Reset after the elapsed time since the first start has gone to the service, so a later
		// start is measured again.
		mStartTime = -1;
	}

	// AudioManager.OnAudioFocusChangeListener
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Ignored after destroy. A focus gain clears the focus reason; loss, transient loss and
		// may-duck all pause fully instead of lowering the volume.
		if (!isDestroyed()) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					// resume playback
					Log.w(LOG_TAG, "AudioManager.AUDIOFOCUS_GAIN");
					onInternalResume(PAUSE_REASON_AUDIOMANAGER);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					Log.w(LOG_TAG, "%s Audio focus is lost, playback will be paused", mLogTag);
					onInternalPause(PAUSE_REASON_AUDIOMANAGER);
					break;
				default:
					// no action
			}
		}
	}

	/**
	 * Receives the download result and progress for every download started by downloadAudio.
	 */
	private class LocalRequestCallback extends RequestCallback implements Request.IRequestEntityProgressListener {

		private Handler mProgressHandler = new Handler();

		@Override
		protected void onRequestComplete(Response response) {
			// The token is the startPlayback flag from downloadAudio, unboxed here; cancelled
			// requests are ignored entirely.
			final boolean startPlayback = (boolean) response.getCallerToken();
			if (!response.isCanceled()) {
				if (response.isOk()) {
					FileRoot.FileData model = response.getFirst().getValue().getData(FileRoot.FileData.class);
					mAudioFile = model.mFile;
					mIsPrepared = true;
					if (mAudioFile != null) {
						Log.d(LOG_TAG, "%s onDownloadFileFinish() path= %s", mLogTag, mAudioFile.toString());
					}
					// If pauseAudio moved the state back to AUDIO_INIT during the download, the
					// file is kept but not played; the next playAudio prepares it without
					// downloading again.
					if (!isDestroyed() && mAudioState == AudioState.AUDIO_DOWNLOADING) {
						if (startPlayback) {
							startAudioFile(true);
						} else {
							setAudioState(AudioState.AUDIO_INIT);
						}
					} else {
						Log.w(LOG_TAG, "%s Audio is not played since the playback is destroyed or the current audio state is not AUDIO_DOWNLOADING, destroyed="
								+ isDestroyed() + ", state=" + mAudioState, mLogTag);
					}
				} else {
					// A failed download sets AUDIO_ERROR, which destroys the playback with reason
					// "Error".
					if (!isDestroyed()) {
						setAudioState(AudioState.AUDIO_ERROR);
					}
				}
			}
		}

		@Override
		public void onRequestEntityProgress(Request.Entity entity, long total, long progress, long delta) {
			if (total > 0) {
				int percent = (int) Math.min(100f, ((float) progress / total) * 100);
				ProgressRunnable pRunnable = new ProgressRunnable();
				pRunnable.mProgress = percent;
				mProgressHandler.post(pRunnable);
			}
		}

		@Override
		public void onRequestEntityComplete(Request.Entity entity, boolean canceledOrFailed) {
			// do nothing
		}
	}

	/**
	 * The state is checked when the update runs, so updates queued before a cancel or destroy are
	 * dropped.
	 */
	private class ProgressRunnable implements Runnable {

		int mProgress;

		@Override
		public void run() {
			if (!isDestroyed() && mAudioState == AudioState.AUDIO_DOWNLOADING) {
				notifyDownloadProgress(mProgress);
			}
		}
	}

	@Override
	public IPlaybackBinder getBinder() {
		return this;
	}

	/**
	 * No intro beep for any transition; onInit also uses this when setting mIsPrepared.
	 */
	@Override
	public boolean isIntroBeepRequired(Bundle transitionExtras) {
		return false;
	}

	/**
	 * Holds at most one open stream: open closes the previous one first. After a failed open it
	 * returns null and leaves no stream open.
	 */
	private static class FileDescriptorHolder {

		private FileInputStream mFileInputStream;

		public FileDescriptor open(File file) {
			close();
			FileDescriptor descriptor;
			try {
				Log.v(LOG_TAG, "obtaining file descriptor for %s", file.getAbsolutePath());
				mFileInputStream = new FileInputStream(file);
				descriptor = mFileInputStream.getFD();
			} catch (FileNotFoundException fnfe) {
				Log.w(LOG_TAG, "Unable to open file", fnfe);
				descriptor = null;
			} catch (IOException ioe) {
				Log.w(LOG_TAG, "Unable to obtain file descriptor", ioe);
				descriptor = null;
				if (mFileInputStream != null) {
					try {
						mFileInputStream.close();
					} catch (IOException e) {
						Log.w(LOG_TAG, "Unable to close input stream", e);
					} finally {
						mFileInputStream = null;
					}
				}
			}
			return descriptor;
		}

		public void close() {
			if (mFileInputStream != null) {
				Log.v(LOG_TAG, "closing file descriptor");
				try {
					mFileInputStream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Unable to close input stream", e);
				} finally {
					mFileInputStream = null;
				}
			}
		}
	}

	/**
	 * Playing through the phone receiver acquires the lock so the screen turns off near the ear;
	 * playing through other output or pausing releases it. Other states leave it as it is until
	 * destroy releases it.
	 */
	private void checkProximityLock() {
		if (mAudioState == AudioState.AUDIO_PAUSE) {
			tryReleaseProximityLock();
		} else if (mAudioState == AudioState.AUDIO_PLAYING) {
			if (PreferencesHelper.getInstance(mContext).isPhoneReceiverUsedAsAudioOutput()) {
				tryAcquireProximityLock();
			} else {
				tryReleaseProximityLock();
			}
		}
	}

	private void tryAcquireProximityLock() {
		if (mProximityLock != null) {
			Log.v(LOG_TAG, "%s Acquiring proximity lock", mLogTag);
			mProximityLock.acquire();
		}
	}

	/**
	 * Checks isHeld because this is called on every pause and on destroy, whether or not the lock
	 * was acquired.
	 */
	private void tryReleaseProximityLock() {
		if (mProximityLock != null && mProximityLock.isHeld()) {
			Log.v(LOG_TAG, "%s Releasing proximity lock", mLogTag);
			mProximityLock.release();
		}
	}
}
