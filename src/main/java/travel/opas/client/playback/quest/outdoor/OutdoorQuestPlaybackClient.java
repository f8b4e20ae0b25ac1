/*
 * Turns outdoor quest binder events into overridable hooks. Anonymous listeners, attached in
 * registerListeners, forward each score, group and segment event to an empty protected method for
 * subclasses. The score listener is attached whenever a binder is present; the group and segment
 * listeners are attached only when their constructor flags are set. When the group reports a new
 * single playback, the client also subscribes to that playback's state changes and keeps it in a
 * pool. It leaves the pool on DESTROYED, and all remaining ones are unsubscribed on unbind.
 * Single-playback hooks receive the quest binder from getPlaybackBinder of PlaybackClient.
 */
package travel.opas.client.playback.quest.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;

import org.tellevik.core2.v1_2.IQuestSegment;

import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;

/**
 * Base class for the client of outdoor quest playback controller
 */
public class OutdoorQuestPlaybackClient extends PlaybackClient<IOutdoorQuestBinder> {
    private static final String LOG_TAG = OutdoorQuestPlaybackClient.class.getSimpleName();
    /**
     * Single playbacks currently carrying mOnChangeSinglePlaybackStateListener; kept so
     * unregisterListeners can detach from every one still alive, since entries are otherwise
     * removed only on DESTROYED.
     */
    private LinkedList<ISinglePlaybackBinder> mSinglePlaybackListenersPool;

    /**
     * One instance is shared by all pooled single playbacks, and the descriptor tells which one
     * changed; the binder casts hold because this listener is registered only through
     * addSinglePlaybackListener.
     */
    private IPlaybackBinder.OnPlaybackStateChangeListener mOnChangeSinglePlaybackStateListener = new IPlaybackBinder.OnPlaybackStateChangeListener() {

        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor,
                @SuppressWarnings("rawtypes") IPlaybackBinder binder, PlaybackState oldPlaybackState, PlaybackState newPlaybackState,
                Bundle playbackInfo) {
            // Only PLAYING, DESTROYED and STOPPED reach a hook; any other new state is logged as
            // an error and otherwise ignored.
            switch (newPlaybackState) {
            case PLAYING:
                OutdoorQuestPlaybackClient.this.onSinglePlaybackPlay(getPlaybackBinder(), descriptor, (ISinglePlaybackBinder) binder,
                        oldPlaybackState);
                break;
            case DESTROYED:
                ISinglePlaybackBinder singleBinder = (ISinglePlaybackBinder) binder;
                // The hook runs first, then the playback is unsubscribed and dropped from the
                // pool, so unregisterListeners will not touch a destroyed playback again.
                OutdoorQuestPlaybackClient.this.onSinglePlaybackDestroyed(getPlaybackBinder(), descriptor, singleBinder, oldPlaybackState);
                removeSinglePlaybackListener(singleBinder);
                break;
            case STOPPED:
                OutdoorQuestPlaybackClient.this.onSinglePlaybackStopped(getPlaybackBinder(), descriptor, (ISinglePlaybackBinder) binder,
                        oldPlaybackState);
                break;
            default:
                OutdoorQuestPlaybackClient.this.errorLog(LOG_TAG, "Unknown playback state " + newPlaybackState);
                break;

            }
        }
    };
    /**
     * Registered only when notifyQuestSinglePlaybackStateChanged is true, so without that flag
     * onQuestReset, onQuestObjectChanged and all single-playback hooks never fire and the pool
     * stays empty.
     */
    private IPlaybackGroupBinder.IPlaybackGroupListener mPlaybackGroupListener = new IPlaybackGroupBinder.IPlaybackGroupListener() {

        @Override
        public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
            debugLog(LOG_TAG, "Quest is reset");
            // The cast relies on registerListeners attaching this listener only to an
            // IOutdoorQuestBinder.
            OutdoorQuestPlaybackClient.this.onQuestReset((IOutdoorQuestBinder) binder);
        }

        @Override
        public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String uuid, IPlaybackGroupBinder.ChildObjectState newState) {
            debugLog(LOG_TAG, "Quest object changed, uuid=%s newState=%s", uuid, newState);
            OutdoorQuestPlaybackClient.this.onQuestObjectChanged((IOutdoorQuestBinder) binder, uuid, newState);
        }

        @Override
        public void onNewSinglePlayback(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder) {
            debugLog(LOG_TAG, "New single playback started");
            OutdoorQuestPlaybackClient.this.onSinglePlaybackCreated(binder, descriptor, singleBinder);
            // Subscribing here lets the new playback's PLAYING, STOPPED and DESTROYED changes
            // reach the hooks through mOnChangeSinglePlaybackStateListener.
            addSinglePlaybackListener(singleBinder);
        }

        @Override
        public void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError e) {
            errorLog(LOG_TAG, "New single playback error, descriptor=" + descriptor.toString());
            OutdoorQuestPlaybackClient.this.onSinglePlaybackError(binder, descriptor, e);
        }

    };
    /**
     * Set once in the constructor and read by both registerListeners and unregisterListeners, so
     * the two always attach and detach the same set of listeners.
     */
    private final boolean mNotifyQuestSinglePlaybackStateChanged;
    /**
     * Attached for every non-null binder, whatever the constructor flags say.
     */
    private IOutdoorQuestBinder.IOutdoorQuestPlaybackListener mQuestPlaybackListener = new IOutdoorQuestBinder.IOutdoorQuestPlaybackListener() {

        @Override
        public void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplyer) {
            debugLog(LOG_TAG, "On new scores=%s, diff=%s, multiplyer=%s", Integer.toString(scores), Integer.toString(scoresDiff),
                    Integer.toString(multiplyer));
            OutdoorQuestPlaybackClient.this.onQuestScoresUpdate(binder, scores, scoresDiff, multiplyer);
        }

        @Override
        public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
            OutdoorQuestPlaybackClient.this.onQuestComplete(binder, isComplete, questCompleteToken);
        }
    };

    private final boolean mNotifyQuestSegmentsStateChanges;
    private IOutdoorQuestBinder.IOutdoorQuestSegmentsListener mQuestSegmentsListener = new IOutdoorQuestBinder.IOutdoorQuestSegmentsListener() {

        @Override
        public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState segmentState, long segmentChangedToken) {
            debugLog(LOG_TAG, "New segment %s state: %s", Integer.toString(segment.getNumber()), segmentState);
            // The token argument is not passed on to the subclass hook.
            OutdoorQuestPlaybackClient.this.onQuestSegmentUpdate(binder, segment, segmentState);
        }
    };

    /**
     * Fixes the mode to OUTDOOR_QUEST and passes null as the fourth base argument;
     * notifyOnPlaybackStateChanged goes to PlaybackClient, while the other two flags choose which
     * quest listeners are attached.
     */
    public OutdoorQuestPlaybackClient(Context context, String mediaId, String languageCode, Intent nowPlayingIntent, String logTag,
            boolean notifyOnPlaybackStateChanged, boolean notifyQuestSinglePlaybackStateChanged, boolean notifyQuestSegmentsStateChanges) {
        super(context, mediaId, languageCode, null, PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST, nowPlayingIntent, logTag, notifyOnPlaybackStateChanged);
        mSinglePlaybackListenersPool = new LinkedList<ISinglePlaybackBinder>();
        this.mNotifyQuestSinglePlaybackStateChanged = notifyQuestSinglePlaybackStateChanged;
        this.mNotifyQuestSegmentsStateChanges = notifyQuestSegmentsStateChanges;
    }

    /**
     * Base registration always runs first; a null binder gets only that.
     */
    @Override
    protected void registerListeners(IOutdoorQuestBinder binder) {
        super.registerListeners(binder);
        if (binder != null) {
            binder.registerQuestPlaybackListener(mQuestPlaybackListener);
            if (mNotifyQuestSinglePlaybackStateChanged)
                binder.registerGroupPlaybackListener(mPlaybackGroupListener);
            if (mNotifyQuestSegmentsStateChanges) {
                binder.registerQuestSegmentsListener(mQuestSegmentsListener);
            }

        }

    }

    @Override
    protected void unregisterListeners(IOutdoorQuestBinder binder) {
        super.unregisterListeners(binder);
        if (binder != null) {
            binder.unregisterQuestPlaybackListener(mQuestPlaybackListener);
            if (mNotifyQuestSinglePlaybackStateChanged) {
                binder.unregisterGroupPlaybackListener(mPlaybackGroupListener);
                // Single-playback subscriptions were created through the group listener being
                // removed, so they are dropped with it.
                removeAllSinglePlaybackListeners();
            }
            if (mNotifyQuestSegmentsStateChanges) {
                binder.unregisterQuestSegmentsListener(mQuestSegmentsListener);
            }
        }
    }

    /**
     * The pool lists the playbacks carrying the listener, so registering and adding happen
     * together here and are undone together in removeSinglePlaybackListener.
     */
    private void addSinglePlaybackListener(ISinglePlaybackBinder binder) {
        binder.registerOnPlaybackChangeStateListener(mOnChangeSinglePlaybackStateListener);
        mSinglePlaybackListenersPool.add(binder);
    }

    private void removeSinglePlaybackListener(ISinglePlaybackBinder binder) {
        binder.unregisterOnPlaybackChangeStateListener(mOnChangeSinglePlaybackStateListener);
        mSinglePlaybackListenersPool.remove(binder);
    }

    /**
     * Unregisters in a loop and clears afterwards rather than calling
     * removeSinglePlaybackListener, which would change the LinkedList during iteration and throw
     * ConcurrentModificationException.
     */
    private void removeAllSinglePlaybackListeners() {
        for (ISinglePlaybackBinder binder : mSinglePlaybackListenersPool) {
            binder.unregisterOnPlaybackChangeStateListener(mOnChangeSinglePlaybackStateListener);
        }
        mSinglePlaybackListenersPool.clear();
    }

    /**
     * These hooks are empty by default; a subclass overrides only the ones it needs.
     */
    protected void onQuestReset(IOutdoorQuestBinder binder) {
        // callback
    }

    protected void onSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError e) {
        // callback
    }

    protected void onQuestObjectChanged(IOutdoorQuestBinder binder, String objectUuid, IPlaybackGroupBinder.ChildObjectState newState) {
        // callback
    }

    protected void onSinglePlaybackCreated(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder) {
        // callback
    }

    protected void onSinglePlaybackStopped(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder,
            PlaybackState oldPlaybackState) {
        // callback
    }

    protected void onSinglePlaybackPlay(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder,
            PlaybackState oldPlaybackState) {
        // callback
    }

    protected void onSinglePlaybackDestroyed(IOutdoorQuestBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder,
            PlaybackState oldPlaybackState) {
        // callback
    }

    protected void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplyer) {
        // callback
    }

    /**
     * isComplete is forwarded as the binder reported it, so an override must handle false as well.
     */
    protected void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
        // callback
    }

    /**
     * Fires only when notifyQuestSegmentsStateChanges was true at construction.
     */
    protected void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState segmentState) {
        // callback
    }

}
