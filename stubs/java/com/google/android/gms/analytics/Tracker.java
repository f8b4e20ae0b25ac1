/*
 * Stand-in for Google Analytics (play-services-analytics; the served 8.4.0 needs Play services classes of its
 * own age and fails when run): the tracker that OpasApplication configures and StatisticHelper sends hits to.
 * No analytics service is rebuilt: the settings and hits go to no one.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void setAppName(String appName) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
    }
}
