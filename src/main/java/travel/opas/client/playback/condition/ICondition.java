/*
 * A boolean condition that pushes each new state to its registered listeners.
 */
package travel.opas.client.playback.condition;

public interface ICondition {

    boolean isActive();

    void registerOnConditionStateChangeListener(OnConditionStateChangeListener listener);

    void unregisterOnConditionStateChangeListener(OnConditionStateChangeListener listener);

    public static interface OnConditionStateChangeListener {

        void onConditionStateChange(boolean activated);

    }

}
