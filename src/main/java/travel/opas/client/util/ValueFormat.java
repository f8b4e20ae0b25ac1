/*
 * Turns distances, durations, byte sizes and dates into display or wire strings. distanceToString
 * reads the unit preference and rounds to whole meters or feet. The metric or imperial formatter
 * then switches to the larger unit above its threshold, and both share one DecimalFormat.
 * Durations are rounded up to 20-minute steps and sizes to whole megabytes or gigabytes. The date
 * helpers use a fixed yyyy-MM-ddTHH:mm:ssZ pattern in the US locale.
 */
package travel.opas.client.util;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import travel.opas.client.R;

public class ValueFormat {

    /**
     * The pattern @@ prints exactly two significant digits, so 1234 m shown in kilometres becomes
     * 1.2 and 857 m becomes 860.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("@@");

    public static String distanceToString(Context context, float meters) {
        boolean isMetric = PreferencesHelper.getInstance(context).isMetricUnitsSystem();
        if (isMetric) {
            return distanceToMetricString(context, StrictMath.round(meters));
        } else {
            // 3.2808 feet per metre, so 100 m becomes 328 ft.
            return distanceToFeetString(context, StrictMath.round(meters * 3.2808f));
        }
    }

    public static String distanceToMetricString(Context context, int meters) {
        DecimalFormat format = DECIMAL_FORMAT;
        // Symbols are reset to the current default locale on each call, so the decimal separator
        // follows the locale in effect at call time.
        format.setDecimalFormatSymbols(new DecimalFormatSymbols());
        if (meters >= 1000) {
            return context.getString(R.string.kilometer_format, format.format(((float) meters) / 1000f));
        } else {
            return context.getString(R.string.meter_format, format.format(meters));
        }
    }

    public static String distanceToFeetString(Context context, int feet) {
        DecimalFormat format = DECIMAL_FORMAT;
        format.setDecimalFormatSymbols(new DecimalFormatSymbols());

        // 5280 feet per mile, so 6000 ft gives 1.136 miles, printed as 1.1.
        if (feet >= 5280) {
            float miles = ((float) feet) / 5280f;
            return context.getString(R.string.miles_format, format.format(miles));
        } else {
            return context.getString(R.string.feet_format, format.format(feet));
        }
    }

    /**
     * Seconds are split into whole hours and minutes, leftover seconds are ignored, and minutes
     * are rounded up to 20, 40 or the next hour. Examples: 600 s gives 20 minutes, 4500 s (1 h 15
     * min) gives 1 h 20, 3000 s (50 min) gives 1 hour, and anything under 60 s gives 0 hours.
     */
    public static String durationToString(Context context, int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (minutes == 0) {
            return context.getString(R.string.hour_format_integer, hours);
        } else {
            if (hours == 0) {
                if (minutes <= 20) {
                    return context.getString(R.string.minute_format, 20);
                } else if (minutes <= 40) {
                    return context.getString(R.string.minute_format, 40);
                } else {
                    return context.getString(R.string.hour_format_integer, hours + 1);
                }
            } else {
                if (minutes <= 20) {
                    return context.getString(R.string.hour_and_minute_format, hours, 20);
                } else if (minutes <= 40) {
                    return context.getString(R.string.hour_and_minute_format, hours, 40);
                } else {
                    return context.getString(R.string.hour_format_integer, hours + 1);
                }
            }
        }
    }
    
    public static String sizeToString(Context context, long size) {
        // Sizes are rounded to whole units, so 1.5 GiB shows as 2 and anything under half a
        // mebibyte shows as 0 MB.
        if (size >= (1024 * 1024 * 1024)) {
            return context.getString(R.string.gigabyte_format, StrictMath.round(((float) size) / 1073741824f));
        } else {
            return context.getString(R.string.megabyte_format, StrictMath.round(((float) size) / 1048576f));
        }
    }

    /**
     * The trailing Z is a quoted literal, printed whatever zone is set. timeZoneOffset is a
     * TimeZone ID, and an unrecognized ID falls back to GMT as TimeZone.getTimeZone does. Without
     * it, the default zone is used.
     */
    public static String dateToString(Date date, String timeZoneOffset) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        if (timeZoneOffset != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneOffset));
        }

        return dateFormat.format(date);
    }

    public static Date stringToDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Parsing with a ParsePosition returns null on unparseable input instead of throwing. The
        // time is read in the default zone, and the literal Z must be present.
        return dateFormat.parse(date, new ParsePosition(0));
    }
    
    /**
     * Formats only the offset of the default time zone in effect at date, so daylight saving at
     * that date is reflected.
     */
    public static String timeZoneToString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ZZZZZ", Locale.US);
        return dateFormat.format(date);
    }
}
