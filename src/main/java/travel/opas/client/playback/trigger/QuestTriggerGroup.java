/*
 * Tracks a quest's triggers along with two subsets: those that open the next segment and those
 * that complete the quest. It decides from what has been consumed whether the walk is finished.
 * Adding a trigger to either subset also places it in mTriggers and sets the interrupt flag on the
 * matching zone trigger. isComplete checks, in order, for any non-geo story, then for consumed
 * open-next triggers, then for a consumed quest-complete trigger. At each step it asks whether a
 * non-geo story follows that trigger.
 */
package travel.opas.client.playback.trigger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.util.Log;

public class QuestTriggerGroup extends SimpleTriggerGroup {

	private static final String LOG_TAG = QuestTriggerGroup.class.getSimpleName();
	
	private final State mDefaultState;

	/**
	 * Triggers in this list and in mQuestCompleteTriggers are also kept in mTriggers, and neither
	 * list holds duplicates by equals.
	 */
	private LinkedList<Trigger> mOpenSegmentTriggers = new LinkedList<Trigger>();

	private LinkedList<Trigger> mQuestCompleteTriggers = new LinkedList<Trigger>();

	public QuestTriggerGroup(Collection< ? extends Trigger> triggers, State defaultState, OnTriggerGroupStateChangeListener stateChangeListener) {
		super(triggers);
		mDefaultState = defaultState;
		if(getState() != mDefaultState) {
			setNewState(defaultState);
		}
		// The listener is registered after the default state is set, so that initial change is not
		// reported to it.
		if(stateChangeListener != null) {
			registerOnStateChangeListener(stateChangeListener);
		}
	}

	@Override
	public boolean isComplete() {
		/**
		 *  If there is a triggered nongeostory which follows nothing;
		 *  
		 *  	action 1: Do not stop the walk;
		 */
		if(findNonGeoStory(null)) {
			// Because findNonGeoStory is called with null, any non-geo story held by the group
			// blocks completion, whatever it follows.
			return false;
		}
		/**
		 *  else. If an open next trigger is consumed:
		 *  	- there isn't anything which follows it: stop the walk;
		 *  	- otherwise: do not stop the walk;
		 */
		for(Trigger openNextTrigger : mOpenSegmentTriggers) {
			if(findConsumedTrigger(openNextTrigger)) {
				// Only the first consumed open-next trigger in insertion order decides the result,
				// and the quest-complete check is then skipped.
				return !findNonGeoStory(openNextTrigger.getUuid());
			}
		}
		/**
		 *  else. If the quest complete is consumed;
		 *  	action 1: stop the walk;
		 */
		Trigger questCompleteTrigger = findQuestCompleteTriggerConsumed();
		if(questCompleteTrigger != null) {
			// Example: if quest complete is consumed and a non-geo story follows its UUID, the
			// result is false and the walk continues.
			if(!findNonGeoStory(questCompleteTrigger.getUuid())) {
				return true;
			}
		}
		return false;
	}
	
	public Trigger findQuestCompleteTriggerConsumed() {
		for(Trigger trigger : mQuestCompleteTriggers) {
			if(findConsumedTrigger(trigger)) {
				return trigger;
			}
		}
		return null;
	}
	
	public boolean findNonGeoStory(String uuid) {
		for(Trigger trigger : mTriggers) {
			// Any trigger with this object type is cast to NonGeoStoryTrigger, so such triggers
			// must be of that class. Only membership in the group is checked, not whether the
			// story was raised or consumed.
			if(trigger.hasObjectType(TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY)) {
				// A null uuid matches every non-geo story, whatever it follows.
				if(uuid == null || uuid.equals(((NonGeoStoryTrigger) trigger).getFollowedUuid())) {
					return true;
				}
			}
		}
		return false;
	}

	public void addOpenNextSegmentTrigger(Trigger trigger) {
		// contains relies on the trigger's equals, so a trigger equal to one already held is not
		// added again.
		if(!mTriggers.contains(trigger)) {
			mTriggers.add(trigger);
		}
		if(!mOpenSegmentTriggers.contains(trigger)) {
			mOpenSegmentTriggers.add(trigger);
			// A zone trigger is cast to TouristAttractionTrigger and flagged directly. For a quiz,
			// every zone trigger already in the group with the same UUID is flagged instead.
			if(trigger.getType() == Trigger.Type.ZONE_TRIGGER) {
				((TouristAttractionTrigger)trigger).setInterruptFlag();
			} else if(trigger.getType() == Trigger.Type.QUIZ_TRIGGER) {
				for(Trigger e : mTriggers) {
					if(e.getType() == Trigger.Type.ZONE_TRIGGER && e.getUuid().equals(trigger.getUuid())) {
						((TouristAttractionTrigger)e).setInterruptFlag();
					}
				}
			} else {
				// A trigger of any other type is still recorded as an open-next trigger, and only
				// a warning is logged.
				Log.w(LOG_TAG, "Unexpected trigger type ", trigger.getType());
			}
		}
	}
	
	public List<Trigger> findOpenNextSegmentTriggers(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
		List<Trigger> result = new LinkedList<Trigger>();
		for(Trigger trigger : mOpenSegmentTriggers) {
			// Filters with Trigger's two-argument equals on the UUID and mode. It returns a new
			// list, which is empty when nothing matches.
			if(trigger.equals(uuid, playbackMode)) {
				result.add(trigger);
			}
		}
		return result;
	}
	
	public void addQuestCompleteTrigger(Trigger trigger) {
		if(!mTriggers.contains(trigger)) {
			mTriggers.add(trigger);
		}
		if(!mQuestCompleteTriggers.contains(trigger)) {
			mQuestCompleteTriggers.add(trigger);
			// Flagging works exactly as for open-next triggers, including the lookup of zone
			// triggers that share a quiz's UUID.
			if(trigger.getType() == Trigger.Type.ZONE_TRIGGER) {
				((TouristAttractionTrigger)trigger).setInterruptFlag();
			} else if(trigger.getType() == Trigger.Type.QUIZ_TRIGGER) {
				for(Trigger e : mTriggers) {
					if(e.getType() == Trigger.Type.ZONE_TRIGGER && e.getUuid().equals(trigger.getUuid())) {
						((TouristAttractionTrigger)e).setInterruptFlag();
					}
				}
			} else {
				Log.w(LOG_TAG, "Unexpected trigger type ", trigger.getType());
			}
		}
	}
	
	public List<Trigger> findQuestCompleteTriggers(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
		List<Trigger> result = new LinkedList<Trigger>();
		for(Trigger trigger : mQuestCompleteTriggers) {
			if(trigger.equals(uuid, playbackMode)) {
				result.add(trigger);
			}
		}
		return result;
	}

	@Override
	public void reset() {
		super.reset();
		// Restores the default state after the superclass reset, so a reset quest starts in the
		// state given at construction.
		setNewState(mDefaultState);
	}
}
