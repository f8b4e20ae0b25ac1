/*
 * Is active exactly while the watched trigger group is COMPLETE. It follows the group's state
 * changes only while it has listeners, and it rereads the state on each change.
 */
package travel.opas.client.playback.condition;

import travel.opas.client.playback.trigger.SimpleTriggerGroup;

public class TriggerGroupCompleteCondition extends ACondition implements SimpleTriggerGroup.OnTriggerGroupStateChangeListener {

    private SimpleTriggerGroup mGroup;

    public TriggerGroupCompleteCondition(SimpleTriggerGroup group) {
        mGroup = group;
    }

    @Override
    protected void onAttach() {
        mGroup.registerOnStateChangeListener(this);
        // Reading the state at attach time catches a group that was already COMPLETE before the
        // subscription, which would otherwise report no change.
        updateStatus();
    }

    @Override
    protected void onDetach() {
        mGroup.unregisterOnStateChangeListener(this);
    }

    @Override
    public void onTriggerGroupStateChanged(SimpleTriggerGroup group, SimpleTriggerGroup.State oldState, SimpleTriggerGroup.State newState) {
        updateStatus();
    }

    private void updateStatus() {
        updateStatus(mGroup.getState() == SimpleTriggerGroup.State.COMPLETE);
    }
}
