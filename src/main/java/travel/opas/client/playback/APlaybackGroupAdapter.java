/*
 * Connects a playback group to subclass hooks: on construction it registers with the group for
 * state changes and group events, and each callback is forwarded to an overridable protected
 * method. For children announced in SINGLE mode it also listens to their state and audio changes.
 * It keeps those children in mBinders so each is registered once, and tracks the latest one as the
 * current single playback. When a child is destroyed its listeners are removed, and if it was
 * current another tracked child takes its place. destroy undoes every registration the adapter
 * made.
 */
package travel.opas.client.playback;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;

import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;

public abstract class APlaybackGroupAdapter<T extends IPlaybackGroupBinder> {

    protected final T mPlaybackGroup;
    /**
     * Latest SINGLE-mode child announced by the group, or null; whenever it is set, it is also in
     * mBinders.
     */
    protected ISinglePlaybackBinder mSinglePlaybackBinder;
    /**
     * Every child this adapter has registered listeners on, so repeat announcements are skipped
     * and destroy can unregister them all.
     */
    private HashSet<ISinglePlaybackBinder> mBinders = new HashSet<ISinglePlaybackBinder>();
    private IPlaybackBinder.OnPlaybackStateChangeListener mPlaybackGroupStateChangeListener = new IPlaybackBinder.OnPlaybackStateChangeListener() {
        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder playback,
                                           PlaybackState previousState, PlaybackState currentState, Bundle extra) {
            // Hands the subclass the typed group field rather than the callback's IPlaybackBinder
            // argument.
            APlaybackGroupAdapter.this.onPlaybackGroupStateChanged(descriptor,
                    mPlaybackGroup, previousState, currentState, extra);
        }
    };
    private IPlaybackGroupBinder.IPlaybackGroupListener mPlaybackGroupListener = new IPlaybackGroupBinder.IPlaybackGroupListener() {

        @Override
        public void onNewSinglePlayback(IPlaybackGroupBinder playback,
                                        PlaybackDescriptor descriptor, ISinglePlaybackBinder childPlayback) {
            APlaybackGroupAdapter.this.onNewSinglePlayback(playback, descriptor, childPlayback);
        }

        @Override
        public void onNewSinglePlaybackError(IPlaybackGroupBinder playback,
                                             PlaybackDescriptor descriptor, PlaybackError error) {
            APlaybackGroupAdapter.this.onNewSinglePlaybackError(playback, descriptor, error);
        }

        @Override
        public void onPlaybackGroupReset(IPlaybackGroupBinder playback) {
            APlaybackGroupAdapter.this.onPlaybackGroupReset(playback);

        }

        @Override
        public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder playback,
                                                 String uuid, IPlaybackGroupBinder.ChildObjectState state) {
            APlaybackGroupAdapter.this.onPlaybackGroupObjectChanged(playback, uuid, state);
        }
    };
    private IPlaybackBinder.OnPlaybackStateChangeListener mSinglePlaybackChangeListener = new IPlaybackBinder.OnPlaybackStateChangeListener() {

        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor,
                                           IPlaybackBinder playback, PlaybackState previousState,
                                           PlaybackState currentState, Bundle extra) {
            APlaybackGroupAdapter.this.onSinglePlaybackStateChanged(descriptor, playback,
                    previousState, currentState, extra);
        }
    };
    private ISinglePlaybackBinder.OnAudioStateChangeListener mSinglePlaybackAudioStateChangeListener = new ISinglePlaybackBinder.OnAudioStateChangeListener() {

        @Override
        public void onAudioStateChange(AudioState state) {
            APlaybackGroupAdapter.this.onSinglePlaybackAudioStateChange(state);
        }
    };

    /**
     * Registration starts here; destroy, or the group reaching DESTROYED, removes it.
     */
    public APlaybackGroupAdapter(T playbackGroup) {
        mPlaybackGroup = playbackGroup;
        playbackGroup.registerOnPlaybackChangeStateListener(mPlaybackGroupStateChangeListener);
        playbackGroup.registerGroupPlaybackListener(mPlaybackGroupListener);
    }

    public T getPlaybackGroup() {
        return mPlaybackGroup;
    }

    public ISinglePlaybackBinder getSinglePlaybackBinder() {
        return mSinglePlaybackBinder;
    }

    public void destroy() {
        // Undoes all registrations: first the two group listeners, then the state and audio
        // listeners on each tracked child, and finally clears the set.
        mPlaybackGroup.unregisterOnPlaybackChangeStateListener(mPlaybackGroupStateChangeListener);
        mPlaybackGroup.unregisterGroupPlaybackListener(mPlaybackGroupListener);
        mSinglePlaybackBinder = null;
        Iterator<ISinglePlaybackBinder> iterator = mBinders.iterator();
        while (iterator.hasNext()) {
            ISinglePlaybackBinder next = iterator.next();
            next.unregisterOnPlaybackChangeStateListener(mSinglePlaybackChangeListener);
            next.unregisterOnAudioStateChangeListener(mSinglePlaybackAudioStateChangeListener);
        }
        mBinders.clear();
    }

    protected void onPlaybackGroupReset(IPlaybackGroupBinder playback) {
    }

    protected void onPlaybackGroupStateChanged(PlaybackDescriptor descriptor,
                                               IPlaybackGroupBinder playback, PlaybackState previousState,
                                               PlaybackState currentState, Bundle extra) {

        switch (currentState) {
            case DESTROYED:
                // On group DESTROYED the adapter detaches from the group only; tracked children
                // keep their listeners until they report DESTROYED or destroy runs.
                playback.unregisterOnPlaybackChangeStateListener(mPlaybackGroupStateChangeListener);
                playback.unregisterGroupPlaybackListener(mPlaybackGroupListener);
                break;
        }

    }

    protected void onNewSinglePlayback(IPlaybackGroupBinder group,
                                       PlaybackDescriptor descriptor, ISinglePlaybackBinder childPlayback) {
        // Children announced in any other mode are ignored and leave the current binder unchanged.
        if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
            mSinglePlaybackBinder = childPlayback;
            // A child announced again becomes current once more but is not registered twice.
            if (!mBinders.contains(childPlayback)) {
                childPlayback.registerOnPlaybackChangeStateListener(mSinglePlaybackChangeListener);
                childPlayback.registerOnAudioStateChangeListener(
                        mSinglePlaybackAudioStateChangeListener);
                mBinders.add(childPlayback);
            }
        }
    }

    protected void onSinglePlaybackStateChanged(PlaybackDescriptor descriptor,
                                                IPlaybackBinder playback, PlaybackState previousState,
                                                PlaybackState currentState, Bundle extra) {
        switch (currentState) {
            case DESTROYED:
                // A destroyed current child is replaced. Other destroyed children are removed
                // from mBinders and their listeners are unregistered.
                if (mSinglePlaybackBinder != null && mSinglePlaybackBinder.getDescriptor().equals(descriptor)) {
                    mSinglePlaybackBinder.unregisterOnPlaybackChangeStateListener(
                            mSinglePlaybackChangeListener);
                    mSinglePlaybackBinder.unregisterOnAudioStateChangeListener(
                            mSinglePlaybackAudioStateChangeListener);
                    mBinders.remove(mSinglePlaybackBinder);
                    mSinglePlaybackBinder = null;
                    // Another tracked child, if there is one, becomes current through
                    // onNewSinglePlayback. HashSet order decides which one, and because that child
                    // is already tracked, no listener is added again.
                    Iterator<ISinglePlaybackBinder> iterator = mBinders.iterator();
                    if (iterator.hasNext()) {
                        ISinglePlaybackBinder nextBinder = iterator.next();
                        onNewSinglePlayback(mPlaybackGroup, nextBinder.getDescriptor(), nextBinder);
                    }
                } else {
                    Iterator<ISinglePlaybackBinder> iterator = mBinders.iterator();
                    while (iterator.hasNext()) {
                        ISinglePlaybackBinder binder = iterator.next();
                        if (binder.getDescriptor().equals(descriptor)) {
                            binder.unregisterOnPlaybackChangeStateListener(
                                    mSinglePlaybackChangeListener);
                            binder.unregisterOnAudioStateChangeListener(
                                    mSinglePlaybackAudioStateChangeListener);
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the set is being scanned.
                            iterator.remove();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The empty hooks from here on are for subclasses; the base class does nothing with child
     * errors, audio changes or child object changes.
     */
    protected void onNewSinglePlaybackError(IPlaybackGroupBinder group,
                                            PlaybackDescriptor descriptor, PlaybackError error) {

    }

    protected void onSinglePlaybackAudioStateChange(AudioState state) {

    }

    protected void onPlaybackGroupObjectChanged(IPlaybackGroupBinder playback, String uuid,
                                                IPlaybackGroupBinder.ChildObjectState state) {

    }

}
