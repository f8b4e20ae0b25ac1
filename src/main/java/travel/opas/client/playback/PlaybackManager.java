/*
 * Coordinates a set of playbacks keyed by descriptor, tracking which one is current and which are
 * still being built. Each create, start, stop or destroy request is matched first against the
 * current playback (and its children when that is a group), then against descriptors still
 * initializing, then against the pool; only after that does the factory load or produce a new
 * instance. The factory reports back through onPlaybackFactoryComplete or onPlaybackFactoryError,
 * which move the descriptor out of the init set and either into the pool or into an error
 * notification. Whenever the pool's top may have changed, replaceCurrentPlaybackIfRequired makes
 * that top current once it is prepared, sometimes after a confirmation sound, and re-checks every
 * 300 ms while it is not prepared. After destroy, create, start, stop, destroy and listener
 * registration throw IllegalStateException.
 */
package travel.opas.client.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.task.SoundTask;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.util.Log;

public class PlaybackManager implements PlaybackFactory.PlaybackFactoryCallback {

    private static final String LOG_TAG = PlaybackManager.class.getSimpleName();
    /**
     * Owner tag wrapped in square brackets and put in front of each log message, so messages from
     * one manager instance can be told apart from another's under the shared class tag.
     */
    private final String mOwnerLogTag;
    protected final Context mContext;

    /**
     * Set once by destroy() and never cleared. The factory callbacks, the sound-task callback and
     * the polling runnable all check it before touching state.
     */
    private boolean mIsDestroyed;
    private final MediaPlayerManager mMediaPlayerManager;
    /**
     * The playback that is playing or last played, or null when there is none. It is assigned only
     * in startNewPlayback and set to null when destroyPlayback or IDestroyListener sees it
     * destroyed.
     */
    private APlayback mCurrentPlayback;
    private final IPlaybackPool mPlaybackPool;
    /**
     * Copy-on-write, so a listener may unregister during a notification loop without breaking the
     * iteration.
     */
    private CopyOnWriteArraySet<IPlaybackManagerListener> mListeners = new CopyOnWriteArraySet<>();
    private Vibrator mVibrator;
    /**
     * Descriptors whose playback the factory is still loading or producing. A descriptor stays
     * here until the factory calls back or destroyPlayback removes it, and while it is here no
     * second factory request is made for it.
     */
    private HashSet<PlaybackDescriptor> mInitPlaybacks = new HashSet<>();
    private PlaybackFactory mFactory;
    /**
     * When true, the intro beep is skipped and a newly prepared top playback starts at once.
     */
    private boolean mIsSoundBlocked;
    private CheckPlaybackReplaceRunnable mCheckPlaybackReplaceRunnable = new CheckPlaybackReplaceRunnable();
    private PlaybackManagerSoundTask mSoundTask;
    /**
     * Descriptor that startPlayback had to send for creation. When that creation completes, this
     * descriptor decides the required flag passed to the pool's put.
     */
    private PlaybackDescriptor mLastRequiredPlaybackDescriptor;
    /**
     * One listener instance is registered on every accepted playback, so the manager learns when
     * any of them reaches DESTROYED.
     */
    private IDestroyListener mDestroyListener = new IDestroyListener();

    public PlaybackManager(Context context, MediaPlayerManager mediaPlayerManager, IPlaybackPool playbackPool, String logTag) {
        mOwnerLogTag = "[" + logTag + "]";
        mContext = context;
        mPlaybackPool = playbackPool;
        mMediaPlayerManager = mediaPlayerManager;
        // getSystemService may return null on devices without a vibrator, so the vibrate call
        // later is guarded.
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mFactory = new PlaybackFactory(mediaPlayerManager);
    }

    /**
     * Ensures a playback exists for the descriptor without starting it. A live match in the
     * current playback or in the pool only gains the creation tag. A descriptor already
     * initializing needs nothing more, because creation is already under way. Otherwise the
     * descriptor enters the init set, and the factory either loads content (no object given and
     * the mode is not FREE_WALKING) or produces the playback directly. The result arrives in
     * onPlaybackFactoryComplete.
     */
    public void createPlayback(PlaybackDescriptor descriptor, IMTGObject mtgObject, Trigger trigger, Bundle transitionArgs, String createTag,
                               boolean showNotification, boolean addRelations) throws IllegalStateException, IllegalArgumentException {
        Log.d(LOG_TAG, "%s Create a playback called, descriptor=%s", mOwnerLogTag, descriptor.toString());
        checkDestroyed("create playback");
        // When there is no current playback, the comparison is made against null, which fails by
        // the equals contract, so control falls through to the init-set and pool checks.
        if (descriptor.equals(mCurrentPlayback != null ? mCurrentPlayback.getDescriptor() : null)) {
            Log.d(LOG_TAG, "%s The current descriptor matches the required one", mOwnerLogTag);
            if (createTag != null) {
                mCurrentPlayback.addCreationTag(createTag);
            }
        } else if (mInitPlaybacks.contains(descriptor)) {
            Log.d(LOG_TAG, "%s The required descriptor found in the init pool", mOwnerLogTag);
        } else {
            APlayback pb = mPlaybackPool.find(descriptor);
            // A pooled playback that is already destroyed counts as absent, and a fresh one is
            // created in its place.
            if (pb != null && !pb.isDestroyed()) {
                Log.d(LOG_TAG, "%s Playback found in the backlog", mOwnerLogTag);
                if (createTag != null) {
                    pb.addCreationTag(createTag);
                }

            } else {
                if (pb != null) {
                    Log.e(LOG_TAG, "%s Dead object is found in the backlog, descriptor=%s", mOwnerLogTag, descriptor);
                }
                //new instance required - need to load content or produce playback instance simply
                Log.d(LOG_TAG, "%s New playback instance is required", mOwnerLogTag);
                // Added before the factory call, so a completion that arrives during that call
                // still finds the descriptor in the init set and is accepted.
                mInitPlaybacks.add(descriptor);
                // FREE_WALKING playbacks need no object. A null object therefore triggers loading
                // only for other modes.
                if (mtgObject == null && descriptor.mPlaybackMode != PlaybackDescriptor.PlaybackMode.FREE_WALKING) {
                    //It's OK, mtg object was not found for some reason, need to load it
                    mFactory.load(mContext, descriptor, trigger, this, transitionArgs, createTag, showNotification, null, addRelations);
                } else {
                    //mtg object is provided (or not needed) - don't need to load anything
                    if (mtgObject != null && !mtgObject.getUuid().equalsIgnoreCase(descriptor.mUuid)) {
                        throw new IllegalArgumentException("descriptor and mtg object uuids don't match");
                    }
                    mFactory.produce(mContext, descriptor, mtgObject, trigger, this, transitionArgs, createTag, showNotification, null);
                }
            }
        }
    }

    /**
     * Makes the descriptor's playback current and playing. It first tries the current playback, or
     * one of its children when the current playback is a group. If that fails, it asks the pool to
     * require an existing playback. Failing that, it creates the playback and marks it as the last
     * required descriptor, so creation completing can make it current.
     */
    public void startPlayback(PlaybackDescriptor descriptor, IMTGObject mtgObject, Trigger trigger, Bundle playbackArguments, boolean showNotification) throws
            IllegalStateException, IllegalArgumentException {
        Log.d(LOG_TAG, "%s Play a playback called, descriptor=%s", mOwnerLogTag, descriptor.toString());
        checkDestroyed("play playback");

        // Cleared on every call, so starting another descriptor cancels the priority of an earlier
        // one still being created. Only the creation branch below sets it again; a descriptor
        // already initializing stays unmarked.
        mLastRequiredPlaybackDescriptor = null;
        boolean requiredPlaybackStarted = false;
        if (mCurrentPlayback != null) {
            if (descriptor.equals(mCurrentPlayback.getDescriptor())) {
                Log.d(LOG_TAG, "%s The current descriptor matches the required one", mOwnerLogTag);
                mCurrentPlayback.play(playbackArguments);
                requiredPlaybackStarted = true;
            } else if (mCurrentPlayback instanceof APlaybackGroup) {
                Log.d(LOG_TAG, "%s The current playback is a group, check children", mOwnerLogTag);
                APlaybackGroup group = (APlaybackGroup) mCurrentPlayback;
                if (group.canPlayChild(descriptor)) {
                    Log.d(LOG_TAG, "%s A child can be played", mOwnerLogTag);
                    // The group decides. A false result sends control to the init-set, pool and
                    // factory paths below.
                    requiredPlaybackStarted = group.playChild(descriptor, trigger, playbackArguments);
                } else {
                    Log.d(LOG_TAG, "%s Child not found", mOwnerLogTag);
                }
            }
        }

        if (!requiredPlaybackStarted) {
            if (mInitPlaybacks.contains(descriptor)) {
                Log.d(LOG_TAG, "%s The required descriptor found in the init pool, wait for initialization complete", mOwnerLogTag);
            } else if (mPlaybackPool.find(descriptor) != null) {
                Log.d(LOG_TAG, "%s Playback found in the backlog", mOwnerLogTag);
                // Only a true result from require leads to a switch attempt. A false result is
                // logged as the pool leaving its required playback unchanged.
                if (mPlaybackPool.require(descriptor)) {
                    replaceCurrentPlaybackIfRequired(playbackArguments);
                } else {
                    Log.d(LOG_TAG, "%s The pool didn't change the playback required for the playing", mOwnerLogTag);
                }

            } else {
                //new instance required - need to load content or produce playback instance simply
                Log.d(LOG_TAG, "%s New playback instance is required", mOwnerLogTag);
                // Set before createPlayback, so a factory completion that happens during that call
                // already sees the playback as required.
                mLastRequiredPlaybackDescriptor = descriptor;
                // The playback arguments are passed on as creation transition args, and
                // addRelations is true for playbacks created through a start.
                createPlayback(descriptor, mtgObject, trigger, playbackArguments, null, showNotification, true);
            }
        }
    }

    /**
     * Stops playback with the given descriptor. If this descriptor belongs to a group, a child will be stopped. Playback will be kept alive. That
     * differs from destroy action
     *
     * @param descriptor         Descriptor of a playback
     * @param exitTransitionArgs Exit transition arguments
     * @throws IllegalStateException
     */
    public void stopPlayback(PlaybackDescriptor descriptor, Bundle exitTransitionArgs) throws IllegalStateException {
        Log.d(LOG_TAG, "%s Stop a playback called, descriptor=%s", mOwnerLogTag, descriptor.toString());
        checkDestroyed("stop playback");
        boolean requiredPlaybackStopped = false;
        if (mCurrentPlayback != null) {
            if (descriptor.equals(mCurrentPlayback.getDescriptor())) {
                Log.d(LOG_TAG, "%s The current descriptor matches the required one", mOwnerLogTag);
                mCurrentPlayback.stop(exitTransitionArgs);
                requiredPlaybackStopped = true;
            } else if (mCurrentPlayback instanceof APlaybackGroup) {
                Log.d(LOG_TAG, "%s The current playback is a group, check children", mOwnerLogTag);
                APlaybackGroup group = (APlaybackGroup) mCurrentPlayback;
                // For a group, canPlayChild decides whether the descriptor is one of its children.
                // A matching child is stopped while the group itself keeps its state.
                requiredPlaybackStopped = group.canPlayChild(descriptor);
                if (requiredPlaybackStopped) {
                    Log.d(LOG_TAG, "%s A child is found", mOwnerLogTag);
                    group.stopChild(descriptor, exitTransitionArgs);
                } else {
                    Log.d(LOG_TAG, "%s Child not found");
                }
            }
        }

        if (!requiredPlaybackStopped) {
            if (mInitPlaybacks.contains(descriptor)) {
                Log.d(LOG_TAG, "%s The required descriptor found in the init pool, nothing to do", mOwnerLogTag);
                // A playback still initializing cannot be stopped. Dropping the last-required mark
                // keeps it from being put into the pool as required when creation completes.
                if (descriptor.equals(mLastRequiredPlaybackDescriptor)) {
                    Log.d(LOG_TAG, "%s Drop the last required descriptor", mOwnerLogTag);
                    mLastRequiredPlaybackDescriptor = null;
                }

            } else {
                APlayback pb = mPlaybackPool.find(descriptor);
                if (pb != null) {
                    Log.d(LOG_TAG, "%s Playback found in the backlog", mOwnerLogTag);
                    // Stopping a pooled playback that is not current leaves mCurrentPlayback
                    // unchanged.
                    pb.stop(exitTransitionArgs);
                } else {
                    Log.w(LOG_TAG, "%s Playback not found", mOwnerLogTag);
                }
            }
        }
    }

    /**
     * Destroys by descriptor while respecting creation tags. The given createTag is removed, and
     * the playback is destroyed only when no tags remain. A destroyed current playback is cleared,
     * and the pool's top may take its place. A descriptor still initializing is removed from the
     * init set, so its factory result is discarded on arrival. A group child is destroyed without
     * checking tags.
     */
    public void destroyPlayback(PlaybackDescriptor descriptor, Bundle exitTransitionArgs, String createTag) throws IllegalStateException {
        Log.d(LOG_TAG, "%s Destroy a playback called, descriptor=%s", mOwnerLogTag, descriptor.toString());
        checkDestroyed("destroy playback");
        boolean requiredPlaybackDestroyed = false;
        if (mCurrentPlayback != null) {
            if (descriptor.equals(mCurrentPlayback.getDescriptor())) {
                Log.d(LOG_TAG, "%s The current descriptor matches the required one", mOwnerLogTag);

                if (createTag != null) {
                    mCurrentPlayback.removeCreationTag(createTag);
                }
                boolean hasCreationTags = mCurrentPlayback.hasCreationTags();
                if (!hasCreationTags) {
                    mCurrentPlayback.destroy(exitTransitionArgs);
                    // Cleared before the check, so no playback counts as current and the pool's
                    // top can be started.
                    mCurrentPlayback = null;
                    replaceCurrentPlaybackIfRequired(exitTransitionArgs);
                }

                // Counts as handled even when tags remain and nothing was destroyed, so the init
                // set and pool are not searched.
                requiredPlaybackDestroyed = true;
            } else if (mCurrentPlayback instanceof APlaybackGroup) {
                Log.d(LOG_TAG, "%s The current playback is a group, check children", mOwnerLogTag);
                APlaybackGroup group = (APlaybackGroup) mCurrentPlayback;
                requiredPlaybackDestroyed = group.canPlayChild(descriptor);
                if (requiredPlaybackDestroyed) {
                    Log.d(LOG_TAG, "%s A child is found", mOwnerLogTag);
                    group.destroyChild(descriptor, exitTransitionArgs);
                } else {
                    Log.d(LOG_TAG, "%s Child not found", mOwnerLogTag);
                }

            }
        }

        if (!requiredPlaybackDestroyed) {
            if (mInitPlaybacks.contains(descriptor)) {
                Log.d(LOG_TAG, "%s The required descriptor found in the init pool, clear the record", mOwnerLogTag);
                // With the descriptor gone, onPlaybackFactoryComplete and onPlaybackFactoryError
                // will ignore the factory result for it.
                mInitPlaybacks.remove(descriptor);
                if (descriptor.equals(mLastRequiredPlaybackDescriptor)) {
                    Log.d(LOG_TAG, "%s Drop the last required descriptor", mOwnerLogTag);
                    mLastRequiredPlaybackDescriptor = null;
                }

            } else {
                APlayback pb = mPlaybackPool.find(descriptor);
                if (pb != null) {
                    Log.d(LOG_TAG, "%s Playback found in the pool", mOwnerLogTag);
                    if (createTag != null) {
                        pb.removeCreationTag(createTag);
                    }
                    boolean hasCreationTags = pb.hasCreationTags();
                    if (!hasCreationTags) {
                        // This path does not touch the current playback. If the playback then
                        // reports DESTROYED, IDestroyListener schedules a replacement check.
                        pb.destroy(exitTransitionArgs);
                    }

                } else {
                    Log.w(LOG_TAG, "%s Playback not found", mOwnerLogTag);
                }
            }
        }
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * @param descriptor Descriptor of a playback
     * @return -1 if there is no current playback, 0 if the current playback has the given descriptor, 1 otherwise
     */
    public int isPlaying(PlaybackDescriptor descriptor) {
        if (mCurrentPlayback == null) {
            return -1;
        } else {
            return mCurrentPlayback.getDescriptor().equals(descriptor) ? 0 : 1;
        }
    }

    public String getCurrentPlaybackUuid() {
        return mCurrentPlayback != null ? mCurrentPlayback.getObjectUuid() : null;
    }

    public IPlaybackBinder getCurrentPlaybackBinder() {
        return mCurrentPlayback != null ? mCurrentPlayback.getBinder() : null;
    }

    /**
     * Read at the next replacement check. A sound task that is already running is not cancelled by
     * this.
     */
    public void setSoundBlocked(boolean isBlocked) {
        mIsSoundBlocked = isBlocked;
    }

    private void checkDestroyed(String method) throws IllegalStateException {
        if (isDestroyed()) {
            Log.e(LOG_TAG, "%s %s is called on destroyed instance", mOwnerLogTag, method);
            throw new IllegalStateException(LOG_TAG + mOwnerLogTag + ": " + method + " is called on destroyed instance");
        }
    }

    /**
     * Sets the flag first, so callbacks arriving during teardown do nothing. Listeners are cleared
     * before the pool destroys its playbacks, so those destructions notify nobody. Pending factory
     * work is cancelled and the init set cleared, so late results are ignored.
     */
    public void destroy() {
        mIsDestroyed = true;
        Log.d(LOG_TAG, "%s destroy called", mOwnerLogTag);
        mListeners.clear();
        mFactory.cancelAllLoadings();
        mInitPlaybacks.clear();
        mPlaybackPool.destroy();

        if (mSoundTask != null) {
            // Whatever the task reports afterwards, its completion callback sees the destroyed
            // flag and starts nothing.
            mSoundTask.cancel(false);
            mSoundTask = null;
        }

        // Drops any pending polling round. schedule() refuses to post once the manager is
        // destroyed.
        mCheckPlaybackReplaceRunnable.remove();
        Log.d(LOG_TAG, "%s destroy complete", mOwnerLogTag);

    }

    /**
     * Accepts a finished playback only if its descriptor is still in the init set. Otherwise it
     * was destroyed while being built. An accepted playback goes into the pool, marked required
     * when it matches the last descriptor startPlayback created. It then gets the destroy listener
     * and is announced to listeners. A switch is attempted only when put returns true.
     */
    @Override
    public void onPlaybackFactoryComplete(APlayback playback, Bundle createTransitionArgs, Object customData) {
        Log.d(LOG_TAG, "%s Playback loading/initializing completed successfully, playback=%s", mOwnerLogTag, playback.toString());
        if (!isDestroyed()) {
            PlaybackDescriptor descriptor = playback.getDescriptor();
            if (mInitPlaybacks.contains(descriptor)) {
                mInitPlaybacks.remove(descriptor);

                boolean required = descriptor.equals(mLastRequiredPlaybackDescriptor);
                boolean result = mPlaybackPool.put(playback, required);
                if (required) {
                    mLastRequiredPlaybackDescriptor = null;
                }
                playback.registerPlaybackListenerInternal(mDestroyListener);
                notifyAboutNewPlayback(playback);
                if (result) {
                    replaceCurrentPlaybackIfRequired(createTransitionArgs);
                }
            } else {
                Log.w(LOG_TAG, "%s The loaded playback is not found in the manager init pool, it's already destroyed", mOwnerLogTag);
            }
        } else {
            Log.d(LOG_TAG, "%s The manager is destroyed", mOwnerLogTag);
        }
    }

    /**
     * A descriptor no longer in the init set gets only a warning. Otherwise it leaves the init set
     * and listeners receive onNewPlaybackError.
     */
    @Override
    public void onPlaybackFactoryError(PlaybackDescriptor descriptor, PlaybackError error, Object customData) {
        Log.w(LOG_TAG, "%s Playback loading/initializing failed, descriptor=%s error=%s", mOwnerLogTag, descriptor.toString(), error
                .toString());
        if (!isDestroyed()) {
            if (mInitPlaybacks.contains(descriptor)) {
                mInitPlaybacks.remove(descriptor);
                notifyAboutNewPlaybackError(descriptor, error);
            } else {
                Log.w(LOG_TAG, "%s The loaded playback is not found in the manager init pool, it's already destroyed", mOwnerLogTag);
            }
        } else {
            Log.d(LOG_TAG, "%s The manager is destroyed", mOwnerLogTag);
        }

    }

    /**
     * Switching step, called after any change that may alter the pool's top. If the top differs
     * from the current playback and is prepared, it either starts at once or, when it asks for an
     * intro beep and sound is not blocked, plays a confirmation sound and vibrates first. In that
     * case it starts only if it is still the top when the sound ends.
     */
    private void replaceCurrentPlaybackIfRequired(Bundle transitionArgs) {
        Log.d(LOG_TAG, "%s Check whether a new playback shall be started", mOwnerLogTag);
        PlaybackDescriptor top = getTopPlaybackDescriptorFromPool();
        if (top != null) {
            Log.d(LOG_TAG, "%s The required descriptor=%s", mOwnerLogTag, top);
            if (mCurrentPlayback == null || !mCurrentPlayback.getDescriptor().equals(top)) {
                APlayback pb = getTopPlaybackFromPool();
                if (pb.isPrepared()) {
                    if (pb.isIntroBeepRequired(transitionArgs) && !mIsSoundBlocked) {
                        // Example: A is current and B becomes a prepared top that wants a beep, so
                        // a task starts for B. If C becomes top before the sound ends, the task's
                        // descriptor is swapped to C, and C starts when the sound completes.
                        if (mSoundTask != null) {
                            // A beep in progress is reused and only its target changes, so
                            // repeated top changes during the sound neither restart it nor vibrate
                            // again.
                            mSoundTask.replaceDescriptor(top);
                        } else {
                            mSoundTask = new PlaybackManagerSoundTask(mContext, SoundTask.Type.SOUND_OK, top, new SoundTask.OnSoundTaskCompleteListener() {

                                @Override
                                public void onSoundTaskComplete(SoundTask sender, boolean cancelled) {
                                    // Comparing against the tracked task ignores stale tasks that
                                    // were cancelled or superseded by a newer one.
                                    if (!isDestroyed() && !cancelled && mSoundTask == sender) {
                                        PlaybackDescriptor newTop = getTopPlaybackDescriptorFromPool();
                                        // The top is read again because the pool may have changed
                                        // while the sound played. A mismatch starts nothing.
                                        if (newTop != null && newTop.equals(((PlaybackManagerSoundTask) sender).mDescriptor)) {
                                            startNewPlayback(getTopPlaybackFromPool(), transitionArgs);
                                        } else {
                                            Log.w(LOG_TAG, "%s Sound task complete but the top descriptor doesn't match the required", mOwnerLogTag);
                                        }
                                    } else {
                                        Log.w(LOG_TAG, "%s Sound task is refused", mOwnerLogTag);
                                    }
                                    // Cleared only if this is still the tracked task, so a newer
                                    // task's reference survives.
                                    if (mSoundTask == sender) {
                                        mSoundTask = null;
                                    }
                                }
                            });
                            mSoundTask.execute();
                            // A 300 ms vibration accompanies the sound, only when a new task is
                            // created.
                            if (mVibrator != null) mVibrator.vibrate(300);
                        }
                    } else {
                        // A pending beep for an earlier top is cancelled, so it cannot start
                        // anything after this direct start.
                        if (mSoundTask != null) {
                            mSoundTask.cancel(false);
                            mSoundTask = null;
                        }
                        startNewPlayback(pb, transitionArgs);
                    }
                }
            } else {
                Log.d(LOG_TAG, "%s No need to start new playback, current=%s", mOwnerLogTag, mCurrentPlayback);
            }
        }
        // Runs whatever happened above, so an unprepared top is polled through the runnable until
        // it is prepared or replaced.
        APlayback topPlayback = mPlaybackPool.getTop();
        if (topPlayback != null && !topPlayback.isPrepared()) {
            Log.d(LOG_TAG, "%s Top playback is not prepared yet, schedule a polling round", mOwnerLogTag);
            mCheckPlaybackReplaceRunnable.schedule();
        }
    }

    /**
     * Stops the old current playback unless it is already STOPPED, and calls onInterrupted on it
     * if it survived the stop. It then makes pb current, notifies listeners with the old and new
     * playback, and only then plays pb.
     */
    private void startNewPlayback(APlayback pb, Bundle transitionArgs) {
        Log.d(LOG_TAG, "%s new playback is going to start, playback=%s", mOwnerLogTag, pb);
        APlayback oldPlayback = null;
        if (mCurrentPlayback != null) {
            Log.d(LOG_TAG, "%s Stop the current playback", mOwnerLogTag);
            oldPlayback = mCurrentPlayback;
            if (mCurrentPlayback.getState() != PlaybackState.STOPPED) {
                mCurrentPlayback.stop(null);
                // Checked again because stop may reach IDestroyListener, which sets
                // mCurrentPlayback to null when the playback is destroyed.
                if (mCurrentPlayback != null && !mCurrentPlayback.isDestroyed()) {
                    mCurrentPlayback.onInterrupted();
                }
                mCurrentPlayback = null;
            }
        }
        mCurrentPlayback = pb;
        notifyOnNewCurrentPlayback(oldPlayback, mCurrentPlayback);
        pb.play(transitionArgs);
    }

    private APlayback getTopPlaybackFromPool() {
        APlayback pb = mPlaybackPool.getTop();
        if (pb != null) {
            Log.d(LOG_TAG, "%s Top playback received from the pool, playback=%s", mOwnerLogTag, pb.toString());
        }
        return pb;
    }

    private PlaybackDescriptor getTopPlaybackDescriptorFromPool() {
        APlayback pb = mPlaybackPool.getTop();
        return pb != null ? pb.getDescriptor() : null;
    }

    /**
     * A newly added listener is replayed onNewPlaybackCreated for each live playback already in
     * the pool, so it misses no earlier creations. Adding the same listener twice does nothing.
     */
    public void registerListener(final IPlaybackManagerListener listener) {
        checkDestroyed("register listener");
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            Log.d(LOG_TAG, "%s Notify new listener about all created playbacks", mOwnerLogTag);
            for (APlayback pb : mPlaybackPool) {
                if (!pb.isDestroyed()) {
                    listener.onNewPlaybackCreated(PlaybackManager.this, pb);
                }
            }
        }
    }

    public void unregisterListener(IPlaybackManagerListener listener) {
        mListeners.remove(listener);
    }

    private void notifyAboutNewPlayback(APlayback playback) {
        Log.d(LOG_TAG, "%s Notify listeners about new playback, descriptor=%s", mOwnerLogTag, playback.getDescriptor().toString());
        for (IPlaybackManagerListener listener : mListeners) {
            listener.onNewPlaybackCreated(this, playback);
        }
    }

    private void notifyAboutNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
        Log.d(LOG_TAG, "%s Notify listeners about new playback error, error=%s, descriptor=%s", mOwnerLogTag, error, descriptor);
        for (IPlaybackManagerListener listener : mListeners) {
            listener.onNewPlaybackError(this, descriptor, error);
        }
    }

    private void notifyOnNewCurrentPlayback(APlayback oldPlayback, APlayback newPlayback) {
        Log.d(LOG_TAG, "%s Notify listeners about new current playback", mOwnerLogTag);
        for (IPlaybackManagerListener listener : mListeners) {
            listener.onNewCurrentPlayback(this, oldPlayback, newPlayback);
        }
    }

    /**
     * onNewCurrentPlayback gets null as the new playback when the current one is destroyed, and
     * null as the old one when nothing was current before.
     */
    public interface IPlaybackManagerListener {
        public void onNewPlaybackCreated(final PlaybackManager sender, APlayback playback);

        public void onNewPlaybackError(final PlaybackManager sender, PlaybackDescriptor descriptor, PlaybackError error);

        public void onNewCurrentPlayback(final PlaybackManager sender, APlayback oldPlayback, APlayback newPlayback);
    }

    /**
     * On DESTROYED it unregisters itself, clears the current playback if that was the one
     * destroyed, and schedules a replacement check so the pool's next top can take over.
     */
    private class IDestroyListener implements APlayback.PlaybackListener {

        @Override
        public void onPlaybackStateChanged(APlayback sender, PlaybackState oldState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                sender.unregisterPlaybackListenerInternal(this);
                if (mCurrentPlayback == sender) {
                    Log.d(LOG_TAG, "%s Current playback has been destroyed", mOwnerLogTag);
                    mCurrentPlayback = null;
                    notifyOnNewCurrentPlayback(sender, null);
                }
                mCheckPlaybackReplaceRunnable.schedule();
            }
        }

    }

    /**
     * Holds the descriptor the beep is for. The descriptor can be swapped while the sound plays,
     * and completion starts playback only if it still matches the pool top.
     */
    private class PlaybackManagerSoundTask extends SoundTask {
        PlaybackDescriptor mDescriptor;

        PlaybackManagerSoundTask(Context context, Type soundType, PlaybackDescriptor descriptor, OnSoundTaskCompleteListener onCompleteListener) {
            super(context, soundType, onCompleteListener);
            mDescriptor = descriptor;

        }

        void replaceDescriptor(PlaybackDescriptor descriptor) {
            mDescriptor = descriptor;
        }
    }

    /**
     * Debounced poll: schedule removes any pending post before posting again, so at most one check
     * is queued, running 300 ms after the latest schedule call. The no-argument Handler is built
     * while the manager is constructed, so it binds to the looper of the constructing thread.
     */
    private class CheckPlaybackReplaceRunnable implements Runnable {

        private Handler mHandler;

        CheckPlaybackReplaceRunnable() {
            mHandler = new Handler();
        }

        @Override
        public void run() {
            if (!isDestroyed()) {
                // Polling passes null transition args, so a playback started from here gets no
                // transition arguments.
                replaceCurrentPlaybackIfRequired(null);
            }
        }

        public void schedule() {
            if (!isDestroyed()) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 300);
            }
        }

        public void remove() {
            mHandler.removeCallbacks(this);
        }
    }

}
