/*
 * Hooks the application's activity lifecycle so that, each time an activity is destroyed, the
 * input method manager's view fields are inspected. Any field that points into that activity's
 * window is set to null. The fields are reached by name through reflection; a field that is absent
 * or can't be accessed is logged and skipped, and the remaining fields are still tried.
 */
package travel.opas.client.util.leaks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

import travel.opas.client.util.Log;

/**
 * Works around the InputMethodManager keeping the last focused view, and through it a destroyed
 * activity, alive: when an activity is destroyed, the manager's references to views of that
 * activity are cleared. The fields are private platform fields; where they can't be reached the
 * fix does nothing.
 */
public final class IMMLeaks {

    private static final String LOG_TAG = IMMLeaks.class.getSimpleName();

    /**
     * Each field is checked on its own, so one name that is missing on a platform version does not
     * stop the others.
     */
    private static final String[] VIEW_FIELDS = {"mServedView", "mNextServedView", "mCurRootView"};

    private IMMLeaks() {
    }

    /**
     * Each call registers one more set of callbacks.
     */
    public static void fixFocusedViewLeak(Application application) {
        final InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the system service there is nothing to clear, so no callbacks are registered.
        if (imm == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                clearViewsOf(imm, activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    private static void clearViewsOf(InputMethodManager imm, Activity activity) {
        // peekDecorView returns null rather than creating a decor view, so an activity that never
        // had one is skipped.
        View decorView = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        if (decorView == null) {
            return;
        }
        synchronized (imm) {
            for (String name : VIEW_FIELDS) {
                try {
                    Field field = InputMethodManager.class.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(imm);
                    // Only views whose root is this activity's decor view are cleared; a view that
                    // belongs to another window is left in place.
                    if (value instanceof View && ((View) value).getRootView() == decorView) {
                        field.set(imm, null);
                    }
                } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
                    Log.v(LOG_TAG, "Field %s of InputMethodManager not cleared: %s", name, e);
                }
            }
        }
    }
}
