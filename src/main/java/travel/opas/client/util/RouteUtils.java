/*
 * Parses route strings of the form lat,lon;lat,lon;... into Location objects whose provider name
 * is OPAS. parseRoute converts the whole string and rejects unusable routes, while parseRoutePoint
 * extracts a single point by index without splitting past it. Both use commons-lang
 * StringUtils.split, which drops empty tokens, so doubled separators do not create empty points.
 */
package travel.opas.client.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.utils.LocationUtils;

public class RouteUtils {
    
    private static final String LOG_TAG = LocationUtils.class.getSimpleName();
    
    /**
     * Returns null for a null or empty string, when any coordinate fails to parse (the whole route
     * is dropped), or when fewer than two points survive. Points that do not have exactly two
     * comma-separated parts are skipped silently. Example: 50.4,30.5;bad;50.5,30.6 yields two
     * Locations.
     */
    public static List<Location> parseRoute(String route) {
        List<Location> output = null;
        if (route != null && route.length() > 0) {
            String[] points = StringUtils.split(route, ";");
            output = new ArrayList<>(points.length);
            for (String point : points) {
                String[] coordinates = StringUtils.split(point, ",");
                if (coordinates.length == 2) {
                    try {
                        // Values are parsed as float and then widened to double, so precision is
                        // limited to about seven significant digits.
                        float latitude = Float.parseFloat(coordinates[0]);
                        float longitude = Float.parseFloat(coordinates[1]);
                        
                        Location location = new Location("OPAS");
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        
                        output.add(location);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                        output = null;
                        break;
                    }
                }
            }
            
            if (output != null && output.size() < 2) {
                output = null;
            }
        }
        
        return output;
    }

    public static Location parseRoutePoint(String route, int position) {
        Location location = null;
        if (route != null && route.length() > 0) {
            // The limit of position + 2 keeps the wanted token fully split, because everything
            // after it is left joined in the last element. Example: position 0 on a,b;c,d;e,f
            // gives a,b and c,d;e,f.
            String[] points = StringUtils.split(route, ";", position + 2);

            if (points.length <= position) {
                Log.w(LOG_TAG, "No route point at position %d", position);
            } else {
                String[] coordinates = StringUtils.split(points[position], ",");
                // A malformed point gives null; the method does not fall back to another point.
                if (coordinates.length == 2) {
                    try {
                        float latitude = Float.parseFloat(coordinates[0]);
                        float longitude = Float.parseFloat(coordinates[1]);

                        location = new Location("OPAS");
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, e);
                    }
                }
            }
        }

        return location;
    }
}
