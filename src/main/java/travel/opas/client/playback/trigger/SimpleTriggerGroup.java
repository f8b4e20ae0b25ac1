/*
 * Tracks a set of one-time triggers through an INITIAL, ACTIVE and COMPLETE life cycle and, while
 * ACTIVE, picks from them the raised trigger that should play next. While INITIAL the group
 * listens to its enable condition and switches itself to ACTIVE once checkEnableConditions passes,
 * which enables every held trigger. poll compares raised triggers by priority and consumes quiz
 * triggers and stale non-geo triggers along the way. consumeTrigger moves a trigger from mTriggers
 * to mConsumedTriggers and, when isComplete reports true, drives the group to COMPLETE. Going back
 * to INITIAL restores and resets every consumed trigger, and each state change is reported to
 * registered listeners.
 */
package travel.opas.client.playback.trigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ConditionGroup;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.util.Log;

/**
 * Groups a few one-time triggers and makes decision for alternative objects priority.
 */
public class SimpleTriggerGroup implements ICondition.OnConditionStateChangeListener {
    private static final String LOG_TAG = SimpleTriggerGroup.class.getSimpleName();
    private final ConditionGroup mEnableCondition;
    /**
     * Triggers still in play; a copy-on-write list, so poll can keep iterating while
     * consumeTrigger removes entries from it.
     */
    protected CopyOnWriteArrayList<Trigger> mTriggers;
    /**
     * Triggers taken out of play, kept so that a move back to INITIAL can restore them.
     */
    protected ArrayList<Trigger> mConsumedTriggers;
    /**
     * Filled once in the constructor by the overridable extractKeyUuids, and handed out as this
     * same list by getKeyUuids.
     */
    protected LinkedList<String> mKeyUuids;

    private State mState = State.INITIAL;
    /**
     * A set, so registering the same listener twice has no extra effect.
     */
    private CopyOnWriteArraySet<OnTriggerGroupStateChangeListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Opaque caller data; the group itself never reads it.
     */
    private Object mTag;

    public enum State {INITIAL, ACTIVE, COMPLETE}

    public interface OnTriggerGroupStateChangeListener {
        void onTriggerGroupStateChanged(SimpleTriggerGroup group, State oldState, State newState);
    }

    /**
     * Constructor.
     *
     * @param triggers Trigger collection
     */
    SimpleTriggerGroup(Collection<? extends Trigger> triggers) {
        // Groups built through this constructor combine their enable conditions with the OR rule.
        this(triggers, true);
    }

    /**
     * Constructor.
     *
     * @param triggers  Trigger collection
     * @param orEnables Set the OR relation for enable condition
     */
    private SimpleTriggerGroup(Collection<? extends Trigger> triggers, boolean orEnables) {
        mTriggers = new CopyOnWriteArrayList<>();
        // mTriggers must be filled before extractKeyUuids runs, because the override in
        // TourTriggerGroup reads mTriggers instead of its argument.
        mTriggers.addAll(triggers);
        mConsumedTriggers = new ArrayList<>(triggers.size());
        mKeyUuids = extractKeyUuids(triggers);
        mEnableCondition = new ConditionGroup(orEnables ? ConditionGroup.Rule.RULE_OR : ConditionGroup.Rule.RULE_AND);
    }

    /**
     * Default key uuids are the uuid of every given trigger, in order and with duplicates kept.
     */
    protected LinkedList<String> extractKeyUuids(Collection<? extends Trigger> triggers) {
        LinkedList<String> result = new LinkedList<>();
        for (Trigger trigger : triggers) {
            result.add(trigger.getUuid());
        }
        return result;
    }

    void addEnableCondition(ICondition condition) {
        // A condition that is already present is ignored. The group subscribes to the condition
        // group only when the first condition arrives while INITIAL; in ACTIVE or COMPLETE,
        // setNewState handles the subscription.
        if (!mEnableCondition.contains(condition)) {
            if (mEnableCondition.isEmpty() && mState == State.INITIAL) {
                mEnableCondition.registerOnConditionStateChangeListener(this);
            }
            mEnableCondition.addCondition(condition);
        }
    }

    /**
     * Polls the triggers and extracts the prioritized one or null.
     *
     * @return The prioritized trigger, or the passed actual one if the group is not active
     */
    public Trigger poll(Stack<Trigger> playingTriggers, Trigger actual, String followedUuid, List<Trigger> raisedTriggers) {
        // Keeps the caller's candidate so it can be returned unchanged if the group leaves ACTIVE
        // mid-loop. For example, consuming a quiz trigger may empty mTriggers and make
        // checkCurrentState set COMPLETE; any pick made earlier in this call is then discarded.
        final Trigger initialActual = actual;
        Iterator<Trigger> iterator = mTriggers.iterator();
        while (iterator.hasNext()) {
            Trigger trigger = iterator.next();
            // The group is no longer active, keep the passed trigger
            if (mState != State.ACTIVE) {
                return initialActual;
            }
            // Skip an active trigger
            if (playingTriggers.indexOf(trigger) >= 0)
                continue;

            // Triggers already playing were skipped above, matched by uuid and playback mode
            // because Stack.indexOf uses Trigger.equals. From here on only enabled and raised
            // triggers compete.
            if (trigger.isEnabled() && trigger.isRaised()) {
                // Consume quiz triggers
                if (trigger.getType() == Trigger.Type.QUIZ_TRIGGER) {
                    consumeTrigger(trigger);
                    continue;
                }
                // Consume non-geo triggers having incorrect uuids
                if ((trigger.hasObjectType(TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY))
                        && !((NonGeoStoryTrigger) trigger).getFollowedUuid().equals(followedUuid)) {
                    // A null followedUuid never equals a story's followed uuid, so in that case
                    // every raised non-geo story is consumed.
                    Log.d(LOG_TAG, "Skip a non-geo trigger since it's not actual, trigger=%s", trigger.toString());
                    consumeTrigger(trigger);
                } else {
                    // Higher priority wins, and on a tie trigger.compareForPriority(actual)
                    // decides. For example, an actual of priority 1 and a trigger of priority 2
                    // make the trigger the new actual and postpone the old one unless it is
                    // playing; the loser of any comparison is postponed.
                    final int triggerPriority = trigger.getPriority();
                    if (actual == null) {
                        Log.d(LOG_TAG, "Set the actual trigger, new=%s", trigger.toString());
                        actual = trigger;
                    } else if (actual.getPriority() < triggerPriority
                            || (actual.getPriority() == triggerPriority
                            && trigger.compareForPriority(actual))) {
                        Log.d(LOG_TAG, "Replace the actual trigger, old=%s new=%s", actual.toString(), trigger.toString());
                        if (playingTriggers.indexOf(actual) < 0)
                            actual.postpone();
                        actual = trigger;
                    } else {
                        trigger.postpone();
                    }
                    // Disable handled non-geo triggers
                    if (trigger.hasObjectType(TourPriorities.ObjectType.NON_GEO_NAVIGATION_STORY)) {
                        // A handled non-geo story is disabled so it competes only once, even when
                        // it lost. Every other handled trigger goes to raisedTriggers, including
                        // the one returned.
                        trigger.disable();
                    } else if (raisedTriggers != null) {
                        raisedTriggers.add(trigger);
                    }
                }
            }
        }
        // Returns the passed actual when nothing raised beats it, or null if none was passed and
        // no trigger qualified.
        return actual;
    }

    /**
     * Returns true only when the state really changed. A request for the current state, or a
     * request for ACTIVE while the enable conditions fail, leaves everything as it was and returns
     * false.
     */
    boolean setNewState(State newState) {
        Log.d(LOG_TAG, "Change state from %s to %s", mState, newState);
        boolean isSet = false;
        if (newState != mState) {
            switch (newState) {
                case INITIAL:
                    // Restore consumed triggers and reset them
                    mTriggers.addAll(mConsumedTriggers);
                    mConsumedTriggers.clear();
                    for (Trigger trigger : mTriggers) {
                        trigger.reset();
                    }
                    isSet = true;
                    break;
                case ACTIVE:
                    if (mState == State.COMPLETE) {
                        throw new RuntimeException("Transition from the COMPLETE state to ACTIVE is prohibited");
                    }
                    // Enables held triggers only; consumed ones stay out of play until the group
                    // goes back to INITIAL.
                    if (checkEnableConditions()) {
                        for (Trigger trigger : mTriggers) {
                            trigger.enable();
                        }
                        isSet = true;
                    } else {
                        Log.w(LOG_TAG, "State changing refused, not all conditions are active");
                    }
                    break;
                case COMPLETE:
                    // Disables every remaining trigger and moves it to the consumed list, so poll,
                    // findTrigger and consumeTrigger(uuid, mode) find nothing until a move to
                    // INITIAL.
                    for (Trigger trigger : mTriggers) {
                        if (trigger.isEnabled()) {
                            trigger.disable();
                        }
                    }
                    mConsumedTriggers.addAll(mTriggers);
                    mTriggers.clear();
                    isSet = true;
                    break;
                default:
                    throw new RuntimeException("Unknown state " + newState);
            }
        } else {
            Log.w(LOG_TAG, "The same state");
        }
        if (isSet) {
            State oldState = mState;
            mState = newState;
            Log.d(LOG_TAG, "State changed successfully");
            // Listeners run after mState is updated, so getState inside a callback returns the new
            // state. They also run before the enable-condition subscription is adjusted.
            notifyListeners(oldState, newState);

            switch (mState) {
                case INITIAL:
                    // Clearing the enable condition and subscribing again lets the group switch
                    // itself to ACTIVE once the conditions hold anew.
                    mEnableCondition.reset();
                    mEnableCondition.registerOnConditionStateChangeListener(this);
                    break;
                case ACTIVE:
                    // onConditionStateChange acts only in INITIAL, so an active or complete group
                    // drops the subscription.
                    mEnableCondition.unregisterOnConditionStateChangeListener(this);
                    break;
                case COMPLETE:
                    mEnableCondition.unregisterOnConditionStateChangeListener(this);
                    break;
                default:
                    throw new RuntimeException("Unknown state " + newState);
            }
        }
        return isSet;
    }

    private boolean checkEnableConditions() {
        // True when no enable condition was added or the condition group reports itself active;
        // the non-short-circuit | evaluates both calls.
        return mEnableCondition.isEmpty() | mEnableCondition.isActive();
    }

    /**
     * Enables all triggers.
     */
    public void enable() {
        // Outside ACTIVE the call is only logged, so it does not enable triggers of an INITIAL or
        // COMPLETE group.
        if (mState == State.ACTIVE) {
            for (Trigger trigger : mTriggers) {
                trigger.enable();
            }
            mEnableCondition.registerOnConditionStateChangeListener(this);
        } else {
            Log.d(LOG_TAG, "Group not enabled since the state is " + mState);
        }
    }

    /**
     * Disables all triggers.
     */
    public void disable() {
        if (mState == State.ACTIVE) {
            for (Trigger trigger : mTriggers) {
                trigger.disable();
            }
            mEnableCondition.unregisterOnConditionStateChangeListener(this);
        } else {
            Log.d(LOG_TAG, "Group not disabled since the state is " + mState);
        }
    }

    /**
     * Makes complete reset.
     */
    public void reset() {
        Log.d(LOG_TAG, "Reset called");
        // Goes to INITIAL and restores consumed triggers. If the group is already INITIAL,
        // setNewState returns false and nothing is restored or reset.
        setNewState(State.INITIAL);
        Log.d(LOG_TAG, "Reset complete");
    }

    public State getState() {
        return mState;
    }

    /**
     * Marks a trigger with certain uuid as consumed.
     *
     * @param uuid         Trigger uuid
     * @param playbackMode Playback mode
     * @return True if the trigger was consumed
     */
    boolean consumeTrigger(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
        Log.d(LOG_TAG, "Consume uuid=" + uuid);

        // Matches by uuid, ignoring case, and by equal playback mode. Every match is consumed, and
        // the result tells whether there was any.
        List<Trigger> deletedTriggers = new LinkedList<>();
        for (Trigger trigger : mTriggers) {
            if (trigger.equals(uuid, playbackMode)) {
                deletedTriggers.add(trigger);
            }
        }
        if (!deletedTriggers.isEmpty()) {
            for (Trigger trigger : deletedTriggers) {
                consumeTrigger(trigger);
            }
        }
        return !deletedTriggers.isEmpty();
    }

    /**
     * Consumes non-geo triggers with specified followed uuid
     *
     * @param followedUuid Followed uuid to consume triggers
     */
    void consumeNonGeoTriggers(String followedUuid) {
        Log.d(LOG_TAG, "Consume non-geo triggers with followed uuid=" + followedUuid);
        List<Trigger> deletedTriggers = new LinkedList<>();
        for (Trigger trigger : mTriggers) {
            // Only NonGeoStoryTrigger instances are checked, and a null followedUuid matches none
            // of them.
            if ((trigger instanceof NonGeoStoryTrigger
                    && ((NonGeoStoryTrigger) trigger).getFollowedUuid().equals(followedUuid))) {
                deletedTriggers.add(trigger);
            }
        }
        for (Trigger trigger : deletedTriggers) {
            consumeTrigger(trigger);
        }
    }

    /**
     * Marks a trigger as consumed.
     *
     * @param trigger Trigger to consume
     */
    void consumeTrigger(Trigger trigger) {
        // Remove the enabled status
        if (trigger.isEnabled()) {
            // Disabling drops the trigger's condition subscriptions before it leaves play.
            // Consuming the last held trigger makes checkCurrentState complete the group.
            trigger.disable();
        }
        mTriggers.remove(trigger);
        mConsumedTriggers.add(trigger);
        checkCurrentState();
    }

    /**
     * Finds the trigger with specified UUID and PlaybackMode.
     *
     * @param uuid         Trigger uuid
     * @param playbackMode Playback mode
     * @return Trigger
     */
    Trigger findTrigger(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
        // Returns the first held trigger equal by uuid (case ignored) and playback mode, or null.
        for (Trigger trigger : mTriggers) {
            if (trigger.equals(uuid, playbackMode)) {
                return trigger;
            }
        }
        return null;
    }

    Trigger findConsumedTrigger(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
        // Same lookup as findTrigger, but over consumed triggers.
        for (Trigger trigger : mConsumedTriggers) {
            if (trigger.equals(uuid, playbackMode)) {
                return trigger;
            }
        }
        return null;
    }

    boolean findConsumedTrigger(Trigger target) {
        for (Trigger trigger : mConsumedTriggers) {
            // Compares by identity, unlike the uuid lookup, so an equal but different instance is
            // not found.
            if (trigger == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the group state.
     */
    private void checkCurrentState() {
        // The COMPLETE check keeps an already complete group from calling setNewState again;
        // subclasses may override isComplete to finish earlier.
        if (mState != State.COMPLETE && isComplete()) {
            setNewState(State.COMPLETE);
        }
    }

    /**
     * Answers whether all triggers are consumed.
     *
     * @return True if the group is complete
     */
    protected boolean isComplete() {
        // Base rule: the group is complete only once every trigger is consumed.
        return mTriggers.isEmpty();
    }

    /**
     * Returns the key uuids of the group.
     *
     * @return List of uuids
     */
    List<String> getKeyUuids() {
        // Returns the group's own list, not a copy.
        return mKeyUuids;
    }

    public void registerOnStateChangeListener(OnTriggerGroupStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterOnStateChangeListener(OnTriggerGroupStateChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onConditionStateChange(boolean isActive) {
        // Reacts only in INITIAL, and re-checks the whole condition group rather than relying on
        // the isActive value of a single change.
        if (mState == State.INITIAL && checkEnableConditions()) {
            Log.d(LOG_TAG, "All conditions are active, enable the group");
            setNewState(State.ACTIVE);
        }
    }

    private void notifyListeners(State oldState, State newState) {
        for (OnTriggerGroupStateChangeListener listener : mListeners) {
            // Iterates a snapshot of the listener set, so a listener may unregister itself during
            // notification.
            listener.onTriggerGroupStateChanged(this, oldState, newState);
        }
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }
}
