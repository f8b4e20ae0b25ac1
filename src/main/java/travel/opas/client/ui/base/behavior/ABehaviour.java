/*
 * Implements a CoordinatorLayout behaviour that hands its dependency decisions to registered
 * callbacks. A view gets the behaviour through attach. The layout then calls layoutDependsOn,
 * which is true as soon as any callback claims the dependency. On each change of that view, every
 * claiming callback is notified and receives this behaviour. Saving to and restoring from a Bundle
 * are empty hooks for subclasses.
 */
package travel.opas.client.ui.base.behavior;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class ABehaviour extends CoordinatorLayout.Behavior<View> {
    public interface IDrawerBehaviourCallback<T extends ABehaviour> {
        boolean layoutDependsOn(View v);

        void onDependentViewChanged(CoordinatorLayout parent, T layout, View dependency);
    }

    /**
     * Copy-on-write, so callbacks can register or unregister while the loops below iterate.
     */
    public CopyOnWriteArrayList<IDrawerBehaviourCallback<?>> mListeners = new CopyOnWriteArrayList<>();

    public ABehaviour() {
    }

    public ABehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(View view) {
        // The view's layout params must be CoordinatorLayout.LayoutParams or this cast throws;
        // setting them back is what makes the new behaviour take effect.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.setBehavior(this);
        view.setLayoutParams(params);
    }

    public void registerBehaviourListener(IDrawerBehaviourCallback listener) {
        // Duplicates are ignored, so each callback is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterBehaviourListener(IDrawerBehaviourCallback listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        for (IDrawerBehaviourCallback<?> listener : mListeners) {
            if (listener.layoutDependsOn(dependency)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        for (IDrawerBehaviourCallback<?> listener : mListeners) {
            // The cast is unchecked, so a callback's type parameter must match this behaviour's
            // actual class.
            if (listener.layoutDependsOn(dependency)) {
                ((IDrawerBehaviourCallback) listener).onDependentViewChanged(parent, this, dependency);
            }
        }

        return false;
    }

    //region saveState-restoreState

    public Bundle toBundle() {
        return new Bundle();
    }

    public void restoreFromBundle(Bundle data) {
    }

    //endregion
}
