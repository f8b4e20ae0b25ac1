/*
 * Reports exceptions to Firebase Crashlytics as non-fatal events. Each method does nothing unless
 * StatisticHelper reports Crashlytics as available. Download and AWS exceptions are always
 * recorded as they are. Server transport failures are filtered, as described in
 * logServerTransportException.
 */
package travel.opas.client.statistic.fabric;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

import org.tellevik.framework.tanker.base.server.ServerTransportException;

import travel.opas.client.statistic.StatisticHelper;

public class CrashlyticsNonFatals {
    public static void logServerTransportException(Throwable th) {
        // Only a ServerTransportException whose direct cause is an SSLException or a
        // GeneralSecurityException is reported. In that case the cause is recorded, not the
        // wrapper, and any other transport failure is ignored.
        if (StatisticHelper.isCrashlyticsAvailable() && th instanceof ServerTransportException) {
            Throwable cause = th.getCause();
            if (cause instanceof SSLException || cause instanceof GeneralSecurityException) {
                FirebaseCrashlytics.getInstance().recordException(cause);
            }
        }
    }

    public static void logDownloadException(Throwable th) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(th);
        }
    }

    public static void logAWSException(Exception e) {
        if (StatisticHelper.isCrashlyticsAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
