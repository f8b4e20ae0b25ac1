/*
 * Turns trigger zones, either circles or polygons, into conditions and re-checks every attached
 * condition whenever the location provider reports a fix. getCondition builds and validates a
 * condition. When the caller attaches it, it joins a shared copy-on-write set, and if the source
 * is already enabled it is checked against the last known location straight away. enable starts
 * the provider with this object as listener and disable stops it; fixes that arrive while disabled
 * are ignored. Each condition decides inside or outside from the fix and passes the result to
 * updateStatus.
 */
package travel.opas.client.playback.condition;

import android.content.Context;
import android.location.Location;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.ITriggerZone;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.ILocationSource;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class TriggerZoneConditionSource implements IConditionSource, ILocationProvider.ILocationChangeListener, ILocationSource {

    // constants
    private static final String LOG_TAG = TriggerZoneConditionSource.class.getSimpleName();
    // section [members]
    private boolean mIsEnabled;

    // the conditions
    private CopyOnWriteArraySet<TriggerZoneCondition> mConditions = new CopyOnWriteArraySet<TriggerZoneCondition>();

    // the location provider
    private ILocationProvider mLocationProvider = null;

    // section [life_cycle]
    public TriggerZoneConditionSource(Context context) {
        // When mock locations are enabled in preferences, a LocationProvider is built directly
        // with its flag set to true; otherwise the factory picks the provider.
        if (PreferencesHelper.getInstance(context).isMockLocationsEnabled()) {
            mLocationProvider = new LocationProvider(context, true);
        } else {
            mLocationProvider = LocationProviderFactory.getLocationProvider(context, false);
        }
    }

    // section [icondition_handler]

    public TriggerZoneCondition getCondition(ITriggerZone trigger) {
        // Returns null rather than throwing. A zone that fails validate is logged and dropped, and
        // so is one whose constructor throws, such as a polygon with no corner string or fewer
        // than three parsable points. Callers must check for null.
        TriggerZoneCondition result = null;
        try {
            TriggerZoneCondition condition;
            if (trigger.isCircle()) {
                condition = new CircleTriggerZoneCondition(trigger);
            } else {
                condition = new PolygonTriggerZoneCondition(trigger);
            }
            if (condition.validate()) {
                result = condition;
            } else {
                Log.e(LOG_TAG, "Zone is not valid, zone=", condition.toString());
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception occured", ex);
        }
        return result;
    }

    private void attachCondition(TriggerZoneCondition condition) {
        Log.d(LOG_TAG, "Attach condition " + condition.toString());
        // The copy-on-write set ignores a duplicate add and lets onLocationChanged iterate safely
        // while conditions attach or detach from other calls.
        mConditions.add(condition);
        // Running detect on the last known fix gives a newly attached condition a status at once.
        // When the source is disabled or has no fix yet, the condition waits for the next update.
        if (mIsEnabled) {
            Location lastLocation = mLocationProvider.getLastKnownLocation();
            if (lastLocation != null) {
                condition.detect(lastLocation);
            }
        }
    }

    private void detachCondition(TriggerZoneCondition condition) {
        Log.d(LOG_TAG, "Detach condition " + condition.toString());
        mConditions.remove(condition);
    }

    // section [location_handler]

    @Override
    public void enable() {
        Log.d(LOG_TAG, "Enable");
        if (!mIsEnabled) {
            activateLocationProvider();
            mIsEnabled = true;
        } else {
            Log.d(LOG_TAG, "already enabled");
        }

    }

    @Override
    public void disable() {
        Log.d(LOG_TAG, "Disable");
        if (mIsEnabled) {
            deactivateLocationProvider();
            mIsEnabled = false;
        } else {
            Log.d(LOG_TAG, "already disabled");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mIsEnabled) {
            for (TriggerZoneCondition cond : mConditions) {
                cond.detect(location);
            }
        } else {
            Log.d(LOG_TAG, "Got new location in disabled state");
        }
    }

    @Override
    public void onLocationError(LocationError error) {
        Log.d(LOG_TAG, "Location provider error, code=" + error.getCode());
        // On a provider error the conditions still get a location, the one built by
        // LocationUtils.createDefaultLocation, so each condition re-evaluates against it instead
        // of keeping its old status.
        onLocationChanged(LocationUtils.createDefaultLocation());
    }

    @Override
    public Location getLastKnownLocation() {
        return mLocationProvider.getLastKnownLocation();
    }

    private void activateLocationProvider() {
        if (!mLocationProvider.isActive()) {
            // activate it if not active yet
            LocationProviderRequest locationRequest = new LocationProviderRequest(
                    Integer.MAX_VALUE, 0, 1000, 0f, 2);
            mLocationProvider.start(locationRequest, this);
            Log.d(LOG_TAG, "Location provider is activated");
        }
    }

    private void deactivateLocationProvider() {
        if (mLocationProvider.isActive()) {
            mLocationProvider.stop();
            Log.d(LOG_TAG, "Location provider is deactivated");
        }
    }

    // section [trigger_zone_condition]
    public abstract class TriggerZoneCondition extends ACondition {

        /**
         * The private constructor limits subclasses to the ones nested here. Because it is an
         * inner class, each condition can reach the enclosing source's attachCondition and
         * detachCondition.
         */
        private TriggerZoneCondition() {
        }

        protected abstract void detect(Location location);

        protected abstract boolean validate();

        @Override
        protected void onAttach() {
            // Attaching puts the condition into the set that location updates walk. Detaching
            // takes it out, and after that it gets no further detect calls.
            attachCondition(this);
        }

        @Override
        protected void onDetach() {
            detachCondition(this);
        }
    }

    // section [circle_2_polygone_conditions]
    private class CircleTriggerZoneCondition extends TriggerZoneCondition {

        private final float mRadius;
        private Location mCircleCenter = new Location("");
        public CircleTriggerZoneCondition(ITriggerZone trigger) {
            mCircleCenter.setLatitude(trigger.getCircleLatitude());
            mCircleCenter.setLongitude(trigger.getCircleLongitude());
            mRadius = trigger.getCircleRadius();
            Log.d(LOG_TAG, "created " + toString());
        }

        @Override
        protected void detect(Location location) {
            // The test is inclusive, so a fix exactly on the circle counts as inside. Example:
            // with radius 50, a fix 50 m from the centre by Location.distanceTo gives true.
            updateStatus(location.distanceTo(mCircleCenter) <= mRadius);
        }

        @Override
        protected boolean validate() {
            return (mRadius > 0);
        }

        @Override
        public String toString() {
            return "[Circle trigger zone: latitude=" + mCircleCenter.getLatitude() + " longitude=" + mCircleCenter.getLongitude() + " radius=" + mRadius + "]";
        }
    }

    private class PolygonTriggerZoneCondition extends TriggerZoneCondition {
        private LinkedList<Location> mPoints = new LinkedList<Location>();
        private final String mCorners;

        public PolygonTriggerZoneCondition(ITriggerZone trigger) throws IllegalArgumentException {
            mCorners = trigger.getPolygonCorners();

            // A missing corner string throws at once; getCondition catches this and returns null.
            if (mCorners == null) {
                throw new IllegalArgumentException("trigger zone of type polygon doesn't contain corners");
            }
            initZone(mCorners);
            Log.d(LOG_TAG, "created " + toString());
        }

        private void initZone(String corners) throws IllegalArgumentException {
            // Expects latitude,longitude pairs separated by semicolons, e.g.
            // "1.0,2.0;1.0,3.0;2.0,3.0". StringUtils.split drops empty tokens, so a trailing or
            // doubled separator adds no corner. A pair that is not exactly two numbers is logged
            // and skipped.
            String[] zones = StringUtils.split(corners, ";");
            for (String zone : zones) {
                String[] ll = StringUtils.split(zone, ",");
                if (ll.length == 2) {
                    try {
                        double lat = Double.parseDouble(ll[0]);
                        double lon = Double.parseDouble(ll[1]);
                        Location location = new Location("");
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        mPoints.add(location);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Error parsing route values (ex=" + e.toString() + ")");
                    }
                } else {
                    Log.e(LOG_TAG, "Error parsing route values, the array is not of size 2");
                }
            }

            // At least three parsed corners are needed. With fewer, the whole zone is rejected,
            // even if the other entries were merely skipped.
            if (mPoints.size() <= 2) {
                throw new IllegalArgumentException("too few the zone points");
            }
            initBounds();
        }

        /**
         * Latitude fills the left/right extent and longitude fills the bottom/top extent, matching
         * detect, which treats latitude as x and longitude as y.
         */
        private void initBounds() {
            mBounds = new RectD();
            for (Iterator<Location> pt = mPoints.iterator(); pt.hasNext(); ) {
                Location p = pt.next();
                double latitude = p.getLatitude();
                double longitude = p.getLongitude();
                if (latitude < mBounds.mLeft) {
                    mBounds.mLeft = latitude;
                }
                if (latitude > mBounds.mRight) {
                    mBounds.mRight = latitude;
                }
                if (longitude < mBounds.mBottom) {
                    mBounds.mBottom = longitude;
                }
                if (longitude > mBounds.mTop) {
                    mBounds.mTop = longitude;
                }
            }
            Log.d(LOG_TAG, "Trigger zone bounds " + mBounds);
        }

        private RectD mBounds;

        // Crossings algorithm
        @Override
        public void detect(Location location) {
            boolean res = false;
            double x = location.getLatitude();
            double y = location.getLongitude();

            // A fix outside the bounding box is reported as outside without walking the edges.
            if (mBounds.contains(x, y)) {
                int polySides = mPoints.size();
                int crossings = 0;
                double xip = mPoints.getLast().getLatitude();
                double yip = mPoints.getLast().getLongitude();
                // Each pass tests the edge from the previous corner (xip, yip) to corner i,
                // starting with the closing edge from the last corner to the first. Example: for
                // the square (0,0),(0,2),(2,2),(2,0) and fix (1,1), both edges with equal y are
                // skipped. The edge at x=0 lies at smaller x than the fix and is not counted,
                // while the edge at x=2 is counted. So crossings is 1, which is odd, and the fix
                // is inside.
                for (int i = 0; i < polySides; i++) {
                    double xi = mPoints.get(i).getLatitude();
                    double yi = mPoints.get(i).getLongitude();
                    boolean horCross = (yi == yip); // horizontal edge, skipped
                    if (!horCross) {
                        if (intersectLine(x, y, xi, yi, xip, yip)) crossings++;
                    }
                    xip = xi;
                    yip = yi;
                }

                // is it inside
                res = (crossings & 1) != 0;
            }
            updateStatus(res);
        }

        @Override
        protected boolean validate() {
            return (mPoints.size() > 2);
        }

        @Override
        public String toString() {
            return "[Polygone trigger zone: corners=" + mCorners + "]";
        }

        // Checks whether the ray from (x, y) towards smaller x crosses the edge (ax, ay)-(cx, cy)
        private boolean intersectLine(final double x, final double y, double ax, double ay, double cx, double cy) {
            // An edge counts only when the fix lies strictly below the edge's larger x and its y
            // falls in the half-open range from the lower endpoint's y up to the higher one's.
            // This way a corner shared by two edges is counted once.
            double xMin;
            if (ax < cx) {
                if (x >= cx) return false;
                xMin = ax;
            } else {
                if (x >= ax) return false;
                xMin = cx;
            }

            double dx;
            double dy;
            if (ay < cy) {
                if (y < ay || y >= cy) return false;
                // A fix at smaller x than both endpoints must cross. Otherwise the edge's x at
                // height y decides.
                if (x < xMin) return true;
                dx = x - ax;
                dy = y - ay;
            } else {
                if (y < cy || y >= ay) return false;
                if (x < xMin) return true;
                dx = x - cx;
                dy = y - cy;
            }
            // Compares the fix with the edge's x at height y, which is ax + (y - ay) * (cx - ax) /
            // (cy - ay), taken relative to the lower endpoint; the slope is the same from either
            // endpoint. cy - ay cannot be zero here, because equal y values already returned false
            // above.
            return dx < dy / (cy - ay) * (cx - ax);
        }

        private class RectD {
            public double mLeft, mRight;
            public double mTop, mBottom;

            /**
             * Starts inverted, with left above right and bottom above top, so contains returns
             * false until initBounds widens the box with the corners.
             */
            public RectD() {
                // init inverse rect for easy detection
                mLeft = 181.0;
                mRight = -181.0;
                mTop = -91.0;
                mBottom = 91.0;
            }

            public boolean contains(double x, double y) {
                // Bounds are inclusive. Here x is latitude and y is longitude, so mTop holds the
                // largest longitude.
                return (x >= mLeft && x <= mRight && y <= mTop && y >= mBottom);
            }

            @Override
            public String toString() {
                return "bounds [left=" + mLeft + ", top=" + mTop + " right=" + mRight + " bottom=" + mBottom;
            }
        }
    }

}
