/*
 * Defines a NON_GEO_TRIGGER, built only inside this package, that remembers the UUID of the
 * trigger it follows. Quest groups compare that UUID to decide whether the walk goes on after a
 * given trigger is consumed.
 */
package travel.opas.client.playback.trigger;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;

public class NonGeoStoryTrigger extends Trigger {

	private final String mFollowedUuid;

	/* package-local */NonGeoStoryTrigger(String uuid, String language, String followedUuid, TourPriorities.ObjectType objectType, ICondition condition, PlaybackDescriptor.PlaybackMode playbackMode, boolean consumeOnPlayingStart) {
		super(uuid, language, Trigger.Type.NON_GEO_TRIGGER, objectType, condition, playbackMode, consumeOnPlayingStart);
		mFollowedUuid = followedUuid;
	}
	
	/* package-local */String getFollowedUuid() {
		return mFollowedUuid;
	}

}
