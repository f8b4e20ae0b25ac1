/*
 * Decides whether to show a rate-the-app prompt from counters kept in the private
 * "rateAppPreferences" store. addAppLaunchEvent records the first start time once and counts
 * launches, and addEvent counts any named event. showRateAppDialog returns true only while the
 * prompt is enabled and every registered condition has reached its threshold.
 * setRateAppDialogEnabled switches the prompt off or on, and clearRateAppData wipes all stored
 * data.
 */
package travel.opas.client.rateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;

import travel.opas.client.util.Log;

public class RateApp {
    private static final String LOG_TAG = RateApp.class.getSimpleName();

    /**
     * Thresholds: 5 days since the first launch, 5 launches and 10 events under the key
     * "audioStories". addEvent must be called with that exact key for the last one to count.
     */
    private static final Set<RateAppCondition> sConditions = new HashSet<RateAppCondition>();

    static {
        sConditions.add(new RateAppCondition("days", 5));
        sConditions.add(new RateAppCondition("launches", 5));
        sConditions.add(new RateAppCondition("audioStories", 10));
    }

    public static boolean showRateAppDialog(Context context) {
        boolean show = true;

        SharedPreferences prefs = context.getSharedPreferences("rateAppPreferences", Context.MODE_PRIVATE);

        boolean enabled = prefs.getBoolean("rate_app_dialog_enabled", true);

        if (enabled) {
            // show only ever changes from true to false, so the unordered set iteration cannot
            // change the result, only which message is logged.
            for (RateAppCondition condition : sConditions) {
                if ("days".equals(condition.mEventName)) {
                    long startTime = prefs.getLong("firstStartTime", -1);

                    // No launch has been recorded yet, so the day rule fails. The loop goes on,
                    // but the result is already false.
                    if (startTime == -1) {
                        Log.w(LOG_TAG, "First time stamp not initialized");
                        show = false;
                        continue;
                    }

                    long dateDiff = System.currentTimeMillis() - startTime;

                    // Example: a first start 3.5 days ago is under 5 days, so show becomes false
                    // and the log reports 5 - 3 = 2 days left, counting whole days.
                    if (dateDiff < condition.mThresholdValue * DateUtils.DAY_IN_MILLIS) {
                        Log.v(LOG_TAG, "%d day(s) left to show rate app message", condition.mThresholdValue - (dateDiff / DateUtils.DAY_IN_MILLIS));
                        show = false;
                        break;
                    }
                }
                else {
                    int eventCount = prefs.getInt(condition.mEventName, 0);

                    // A missing key reads as 0. For example, 4 launches logs "1 left" and blocks
                    // the prompt.
                    if (eventCount < condition.mThresholdValue) {
                        Log.v(LOG_TAG, "%s, %d left to show rate app message", condition.mEventName, condition.mThresholdValue - eventCount);
                        show = false;
                        break;
                    }
                }
            }
        }
        else {
            Log.v(LOG_TAG, "Rate app message disabled, do not show again");
            show = false;
        }

        return show;
    }

    public static void addAppLaunchEvent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rateAppPreferences", Context.MODE_PRIVATE);

        long firstTime = prefs.getLong("firstStartTime", -1);
        SharedPreferences.Editor editor = prefs.edit();

        // -1 means unset. The time is written only once, so later launches do not restart the day
        // count.
        if (firstTime == -1) {
            editor.putLong("firstStartTime", System.currentTimeMillis());
        }

        int launches = prefs.getInt("launches", 0);
        editor.putInt("launches", ++launches);

        editor.apply();
    }

    public static void addEvent(Context context, String eventName) {
        SharedPreferences prefs = context.getSharedPreferences("rateAppPreferences", Context.MODE_PRIVATE);

        int eventCount = prefs.getInt(eventName, 0);
        prefs.edit().putInt(eventName, ++eventCount).apply();
    }

    public static void clearRateAppData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rateAppPreferences", Context.MODE_PRIVATE);
        // This also removes the disabled flag and the first start time, so the prompt is enabled
        // again and the day count restarts at the next launch event.
        prefs.edit().clear().apply();
    }

    public static void setRateAppDialogEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences("rateAppPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("rate_app_dialog_enabled", enabled).apply();
    }

    /**
     * Pairs a preference key with its minimum value. For "days" the minimum is in days; for every
     * other key it is an event count.
     */
    private final static class RateAppCondition {
        private final String mEventName;
        private final int mThresholdValue;

        public RateAppCondition(String eventName, int thresholdVal) {
            mEventName = eventName;
            mThresholdValue = thresholdVal;
        }

        @Override
        public int hashCode() {
            return mEventName.hashCode();
        }
    }
}
