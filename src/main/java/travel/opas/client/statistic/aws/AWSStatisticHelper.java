/*
 * Sends app usage events (opening, playback, sharing, reviews, purchases, ad failures and clicks,
 * autoplay starts, offers) to Amazon Pinpoint analytics. Each public method gets the analytics
 * client through getAnalyticsClient and returns without doing anything when it is null. Otherwise
 * it creates an event under a fixed name, adds string attributes and numeric metrics, and records
 * it. Every method except onContentPurchase and onWebshopOffer also adds the last known latitude
 * and longitude. The class holds no state of its own, so the methods can be called in any order.
 */
package travel.opas.client.statistic.aws;

import android.content.Context;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

import java.util.Locale;

import org.tellevik.framework.location.LastKnownLocationHelper;

import travel.opas.client.app.OpasApplication;

public class AWSStatisticHelper {

    /**
     * Null when the Pinpoint manager could not be built; the event is then not recorded.
     */
    private static AnalyticsClient getAnalyticsClient(Context context) {
        // The manager is looked up from the application on every call; nothing is cached here, so
        // a manager that becomes available later is picked up by the next event.
        PinpointManager pinpointManager = OpasApplication.getPinpointManager(context);
        return pinpointManager != null ? pinpointManager.getAnalyticsClient() : null;
    }

    /**
     * Records an "Open" event. The two booleans are stored as the strings "true" or "false",
     * because attributes hold only text.
     */
    public static void onOpen(final Context context, final String type, final String name,
            final String uuid,
            final String language, final String uiContext, final String presentationForm, final boolean offline, final boolean rental) {
        // If no client is available the event is dropped silently, and the caller gets no signal
        // that nothing was recorded.
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Open");
        analyticsEvent.addAttribute("type", type);
        analyticsEvent.addAttribute("title", name);
        analyticsEvent.addAttribute("uuid", uuid);
        analyticsEvent.addAttribute("language", language);
        analyticsEvent.addAttribute("offline", Boolean.toString(offline));
        analyticsEvent.addAttribute("rental", Boolean.toString(rental));
        analyticsEvent.addAttribute("presentation_form", presentationForm);
        // ui_context is the only optional attribute here. The other string arguments are passed to
        // addAttribute as given, with no null check.
        if (uiContext != null) {
            analyticsEvent.addAttribute("ui_context", uiContext);
        }
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        // Locale.US keeps a decimal point whatever the device locale is, with six decimals: a
        // latitude of 59.91273 becomes "59.912730", where a comma-decimal locale would give
        // "59,912730".
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * Records a "Play" event with the same location and flag handling as onOpen. It adds content,
     * activation and completion attributes plus a playback-percentage metric.
     */
    public static void onPlay(final Context context, final String type, final String name, final String uuid,
            final String uiContext,
            final String mediaUuid, final String language, final String contentType, final String activationType, final String completionReason, final int timePercents,
            final boolean offline, final boolean rental) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Play");
        analyticsEvent.addAttribute("type", type);
        analyticsEvent.addAttribute("title", name);
        // Both ids go into one attribute as "uuid:mediaUuid". String.format writes a null as
        // the text "null", giving for example "abc:null".
        analyticsEvent.addAttribute("uuid", String.format("%s:%s", uuid, mediaUuid));
        analyticsEvent.addAttribute("language", language);
        analyticsEvent.addAttribute("offline", Boolean.toString(offline));
        analyticsEvent.addAttribute("rental", Boolean.toString(rental));
        analyticsEvent.addAttribute("content_type", contentType);
        analyticsEvent.addAttribute("activation_type", activationType);
        analyticsEvent.addAttribute("completion_reason", completionReason);
        // Metrics take doubles, so the int is widened: 75 is sent as 75.0. The code does not check
        // that the value lies in 0 to 100.
        analyticsEvent.addMetric("time_percents", (double) timePercents);
        if (uiContext != null) {
            analyticsEvent.addAttribute("ui_context", uiContext);
        }
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    public static void onShare(final Context context, final String type, final String name, final String uuid, final String language, final boolean offline, final boolean rental,
            final String source) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Share");
        analyticsEvent.addAttribute("type", type);
        analyticsEvent.addAttribute("title", name);
        analyticsEvent.addAttribute("uuid", uuid);
        analyticsEvent.addAttribute("language", language);
        analyticsEvent.addAttribute("offline", Boolean.toString(offline));
        analyticsEvent.addAttribute("rental", Boolean.toString(rental));
        analyticsEvent.addAttribute("source", source);
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * Records a "Review" event. Unlike the other content events it has no type or rental
     * attribute, and the star value goes in as a metric rather than a string.
     */
    public static void onReview(final Context context, final String name, final String uuid, final String language, boolean offline, final String text, final int rating) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Review");
        analyticsEvent.addAttribute("title", name);
        analyticsEvent.addAttribute("uuid", uuid);
        analyticsEvent.addAttribute("language", language);
        analyticsEvent.addAttribute("offline", Boolean.toString(offline));
        analyticsEvent.addAttribute("text", text);
        // A rating of 4 is sent as the metric 4.0. Its range is not checked here.
        analyticsEvent.addMetric("rating", (double) rating);
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * The event name is "Donation" although the method handles ad-free purchases. The number of
     * months is sent as a metric, for example 12 becomes 12.0.
     */
    public static void onAdFreePurchase(final Context context, final String result, final int months) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Donation");
        analyticsEvent.addAttribute("result", result);
        analyticsEvent.addMetric("months", (double) months);
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * Records a purchase result without location, unlike most events here. product_id is added
     * only when it is non-null.
     */
    public static void onContentPurchase(final Context context, final String result, final String uuid, final String productId) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Content Purchase");
        analyticsEvent.addAttribute("result", result);
        analyticsEvent.addAttribute("uuid", uuid);
        if (productId != null) {
            analyticsEvent.addAttribute("product_id", productId);
        }
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * The error code goes in as a string attribute rather than a metric, so 3 is stored as "3".
     */
    public static void onAdError(final Context context, final String adUnitId, final int errorCode) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("AdError");
        analyticsEvent.addAttribute("ad_unit_id", adUnitId);
        analyticsEvent.addAttribute("error_code", Integer.toString(errorCode));
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    public static void onAdClick(final Context context, final String adUnitId) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("AdClick");
        analyticsEvent.addAttribute("ad_unit_id", adUnitId);
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * Records a "StartAutoPlay" event. It takes the same arguments and adds the same attributes as
     * onOpen; only the event name differs.
     */
    public static void onStartAutoPlay(final Context context, final String type, final String name, final String uuid,
            final String language, final String uiContext, final String presentationForm, final boolean offline, final boolean rental) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("StartAutoPlay");
        analyticsEvent.addAttribute("type", type);
        analyticsEvent.addAttribute("title", name);
        analyticsEvent.addAttribute("uuid", uuid);
        analyticsEvent.addAttribute("language", language);
        analyticsEvent.addAttribute("offline", Boolean.toString(offline));
        analyticsEvent.addAttribute("rental", Boolean.toString(rental));
        analyticsEvent.addAttribute("presentation_form", presentationForm);
        if (uiContext != null) {
            analyticsEvent.addAttribute("ui_context", uiContext);
        }
        final LastKnownLocationHelper locationHelper = LastKnownLocationHelper.getInstance(context);
        analyticsEvent.addAttribute("lat", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLatitude()));
        analyticsEvent.addAttribute("lon", String.format(Locale.US, "%.6f", locationHelper.getLastKnownLongitude()));
        analyticsClient.recordEvent(analyticsEvent);
    }

    /**
     * Records an "Offer" event that carries only the label, with no location attributes.
     */
    public static void onWebshopOffer(final Context context, final String label) {
        final AnalyticsClient analyticsClient = getAnalyticsClient(context);
        if (analyticsClient == null) {
            return;
        }
        AnalyticsEvent analyticsEvent = analyticsClient.createEvent("Offer");
        analyticsEvent.addAttribute("label", label);
        analyticsClient.recordEvent(analyticsEvent);
    }
}
