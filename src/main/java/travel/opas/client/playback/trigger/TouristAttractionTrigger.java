package travel.opas.client.playback.trigger;

import travel.opas.client.playback.IPlaybackNotificationManager;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.util.Log;

/**
 * Zone trigger for a tourist attraction. It can be hidden, can show a notification when postponed,
 * and can be flagged as interrupting.
 */
public class TouristAttractionTrigger extends ZoneTrigger {
    private static final String LOG_TAG = TouristAttractionTrigger.class.getSimpleName();

    private final boolean mHidden;
    private IPlaybackNotificationManager mPlaybackNotificationManager;
    private boolean mNotified;
    private boolean mInterruptingTrigger;

    /**
     * Constructor.
     *
     * @param uuid                 UUID
     * @param language             Language
     * @param order                Order priority
     * @param hidden               Is hidden
     * @param condition            Condition which must be true for real triggered state of trigger (equal to AND condition of {@link Trigger#isRaised()} and this one)
     * @param triggerPlaybackMode Playback mode
     */
    public TouristAttractionTrigger(String uuid, String language, int order, boolean hidden, ICondition condition, PlaybackDescriptor.PlaybackMode triggerPlaybackMode) {
        this(uuid, language, order, hidden, condition, null, triggerPlaybackMode);
    }

    /**
     * Constructor.
     *
     * @param uuid                        UUID
     * @param language                    Language
     * @param order                       Order priority
     * @param hidden                      Is hidden
     * @param condition                   Condition which must be true for real triggered state of trigger (equal to AND condition of {@link Trigger#isRaised()} and this one)
     * @param playbackNotificationManager Player notification manager
     * @param triggerPlaybackMode        Playback mode
     */
    public TouristAttractionTrigger(String uuid, String language, int order, boolean hidden, ICondition condition, IPlaybackNotificationManager playbackNotificationManager, PlaybackDescriptor.PlaybackMode triggerPlaybackMode) {
        super(uuid, language, order, TourPriorities.ObjectType.TOURIST_ATTRACTION, condition, triggerPlaybackMode);
        mPlaybackNotificationManager = playbackNotificationManager;
        mHidden = hidden;
    }

    @Override
    public void postpone() {
        // Notifies at most once until disable(). Without a notification manager, postponing does
        // nothing.
        if (mPlaybackNotificationManager != null && !mNotified) {
            Log.i(LOG_TAG, "Show trigger postponed notification " + toString());
            mNotified = true;
            mPlaybackNotificationManager.notify(getUuid(), "arrived_to", null, null);
        }
    }

    @Override
    public void disable() {
        super.disable();
        // mNotified is only set when a manager exists, so the cancel below never meets a null
        // manager. The notification tag must match the one used in postpone().
        if (mNotified) {
            Log.i(LOG_TAG, "Remove trigger notification postponed notification " + toString());
            mNotified = false;
            mPlaybackNotificationManager.cancel(getUuid(), "arrived_to");
        }
    }

    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public int getPriority() {
        // The interrupt flag replaces the object-type priority with the fixed value 2.
        return mInterruptingTrigger ? 2 : super.getPriority();
    }

    @Override
    public boolean compareForPriority(Trigger trigger) {
        boolean result = true;
        // An interrupting trigger wins every tie. A plain one loses to an interrupting attraction
        // and otherwise falls back to the zone order rule.
        if (mInterruptingTrigger) {
            result = true;
        } else if (trigger instanceof TouristAttractionTrigger) {
            if (((TouristAttractionTrigger) trigger).mInterruptingTrigger) {
                result = false;
            } else {
                result = super.compareForPriority(trigger);
            }
        } else {
            result = super.compareForPriority(trigger);
        }
        return result;
    }

    /**
     * Nothing in this class clears the flag, so it stays for the trigger's lifetime.
     */
    public void setInterruptFlag() {
        mInterruptingTrigger = true;
    }

    public boolean isInterruptingTrigger() {
        return mInterruptingTrigger;
    }
}
