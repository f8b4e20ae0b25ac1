/*
 * Routes a CoordinatorLayout behaviour's dependency handling to registered callbacks: attach
 * installs the behaviour on a view, layoutDependsOn reports a dependency when any callback claims
 * the view, and onDependentViewChanged forwards the change, together with this behaviour, to each
 * callback that claims it.
 */
package travel.opas.client.ui.quest.outdoor.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.concurrent.CopyOnWriteArrayList;

public class ABehaviour extends CoordinatorLayout.Behavior<View> {
    /**
     * Copy-on-write list, so callbacks can be registered or removed while a dispatch loop is
     * iterating it.
     */
    public CopyOnWriteArrayList<IDrawerBehaviourCallback<?>> mListeners = new CopyOnWriteArrayList<>();

    public ABehaviour() {
    }

    public ABehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(View view) {
        // Attach to view
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setBehavior(this);
        view.setLayoutParams(layoutParams);
    }

    public void registerBehaviourListener(IDrawerBehaviourCallback callback) {
        // Duplicates are ignored, so a callback is called at most once per dispatch.
        if (!(mListeners.contains(callback))) {
            mListeners.add(callback);
        }
    }

    public void unregisterBehaviourListener(IDrawerBehaviourCallback callback) {
        mListeners.remove(callback);
    }

    public void detach() {
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        for (IDrawerBehaviourCallback callback : mListeners) {
            if (callback.layoutDependsOn(dependency)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        for (IDrawerBehaviourCallback callback : mListeners) {
            if (callback.layoutDependsOn(dependency)) {
                // call the method based on the real type
                callback.onDependentViewChanged(parent, this, dependency);
            }
        }
        // Returning false tells the CoordinatorLayout that this behaviour did not move or resize
        // the child itself.
        return false;
    }
    public interface IDrawerBehaviourCallback<T extends ABehaviour> {

        boolean layoutDependsOn(View dependency);

        void onDependentViewChanged(CoordinatorLayout parent, T behaviour, View dependency);
    }
}
