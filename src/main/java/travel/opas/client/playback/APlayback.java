/*
 * Base for one playback. It holds the media object, its content in the descriptor's language and
 * an optional attached media player, and it runs a state machine that starts at INIT and moves
 * among PLAYING, STOPPED and DESTROYED. The play, stop and destroy methods all go through
 * setNewState. That method sets the new state, runs the subclass hook for it, then tells package
 * listeners and then external listeners. A request made while a transition is running, for example
 * from a hook or a listener, is kept as one pending next state and applied once the current
 * transition ends. After DESTROYED, both listener sets are emptied, and further state changes or
 * listener registrations throw IllegalStateException.
 */
package travel.opas.client.playback;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.media.IMediaPlayer;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.util.Log;

public abstract class APlayback implements IPlaybackBinder {

    /**
     * Package-side listener; it gets only the old and new state, without the transition Bundle,
     * and is told before the external listeners.
     */
    public interface PlaybackListener {
        void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState);
    }

    /**
     * A null error means success; the default onInit reports null at once on the calling thread.
     */
    public interface OnInitializationCompleteListener {
        void onPlaybackInitializationComplete(APlayback playback, PlaybackError error);
    }

    private static final String LOG_TAG = "APlayback";

    protected final Context mContext;
    protected final IContent mContent;
    protected final PlaybackDescriptor mDescriptor;
    protected final IMTGObject mMtgObject;

    private final boolean mShowNotification;

    protected IMediaPlayer mMediaPlayer;

    /**
     * mNextState, mNextTransitionArgs and mNextStateRequired form a one-slot queue of the request
     * made during a transition; a later request overwrites an earlier one.
     */
    private PlaybackState mCurrentState;
    private PlaybackState mNextState;
    private Bundle mNextTransitionArgs;
    /**
     * True only from the state assignment in setNewState until the listeners have been notified;
     * while it is set, requests are queued instead of applied.
     */
    private boolean mStateIsChanging;
    private boolean mNextStateRequired;

    /**
     * Copy-on-write sets iterate over a snapshot, so a listener may unregister itself during
     * notifyOnNewState without a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<PlaybackListener> mPackagePlaybackListeners = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<IPlaybackBinder.OnPlaybackStateChangeListener> mExternalPlaybackStateChangeListeners = new CopyOnWriteArraySet<>();
    private boolean mIsNotificationShown;
    private boolean mIsInterrupted;

    /**
     * A set, so tags do not count: adding the same tag twice and removing it once leaves
     * hasCreationTags false.
     */
    private HashSet<String> mCreationTags;
    private final String mLogTag;

    /**
     * The descriptor must be non-null because applyTrigger is always called on it; a non-null
     * object must have content in the descriptor's language or construction fails.
     */
    protected APlayback(Context context, PlaybackDescriptor descriptor, IMTGObject mgtObject, Trigger trigger, boolean showNotification) throws IllegalArgumentException {
        mCurrentState = mNextState = PlaybackState.INIT;
        mNextTransitionArgs = null;
        mCreationTags = new HashSet<>();
        if (mgtObject != null) {
            mContent = mgtObject.getContent(descriptor.mLanguage);
            if (mContent == null) {
                throw new IllegalArgumentException(LOG_TAG + ": content for the specified language is not found, obj=" + mgtObject.toString() + "language=" + descriptor.mLanguage);
            }
        } else {
            mContent = null;
        }
        mContext = context;
        mDescriptor = descriptor;
        mMtgObject = mgtObject;
        descriptor.applyTrigger(trigger);
        mShowNotification = showNotification;
        // The tag is computed once here, and the log lines and toString reuse it.
        mLogTag = getLogTag();
    }

    protected void onInit(OnInitializationCompleteListener onInitializationCompleteListener) {
        if (onInitializationCompleteListener != null) {
            onInitializationCompleteListener.onPlaybackInitializationComplete(this, null);
        }
    }

    /**
     * The flag stays set until the next transition into PLAYING clears it in setNewState.
     */
    protected void onInterrupted() {
        mIsInterrupted = true;
    }

    protected boolean isInterrupted() {
        return mIsInterrupted;
    }

    abstract protected void onPlaying(PlaybackState previousState, Bundle args);

    abstract protected void onStopped(PlaybackState previousState, Bundle args);

    abstract protected void onDestroyed(PlaybackState previousState, Bundle args);


    public void onMediaPlayerAttached(IMediaPlayer mediaPlayer) {
        if (mMediaPlayer != null) {
            Log.w(LOG_TAG, "%s Attach a new media player when old one exists", mLogTag);
        }
        this.mMediaPlayer = mediaPlayer;
    }

    /**
     * Resets the detached player before handing it back; returns null if none was attached.
     */
    public IMediaPlayer onMediaPlayerDetached() {
        IMediaPlayer mediaPlayer = this.mMediaPlayer;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer = null;
        } else {
            Log.w(LOG_TAG, "%s Detach a media player when none exists", mLogTag);
        }
        return mediaPlayer;
    }

    /**
     * By default no action is handled and false is returned.
     */
    public boolean onPlaybackAction(String action, String objectUuid, String language) {
        return false;
    }

    public void play(Bundle args) throws IllegalStateException {
        Log.d(LOG_TAG, "%s Play called", mLogTag);
        setNewState(PlaybackState.PLAYING, args);
    }

    public void stop(Bundle args) throws IllegalStateException {
        Log.d(LOG_TAG, "%s Stop called", mLogTag);
        setNewState(PlaybackState.STOPPED, args);
    }

    public void destroy(Bundle args) {
        Log.d(LOG_TAG, "%s Destroy called", mLogTag);
        setNewState(PlaybackState.DESTROYED, args);
    }

    void addCreationTag(String creationTag) {
        mCreationTags.add(creationTag);
    }

    void removeCreationTag(String removeTag) {
        mCreationTags.remove(removeTag);
    }

    public boolean hasCreationTags() {
        return !mCreationTags.isEmpty();
    }

    /**
     * A null notification hides the current one; nothing happens at all when canShowNotification
     * is false.
     */
    void updateNotification(Notification notification) {
        if (canShowNotification()) {
            if (notification != null) {
                showNotification(notification);
            } else {
                hideNotification();
            }
        }
    }

    protected boolean canShowNotification() {
        return mShowNotification;
    }

    /**
     * Only a Service context can go foreground; for any other context the shown flag stays false.
     */
    protected void showNotification(Notification notification) {
        if (mContext instanceof Service) {
            ((Service) mContext).startForeground(2, notification);
            mIsNotificationShown = true;
        }
    }

    protected void hideNotification() {
        // The flag makes sure stopForeground runs only after this instance has shown a
        // notification.
        if (mContext instanceof Service && mIsNotificationShown) {
            ((Service) mContext).stopForeground(true);
            mIsNotificationShown = false;
        }
    }

    /**
     * Example: state STOPPED, play() sets PLAYING and calls onPlaying; if onPlaying calls stop(),
     * STOPPED is queued; after notification the flag clears, STOPPED differs from PLAYING, so
     * setNewState recurses with the queued args.
     */
    protected void setNewState(final PlaybackState newState, final Bundle args) throws IllegalStateException {
        checkDestroyed("Set " + newState + " state");

        if (!mStateIsChanging) {
            Log.d(LOG_TAG, "%s Changing the state from %s to %s", mLogTag, mCurrentState, newState);
            if (mCurrentState == newState) {
                Log.w(LOG_TAG, "%s Set to the same state", mLogTag);
            } else {
                if (newState == PlaybackState.INIT) {
                    throw new IllegalStateException(LOG_TAG + mLogTag + ": Try to set the INIT state");
                }

                mStateIsChanging = true;
                PlaybackState oldState = mCurrentState;
                // The state is assigned before the hook, so getState and isDestroyed inside a hook
                // already see the new state.
                mCurrentState = newState;
                switch (newState) {
                    case DESTROYED:
                        onDestroyed(oldState, args);
                        break;
                    case PLAYING:
                        // Each entry into PLAYING starts uninterrupted.
                        mIsInterrupted = false;
                        onPlaying(oldState, args);
                        break;
                    case STOPPED:
                        onStopped(oldState, args);
                        break;
                    default:
                        // INIT is rejected above, so this branch is reached only by a state value
                        // not handled here.
                        throw new RuntimeException("Unknown state " + mCurrentState);
                }

                notifyOnNewState(oldState, mCurrentState, args);
                mStateIsChanging = false;
            }

            // A request queued during the destroy transition is dropped, and it stays pending
            // without being applied.
            if (!isDestroyed()) {
                if (mNextStateRequired) {
                    Log.d(LOG_TAG, "%s Next state is required immediately, next state=%s", mLogTag, mNextState);
                    mNextStateRequired = false;
                    // A queued state equal to the one just reached is consumed without another
                    // transition.
                    if (mNextState == mCurrentState) {
                        Log.d(LOG_TAG, "%s Next state matches the current one", mLogTag);
                    } else {
                        Log.d(LOG_TAG, "%s Switching to the next state", mLogTag);
                        setNewState(mNextState, mNextTransitionArgs);
                    }
                }
            }

            // The clearing comes after the DESTROYED notification, so listeners still hear about
            // the destroy once.
            if (isDestroyed()) {
                mPackagePlaybackListeners.clear();
                mExternalPlaybackStateChangeListeners.clear();
            }

        } else {
            // A transition is in progress: remember the request and apply it once the current one completes
            Log.d(LOG_TAG, "%s Request to change the state while other state changing is in progress", mLogTag);
            Log.d(LOG_TAG, "%s Changing the next state from %s to %s", mLogTag, mNextState, newState);
            if (mNextStateRequired) {
                Log.w(LOG_TAG, "%s Next state is already defined (%s), overriding...", mLogTag, mNextState);
            }
            // Repeating the already queued state keeps the args stored with the first request.
            if (mNextStateRequired && mNextState == newState) {
                Log.w(LOG_TAG, "%s Set to the same state", mLogTag);
            } else {
                if (newState == PlaybackState.INIT) {
                    throw new IllegalStateException(LOG_TAG + mLogTag + ": Try to set the next INIT state");
                }
                mNextState = newState;
                mNextTransitionArgs = args;
                mNextStateRequired = true;
            }
        }
    }

    /**
     * A single playback has nothing to reset; the groups override this.
     */
    @Override
    public void reset() {
    }

    @Override
    public String getObjectUuid() {
        // Requires a non-null object; with a null object this throws NullPointerException.
        return mMtgObject.getUuid();
    }

    @Override
    public PlaybackState getState() {
        return mCurrentState;
    }

    @Override
    public IMTGObject getMtgObject() {
        return mMtgObject;
    }

    public IContent getContent() {
        return mContent;
    }

    public Trigger getTrigger() {
        return mDescriptor.getTrigger();
    }

    /**
     * Linear scan of the content's children by UUID; returns null when none matches.
     */
    public IMTGObject findChild(String uuid) {
        for (IMTGObject o : mContent.getChildren()) {
            if (o.getUuid().equals(uuid)) {
                return o;
            }
        }
        return null;
    }


    /**
     * Final so that every check of the destroyed state uses the same rule.
     */
    public final boolean isDestroyed() {
        return mCurrentState == PlaybackState.DESTROYED;
    }

    protected void checkDestroyed(String calledMethod) throws IllegalStateException {
        if (isDestroyed()) {
            Log.e(LOG_TAG, "%s %s is called on destroyed instance", mLogTag, calledMethod);
            throw new IllegalStateException(mLogTag + ": " + calledMethod + " is called on destroyed instance");
        }
    }

    /**
     * Unlike checkDestroyed, this throws a plain RuntimeException.
     */
    protected void checkMediaPlayer(String calledMethod) {
        if (!isMediaPlayerAttached()) {
            Log.e(LOG_TAG, "%s %s is called with media player=null", mLogTag, calledMethod);
            throw new RuntimeException(LOG_TAG + mLogTag + ": " + calledMethod + " is called with media player=null");
        }
    }

    protected boolean isMediaPlayerAttached() {
        return mMediaPlayer != null;
    }

    /**
     * Registering on a destroyed playback throws, but unregistering afterwards is allowed and does
     * nothing.
     */
    public void registerPlaybackListenerInternal(PlaybackListener listener) throws IllegalStateException {
        checkDestroyed("Add playback listener");
        if (!mPackagePlaybackListeners.contains(listener)) {
            mPackagePlaybackListeners.add(listener);
        }
    }

    public void unregisterPlaybackListenerInternal(PlaybackListener listener) {
        mPackagePlaybackListeners.remove(listener);
    }

    @Override
    public void registerOnPlaybackChangeStateListener(OnPlaybackStateChangeListener listener) {
        checkDestroyed("Add external playback state change listener");
        if (!mExternalPlaybackStateChangeListeners.contains(listener)) {
            mExternalPlaybackStateChangeListeners.add(listener);
        }
    }

    @Override
    public void unregisterOnPlaybackChangeStateListener(OnPlaybackStateChangeListener listener) {
        mExternalPlaybackStateChangeListeners.remove(listener);
    }

    /**
     * Package listeners are all called before any external listener; external ones also receive
     * the descriptor and the transition args.
     */
    private void notifyOnNewState(PlaybackState oldState, PlaybackState newState, Bundle args) {
        for (PlaybackListener listener : mPackagePlaybackListeners) {
            listener.onPlaybackStateChanged(this, oldState, newState);
        }
        for (IPlaybackBinder.OnPlaybackStateChangeListener listener : mExternalPlaybackStateChangeListeners) {
            listener.onPlaybackStateChanged(mDescriptor, this, oldState, newState, args);
        }
    }

    @Override
    public PlaybackDescriptor getDescriptor() {
        return mDescriptor;
    }

    public abstract IPlaybackBinder getBinder();

    public abstract boolean isIntroBeepRequired(Bundle args);

    public abstract boolean isPrepared();

    /**
     * Wraps the content title in brackets.
     */
    public String getLogTag() {
        return "[" + mContent.getTitle() + "]";
    }


    @Override
    public String toString() {
        // Joins the class tag, the instance tag and the descriptor text.
        return LOG_TAG + mLogTag + mDescriptor.toString();
    }

}
