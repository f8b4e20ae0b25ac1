/*
 * Writes Firebase Crashlytics custom keys about the Google services, the install source and the
 * last opened object, so that later crash reports carry these values. Each setter does nothing
 * unless StatisticHelper reports Crashlytics as available. Callers can therefore invoke the
 * setters unconditionally, and a key set again replaces its earlier value.
 */
package travel.opas.client.statistic.fabric;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import travel.opas.client.statistic.StatisticHelper;

public class CrashlyticsKeys {
    public static void setGoogleServicesAvailable(boolean value) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("google_services_available", value);
        }
    }

    public static void setGooglePlayMarketAvailable(boolean value) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("google_play_market_available", value);
        }
    }

    public static void setInstalledFromGooglePlayMarket(boolean value) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("installed_from_google_play_market", value);
        }
    }

    public static void setLastOpenedMtgObjectUuid(String value) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("last_opened_mtgobject_uuid", value);
        }
    }
}
