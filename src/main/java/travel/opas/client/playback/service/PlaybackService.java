/*
 * An Android service that owns the app's playback machinery: onCreate builds the playback pool,
 * the media player manager and a PlaybackManager, and registers itself as the manager's listener.
 * Bound clients get MTGPlaybackServiceBinder, which forwards create, play, stop and destroy to the
 * manager and registers PlaybackServiceListener callbacks. Notification buttons reach the service
 * as start intents built by the static helpers; the action selects a start, stop or cancel of the
 * pool's top playback, or the launch of a wrapped UI intent. A partial wake lock follows the state
 * of whichever playback the manager reports as current.
 */
package travel.opas.client.playback.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.LinkedList;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;

public class PlaybackService extends Service implements PlaybackManager.IPlaybackManagerListener {

    private static final String LOG_TAG = PlaybackService.class.getSimpleName();
    /**
     * These action strings are the intent actions handled by onStartCommand, and they are also the
     * action names offered to the top playback through onPlaybackAction.
     */
    public static final String START_PLAYBACK_ACTION = "travel.opas.client.playback.START_PLAYBACK_ACTION";
    public static final String STOP_PLAYBACK_ACTION = "travel.opas.client.playback.STOP_PLAYBACK_ACTION";
    public static final String STOP_PLAYBACK_UI_ACTION = "travel.opas.client.playback.STOP_PLAYBACK_UI_ACTION";
    public static final String CANCEL_PLAYBACK_ACTION = "travel.opas.client.playback.CANCEL_PLAYBACK_ACTION";
    public static final String STOP_SINGLE_PLAYBACK_ACTION = "travel.opas.client.playback.STOP_SINGLE_PLAYBACK_ACTION";
    public static final String SHOW_UI_PLAYBACK_ACTION = "travel.opas.client.playback.SHOW_UI_PLAYBACK_ACTION";
    /**
     * Extra key under which getShowNowPlayingIntent stores the activity intent that onStartCommand
     * later launches.
     */
    public static final String NOW_PLAYING_EXTRA_INTENT = "travel.opas.client.playback.NOW_PLAYING_EXTRA_INTENT";

    /**
     * Listeners of bound clients; registerListener keeps duplicates out and onUnbind empties the
     * list.
     */
    private LinkedList<PlaybackServiceListener> mListeners = new LinkedList<>();
    private PlaybackManager mPlaybackManager;
    private PlaybackServicePlaybackPool mPlaybackPool;
    private MediaPlayerManager mMediaPlayerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Elapsed-realtime value of the last onAudioFinished call, or -1 until the first call.
     */
    private long mLastPlayedTime;

    public static Intent getCancelPlaybackIntent(Context context, String uuid, String language) {
        return new Intent(context, PlaybackService.class).setAction(CANCEL_PLAYBACK_ACTION).putExtra("travel.opas.client.extra.UUID", uuid).putExtra("travel.opas.client.extra.LANGUAGE", language);
    }

    public static Intent getStartPlaybackIntent(Context context, String uuid, String language) {
        return new Intent(context, PlaybackService.class).setAction(START_PLAYBACK_ACTION).putExtra("travel.opas.client.extra.UUID", uuid).putExtra("travel.opas.client.extra.LANGUAGE", language);
    }

    public static Intent getStopPlaybackIntent(Context context, String uuid, String language) {
        return new Intent(context, PlaybackService.class).setAction(STOP_PLAYBACK_ACTION).putExtra("travel.opas.client.extra.UUID", uuid).putExtra("travel.opas.client.extra.LANGUAGE", language);
    }

    public static Intent getStopSinglePlaybackIntent(Context context, String uuid, String language) {
        return new Intent(context, PlaybackService.class).setAction(STOP_SINGLE_PLAYBACK_ACTION).putExtra("travel.opas.client.extra.UUID", uuid).putExtra("travel.opas.client.extra.LANGUAGE", language);
    }

    /**
     * Wraps uiIntent so that the service, not the caller, starts the activity in onStartCommand
     * and records a statistic for it.
     */
    public static Intent getShowNowPlayingIntent(Context context, Intent uiIntent) {
        return new Intent(context, PlaybackService.class).setAction(SHOW_UI_PLAYBACK_ACTION).putExtra(NOW_PLAYING_EXTRA_INTENT, uiIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Registered only on the current playback (see onNewCurrentPlayback), so the wake lock follows
     * that one playback: held while PLAYING, released on STOPPED or DESTROYED.
     */
    private APlayback.PlaybackListener mOnCurrentPlaybackStateChangeListener = new APlayback.PlaybackListener() {
      @Override
      public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
        switch (newState) {
          case PLAYING:
            acquireWakeLock();
            break;
          case STOPPED:
            releaseWakeLock();
            break;
          case DESTROYED:
            releaseWakeLock();
            playback.unregisterPlaybackListenerInternal(this);
            break;
          // Any other state only logs a warning and leaves the wake lock as it is.
          default:
            Log.w(LOG_TAG, "onCurrentPlaybackStateChange. Unexpected state %s", newState.toString());
        }
      }
    };

    /**
     * Every call goes to mPlaybackManager, which exists only between onCreate and onDestroy
     * (onDestroy sets it to null).
     */
    public class MTGPlaybackServiceBinder extends Binder {
        public void create(PlaybackDescriptor descriptor, IMTGObject mtgObject, String createTag, boolean addRelations) throws IllegalStateException {
            mPlaybackManager.createPlayback(descriptor, mtgObject, null, null, createTag, true, addRelations);
        }

        public void play(PlaybackDescriptor descriptor, IMTGObject mtgObject, Bundle startParams) throws IllegalStateException {
            // A null bundle is replaced so the external-call flag can always be added; a bundle
            // from the caller is modified in place.
            if (startParams == null) {
                startParams = new Bundle();
            }
           startParams.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
            mPlaybackManager.startPlayback(descriptor, mtgObject, null, startParams, true);
        }

        public void stop(PlaybackDescriptor descriptor) throws IllegalStateException {
            Bundle params = new Bundle();
            params.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
            mPlaybackManager.stopPlayback(descriptor, params);
        }

        public void destroy(PlaybackDescriptor descriptor, Bundle extraInformation, String createTag) throws IllegalStateException {
            if (extraInformation == null) {
                extraInformation = new Bundle();
            }
            extraInformation.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);

            mPlaybackManager.destroyPlayback(descriptor, extraInformation, createTag);
        }

        public void registerListener(PlaybackServiceListener listener) throws IllegalStateException {
            PlaybackService.this.registerListener(listener);
        }

        public void unregisterListener(PlaybackServiceListener listener) {
            PlaybackService.this.unregisterListener(listener);
        }

        public int isPlaying(PlaybackDescriptor descriptor) {
            return mPlaybackManager.isPlaying(descriptor);
        }
    }

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate()");

        super.onCreate();
        // The pool and the media player manager are created first because the PlaybackManager is
        // constructed with both.
        mPlaybackPool = new PlaybackServicePlaybackPool();
        mMediaPlayerManager = new MediaPlayerManager(this);
        mPlaybackManager = new PlaybackManager(this, mMediaPlayerManager, mPlaybackPool, LOG_TAG);
        mPlaybackManager.registerListener(this);
        mLastPlayedTime = -1;
        PowerManager pManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // A partial lock keeps the CPU running with the screen off; the class name serves as the
        // lock's tag.
        mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference-counted: several acquire calls on successive PLAYING changes need only one
        // release to drop the lock.
        mWakeLock.setReferenceCounted(false);

        // Clears any foreground state left on the service and removes its notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand");

        // Sticky restarts can deliver a null intent, and a null intent or action makes the call a
        // no-op.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch(action) {
                case START_PLAYBACK_ACTION: {
                    String uuid = intent.getStringExtra("travel.opas.client.extra.UUID");
                    String language = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");
                    // The uuid and language extras name the playback the button was for; the start
                    // happens only if the top playback does not handle the action itself and both
                    // values match its descriptor.
                    startCurrentPlayback(uuid, language);
                    StatisticHelper.onNowPlayingNotification(this, "Play");
                    break;
                }

                case CANCEL_PLAYBACK_ACTION: {
                    String uuid = intent.getStringExtra("travel.opas.client.extra.UUID");
                    String language = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");
                    cancelCurrentPlayback(uuid, language);
                    StatisticHelper.onNowPlayingNotification(this, "Cancel");
                    break;
                }

                // Both stop actions take the same path, so the top playback sees
                // STOP_PLAYBACK_ACTION for either one.
                case STOP_SINGLE_PLAYBACK_ACTION:
                case STOP_PLAYBACK_ACTION: {
                    String uuid = intent.getStringExtra("travel.opas.client.extra.UUID");
                    String language = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");
                    StatisticHelper.onNowPlayingNotification(this, "Stop");
                    stopCurrentPlayback(uuid, language);
                    break;
                }

                // Both UI actions launch the intent stored under NOW_PLAYING_EXTRA_INTENT;
                // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from a service
                // rather than from an activity.
                case STOP_PLAYBACK_UI_ACTION:
                case SHOW_UI_PLAYBACK_ACTION: {
                    Intent nowPlayingIntent = intent.getParcelableExtra(NOW_PLAYING_EXTRA_INTENT);
                    try {
                        Intent showUi = nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(showUi);
                        StatisticHelper.onNowPlayingNotification(this, "Show UI");
                    } catch (ActivityNotFoundException ex) {
                        Log.e(LOG_TAG, ex);
                    }
                }
            }
        }

        // Sticky: if the process is killed, the system recreates the service and calls this method
        // again, possibly with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "New binder provided");
        // A new binder is created for each bind, but all binders act on the same service state.
        return new MTGPlaybackServiceBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends the service.
        Log.w(LOG_TAG, "Remove the task called");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy()");

        super.onDestroy();

        // The playback manager is torn down before the media player manager it was built with, and
        // then both references are dropped.
        mPlaybackManager.destroy();
        mPlaybackManager = null;
        mMediaPlayerManager.destroy();
        mMediaPlayerManager = null;
        OpasApplication.watchRef(this, this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops every listener, not only those of the client that unbinds.
        mListeners.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onNewPlaybackCreated(PlaybackManager manager, APlayback playback) {
        notifyAboutNewPlayback(playback.getDescriptor(), playback.getBinder());
    }

    @Override
    public void onNewPlaybackError(PlaybackManager manager, PlaybackDescriptor descriptor, PlaybackError error) {
        notifyAboutNewPlaybackError(descriptor, error);
    }

    @Override
    public void onNewCurrentPlayback(PlaybackManager manager, APlayback oldPlayback, APlayback newPlayback) {
        // Moves the wake-lock listener from the old current playback to the new one, so only one
        // playback drives the lock; either side may be null.
        if (oldPlayback != null) {
            oldPlayback.unregisterPlaybackListenerInternal(mOnCurrentPlaybackStateChangeListener);
        }
        if (newPlayback != null) {
            newPlayback.registerPlaybackListenerInternal(mOnCurrentPlaybackStateChangeListener);
        }
    }

    /**
     * Measures silence between audio endings. The first call only records the time; each later
     * call reports the gap minus offset in whole seconds. For example, last 10,000 ms, now 25,000
     * ms and offset 3,000 ms give (25,000 − 10,000 − 3,000) / 1,000 = 12 seconds, and integer
     * division drops any remainder.
     */
    public void onAudioFinished(long offset) {
        if (mLastPlayedTime != -1) {
            long currentTime = SystemClock.elapsedRealtime();
            long deltaSeconds = (currentTime - mLastPlayedTime - offset) / DateUtils.SECOND_IN_MILLIS;
            StatisticHelper.onPlaybackSilence(this, "audio", deltaSeconds);
            mLastPlayedTime = currentTime;
        } else {
            mLastPlayedTime = SystemClock.elapsedRealtime();
        }
    }

    private void acquireWakeLock() {
        Log.d(LOG_TAG, "Acquire the wake lock");
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        Log.d(LOG_TAG, "Release the wake lock");
        mWakeLock.release();
    }

    private void registerListener(PlaybackServiceListener listener) {
        // A listener that is already present is ignored, so existing playbacks are not replayed to
        // it twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);

            Log.d(LOG_TAG, "Notify new listener about all created playbacks");
            // Replays each non-destroyed playback already in the pool, so a listener that
            // registers late still learns of them.
            for (APlayback playback : mPlaybackPool) {
                if (!playback.isDestroyed()) {
                    listener.onNewPlaybackCreated(playback.getDescriptor(), playback.getBinder());
                }
            }
        }
    }

    private void unregisterListener(PlaybackServiceListener listener) {
        mListeners.remove(listener);
    }

    private void notifyAboutNewPlayback(PlaybackDescriptor playbackDescriptor, IPlaybackBinder binder) {
        Log.d(LOG_TAG, "Notify listeners about new playback, descriptor=" + playbackDescriptor);
        for (PlaybackServiceListener listener : mListeners) {
            listener.onNewPlaybackCreated(playbackDescriptor, binder);
        }
    }

    private void notifyAboutNewPlaybackError(PlaybackDescriptor playbackDescriptor, PlaybackError error) {
        Log.d(LOG_TAG, "Notify listeners about new playback error, error=%s, descriptor=%s", error, playbackDescriptor);
        for (PlaybackServiceListener listener : mListeners) {
            listener.onNewPlaybackError(playbackDescriptor, error);
        }
    }

    /**
     * The pool's top playback gets the first chance through onPlaybackAction. Only when it returns
     * false and the intent's uuid and language both match its descriptor does the manager destroy
     * it. An empty pool or a null descriptor does nothing.
     */
    private void cancelCurrentPlayback(String eventUuid, String eventLanguage) {
        APlayback top = mPlaybackPool.getTop();
        PlaybackDescriptor descriptor = top != null ? top.getDescriptor() : null;
        if (descriptor != null && !top.onPlaybackAction(CANCEL_PLAYBACK_ACTION, eventUuid, eventLanguage)) {
            if (eventUuid.equals(descriptor.mUuid) && eventLanguage.equals(descriptor.mLanguage)) {
                Bundle params = new Bundle();
                params.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
                mPlaybackManager.destroyPlayback(descriptor, params, null);
            }
        }
    }

    private void startCurrentPlayback(String eventUuid, String eventLanguage) {
        APlayback top = mPlaybackPool.getTop();
        PlaybackDescriptor descriptor = top != null ? top.getDescriptor() : null;
        if (descriptor != null && !top.onPlaybackAction(START_PLAYBACK_ACTION, eventUuid, eventLanguage)) {
            if (eventUuid.equals(descriptor.mUuid) && eventLanguage.equals(descriptor.mLanguage)) {
                Bundle params = new Bundle();
                params.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
                // The restart reuses the top playback's own object and trigger, so the intent only
                // has to identify the playback.
                mPlaybackManager.startPlayback(top.getDescriptor(), top.getMtgObject(), top.getTrigger(), params, true);
            }
        }
    }

    private void stopCurrentPlayback(String eventUuid, String eventLanguage) {
        APlayback top = mPlaybackPool.getTop();
        PlaybackDescriptor descriptor = top != null ? top.getDescriptor() : null;
        // Same gating as cancel: the top playback may handle the stop itself; otherwise it is
        // stopped only if the uuid and language match.
        if (descriptor != null && !top.onPlaybackAction(STOP_PLAYBACK_ACTION, eventUuid, eventLanguage)) {
            if (eventUuid.equals(descriptor.mUuid) && eventLanguage.equals(descriptor.mLanguage)) {
                // Like start and cancel, the stop is issued with the external-call flag.
                Bundle params = new Bundle();
                params.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
                mPlaybackManager.stopPlayback(descriptor, params);
            }
        }
    }

    /**
     * Callbacks to bound clients, called for each playback the manager creates or fails to create,
     * and on registration for playbacks that already exist.
     */
    public interface PlaybackServiceListener {
        void onNewPlaybackCreated(PlaybackDescriptor descriptor, IPlaybackBinder binder);
        void onNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError error);
    }
}
