/*
 * Stand-in for Google Analytics (play-services-analytics; the served 8.4.0 needs Play services classes of its
 * own age and fails when run): the members that OpasApplication and the activities call. No analytics service
 * is rebuilt: trackers and activity reports go to no one.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
