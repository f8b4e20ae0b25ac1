/*
 * Combines child conditions into one by the OR or AND rule. When the group gets its first
 * listener, it registers itself on every child. Any change in a child makes it reread all
 * children's isActive flags and pass the result to updateStatus. A child added while the group is
 * attached is registered at once.
 */
package travel.opas.client.playback.condition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Group of conditions
 */
public class ConditionGroup extends ACondition implements ICondition.OnConditionStateChangeListener {

    public enum Rule {
        RULE_OR,
        RULE_AND;
    }

    private final List<ICondition> mConditions;
    private final Rule mRule;
    /**
     * Tells addCondition whether to register a new child now or leave that to onAttach.
     */
    private boolean mIsAttached;

    public ConditionGroup(Rule rule) {
        mRule = rule;
        mConditions = new LinkedList<ICondition>();
    }

    public ConditionGroup(List<ICondition> conditions, Rule rule) {
        if ((conditions == null) || (conditions.isEmpty())) {
            // Only this constructor rejects an empty list; the rule-only constructor starts empty
            // and is filled through addCondition.
            throw new IllegalArgumentException("conditions cannot be empty");
        }
        mConditions = new ArrayList<ICondition>(conditions.size());
        mConditions.addAll(conditions);
        mRule = rule;
    }

    @Override
    protected void onAttach() {
        for (ICondition condition : mConditions) {
            condition.registerOnConditionStateChangeListener(this);
        }
        mIsAttached = true;
    }

    @Override
    protected void onDetach() {
        for (ICondition condition : mConditions) {
            condition.unregisterOnConditionStateChangeListener(this);
        }
        mIsAttached = false;
    }

    public void addCondition(ICondition condition) {
        mConditions.add(condition);
        if (mIsAttached) {
            condition.registerOnConditionStateChangeListener(this);
        }
    }

    /**
     * The activated argument is not used; every child is reread. A single-shot child reads as
     * active only while it is notifying, which is during this callback.
     */
    @Override
    public void onConditionStateChange(boolean activated) {
        switch (mRule) {
            case RULE_AND:
                updateAND();
                break;
            case RULE_OR:
                updateOR();
                break;
        }
    }

    private void updateOR() {
        boolean result = false;
        for (ICondition condition : mConditions) {
            if (condition.isActive()) {
                result = true;
                break;
            }
        }
        updateStatus(result);
    }

    /**
     * Example: with one child active and one inactive, AND gives false and OR gives true. With no
     * children, AND gives true and OR gives false.
     */
    private void updateAND() {
        boolean result = true;
        for (ICondition condition : mConditions) {
            if (!condition.isActive()) {
                result = false;
                break;
            }
        }
        updateStatus(result);
    }

    public boolean contains(ICondition condition) {
        return mConditions.contains(condition);
    }

    public boolean isEmpty() {
        return mConditions.isEmpty();
    }
}
