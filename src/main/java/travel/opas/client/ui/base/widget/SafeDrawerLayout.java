/*
 * Drawer layout that can survive a NullPointerException thrown while drawing, but only when the
 * stored preferences report the Xposed framework flag. Otherwise draw passes straight through to
 * the superclass. When the flag is set, the exception is logged and, if Crashlytics is available,
 * recorded, and that frame's drawing is abandoned instead of crashing.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class SafeDrawerLayout extends DrawerLayout {

    private static final String LOG_TAG = SafeDrawerLayout.class.getSimpleName();

    private boolean mHasXposedFramework;

    public SafeDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once per instance, so a later preference change only affects newly created layouts.
        mHasXposedFramework = PreferencesHelper.getInstance(context).hasXposedFramework();
    }

    @Override
    public void draw(Canvas c) {
        if (!mHasXposedFramework) {
            super.draw(c);
            return;
        }
        // Only NullPointerException is caught; any other exception from drawing still propagates.
        try {
            super.draw(c);
        }
        catch (NullPointerException ex) {
            Log.e(LOG_TAG, "Got NullPointerException", ex);

            if (StatisticHelper.isCrashlyticsAvailable()) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
