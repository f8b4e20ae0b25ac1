/*
 * View pager with the same drawing guard as the drawer layout. When the preferences report the
 * Xposed framework flag, a NullPointerException thrown while drawing is logged and, if Crashlytics
 * is available, recorded, and the frame is dropped. Without the flag, drawing goes straight to the
 * superclass.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class SafeViewPager extends ViewPager {

    private static final String LOG_TAG = SafeDrawerLayout.class.getSimpleName();

    private boolean mHasXposedFramework;

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the preference is not read, so the flag stays false and drawing is
        // never wrapped.
        if (!isInEditMode()) {
            mHasXposedFramework = PreferencesHelper.getInstance(context).hasXposedFramework();
        }
    }

    @Override
    public void draw(Canvas c) {
        if (!mHasXposedFramework) {
            super.draw(c);
            return;
        }
        // Any exception other than NullPointerException is not caught and still propagates.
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
