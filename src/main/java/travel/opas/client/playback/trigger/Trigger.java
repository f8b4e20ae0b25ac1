package travel.opas.client.playback.trigger;

import java.util.LinkedList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.util.Log;

/**
 * Trigger for start the object playback.
 */
public class Trigger {
    /**
     * A trigger is raised when every condition in its pool is active, and enabled while it listens
     * to them. The raised state is only recomputed at construction, on enable(), and on condition
     * changes while enabled.
     */
    private static final String LOG_TAG = Trigger.class.getSimpleName();

    private final PlaybackDescriptor.PlaybackMode mPlaybackMode;
    private final String mUuid;
    private final String mLanguage;
    private final TourPriorities.ObjectType mObjectType;
    private final Type mType;
    private final boolean mConsumeOnPlayingStart;
    private boolean mIsRaised;
    private State mState = State.DISABLED;
    /**
     * Empty for triggers built without a condition. Such a trigger raises on its first enable(),
     * since an empty pool counts as all active.
     */
    private LinkedList<ICondition> mConditionPool = new LinkedList<>();
    /**
     * -1 while not raised; otherwise the wall-clock time in milliseconds when it was raised.
     */
    private long mTimestamp = -1;
    private ICondition.OnConditionStateChangeListener mConditionStateListener = new ICondition.OnConditionStateChangeListener() {
        @Override
        public void onConditionStateChange(boolean isActive) {
            checkState();
        }
    };

    /**
     * Trigger enable state.
     */
    private enum State {
        ENABLED, DISABLED
    }

    /**
     * Type of Trigger
     */
    public enum Type {
        /**
         * Fake trigger
         */
        DUMMY,

        /**
         * Trigger occurred during zone triggering
         */
        ZONE_TRIGGER,

        /**
         * Trigger for non-geo object such as story
         */
        NON_GEO_TRIGGER,

        /**
         * Trigger occurred after any system event
         */
        EXTERNAL_TRIGGER,

        /**
         * Quiz trigger
         */
        QUIZ_TRIGGER,

        /**
         * Sequence trigger
         */
        SEQUENCE_TRIGGER
    }

    /**
     * Constructor.
     *
     * @param uuid                UUID of Trigger
     * @param language            Language
     * @param type                Type of trigger
     * @param objectType          Object type
     * @param playbackMode        Playback mode
     */
    protected Trigger(String uuid,
                      String language,
                      Type type,
                      TourPriorities.ObjectType objectType,
                      PlaybackDescriptor.PlaybackMode playbackMode) {
        this(uuid, language, type, objectType, playbackMode, true);
    }

    /**
     * Constructor.
     *
     * @param uuid                UUID of Trigger
     * @param language            Language
     * @param type                Type of trigger
     * @param objectType          Object type
     * @param playbackMode        Playback mode
     * @param consumeOnPlayingStart Consume the associated trigger when playing starts
     */
    protected Trigger(String uuid,
                      String language,
                      Type type,
                      TourPriorities.ObjectType objectType,
                      PlaybackDescriptor.PlaybackMode playbackMode,
                      boolean consumeOnPlayingStart) {
        this.mUuid = uuid;
        this.mLanguage = language;
        this.mType = type;
        this.mObjectType = objectType;
        this.mPlaybackMode = playbackMode;
        this.mConsumeOnPlayingStart = consumeOnPlayingStart;
        Log.d(LOG_TAG, "Created " + toString());
    }

    /**
     * Constructor.
     *
     * @param uuid                UUID of Trigger
     * @param language            Language
     * @param type                Type of trigger
     * @param objectType          Object type
     * @param condition           Condition which raises the trigger
     * @param playbackMode        Playback mode
     */
    protected Trigger(String uuid,
                      String language,
                      Type type,
                      TourPriorities.ObjectType objectType,
                      ICondition condition,
                      PlaybackDescriptor.PlaybackMode playbackMode) {
        this(uuid, language, type, objectType, condition, playbackMode, true);
    }

    /**
     * Constructor.
     *
     * @param uuid                UUID of Trigger
     * @param language            Language
     * @param type                Type of trigger
     * @param objectType          Object type
     * @param condition           Condition which raises the trigger
     * @param playbackMode        Playback mode
     * @param consumeOnPlayingStart Consume the associated trigger when playing starts
     */
    protected Trigger(String uuid,
                      String language,
                      Type type,
                      TourPriorities.ObjectType objectType,
                      ICondition condition,
                      PlaybackDescriptor.PlaybackMode playbackMode,
                      boolean consumeOnPlayingStart) {
        this.mUuid = uuid;
        this.mLanguage = language;
        this.mType = type;
        this.mObjectType = objectType;
        this.mPlaybackMode = playbackMode;
        this.mConsumeOnPlayingStart = consumeOnPlayingStart;
        // Evaluated once here, so a trigger whose condition is already active starts raised but
        // disabled, with its creation time as timestamp.
        mConditionPool.add(condition);
        checkState();
        Log.d(LOG_TAG, "Created " + toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Trigger)) {
            return false;
        }

        Trigger trigger = (Trigger) obj;
        // Equality is by uuid, ignoring case, and playback mode only. List lookups such as indexOf
        // and remove therefore treat distinct instances with these values as the same trigger.
        return equals(trigger.mUuid, trigger.mPlaybackMode);
    }

    public boolean equals(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
        // Both arguments must be non-null.
        return uuid.equalsIgnoreCase(mUuid)
                && playbackMode.equals(mPlaybackMode);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                append(mUuid).
                append(mPlaybackMode).
                hashCode();
    }

    /**
     * Enable the trigger (make active).
     */
    public void enable() {
        Log.d(LOG_TAG, "Enable " + toString());
        // Repeated calls do nothing. Otherwise listeners are attached and the raised state is
        // recomputed.
        if (!isEnabled()) {
            mState = State.ENABLED;
            for (ICondition condition : mConditionPool) {
                condition.registerOnConditionStateChangeListener(mConditionStateListener);
            }
            checkState();
        }
    }

    /**
     * Disable the trigger (make inactive).
     */
    public void disable() {
        Log.d(LOG_TAG, "Disable " + toString());
        // Detaches listeners but keeps the raised flag and timestamp. Only reset() lowers them.
        if (isEnabled()) {
            mState = State.DISABLED;
            for (ICondition condition : mConditionPool) {
                condition.unregisterOnConditionStateChangeListener(mConditionStateListener);
            }
        }
    }

    public void reset() {
        Log.d(LOG_TAG, "Reset called " + toString());
        // Lowered first, so the next enable() raises it anew with a fresh timestamp when the
        // conditions hold.
        mIsRaised = false;
        mTimestamp = -1;
        if (isEnabled()) {
            disable();
        }
    }

    /**
     * @return True if trigger is raised.
     */
    public boolean isRaised() {
        return mIsRaised;
    }

    /**
     * @return True if trigger is enabled
     */
    public boolean isEnabled() {
        return mState == State.ENABLED;
    }

    /**
     * Called on the candidate with the current choice as argument. A candidate with timestamp -1
     * never wins on time: raised at 1000 it beats 1500 but loses to -1.
     */
    public boolean compareForPriority(Trigger trigger) {
        // Non-geo stories win against each other, otherwise prefer the earlier raised trigger
        return (mObjectType == TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY && trigger.hasObjectType(TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY))
                || (mTimestamp > 0 && mTimestamp < trigger.getTimeStamp());
    }

    /**
     * No-op here. Subclasses react when a competing trigger takes precedence in a poll.
     */
    public void postpone() {
    }

    /**
     * @return The object uuid.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return The Language
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * @return Object priority.
     */
    public int getPriority() {
        return TourPriorities.getPriority(mObjectType);
    }

    /**
     * Time the trigger was raised (default is -1)
     *
     * @return Timestamp
     */
    public long getTimeStamp() {
        return mTimestamp;
    }

    /**
     * @return Trigger type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return Playback mode for trigger
     */
    public PlaybackDescriptor.PlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    /**
     * Internal.
     *
     * @param otherType Object type.
     * @return True if type equals to specified.
     */
    boolean hasObjectType(TourPriorities.ObjectType otherType) {
        return mObjectType == otherType;
    }

    public boolean getConsumeOnPlayingStartFlag() {
        return mConsumeOnPlayingStart;
    }

    /**
     * Raises the trigger when all conditions are active and lowers it otherwise.
     */
    private void checkState() {
        boolean result = true;
        for (ICondition condition : mConditionPool) {
            if (!condition.isActive()) {
                result = false;
                break;
            }
        }

        if (!mIsRaised && result) {
            // Taken only on the rising edge, so it keeps the start of the current raised period.
            mTimestamp = System.currentTimeMillis();
            mIsRaised = true;
        } else if (mIsRaised && !result) {
            mTimestamp = -1;
            mIsRaised = false;
        }
    }

    @Override
    public String toString() {
        return "[Trigger: uuid=" + mUuid + "] " +
                "raised=" + mIsRaised + " " +
                "state=" + mState + " " +
                "timestamp=" + mTimestamp + " " +
                "object=" + mObjectType + "]";
    }

    public boolean isInternal() {
        return true;
    }
}
