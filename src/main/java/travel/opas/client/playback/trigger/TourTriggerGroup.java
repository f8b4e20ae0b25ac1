/*
 * Treats the visible tourist attractions of a tour as its key uuids, and keeps the group open
 * while any of them, or a non-geo story following one of them, is still held. Construction
 * requires at least one such attraction. It then moves the group into the given default state,
 * which reset also returns to.
 */
package travel.opas.client.playback.trigger;

import java.util.Collection;
import java.util.LinkedList;

import travel.opas.client.playback.tour.TourPriorities;

/**
 * Specifies non-geo triggers and makes decision of closing group.
 */
public class TourTriggerGroup extends SimpleTriggerGroup {
    private final State mDefaultState;

    /**
     * Constructor
     *
     * @param triggers            Trigger list
     * @param defaultState        Default state to reset
     * @param groupChangeListener Group change listener
     */
    TourTriggerGroup(Collection<? extends Trigger> triggers, State defaultState, OnTriggerGroupStateChangeListener groupChangeListener)
            throws IllegalArgumentException {
        // The base constructor fills mTriggers and then calls the extractKeyUuids override.
        // Listeners are registered before the move to mDefaultState so that they see that
        // transition.
        super(triggers);
        mDefaultState = defaultState;
        if (mKeyUuids.isEmpty()) {
            throw new IllegalArgumentException("No tourist attraction trigger found");
        }
        if (groupChangeListener != null) {
            registerOnStateChangeListener(groupChangeListener);
        }
        if (getState() != mDefaultState) {
            setNewState(mDefaultState);
        }
    }

    @Override
    protected LinkedList<String> extractKeyUuids(Collection<? extends Trigger> triggers) {
        LinkedList<String> result = new LinkedList<>();
        // Reads mTriggers, which the base constructor has already filled, rather than the
        // argument.
        for (Trigger trigger : mTriggers) {
            // Extract visible tourist attractions only
            if ((trigger.hasObjectType(TourPriorities.ObjectType.TOURIST_ATTRACTION)
                    && !((TouristAttractionTrigger) trigger).isHidden())) {
                result.add(trigger.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean isComplete() {
        boolean result = mTriggers.isEmpty();
        if (!result) {
            result = true;
            for (Trigger trigger : mTriggers) {
                // Check whether there is at least one non-skipped trigger
                if (trigger.hasObjectType(TourPriorities.ObjectType.TOURIST_ATTRACTION)
                        && !((TouristAttractionTrigger) trigger).isHidden()) {
                    result = false;
                    break;
                } else if (trigger.hasObjectType(TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY)) {
                    NonGeoStoryTrigger storyTrigger = (NonGeoStoryTrigger) trigger;
                    // mKeyUuids keeps every visible attraction from construction, consumed or not.
                    // A story following an already consumed attraction therefore still keeps the
                    // group open, while a story following a hidden attraction does not.
                    for (String uuid : mKeyUuids) {
                        if (uuid.equals(storyTrigger.getFollowedUuid())) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        // After INITIAL, moves to the default state; if that state is INITIAL, this second call
        // changes nothing.
        setNewState(mDefaultState);
    }
}
