/*
 * Grows a map bounds so that it covers at least a given distance around its center. extendBounds
 * computes four points at that distance from the center, heading north, east, south and west, via
 * computeOffset. It includes them together with the original corners and the center. It returns
 * the enclosing box as a BoundsWrapper that keeps the original center Location, with corner
 * coordinates narrowed to float.
 */
package travel.opas.client.ui.user.story;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.tellevik.core2.v1_2.IMap;

public class BoundsHelper {
    /**
     * The range is in meters, since computeOffset divides it by the Earth radius in meters. If the
     * bounds already reach past all four offsets, the corners come back unchanged except for float
     * rounding.
     */
    public static IMap.IBounds extendBounds(IMap.IBounds bounds, double range) {
        LatLng center = new LatLng(bounds.getCenter().getLatitude(), bounds.getCenter().getLongitude());

        LatLng swLatLng = new LatLng(bounds.getSouthLatitude(), bounds.getWestLongitude());
        LatLng neLatLng = new LatLng(bounds.getNorthLatitude(), bounds.getEastLongitude());

        LatLngBounds latlngBounds = new LatLngBounds.Builder()
                .include(computeOffset(center, range, 0))
                .include(computeOffset(center, range, 90))
                .include(computeOffset(center, range, 180))
                .include(computeOffset(center, range, 270))
                .include(swLatLng)
                .include(neLatLng)
                .include(center)
                .build();

        return new BoundsWrapper(bounds.getCenter(), (float) latlngBounds.southwest.latitude, (float) latlngBounds.southwest.longitude,
                (float) latlngBounds.northeast.latitude, (float) latlngBounds.northeast.longitude);
    }


    /**
     * Spherical destination-point formula. The distance becomes an angle in radians, the new
     * latitude comes from asin, and the longitude shift from atan2. From (0, 0), 1000 m at heading
     * 0 gives an angle of about 1.5696e-4 rad, so latitude is about 0.008993 degrees and dLng is
     * atan2(0, …) = 0.
     */
    private static LatLng computeOffset(LatLng from, double distance, double headingInDegrees) {
        double EARTH_RADIUS = 6371009.0;
        distance /= EARTH_RADIUS;
        double heading = Math.toRadians(headingInDegrees);

        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);

        double cosDistance = Math.cos(distance);
        double sinDistance = Math.sin(distance);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);

        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(
                sinDistance * cosFromLat * Math.sin(heading),
                cosDistance - sinFromLat * sinLat);

        // LatLng keeps latitude within -90 to 90 and wraps longitude into range, so offsets across
        // the antimeridian still give valid points.
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }

    /**
     * Fixed-value IMap.IBounds returned by extendBounds.
     */
    private static class BoundsWrapper implements IMap.IBounds {
        private Location mCenter;
        private float mSouthLatitude;
        private float mWestLongitude;
        private float mNorthLatitude;
        private float mEastLongitude;

        BoundsWrapper(Location center, float southLatitude, float westLongitude, float northLatitude, float eastLongitude) {
            this.mCenter = center;
            this.mSouthLatitude = southLatitude;
            this.mWestLongitude = westLongitude;
            this.mNorthLatitude = northLatitude;
            this.mEastLongitude = eastLongitude;
        }

        @Override
        public float getSouthLatitude() {
            return mSouthLatitude;
        }

        @Override
        public float getWestLongitude() {
            return mWestLongitude;
        }

        @Override
        public float getNorthLatitude() {
            return mNorthLatitude;
        }

        @Override
        public float getEastLongitude() {
            return mEastLongitude;
        }

        @Override
        public Location getCenter() {
            return mCenter;
        }
    }
}
