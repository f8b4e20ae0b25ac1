/*
 * Supplies empty implementations of both the quest score listener and the group listener. A caller
 * can override just the callbacks it needs and pass one object to both
 * registerQuestPlaybackListener and registerGroupPlaybackListener.
 */
package travel.opas.client.playback.quest.outdoor;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.single.ISinglePlaybackBinder;

/**
 * It does not cover the notifications or segments listeners; those need their own implementations.
 */
public class OutdoorQuestPlaybackListenerAdapter implements IOutdoorQuestBinder.IOutdoorQuestPlaybackListener, IPlaybackGroupBinder.IPlaybackGroupListener {

    @Override
    public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
    }

    @Override
    public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String uuid, IPlaybackGroupBinder.ChildObjectState newState) {
    }

    @Override
    public void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplyer) {
    }

    @Override
    public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
    }

    @Override
    public void onNewSinglePlayback(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, ISinglePlaybackBinder singlePlayback) {
    }

    @Override
    public void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError e) {
    }
}
