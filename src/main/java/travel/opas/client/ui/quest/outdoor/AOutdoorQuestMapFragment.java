/*
 * Base map fragment for outdoor quests that turns the trigger zones of quest objects into shapes
 * on the map. onActivityCreated builds the zone colours before the superclass runs.
 * initTriggerZones walks the objects and calls getMapZone, which parses each circle or polygon
 * zone and adds it to the map. The results are gathered in mZones, grouped when one object has
 * several zones. When a scale bar widget exists, a listener refreshes the bar on every camera move
 * and scroll.
 */
package travel.opas.client.ui.quest.outdoor;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.ITriggerZone;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.AMapTriggerZone;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.IMapTriggerZone;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.MapTriggerZoneGroup;
import travel.opas.client.util.Log;

public abstract class AOutdoorQuestMapFragment extends BaseMapDataRootFragment {
    private static final String LOG_TAG = AOutdoorQuestMapFragment.class.getSimpleName();

    /**
     * Map zones added so far, one entry per object: either its single zone or a
     * MapTriggerZoneGroup holding all of its zones.
     */
    private LinkedList<IMapTriggerZone> mZones = new LinkedList<>();
    private AMapTriggerZone.MapTriggerZoneColorData mMapTriggerZoneColorData;
    /**
     * Created in onPrepareMap only when a scale bar widget exists.
     */
    private ScaleBarVisibility mScaleBarVisibility;

    protected IOutdoorQuestActivity mQuestActivity;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof IOutdoorQuestActivity)) {
            throw new IllegalArgumentException("Activity must implement IOutdoorQuestActivity interface");
        }
        mQuestActivity = (IOutdoorQuestActivity) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.v(LOG_TAG, "called onActivityCreated()");
        final Resources resources = getResources();
        // The colour data is built before calling the superclass, so it is already set for any
        // zone drawn during or after that call.
        mMapTriggerZoneColorData = new AMapTriggerZone.MapTriggerZoneColorData(resources.getColor(R.color.map_trigger_zone_blue_fill_color),
                resources.getColor(R.color.map_trigger_zone_blue_stroke_color),
                resources.getColor(R.color.map_trigger_zone_next_fill_color),
                resources.getColor(R.color.map_trigger_zone_next_stroke_color));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mQuestActivity = null;
    }

    @Override
    protected void onPrepareMap(final AMap map) {
        super.onPrepareMap(map);
        if (null != mScaleBarWidget) {
            // One listener instance serves both callbacks, so the scale bar is refreshed whether
            // the camera moves or the map is scrolled.
            map.registerMapCameraListener(mScaleBarVisibility = new ScaleBarVisibility());
            map.registerMapScrollListener(mScaleBarVisibility);
        }
    }

    /**
     * Converts one trigger zone into a map shape for the given object id. It throws
     * IllegalArgumentException when a polygon has no corner string, when a coordinate is not a
     * number, or when fewer than three points remain.
     */
    private IMapTriggerZone getMapZone(final String id, final ITriggerZone tz, final boolean isNextTriggerZone) {
        final IMapTriggerZone mapTriggerZone;
        if (tz.isCircle()) {
            final float cLng = tz.getCircleLongitude();
            final float cLat = tz.getCircleLatitude();
            final float cRadius = tz.getCircleRadius();
            mapTriggerZone = getMap().addCircleZone(id, LocationUtils.createLocation(cLat, cLng), cRadius, mMapTriggerZoneColorData, isNextTriggerZone);
        } else {
            // Any zone that is not a circle is handled as a polygon.
            final String corners = tz.getPolygonCorners();
            if (corners == null) {
                Log.e(LOG_TAG, "trigger zone of type polygon doesn't contain corners");
                throw new IllegalArgumentException("trigger zone of type polygon doesn't contain corners");
            }
            // Corners form a ';'-separated list of 'latitude,longitude' pairs; for example
            // "50.1,14.4;50.2,14.4;50.2,14.5" yields three locations. StringUtils.split drops
            // empty tokens, so a trailing ';' adds nothing.
            final String[] locationsRaw = StringUtils.split(corners, ";");
            final LinkedList<Location> locations = new LinkedList<>();
            for (final String element : locationsRaw) {
                final String[] pairRaw = StringUtils.split(element, ",");
                // A token without exactly two parts, such as "50.1" or "1,2,3", is skipped
                // silently and does not fail the zone.
                if (pairRaw.length == 2) {
                    try {
                        final float latitude = Float.parseFloat(pairRaw[0]);
                        final float longitude = Float.parseFloat(pairRaw[1]);
                        locations.add(LocationUtils.createLocation(latitude, longitude));
                    } catch (final NumberFormatException nfe) {
                        Log.e(LOG_TAG, "Error parsing route values (ex=" + nfe.toString() + ")");
                        throw new IllegalArgumentException("Error parsing route values (ex=" + nfe.toString() + ")");
                    }
                }

            }
            // A polygon needs at least three points; with two or fewer, the zone is rejected.
            if (locations.size() > 2) {
                mapTriggerZone = getMap().addPolygoneZone(id, locations, mMapTriggerZoneColorData, isNextTriggerZone);
            } else {
                Log.e(LOG_TAG, "Number of points less than 3");
                throw new IllegalArgumentException("Number of points less than 3");
            }
        }
        // The next flag is set on the returned shape as well as passed to the add call.
        mapTriggerZone.setNext(isNextTriggerZone);
        return mapTriggerZone;
    }

    /**
     * Adds map zones for each object that is a TA or a story navigation item. Other objects, a
     * null list and an empty list add nothing. nextZone is passed to every zone this call creates.
     */
    protected void initTriggerZones(final List<IMTGObject> objects, final boolean nextZone) {
        if (null != objects && !objects.isEmpty()) {

            for (final IMTGObject tObject : objects) {
                if (tObject.isTA() || tObject.isStoryNavigation()) {
                    final List<ITriggerZone> zones = tObject.getTriggerZones();
                    if (zones != null && !zones.isEmpty()) {
                        final LinkedList<IMapTriggerZone> mapTriggerZones = new LinkedList<>();
                        for (final ITriggerZone triggerZone : zones) {
                            // A bad zone is logged and skipped, so the object's other zones and
                            // the remaining objects are still drawn.
                            try {
                                mapTriggerZones.add(getMapZone(tObject.getUuid(), triggerZone, nextZone));
                            } catch (final IllegalArgumentException iae) {
                                Log.e(LOG_TAG, "Exception occured " + iae);
                            }
                        }

                        if (!mapTriggerZones.isEmpty()) {
                            // Two or more zones of one object are wrapped in a group; a single
                            // zone is stored directly.
                            if (mapTriggerZones.size() > 1) {
                                mZones.add(new MapTriggerZoneGroup(mapTriggerZones));
                            } else {
                                mZones.add(mapTriggerZones.getFirst());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the inherited scale bar on each camera change and each scroll.
     */
    private class ScaleBarVisibility implements IMapCameraListener, AMap.IMapScrollListener {
        @Override
        public void onNewCameraPosition(MapCameraPosition pos) {
            updateScaleBar();
        }

        @Override
        public void onMapScroll() {
            updateScaleBar();
        }
    }
}
