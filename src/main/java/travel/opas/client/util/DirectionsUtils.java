/*
 * Turns a location into a maps URL with its coordinates as the destination and sends that URL as a
 * view intent. Whichever installed app claims the URL opens it; when none does, only a warning is
 * logged.
 */
package travel.opas.client.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import org.tellevik.core2.v1_2.ILocation;

/**
 * Opens the directions to a place in a maps app, or in the browser when no maps app is installed.
 */
public final class DirectionsUtils {

    private static final String LOG_TAG = DirectionsUtils.class.getSimpleName();

    private DirectionsUtils() {
    }

    public static void showDirections(Context context, ILocation location) {
        // Locale.US keeps a decimal point in the coordinates whatever the device's locale, and %f
        // prints six decimals, so 60.1 becomes 60.100000.
        Uri uri = Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?daddr=%f,%f", location.getLatitude(), location.getLongitude()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity needs a new task, or the
        // platform refuses the start.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No activity to show the directions to %s", uri);
        }
    }
}
