/*
 * Defines a DUMMY trigger that can only be built inside this package, is typed as a tourist
 * attraction in SINGLE playback mode, and holds a condition that always reports inactive.
 */
package travel.opas.client.playback.trigger;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;

public class DummyTrigger extends Trigger {

	/**
	 * One condition instance is shared by every dummy trigger, and it ignores listener
	 * registration because its state never changes.
	 */
	private static ICondition mFalseCondition = new ICondition() {
		
		@Override
		public boolean isActive() {
			return false;
		}

		@Override
		public void registerOnConditionStateChangeListener(OnConditionStateChangeListener listener) {
		}

		@Override
		public void unregisterOnConditionStateChangeListener(OnConditionStateChangeListener listener) {
		}
	};

	/* package-local */DummyTrigger(String uuid, String language) {
		super(uuid, language, Type.DUMMY, TourPriorities.ObjectType.TOURIST_ATTRACTION, mFalseCondition, PlaybackDescriptor.PlaybackMode.SINGLE);
	}

}
