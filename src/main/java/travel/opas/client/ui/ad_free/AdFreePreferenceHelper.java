/*
 * Stores the first launch time and the last time the donation nudge was shown, and from these
 * computes when the next nudge is due. The first nudge comes three days after first launch, and
 * each later one comes seven days after the previous nudge.
 */
package travel.opas.client.ui.ad_free;

import android.content.Context;
import android.content.SharedPreferences;

public class AdFreePreferenceHelper {
    /**
     * 3 days in milliseconds is 259,200,000. The long suffix keeps the product in long arithmetic.
     */
    private final long AD_FREE_3_DAY_TIME = 3 * 24 * 60 * 60 * 1000l;
    private final SharedPreferences mSharedPreferences;

    public AdFreePreferenceHelper(Context ctx) {
        mSharedPreferences = ctx.getSharedPreferences(ctx.getPackageName() + "ad_free_helper_prefs", Context.MODE_PRIVATE);
        // Zero means the value is unset, so the first launch time is written only once and later
        // constructions keep it.
        if (mSharedPreferences.getLong("first_start", 0) == 0) {
            mSharedPreferences.edit().putLong("first_start", System.currentTimeMillis()).apply();
        }
    }

    long getLastTimeDonationShown() {
        return mSharedPreferences.getLong("last_app_donation_shown", 0);
    }

    void setLastTimeDonationShown(long lastTimeDonationShown) {
        mSharedPreferences.edit().putLong("last_app_donation_shown", lastTimeDonationShown).apply();
    }

    /**
     * For example, with no nudge shown yet and a first start at T, the result is T + 259,200,000.
     */
    public long getNextTimeDonationShown() {
        long lastDonationShownTime = mSharedPreferences.getLong("last_app_donation_shown", 0);
        long notShowDonationTime;
        // A zero last-shown time means the nudge has never been displayed, so the first-start time
        // is used as the base instead.
        if (lastDonationShownTime == 0) {
            notShowDonationTime = AD_FREE_3_DAY_TIME;
            lastDonationShownTime = mSharedPreferences.getLong("first_start", System.currentTimeMillis());
        } else {
            // 604,800,000 fits in an int, so this int product does not overflow before it is
            // widened to long.
            notShowDonationTime = 7 * 24 * 60 * 60 * 1000;
        }
        return lastDonationShownTime + notShowDonationTime;
    }
}
