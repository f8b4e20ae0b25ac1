/*
 * Binds an Android component to PlaybackService and drives one playback, identified by the
 * descriptor built in the constructor. connect starts and binds the service; once
 * onServiceConnected delivers the service binder, the client listens for playback creation events,
 * adopts the first binder whose descriptor equals its own and registers a state listener on it.
 * create, play, stop and destroy forward to the service binder only while connected and report
 * failure as false. State changes reach the overridable onPlayback hooks when enabled, and
 * DESTROYED drops the adopted binder so that a later creation is picked up again.
 */
package travel.opas.client.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Locale;
import java.util.Map;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.util.Log;

public class PlaybackClient<T extends IPlaybackBinder>
{
    private static final String LOG_TAG = "PlaybackClient";
    /**
     * Fixed identity of this client's playback; incoming creation and error events are matched
     * against it with equals.
     */
    protected final PlaybackDescriptor mPlaybackDescriptor;
    /**
     * Non-null exactly while connected; isConnectedToPlaybackService tests only this field.
     */
    protected PlaybackService.MTGPlaybackServiceBinder mServiceBinder;
    /**
     * Gates only the onPlaybackPlay, onPlaybackStopped and onPlaybackDestroyed hooks; the cleanup
     * on DESTROYED runs either way.
     */
    private final boolean mNotifyOnPlaybackStateChanged;
    private final Context mContext;
    /**
     * Adopted playback binder: null until a matching creation event arrives, and null again after
     * DESTROYED or disconnect.
     */
    private T mPlaybackBinder;
    /**
     * Bracketed prefix, e.g. logTag "Tour" gives "[Tour]", put before every message by the log
     * helpers.
     */
    private final String mLogTag;
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            debugLog(LOG_TAG, "service bound successfully");
            // Actually we might call disconnect right after calling connect and before onServiceConnected completes working
            // Checking state allows us not to issue exception
            if (mWaitingConnection)
            {
                // The cast assumes the bound service returns its MTGPlaybackServiceBinder.
                mServiceBinder = (PlaybackService.MTGPlaybackServiceBinder) service;
                // Registering before onConnected means creation events caused by work a subclass
                // starts in onConnected reach this client.
                mServiceBinder.registerListener(mOnNewPlaybackListener);
                onConnected();
            }
            else
            {
                debugLog(LOG_TAG, "disconnect was called while the connection establishing");
                // bindService still succeeded, so the binding must be released here or it would
                // outlive the client's disconnect.
                mContext.unbindService(this);
            }

            // Cleared in both branches, so a later connect starts from a clean state.
            mWaitingConnection = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            debugLog(LOG_TAG, "service unbound successfully");
        }
    };
    /**
     * True between connect and onServiceConnected; disconnect clears it to cancel a pending
     * binding.
     */
    private boolean mWaitingConnection;
    /**
     * Forwards service-wide creation results to the overridable methods, which filter them by
     * descriptor.
     */
    private PlaybackService.PlaybackServiceListener mOnNewPlaybackListener =
            new PlaybackService.PlaybackServiceListener()
    {
        @Override
        public void onNewPlaybackCreated(PlaybackDescriptor descriptor, IPlaybackBinder binder)
        {
            PlaybackClient.this.onNewPlayback(descriptor, binder);
        }

        @Override
        public void onNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError e)
        {
            PlaybackClient.this.onNewPlaybackError(descriptor, e);
        }
    };

    /**
     * Called after mServiceBinder is set, so a subclass may call create or play from here.
     */
    protected void onConnected()
    {
    }

    @SuppressWarnings("unused")
    protected void onPlaybackPlay(T playbackBinder, PlaybackState previous)
    {
    }

    @SuppressWarnings("unused")
    protected void onPlaybackStopped(T playbackBinder, PlaybackState previous)
    {
    }

    @SuppressWarnings("unused")
    protected void onPlaybackDestroyed(T playbackBinder, PlaybackState previous)
    {
    }

    /**
     * Called before registerListeners, so no state change is delivered before this hook runs.
     */
    protected void onPlaybackCreated(T playbackBinder)
    {
    }

    protected void onPlaybackCreationError(PlaybackError error)
    {
    }

    /**
     * Builds the descriptor with free walking off and no metadata.
     */
    public PlaybackClient(Context context, String mediaId, String languageCode, String uiContext,
            PlaybackDescriptor.PlaybackMode mode, Intent nowPlayingIntent, String logTag, boolean notifyOnPlaybackStateChanged)
    {
        mContext = context;
        mPlaybackDescriptor = new PlaybackDescriptor(mediaId, languageCode, uiContext, mode, nowPlayingIntent);
        mLogTag = "[" + logTag + "]";
        mNotifyOnPlaybackStateChanged = notifyOnPlaybackStateChanged;
    }

    public PlaybackClient(Context context, String mediaId, String languageCode, String uiContext,
                          PlaybackDescriptor.PlaybackMode mode, Intent nowPlayingIntent,
                          String logTag, boolean notifyOnPlaybackStateChanged, boolean isFreeWalkingMode, Map<String, Object> metadata)
    {
        mContext = context;
        // The isFreeWalkingMode and metadata arguments go only into the descriptor.
        mPlaybackDescriptor = new PlaybackDescriptor(mediaId, languageCode, uiContext,  mode, nowPlayingIntent,
                isFreeWalkingMode, metadata);
        mLogTag = "[" + logTag + "]";
        mNotifyOnPlaybackStateChanged = notifyOnPlaybackStateChanged;
    }

    /**
     * Ignores every event once a binder is adopted, and events for other descriptors. Matching
     * ignores case in uuid and language, e.g. a service event for "ABC", "EN", TOUR is adopted by
     * a client built with "abc", "en", TOUR.
     */
    @SuppressWarnings("unchecked")
    protected void onNewPlayback(PlaybackDescriptor descriptor, IPlaybackBinder binder)
    {
        if (mPlaybackBinder == null)
        {
            if (mPlaybackDescriptor.equals(descriptor))
            {
                debugLog(LOG_TAG, "Connected to a playback");
                mPlaybackBinder = (T) binder;
                onPlaybackCreated(mPlaybackBinder);
                registerListeners(mPlaybackBinder);
            }
        }
    }

    /**
     * Not gated on mPlaybackBinder, so an error for this descriptor is reported even while a
     * binder is adopted.
     */
    protected void onNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError e)
    {
        if (mPlaybackDescriptor.equals(descriptor))
        {
            debugLog(LOG_TAG, "Connected to a playback failed");
            onPlaybackCreationError(e);
        }
    }

    /**
     * Returns the bindService result, or true straight away when already connected; a false result
     * means no onServiceConnected will follow.
     */
    public boolean connect()
    {
        boolean connected = isConnectedToPlaybackService();

        // Connect only if not connected, otherwise we will get onServiceConnected after the service is unbinded
        if (!connected)
        {
            debugLog(LOG_TAG, "initiate service binding");
            mWaitingConnection = true;
            try
            {
                // Starting the service as well as binding keeps it running after this client
                // unbinds, as Android keeps a started service alive until it is stopped.
                mContext.startService(new Intent(mContext, PlaybackService.class));
            }
            catch (Exception e)
            {
                // starting may be refused; binding below still creates the service
            }
            return mContext.bindService(new Intent(mContext, PlaybackService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            return true;
        }
    }

    /**
     * Tears down in reverse order of setup: state listener and adopted binder first, then the
     * service listener, then the binding.
     */
    public void disconnect()
    {
        if (isConnectedToPlaybackService())
        {
            debugLog(LOG_TAG, "initiate service unbinding");
            unregisterListeners(mPlaybackBinder);
            mPlaybackBinder = null;
            mServiceBinder.unregisterListener(mOnNewPlaybackListener);
            mContext.unbindService(mConnection);
            mServiceBinder = null;
        }
        else
        {
            // Not connected yet: clearing the flag makes a late onServiceConnected unbind instead
            // of completing the connection.
            mWaitingConnection = false;
        }
    }

    /**
     * True only means the request reached the service without IllegalArgumentException or
     * IllegalStateException; the binder itself arrives later through onNewPlayback.
     */
    public boolean create(IMTGObject playbackObject, String createTag, boolean addRelations)
    {
        debugLog(LOG_TAG, "create called, descriptor=" + mPlaybackDescriptor.toString());

        boolean result = false;

        if (isConnectedToPlaybackService())
        {
            try
            {
                mServiceBinder.create(mPlaybackDescriptor, playbackObject, createTag, addRelations);
                result = true;
            }
            catch (IllegalArgumentException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
            catch (IllegalStateException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
        }
        else
        {
            errorLog(LOG_TAG, "Try to call without connection to the service");
        }

        return result;
    }

    public boolean play(IMTGObject playbackObject)
    {
        return play(mPlaybackDescriptor, playbackObject, null);
    }

    public boolean play(IMTGObject playbackObject, Bundle extras)
    {
        return play(mPlaybackDescriptor, playbackObject, extras);
    }

    /**
     * Any descriptor may be played, but only binders for this client's own descriptor are adopted.
     */
    public boolean play(PlaybackDescriptor descriptor, IMTGObject mtgObject, Bundle extras)
    {
        debugLog(LOG_TAG, "play called, descriptor=" + descriptor.toString());

        boolean result = false;

        if (isConnectedToPlaybackService())
        {
            try
            {
                mServiceBinder.play(descriptor, mtgObject, extras);
                result = true;
            }
            catch (IllegalArgumentException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
            catch (IllegalStateException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
        }
        else
        {
            errorLog(LOG_TAG, "Try to call without connection to the service");
        }

        return result;
    }

    /**
     * Only IllegalStateException is caught here; any other exception from the service binder
     * propagates to the caller.
     */
    public boolean stop()
    {
        debugLog(LOG_TAG, "stop called, descriptor=" + mPlaybackDescriptor.toString());

        boolean result = false;

        if (isConnectedToPlaybackService())
        {
            try
            {
                mServiceBinder.stop(mPlaybackDescriptor);
                result = true;
            }
            catch (IllegalStateException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
        }
        else
        {
            errorLog(LOG_TAG, "Try to call without connection to the service");
        }

        return result;
    }

    public boolean destroy(Bundle extras, String createTag)
    {
        debugLog(LOG_TAG, "destroy called, descriptor=" + mPlaybackDescriptor.toString());

        boolean result = false;

        if (isConnectedToPlaybackService())
        {
            try
            {
                mServiceBinder.destroy(mPlaybackDescriptor, extras, createTag);
                result = true;
            }
            catch (IllegalStateException e)
            {
                errorLog(LOG_TAG, "Call failed, ex=" + e.toString());
            }
        }
        else
        {
            errorLog(LOG_TAG, "Try to call without connection to the service");
        }

        return result;
    }

    public T getPlaybackBinder()
    {
        return mPlaybackBinder;
    }

    /**
     * Reports an adopted playback binder, not the service connection; isConnectedToPlaybackService
     * covers that.
     */
    public boolean isBound()
    {
        return mPlaybackBinder != null;
    }

    /**
     * Null is ignored, which lets disconnect and DESTROYED pass the current binder without
     * checking it.
     */
    protected void registerListeners(T playbackBinder)
    {
        if (playbackBinder != null)
        {
            playbackBinder.registerOnPlaybackChangeStateListener(mOnChangePlaybackStateListener);
        }
    }

    protected void unregisterListeners(T playbackBinder)
    {
        if (playbackBinder != null)
        {
            playbackBinder.unregisterOnPlaybackChangeStateListener(mOnChangePlaybackStateListener);
        }
    }

    /**
     * Hooks receive the adopted mPlaybackBinder, not the binder argument of the event.
     */
    private IPlaybackBinder.OnPlaybackStateChangeListener mOnChangePlaybackStateListener =
            new IPlaybackBinder.OnPlaybackStateChangeListener()
    {
        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder,
                PlaybackState previousState, PlaybackState state, Bundle extras)
        {
            // PLAYING, STOPPED and DESTROYED are handled; any other state is only logged as
            // unknown.
            switch (state)
            {
                case PLAYING:
                    if (mNotifyOnPlaybackStateChanged)
                    {
                        PlaybackClient.this.onPlaybackPlay(mPlaybackBinder, previousState);
                    }
                    break;

                case STOPPED:
                    if (mNotifyOnPlaybackStateChanged)
                    {
                        PlaybackClient.this.onPlaybackStopped(mPlaybackBinder, previousState);
                    }
                    break;

                // The hook runs first so a subclass still sees the binder; then the listener is
                // removed and the binder dropped whether or not hooks are enabled.
                case DESTROYED:
                    if (mNotifyOnPlaybackStateChanged)
                    {
                        PlaybackClient.this.onPlaybackDestroyed(mPlaybackBinder, previousState);
                    }
                    unregisterListeners(mPlaybackBinder);
                    mPlaybackBinder = null;
                    break;

                default:
                    errorLog(LOG_TAG, "Unknown playback state " + state);
            }
        }
    };

    public boolean isConnectedToPlaybackService()
    {
        return mServiceBinder != null;
    }

    protected void debugLog(String tag, String message)
    {
        // Output is the prefix and message joined by a space, e.g. "[Tour] play called, ...".
        Log.d(tag, "%s %s", mLogTag, message);
    }

    protected void debugLog(String tag, String format, Object ... args)
    {
        // Locale.US keeps number formatting independent of the device locale.
        Log.d(tag, "%s %s", mLogTag, String.format(Locale.US, format, args));
    }

    protected void errorLog(String tag, String message)
    {
        Log.e(tag, "%s %s", mLogTag, message);
    }

    protected void errorLog(String tag, String format, Object ... args)
    {
        Log.e(tag, "%s %s", mLogTag, String.format(Locale.US, format, args));
    }
}
