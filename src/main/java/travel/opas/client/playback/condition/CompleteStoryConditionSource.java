/*
 * Fires single-shot conditions when a playback of a given object uuid is destroyed. A condition
 * attaches itself here when it gets its first listener. The first attached condition registers
 * this source with the PlaybackManager, and the last one detached unregisters it. Each new
 * playback gets the shared DestroyListener, which checks every attached condition against the
 * playback's uuid, trigger origin and completion. enable and disable do nothing.
 */
package travel.opas.client.playback.condition;

import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;

public class CompleteStoryConditionSource implements IConditionSource, PlaybackManager.IPlaybackManagerListener {

    private final static String LOG_TAG = CompleteStoryConditionSource.class.getSimpleName();

    private final PlaybackManager mPlaybackManager;
    /**
     * Holds only conditions that have listeners; getCondition reuses one of these when all three
     * fields match.
     */
    private final CopyOnWriteArraySet<CompleteStoryCondition> mConditions = new CopyOnWriteArraySet<CompleteStoryCondition>();
    private DestroyListener mDestroyListener = new DestroyListener();

    public CompleteStoryConditionSource(PlaybackManager manager) {
        mPlaybackManager = manager;
    }

    @Override
    public void enable() {

    }

    @Override
    public void disable() {

    }

    public class CompleteStoryCondition extends ASingleShotCondition {

        final String mUuid;
        final boolean mOnlyInternalStart;
        final boolean mOnlyComplete;

        CompleteStoryCondition(String uuid, boolean onlyInternal, boolean onlyComplete) {
            this.mUuid = uuid;
            this.mOnlyInternalStart = onlyInternal;
            this.mOnlyComplete = onlyComplete;
        }

        @Override
        protected void onAttach() {
            attachCondition(this);
        }

        @Override
        protected void onDetach() {
            detachCondition(this);
        }

        /**
         * Accepts when the uuid matches and each flag that is set is met. Example: with
         * mOnlyInternalStart true and internal false, the second step clears accept. With both
         * flags false, only the uuid counts.
         */
        void checkUuid(String uuid, boolean internal, boolean complete) {
            boolean accept = mUuid.equals(uuid);
            accept &= !(mOnlyInternalStart && !internal);
            accept &= !(mOnlyComplete && !complete);
            if (accept) {
                updateStatus(true);
            }
        }
    }

    private void attachCondition(CompleteStoryCondition condition) {
        Log.d(LOG_TAG, "Attach condition " + condition.toString());
        mConditions.add(condition);
        // The size check registers with the manager only when the set grows from empty to one.
        if (mConditions.size() == 1) {
            mPlaybackManager.registerListener(this);
        }
    }

    private void detachCondition(CompleteStoryCondition condition) {
        Log.d(LOG_TAG, "Detach condition " + condition.toString());
        boolean remove = mConditions.remove(condition);
        // Checking the remove result keeps a condition that was never attached from unregistering
        // the source.
        if (remove && mConditions.isEmpty()) {
            mPlaybackManager.unregisterListener(this);
        }
    }

    /**
     * A new condition is not stored until a listener registers on it, so two calls made before
     * that return two distinct objects.
     */
    public CompleteStoryCondition getCondition(String uuid, boolean onlyInternal, boolean onlyComplete) {

        CompleteStoryCondition result = null;

        for (CompleteStoryCondition condition : mConditions) {
            if (condition.mUuid.equals(uuid)
                    && (condition.mOnlyInternalStart == onlyInternal)
                    && (condition.mOnlyComplete == onlyComplete)) {
                result = condition;
                break;
            }
        }

        if (result == null) {
            result = new CompleteStoryCondition(uuid, onlyInternal, onlyComplete);
        }

        return result;
    }

    private class DestroyListener implements APlayback.PlaybackListener {

        @Override
        public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                Log.d(LOG_TAG, "Playback destroyed, check conditions, descriptor=" + playback.getDescriptor());
                // The listener is removed once the playback reaches DESTROYED, so it does not stay
                // on the finished playback.
                playback.unregisterPlaybackListenerInternal(this);
                for (CompleteStoryCondition condition : mConditions) {
                    condition.checkUuid(playback.getObjectUuid(),
                            playback.getTrigger().isInternal(),
                            playback.isComplete());
                }
            }
        }
    }

    @Override
    public void onNewPlaybackCreated(PlaybackManager manager, APlayback playback) {
        // One listener instance serves all playbacks; each callback receives the playback, so the
        // listener holds no per-playback state.
        playback.registerPlaybackListenerInternal(mDestroyListener);
    }

    @Override
    public void onNewCurrentPlayback(PlaybackManager manager, APlayback oldPlayback, APlayback newPlayback) {

    }

    @Override
    public void onNewPlaybackError(PlaybackManager manager, PlaybackDescriptor descriptor, PlaybackError playbackError) {

    }
}
