/*
 * Keeps an active flag and a set of listeners for changes to it. The first listener added calls
 * onAttach, and removing the last one clears the flag and calls onDetach, so a subclass watches
 * its source only while someone listens. Subclasses report state through updateStatus, which
 * notifies only on a real change.
 */
package travel.opas.client.playback.condition;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ACondition implements ICondition {

    protected boolean mIsActive;
    /**
     * A CopyOnWriteArraySet iterates over a snapshot, so a listener can unregister during
     * notifyListeners without breaking the loop.
     */
    private CopyOnWriteArraySet<OnConditionStateChangeListener> mListeners = new CopyOnWriteArraySet<OnConditionStateChangeListener>();

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void registerOnConditionStateChangeListener(OnConditionStateChangeListener listener) {
        // Without this check, registering the sole listener again would leave the size at 1 and
        // call onAttach a second time.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            if (mListeners.size() == 1) {
                onAttach();
            }
        }
    }

    @Override
    public void unregisterOnConditionStateChangeListener(OnConditionStateChangeListener listener) {
        boolean removed = mListeners.remove(listener);
        if (removed && mListeners.isEmpty()) {
            mIsActive = false;
            onDetach();
        }
    }

    protected void notifyListeners() {
        for (OnConditionStateChangeListener listener : mListeners) {
            listener.onConditionStateChange(mIsActive);
        }
    }

    protected void updateStatus(boolean activated) {
        // Example: with the flag false, updateStatus(false) does nothing, and updateStatus(true)
        // sets the flag and notifies once.
        boolean notifyListeners = (mIsActive != activated);
        if (notifyListeners) {
            mIsActive = activated;
            notifyListeners();
        }
    }

    public void reset() {
        mIsActive = false;
    }

    protected abstract void onAttach();

    protected abstract void onDetach();

}
