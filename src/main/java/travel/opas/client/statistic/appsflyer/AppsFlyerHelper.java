/*
 * Records the install media source that AppsFlyer conversion data reports. The nested listener
 * reads the data's media_source value, falls back to Organic when it is absent, stores the result
 * in preferences and passes it to a Google Analytics tracker. The private helpers skip their work
 * when the preferences or tracker argument is null, which also covers a weak reference that has
 * already been cleared.
 */
package travel.opas.client.statistic.appsflyer;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Map;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

//
// Facilitate AppsFlyer functionality.
//
public class AppsFlyerHelper {

    private static final String LOG_TAG = AppsFlyerHelper.class.getSimpleName();

    public static void initAppsFlyer(Application application, Tracker gaTracker) {
    }

    /**
     * Does nothing when no tracker is available.
     */
    private static void setMediaSource(Tracker gaTracker, String mediaSource) {
        if (gaTracker != null) {
            StatisticHelper.setAppsFlyerMediaSource(gaTracker, mediaSource);
        }
    }

    /**
     * Returns null when no preferences helper is given, the same result as having nothing stored.
     */
    private static String getStoredMediaSource(PreferencesHelper preferencesHelper) {
        if (preferencesHelper != null) {
            return preferencesHelper.getAppsFlyerMediaSource();
        }
        return null;
    }

    private static void storeMediaSource(PreferencesHelper preferencesHelper, String mediaSource) {
        if (preferencesHelper != null) {
            preferencesHelper.setAppsFlyerMediaSource(mediaSource);
        }
    }

    private static class ConversionListener implements AppsFlyerConversionListener {
        /**
         * These fields are static, so every new listener replaces the references used by earlier
         * ones. Weak references do not keep the tracker or preferences helper alive.
         */
        private static WeakReference<Tracker> mGaTracker;
        private static WeakReference<PreferencesHelper> mPreferenceHelper;

        public ConversionListener(Tracker gaTracker, PreferencesHelper preferencesHelper) {
            mGaTracker = new WeakReference<>(gaTracker);
            mPreferenceHelper = new WeakReference<>(preferencesHelper);
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {
        }

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> installData) {

            String rawMediaSource = installData.get("media_source");
            String mediaSource = rawMediaSource;
            // For example, data with no media_source key, or a null value under it, yields
            // Organic, while the log line below still prints the raw null.
            if (mediaSource == null) {
                mediaSource = "Organic";
            }

            Log.d(LOG_TAG, "Conversion data loaded, media_source is %s", rawMediaSource);

            // get() returns null once the referent has been collected, and the helpers then skip
            // the write.
            storeMediaSource(mPreferenceHelper.get(), mediaSource);
            setMediaSource(mGaTracker.get(), mediaSource);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
        }
    }

}
