package travel.opas.client.playback.trigger;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;

public class ZoneTrigger extends Trigger {
    /**
     * Non-negative orders rank zones. A negative order opts out of order comparison.
     */
    final int mOrder;

    /**
     * Constructor.
     *
     * @param uuid                UUID
     * @param language            Language
     * @param order               Order priority
     * @param objectType          Object type
     * @param condition           Condition which must be true for real triggered state of trigger (equal to AND condition of {@link travel.opas.client.playback.trigger.Trigger#isRaised()} and this one)
     * @param playbackMode        Playback mode
     */
    public ZoneTrigger(String uuid, String language, int order, TourPriorities.ObjectType objectType, ICondition condition, PlaybackDescriptor.PlaybackMode playbackMode) {
        super(uuid, language, Type.ZONE_TRIGGER, objectType, condition, playbackMode);
        mOrder = order;
    }

    @Override
    public boolean compareForPriority(Trigger trigger) {
        // When this order is in use, the candidate beats an enabled zone with a larger or negative
        // order: 2 beats 5 and -1 but not 1. It always loses to a disabled zone.
        if (trigger instanceof ZoneTrigger && mOrder >= 0) {
            if (trigger.isEnabled()) {
                return ((ZoneTrigger) trigger).mOrder < 0 || ((ZoneTrigger) trigger).mOrder > mOrder;
            }
            return false;
        }
        return super.compareForPriority(trigger);
    }
}
