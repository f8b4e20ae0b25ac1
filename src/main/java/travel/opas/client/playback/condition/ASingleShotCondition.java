/*
 * Makes each activation a pulse: listeners see the flag true, then it drops back to false.
 */
package travel.opas.client.playback.condition;

/**
 * Base for all single-shot conditions
 */
public abstract class ASingleShotCondition extends ACondition {

    @Override
    protected void updateStatus(boolean activated) {
        if (activated) {
            mIsActive = true;
            notifyListeners();
            mIsActive = false;
        }
    }
}
