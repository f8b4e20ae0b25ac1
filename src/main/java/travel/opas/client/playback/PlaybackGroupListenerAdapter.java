/*
 * Implements each IPlaybackGroupBinder.IPlaybackGroupListener method with an empty body, so a
 * subclass overrides only the events it needs. Object state changes, new single playbacks, errors
 * on new single playbacks and group resets are ignored unless overridden.
 */
package travel.opas.client.playback;

import travel.opas.client.playback.single.ISinglePlaybackBinder;

/**
 * Adapter for {@link IPlaybackGroupBinder.IPlaybackGroupListener}.
 */
public class PlaybackGroupListenerAdapter implements IPlaybackGroupBinder.IPlaybackGroupListener {

	@Override
	public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder source, String childUuid, IPlaybackGroupBinder.ChildObjectState state) {
		// Empty implementation
	}

	@Override
	public void onNewSinglePlayback(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, ISinglePlaybackBinder singleBinder) {
		// Empty implementation
	}

	@Override
	public void onNewSinglePlaybackError(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, PlaybackError error) {
		// Empty implementation
	}

	@Override
	public void onPlaybackGroupReset(IPlaybackGroupBinder source) {
		// Empty implementation
	}

}
