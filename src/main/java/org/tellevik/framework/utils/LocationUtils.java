/*
 * Converts between the app's ILocation type, Android Location objects, "lat:lon" strings and
 * map-library bounds, and finds where a tour, quest or other content object sits on the map. It
 * also reports whether location can be used at all: the permission check comes first, then the
 * device's LOCATION_MODE setting, and getLocationServiceError turns the same two checks into an
 * int code. A Location with provider "OPAS" and all coordinates zero acts as a placeholder, made
 * by createDefaultLocation and recognised by isDefaultLocation.
 */
package org.tellevik.framework.utils;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;

import travel.opas.client.R;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.RouteUtils;

public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Returns null for null input; otherwise copies latitude, longitude and altitude into a
     * Location tagged with provider "gps".
     */
    public static Location convertLocation(ILocation location) {
        if (location == null) {
            return null;
        }
        Location loc = new Location("gps");
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        loc.setAltitude(location.getAltitude());
        return loc;
    }

    public static boolean isEmpty(ILocation location) {
        // Null, or exactly 0,0 with zero altitude, counts as empty; any nonzero coordinate makes
        // it non-empty.
        return location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0 && location.getAltitude() == 0.0);
    }


    /**
     * Altitude and accuracy stay unset, so isSystemLocationProvider returns false for locations
     * made here.
     */
    public static Location createLocation(double lat, double lon) {
        Location loc = new Location("OPAS");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public static Location createDefaultLocation() {
        Location loc = new Location("OPAS");
        loc.setLatitude(0);
        loc.setLongitude(0);
        loc.setAltitude(0);
        return loc;
    }

    /**
     * Checks the provider name as well as the coordinates, so a zero fix from another provider is
     * not taken for the placeholder.
     */
    public static boolean isDefaultLocation(Location location) {
        return location != null
                && "OPAS".equals(location.getProvider())
                && location.getLatitude() == 0
                && location.getLongitude() == 0
                && location.getAltitude() == 0;
    }

    public static float distance(Location location1, Location location2) {
        return distance(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(),
                location2.getLongitude());

    }

    /**
     * distanceBetween writes the distance in metres into results[0]; a one-element array asks only
     * for the distance, not the bearings, and altitude plays no part.
     */
    public static float distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float results[] = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * Expects bbox[0] as the north-west corner and bbox[1] as the south-east one; Locale.US keeps
     * the decimal point a dot whatever the device language, and %f prints six decimals, e.g.
     * "60.000000,10.000000,59.000000,11.000000".
     */
    public static String getBoundingBoxAsString(Location bbox[]) {
        Location nw = bbox[0];
        Location se = bbox[1];
        return String.format(Locale.US, "%f,%f,%f,%f", (float) nw.getLatitude(), (float) nw.getLongitude(), (float) se.getLatitude(),
                (float) se.getLongitude());
    }

    /**
     * Produces "lat:lon", e.g. "59.91:10.75", the form StringToLocation reads back; null input
     * gives null.
     */
    public static String LocationToString(Location location) {
        if (location != null) {

            return location.getLatitude() + ":" + location.getLongitude();
        }
        return null;
    }

    /**
     * Splits at the first colon, so input without one throws from substring.
     */
    public static Location StringToLocation(String location) {
        Location loc = new Location("RegionRecentSearchProvider");
        loc.setLatitude(Float.parseFloat(location.substring(0, location.indexOf(":"))));
        loc.setLongitude(Float.parseFloat(location.substring(location.indexOf(":") + 1)));
        return loc;
    }

    public static Location getMtgObjectLocation(IMTGObject object) {
        Location retval = null;
        ILocation loc = object.getLocation();

        // Tours and quests prefer the first point of their route (index 0); with no map or route
        // they fall back to the object's own location, and the result is null when neither exists.
        // Altitude is not carried over.
        if (object.isTour() || object.isQuest()) {
            IMap map = object.getMap();
            if (map != null && map.getRoute() != null) {
                retval = RouteUtils.parseRoutePoint(map.getRoute(), 0);
            } else if (loc != null) {
                retval = LocationUtils.createLocation(loc.getLatitude(), loc.getLongitude());
            }
        } else if (loc != null) {
            retval = LocationUtils.createLocation(loc.getLatitude(), loc.getLongitude());
        }

        return retval;
    }

    /**
     * Treats any fix that reports an accuracy as coming from a system provider.
     */
    public static boolean isSystemLocationProvider(Location location){
        return location != null && location.hasAccuracy();
    }

    public static boolean isInBounds(IMap.IBounds bounds, float latitude, float longitude){
        // West greater than east means the box crosses the 180° meridian, so longitude passes on
        // either side: with west 170 and east -170, 175 is in (170 <= 175) while 0 is out.
        boolean latInBounds = bounds.getSouthLatitude() <= latitude && latitude <= bounds.getNorthLatitude();
        boolean lonInBounds = bounds.getWestLongitude() <= bounds.getEastLongitude()
                ? (bounds.getWestLongitude() <= longitude && longitude <= bounds.getEastLongitude())
                : (bounds.getWestLongitude() <= longitude || longitude <= bounds.getEastLongitude());
        return latInBounds && lonInBounds;
    }

    public static Location getBoundsCenter(Location[] bounds) {
        // build() throws IllegalStateException for an empty array, so at least one point is
        // needed; LatLngBounds works out the center.
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (Location b : bounds) {
            boundsBuilder.include(new LatLng(b.getLatitude(), b.getLongitude()));
        }
        LatLngBounds bbox = boundsBuilder.build();
        final LatLng center = bbox.getCenter();
        Location location = new Location("");
        location.setLatitude(center.latitude);
        location.setLongitude(center.longitude);
        return location;
    }

    public static boolean isLocationServiceAvailable(Context context){
        if(context == null){
            return false;
        }
        // A granted permission also records in preferences that the permission may be requested,
        // before the device setting is checked.
        boolean permissionGranted = PermissionsUtils.isLocationPermissionGranted(context);
        if(permissionGranted){
            PreferencesHelper.getInstance(context).setCanRequestLocationPermission(true);
        }
        return permissionGranted && isDeviceLocationServiceAvailable(context);
    }

    /**
     * Codes: 2 when permission is missing, 0 when the context is null or the device setting is
     * off, -1 when both checks pass; permission is tested first, so it wins when both fail.
     */
    public static int getLocationServiceError(Context context){
        if(context == null){
            return 0;
        }
        if(!PermissionsUtils.isLocationPermissionGranted(context)){
            return 2;
        }
        if(!isDeviceLocationServiceAvailable(context)){
            return 0;
        }
        return -1;
    }

    public static boolean isDeviceLocationServiceAvailable(Context context) {
        if(context == null){
            return false;
        }
        int locationMode = 0;
        // A device without the LOCATION_MODE setting counts as unavailable; every mode other than
        // OFF counts as on.
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static void showDeviceLocationServiceOff(Context context){
        Toast.makeText(context, R.string.map_location_services_is_off, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkLocationProviderAvailable(Context context) {
        if(context == null){
            return false;
        }
        int locationMode;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

        // Only high-accuracy and battery-saving modes use network location, so sensors-only mode
        // returns false.
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING;

    }
}
