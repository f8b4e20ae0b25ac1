/*
 * Shows an offline OpenStreetMap whose tiles come from an MBTiles archive read through a content
 * URI, and implements the app's map operations (markers, polylines, trigger zones, camera moves,
 * user location) on an osmdroid MapView. onCreateView builds the tile provider, map view, location
 * provider and overlays, then waits for two things: the archive's metadata (bounds and maximum
 * zoom, loaded in the background or restored from saved state) and a first layout that gives the
 * view a size. Whichever of the two arrives last calls onMapViewInitialized. That method limits
 * scrolling to the metadata bounds, derives the minimum zoom, and replays a restored or postponed
 * camera move. Lifecycle callbacks pause and resume location updates, and onDestroy releases the
 * archive, tile cache and bitmap pool.
 */
package travel.opas.client.ui.base.map.osm;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.tellevik.core2.v1_2.IMap;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.ui.view.MarginViewWrapper;
import org.tellevik.framework.utils.LocationUtils;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import travel.opas.client.R;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.AMapTriggerZone;
import travel.opas.client.ui.base.map.IMapTriggerZone;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class OSMOpasMap extends AMap {
    private static final String LOG_TAG = OSMOpasMap.class.getSimpleName();

    /**
     * Content URI of the MBTiles archive, parsed once and used both for reading tiles and by the
     * metadata loader.
     */
    private final Uri mMapUri;
    /**
     * Padding in pixels from the map_bounds_padding dimension; adjustBoundingBoxToPadding turns it
     * into a scale factor for fitted boxes, and zero turns the enlargement off.
     */
    private final int mMapBoundsPadding;

    /**
     * Raw bounds string from the archive metadata or from saved state; null until known, and
     * whether it is non-null decides if the first relayout can finish initialization.
     */
    private String mMetaDataBounds;
    /**
     * Camera position restored from saved state; onMapViewInitialized consumes it and then clears
     * it.
     */
    private MapCameraPosition mLastMapCameraPosition;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    /**
     * Wrappers around the location and object-location buttons so setTopBottomPadding can add to
     * their original top margins; each stays null when its button is not used.
     */
    private MarginViewWrapper mMyLocationButton;
    private MarginViewWrapper mWhereObjectIsButton;
    /**
     * Feeds fixes to the my-location overlay and forwards each fix to the base class's
     * current-location listeners; created in onCreateView and destroyed in onDestroy.
     */
    private OSMLocationProvider mOsmLocationProvider;

    private OSMMapView mMapView;
    private OsmItemizedOverlay mItemsOverlay;
    private MyLocationNewOverlay mMyLocationOverlay;
    /**
     * Polyline overlays keyed by the caller's id, so addPolyline can replace an existing line that
     * has the same id.
     */
    private SparseArray<PathOverlay> mPolylines = new SparseArray<>();
    /**
     * Open archive behind the tile provider; it is closed before a new one is created and again in
     * onDestroy.
     */
    private ContentProviderArchive mMBTilesFileArchive;
    private LocalMetaDataLoader mMetaDataLoader;

    /**
     * Box parsed from mMetaDataBounds. When parsing fails it is null, so the scroll limit set from
     * it is null, adjustMinZoomLevel leaves the minimum zoom alone, and every location fix counts
     * as inside the map.
     */
    private BoundingBoxE6 mMetaDataBoundingBox;
    /**
     * Maximum zoom from the metadata, 16 when the archive has no max_zoom_level entry; it survives
     * restarts through saved state.
     */
    private int mMetaDataMaxZoomLevel = 16;
    /**
     * Latest camera move requested before the view had a size; a newer request overwrites an older
     * one, so onMapViewInitialized replays only the last.
     */
    private Runnable mPostponedMoveRunnable = null;

    public OSMOpasMap(final Context context, final String mapUri, final boolean useInternalLocationControl, final OnMapReadyListener listener, final boolean useMockLocation, final boolean isObjectLocButtonUsed) {
        super(context, isObjectLocButtonUsed, listener, useInternalLocationControl, useMockLocation);
        // Only the URI and padding are prepared here; the map view itself is built later in
        // onCreateView.
        mMapUri = Uri.parse(mapUri);
        mMapBoundsPadding = mContext.getResources().getDimensionPixelSize(R.dimen.map_bounds_padding);
    }

    /**
     * Inflates the offline layout and wraps the MBTiles archive in a provider chain of file
     * source, archive provider and provider array. When saved state is present it supplies the
     * last camera position, the metadata bounds and the max zoom, so the metadata loader is
     * skipped.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
        final View view = (ViewGroup) inflater.inflate(R.layout.map_offline, root, false);

        final ResourceProxy resourceProxy = new DefaultResourceProxyImpl(mContext);
        // The tile source accepts zoom levels 0 to 21 with 256-pixel PNG tiles; the usable range
        // is narrowed later by the metadata max zoom and by adjustMinZoomLevel.
        final XYTileSource fileSource = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 0, 21, 256, ".png", null);
        final SimpleRegisterReceiver simple = new SimpleRegisterReceiver(mContext);
        // A recreated view would otherwise leave the previous archive open once the field is
        // overwritten below.
        if (mMBTilesFileArchive != null) {
            mMBTilesFileArchive.close();
            mMBTilesFileArchive = null;
        }
        // The new archive is stored in the field as well as in the array, so onDestroy can close
        // it.
        final IArchiveFile[] archiveFiles = {mMBTilesFileArchive = new ContentProviderArchive(mContext, mMapUri)};
        final MapTileModuleProviderBase moduleProvider = new MapTileFileArchiveProvider(simple, fileSource, archiveFiles);
        final MapTileProviderBase tileProvider = new MapTileProviderArray(fileSource, null, new MapTileModuleProviderBase[]{moduleProvider});

        mMapView = new OSMMapView(mContext, 256/*tilesize*/, resourceProxy, tileProvider);
        disableHardwareAcceleration(mMapView);

        // zoom buttons
        mZoomInButton = (ImageButton) view.findViewById(R.id.zoom_in);
        mZoomOutButton = (ImageButton) view.findViewById(R.id.zoom_out);
        // The zoom buttons get a listener only when internal location control is on; otherwise
        // they are hidden.
        if (mUseInternalLocationControl) {
            mZoomInButton.setOnClickListener(mOnButtonClickListener);
            mZoomOutButton.setOnClickListener(mOnButtonClickListener);
        } else {
            mZoomInButton.setVisibility(View.GONE);
            mZoomOutButton.setVisibility(View.GONE);
        }

        // The object-location button is wrapped only if the layout contains it.
        if (isObjectLocationButtonUsed()) {
            final View whereObjectIsButton = view.findViewById(R.id.button_object_location);
            if (whereObjectIsButton != null) {
                mWhereObjectIsButton = new MarginViewWrapper(whereObjectIsButton);
            }
        }

        mLastMapCameraPosition = savedInstanceState != null ? savedInstanceState.<MapCameraPosition>getParcelable("travel.opas.client.ui.map.osm.OSMOpasMap.LAST_CAMERA_POSITION") : null;
        mMetaDataBounds = savedInstanceState != null ? savedInstanceState.getString("travel.opas.client.ui.map.osm.OSMOpasMap.BOUNDS") : null;
        // 16 is the fallback whenever there is no saved state or no saved value.
        mMetaDataMaxZoomLevel = savedInstanceState != null ? savedInstanceState.getInt("travel.opas.client.ui.map.osm.OSMOpasMap.MAX_ZOOM_LEVEL", 16) : 16;

        // The mock provider is used only when the map was created for mock locations and the mock
        // preference is on; both branches forward each fix to the base class listeners in the same
        // way.
        if (isMockLocationUsed() && PreferencesHelper.getInstance(mContext).isMockLocationsEnabled()) {
            mOsmLocationProvider = new OSMLocationProvider(new LocationProvider(mContext, true)) {
                @Override
                protected void onLocationChanged(final Location location) {
                    notifyCurrentLocationChangeListener(location);
                }
            };
        } else {
            mOsmLocationProvider = new OSMLocationProvider(LocationProviderFactory.getLocationProvider(mContext, false)) {
                @Override
                protected void onLocationChanged(final Location location) {
                    notifyCurrentLocationChangeListener(location);
                }
            };
        }
        mItemsOverlay = new OsmItemizedOverlay(mContext);


        // The overlay draws the user's position from the same provider, and its follow mode is
        // what enableFollowLocation and disableFollowLocation toggle.
        mMyLocationOverlay = new MyLocationNewOverlay(mContext, mOsmLocationProvider, mMapView);
        // my location button
        if (mUseInternalLocationControl) {
            final ImageButton myLocationButton = (ImageButton) view.findViewById(R.id.my_location_button);
            myLocationButton.setVisibility(View.VISIBLE);

            setMyLocationButton(myLocationButton);

            // Following is restored only if it was on when state was saved, using the key written
            // by onSaveInstanceState.
            if (savedInstanceState != null && savedInstanceState.getBoolean("travel.opas.client.ui.base.map.LOCATION_FOLLOWING_EXTRA")) {
                enableFollowLocation();
            }

            mMyLocationButton = new MarginViewWrapper(myLocationButton);
        }

        mMapView.setMultiTouchControls(true);
        mMapView.setTilesScaledToDpi(true);

        mMapView.setMapListener(mOSMMapListener);

        // The starting zoom of 16 holds until a restored or requested camera move replaces it.
        mMapView.getController().setZoom(16);
        // Overlays are drawn in list order, so the events overlay comes first, markers above it
        // and the user location on top; addPolyline and the zone methods later insert at indexes 0
        // and 1.
        mMapView.getOverlays().add(new OSMMapEventsOverlay(mContext, mMapEventsReceiver));
        mMapView.getOverlays().add(mItemsOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);

        final ViewGroup map = (ViewGroup) view.findViewById(R.id.map);
        map.addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // the map view is initialized only once both the metadata of the
        // offline map and the size of the map view are known
        mMapView.setOnViewRelayoutListener(mOnRelayoutListener);
        // Without saved bounds the metadata is read in the background; with them the box and max
        // zoom are set at once, and the relayout listener then finishes initialization.
        if (mMetaDataBounds == null) {
            mMetaDataLoader = new LocalMetaDataLoader(mContext, mMapUri);
            mMetaDataLoader.execute();
        } else {
            mMetaDataBoundingBox = getMetadataBoundingBox(mMetaDataBounds);
            mMapView.setMaxZoomLevel(mMetaDataMaxZoomLevel);
        }

        return view;
    }

    private void disableHardwareAcceleration(View view) {
        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * True as soon as onCreateView has built the map view, even before the metadata and layout are
     * known; isMapReady uses the same test.
     */
    @Override
    public boolean isMapInitialized() {
        return mMapView != null;
    }

    @Override
    public void onLowMemory() {
        // do nothing
    }

    @Override
    public void onPause() {
        // Disable "my location"
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
    }

    /**
     * Re-enables the location updates paused in onPause, using the same provider.
     */
    @Override
    public void onResume() {
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation(mOsmLocationProvider);
        }
    }

    /**
     * Releases resources in order: it stops a pending metadata load, closes the archive, clears
     * and detaches the tile provider, empties the shared bitmap pool and destroys the location
     * provider.
     */
    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a load that is already running, but marks the task as
        // cancelled.
        if (mMetaDataLoader != null && mMetaDataLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mMetaDataLoader.cancel(false);
        }
        if (mMBTilesFileArchive != null) {
            mMBTilesFileArchive.close();
            mMBTilesFileArchive = null;
        }
        if (mMapView != null) {
            final MapTileProviderBase mapProvider = mMapView.getTileProvider();
            if (mapProvider != null) {
                mapProvider.clearTileCache();
                mapProvider.detach();
            }

            // drain all Bitmaps from the pool
            while (BitmapPool.getInstance().obtainBitmapFromPool() != null) {
                //noinspection UnnecessaryContinue
                continue;
            }
        }

        if (mOsmLocationProvider != null) {
            mOsmLocationProvider.destroy();
            mOsmLocationProvider = null;
        }
    }

    /**
     * Readiness is reported here, not when the metadata or layout arrive, so listeners may call
     * camera methods before the view has a size; those calls are postponed.
     */
    @Override
    public void onActivityCreated() {
        notifyMapIsReady();
    }

    /**
     * Converts view pixel coordinates to latitude and longitude through the current projection.
     */
    @Override
    public LatLng fromScreenLocation(final Point point) {
        final IGeoPoint geo = mMapView.getProjection().fromPixels(point.x, point.y);
        return new LatLng(geo.getLatitude(), geo.getLongitude());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // save last map position, so that we can
        // restore it after onCreate() is called
        // again.
        final IGeoPoint mapCenter = mMapView.getMapCenter();
        // The camera and metadata entries are written only when the map has a center; the follow
        // flag below is always written.
        if (mapCenter != null) {
            final BoundingBoxE6 bbox = mMapView.getBoundingBox();
            // E6 values are integer microdegrees, so dividing by 1e6 gives degrees: 48858400
            // becomes 48.8584.
            final MapCameraPosition cameraPosition = new MapCameraPosition(
                mMapView.getZoomLevel(),
                LocationUtils.createLocation(mapCenter.getLatitudeE6() / 1e6, mapCenter.getLongitudeE6() / 1e6),
                LocationUtils.createLocation(bbox.getLatNorthE6() / 1e6, bbox.getLonEastE6() / 1e6),
                LocationUtils.createLocation(bbox.getLatSouthE6() / 1e6, bbox.getLonWestE6() / 1e6));
            outState.putParcelable("travel.opas.client.ui.map.osm.OSMOpasMap.LAST_CAMERA_POSITION", cameraPosition);
            outState.putString("travel.opas.client.ui.map.osm.OSMOpasMap.BOUNDS", mMetaDataBounds);
            outState.putInt("travel.opas.client.ui.map.osm.OSMOpasMap.MAX_ZOOM_LEVEL", mMetaDataMaxZoomLevel);
        }
        outState.putBoolean("travel.opas.client.ui.base.map.LOCATION_FOLLOWING_EXTRA", isFollowingLocation());
    }

    /**
     * Builds an osmdroid marker from the pin options and inserts it at the given index of the item
     * overlay, so later markers move up by one. The pair of position and options is attached as
     * the marker's related object.
     */
    @Override
    public boolean addMarker(int position, PinOptions pinOptions) {
        final Marker marker = new Marker(mMapView);
        marker.setPosition(new GeoPoint(pinOptions.getLatitude(), pinOptions.getLongitude()));
        marker.setTitle(pinOptions.getTitle());
        marker.setIcon(new BitmapDrawable(mContext.getResources(), pinOptions.getPinBitmap()));
        marker.setRelatedObject(new Pair<Integer, PinOptions>(position, pinOptions));
        marker.setAnchor(pinOptions.getAnchorU(), pinOptions.getAnchorV());
        marker.setEnabled(pinOptions.isEnabled());
        // Insertion goes through OsmItemizedOverlay.add, which also installs the click listener
        // that reports the marker's index.
        mItemsOverlay.add(marker, position);

        if (mMapView != null) {
            mMapView.invalidate();
        }
        return true;
    }

    /**
     * Removes the marker at the index, so later markers move down by one;
     * OsmItemizedOverlay.remove logs an out-of-range index and ignores it.
     */
    @Override
    public boolean removeMarker(int position) {
        mItemsOverlay.remove(position);
        if (mMapView != null) {
            mMapView.invalidate();
        }
        return true;
    }

    @Override
    public void removeAllMarkers() {
        mItemsOverlay.clear();
        if (mMapView != null) {
            mMapView.invalidate();
        }
    }

    @Override
    public void moveCameraToBounds(final double latitude, final double longitude, final int zoom, final boolean animated, final int duration, final OnCameraAnimationListener callback) {
        // A non-null callback is rejected and duration is ignored. The point (latitude, longitude) becomes
        // the map center, not a corner of a box.
        if (callback != null) {
            throw new UnsupportedOperationException("Offline map animation listener not supported");
        }
        // A width or height of zero means the view has not been laid out yet. The request is
        // captured with all its arguments, and onMapViewInitialized replays it.
        if (mMapView.getWidth() <= 0 || mMapView.getHeight() <= 0) {
            mPostponedMoveRunnable = new Runnable() {
                @Override
                public void run() {
                    moveCameraToBounds(latitude, longitude, zoom, animated, duration, callback);
                }
            };
        } else {
            // Zoom is set before centering; when animated is true only the move to the center is
            // animated, while the zoom change is immediate.
            mMapView.getController().setZoom(zoom);
            if (animated) {
                mMapView.getController().animateTo(new GeoPoint(latitude, longitude));
            } else {
                mMapView.getController().setCenter(new GeoPoint(latitude, longitude));
            }
        }
    }

    /**
     * Fits the camera to the padded box around all points. If a marker exists at selectedPosition,
     * the map is then recentered on it and keeps the fitted zoom; a negative selectedPosition
     * skips that step.
     */
    @Override
    public void moveCameraToBounds(final List<Location> points, final boolean animated, final int selectedPosition) {
        if (mMapView.getWidth() <= 0 || mMapView.getHeight() <= 0) {
            mPostponedMoveRunnable = new Runnable() {
                @Override
                public void run() {
                    moveCameraToBounds(points, animated, selectedPosition);
                }
            };
        } else {
            final ArrayList<GeoPoint> geos = new ArrayList<>(points.size());
            for (final Location location : points) {
                geos.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }
            final BoundingBoxE6 bbox = adjustBoundingBoxToPadding(BoundingBoxE6.fromGeoPoints(geos));
            if (animated) {
                mMapView.getController().animateTo(bbox.getCenter());
            } else {
                mMapView.getController().setCenter(bbox.getCenter());
            }
            // Centering happens before the zoom-to-box call, so the fitted zoom is applied around
            // the box center.
            mMapView.zoomToBoundingBox(bbox);

            if (selectedPosition >= 0 && mItemsOverlay.get(selectedPosition) != null) {
                mMapView.getController().setCenter(((Marker) mItemsOverlay.get(selectedPosition)).getPosition());
            }
        }
    }

    /**
     * topPadding is added to the original top margin of each of the two buttons, but only while
     * that button is visible.
     */
    @Override
    public void setTopBottomPadding(final int topPadding, final int bottomPadding) {
        if (mWhereObjectIsButton != null && mWhereObjectIsButton.getOriginalView().getVisibility() == View.VISIBLE) {
            mWhereObjectIsButton.addTopMarginToOriginal(topPadding);
        }
        if (mMyLocationButton != null && mMyLocationButton.getOriginalView().getVisibility() == View.VISIBLE) {
            mMyLocationButton.addTopMarginToOriginal(topPadding);
        }
    }

    @Override
    public void moveCameraToSelectedPin(final int position) {
        if (mItemsOverlay.get(position) != null) {
            final GeoPoint selectedLocation = ((Marker) mItemsOverlay.get(position)).getPosition();
            // A marker at exactly 0,0 in microdegrees is treated as having no location, and the
            // camera stays where it is.
            if (selectedLocation.getLatitudeE6() == 0 && selectedLocation.getLongitudeE6() == 0) {
                return;
            }
            // Following is switched off first; otherwise the location overlay would pull the
            // camera back to the user on its next fix.
            disableFollowLocation();
            mMapView.getController().animateTo(((Marker) mItemsOverlay.get(position)).getPosition());
        }
    }

    /**
     * Moves to the overlay's last fix and turns on following in the overlay. With no fix yet, or a
     * fix outside the offline map's bounds, a toast is shown instead. A negative zoomLevel keeps
     * the current zoom, and the move itself is postponed if the view has no size yet.
     */
    @Override
    public void moveCameraToCurrentLocation(final boolean animated, final int zoomLevel) {
        final Location lastFix = mMyLocationOverlay.getLastFix();
        if (lastFix == null || !isInBoundingBox(lastFix)) {
            Toast.makeText(mContext, R.string.toast_out_of_offline_map, Toast.LENGTH_SHORT).show();
        } else {
            moveCameraToBounds((float) lastFix.getLatitude(), (float) lastFix.getLongitude(), zoomLevel < 0 ? mMapView.getZoomLevel() : zoomLevel, animated, -1, null);
            mMyLocationOverlay.enableFollowLocation();
        }
    }

    /**
     * Keeps the base class flag, which onSaveInstanceState saves, in step with the overlay's
     * follow mode; disableFollowLocation mirrors this.
     */
    @Override
    public void enableFollowLocation() {
        super.enableFollowLocation();
        mMyLocationOverlay.enableFollowLocation();
    }

    @Override
    public void disableFollowLocation() {
        super.disableFollowLocation();
        mMyLocationOverlay.disableFollowLocation();
    }

    /**
     * Reports the zoom, the center, and the north-east and south-west corners of the visible box
     * in degrees; returns null before the map view exists.
     */
    @Override
    public MapCameraPosition getCameraPosition() {
        if (mMapView != null) {
            final IGeoPoint mapCenter = mMapView.getMapCenter();
            final BoundingBoxE6 bbox = mMapView.getBoundingBox();
            return new MapCameraPosition(mMapView.getZoomLevel(),
                LocationUtils.createLocation(mapCenter.getLatitudeE6() / 1e6, mapCenter.getLongitudeE6() / 1e6),
                LocationUtils.createLocation(bbox.getLatNorthE6() / 1e6, bbox.getLonEastE6() / 1e6),
                LocationUtils.createLocation(bbox.getLatSouthE6() / 1e6, bbox.getLonWestE6() / 1e6));
        }
        return null;
    }

    @Override
    public boolean isMapReady() {
        return mMapView != null;
    }

    /**
     * A line whose id is already in use replaces the old one. Each line is inserted at overlay
     * index 0, so it is drawn before, and therefore under, every overlay already on the map.
     */
    @Override
    public void addPolyline(final List<Location> points, final int color, final int size, final int id) {
        if (mPolylines.get(id) != null) {
            removePolyline(id);
        }

        final PathOverlay path = new PathOverlay(color, mContext);
        // The stroke width is the size argument, in pixels.
        path.getPaint().setStrokeWidth(size);
        path.getPaint().setAntiAlias(true);
        for (Location location : points) {
            path.addPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        mMapView.getOverlays().add(0, path);
        mPolylines.append(id, path);
    }

    /**
     * Takes the line's overlay off the map; an unknown id does nothing.
     */
    @Override
    public void removePolyline(final int id) {
        final PathOverlay overlay = mPolylines.get(id);
        if (overlay != null) {
            mMapView.getOverlays().remove(overlay);
        }
    }

    /**
     * Zone overlays are inserted at index 1, so they are drawn above the bottom overlay and below
     * the markers and the location dot. The returned zone lets the caller change its color and
     * enabled state later.
     */
    @Override
    public IMapTriggerZone addCircleZone(final String tag, final Location center, final float radius, final AMapTriggerZone.MapTriggerZoneColorData colorData, final boolean enabled) {
        final CircleZone zone = new CircleZone(mContext, tag, enabled, center, radius, colorData);
        mMapView.getOverlays().add(1, zone.getOverlay());
        return zone;
    }

    @Override
    public IMapTriggerZone addPolygoneZone(final String tag, final List<Location> corners, final AMapTriggerZone.MapTriggerZoneColorData colorData, final boolean enabled) {
        final PolygonZone zone = new PolygonZone(mContext, tag, enabled, corners, colorData);
        mMapView.getOverlays().add(1, zone.getOverlay());
        return zone;
    }

    @Override
    public boolean removeZone(final IMapTriggerZone zone) {
        throw new UnsupportedOperationException("Removing trigger zones from OSM maps is not implemented");
    }

    /**
     * Returns 0 before the map view exists; both sizes also stay 0 until the first layout.
     */
    @Override
    public int getMapViewWidth() {
        return mMapView != null ? mMapView.getWidth() : 0;
    }

    @Override
    public int getMapViewHeight() {
        return mMapView != null ? mMapView.getHeight() : 0;
    }

    /**
     * Parses a bounds string ordered west, south, east, north; the box constructor takes north,
     * east, south, west, hence the reversed indexes. For example, "10.0,50.0,11.0,51.0" gives
     * north 51, east 11, south 50 and west 10. A string without exactly four comma-separated
     * parts, or with a non-numeric part, is logged and yields null.
     */
    private BoundingBoxE6 getMetadataBoundingBox(final String metadata) {
        final String[] MbtData = metadata.split(",");
        if (MbtData != null && MbtData.length == 4) {
            try {
                return new BoundingBoxE6(Float.parseFloat(MbtData[3]),
                    Float.parseFloat(MbtData[2]),
                    Float.parseFloat(MbtData[1]),
                    Float.parseFloat(MbtData[0]));
            } catch (final NumberFormatException e) {
                Log.e(LOG_TAG, "unable to parse metadata bounds");
            }
        } else {
            Log.e(LOG_TAG, "invalid metadata");
        }
        return null;
    }

    // =========================================================================

    @Override
    public float getMiddleDistance() {
        // Returns the LocationUtils.distance value from the west edge to the east edge, measured
        // along the visible box's center latitude; returns 0 before the map view exists.
        if (mMapView != null) {
            final BoundingBoxE6 box = mMapView.getProjection().getBoundingBox();
            return LocationUtils.distance(box.getCenter().getLatitudeE6() / 1e6,
                box.getLonWestE6() / 1e6,
                box.getCenter().getLatitudeE6() / 1e6,
                box.getLonEastE6() / 1e6);
        }
        return 0;
    }

    // =================================================================

    private void onMapViewInitialized() {
        // The scroll limit has to be set first, because adjustMinZoomLevel reads it back and does
        // nothing when it is null.
        mMapView.setScrollableAreaLimit(mMetaDataBoundingBox);
        adjustMinZoomLevel();

        // restore the last map position and run a postponed camera move,
        // both deferred until the map view is initialized
        if (mLastMapCameraPosition != null) {
            final Location center = mLastMapCameraPosition.getCenter();
            if (center != null) {
                // The restored camera is applied without animation. A postponed move below runs
                // after it, so the postponed move wins when both exist.
                moveCameraToBounds(center.getLatitude(), center.getLongitude(), mLastMapCameraPosition.getZoomLevel(), false, -1, null);
            }
            mLastMapCameraPosition = null;
        }

        if (mPostponedMoveRunnable != null) {
            mPostponedMoveRunnable.run();
            mPostponedMoveRunnable = null;
        }

        // The minimum and maximum zoom have just changed, so the enabled state of the zoom buttons
        // is refreshed.
        updateZoomLevelStatus();
    }

    /**
     * Finds the minimum zoom. Starting at the maximum zoom, it steps down one level at a time
     * until the bounded area's pixel height fits the view height or its pixel width fits the view
     * width. For example, on a 1080 by 1920 view an area of 4000 by 3000 pixels at zoom 16 fits
     * neither way. At zoom 15 it is 2000 by 1500 pixels, so its height fits and the minimum
     * becomes 15.
     */
    private void adjustMinZoomLevel() {
        int zoomLevel = mMapView.getMaxZoomLevel();
        final BoundingBoxE6 scrollableAreaLimit = mMapView.getScrollableAreaLimit();
        if (scrollableAreaLimit == null)
            return;

        // Relies on a laid-out view; it is reached only through onMapViewInitialized, which runs
        // after the view has a size.
        final int mapViewHeight = mMapView.getHeight();
        final int mapViewWidth = mMapView.getWidth();
        while (true) {
            // TileSystem returns Web Mercator pixel coordinates at the given zoom, with y growing
            // southward, so south minus north is the area's pixel height and east minus west is
            // its pixel width.
            final Point topLeft = TileSystem.LatLongToPixelXY(scrollableAreaLimit.getLatNorthE6() / 1E6, scrollableAreaLimit.getLonWestE6() / 1E6, zoomLevel, null);
            final Point topRight = TileSystem.LatLongToPixelXY(scrollableAreaLimit.getLatNorthE6() / 1E6, scrollableAreaLimit.getLonEastE6() / 1E6, zoomLevel, null);
            final Point bottomLeft = TileSystem.LatLongToPixelXY(scrollableAreaLimit.getLatSouthE6() / 1E6, scrollableAreaLimit.getLonWestE6() / 1E6, zoomLevel, null);

            final int offsetMapAreaHeight = bottomLeft.y - topLeft.y;
            final int offsetMapAreaWidth = topRight.x - topLeft.x;

            if (offsetMapAreaHeight <= mapViewHeight || offsetMapAreaWidth <= mapViewWidth)
                break; // map area fits the view in at least one dimension

            --zoomLevel;
        }
        mMapView.setMinZoomLevel(zoomLevel);
    }

    /**
     * Enlarges the box so that fitted content keeps a margin. The scale is the padding divided by
     * the smaller view dimension: 48 pixels on a 1080 by 1920 view gives 48/1080, about 0.044, so
     * the box grows by a factor of about 1.044.
     */
    private BoundingBoxE6 adjustBoundingBoxToPadding(final BoundingBoxE6 bbox) {
        if (mMapBoundsPadding == 0) {
            return bbox;
        }
        final float scale = mMapView.getHeight() > mMapView.getWidth()
            ? mMapBoundsPadding / (float) mMapView.getWidth()
            : mMapBoundsPadding / (float) mMapView.getHeight();
        return bbox.increaseByScale(1 + scale);
    }

    // -------------------------------------------------------------------------

    private boolean isInBoundingBox(final Location lastFix) {
        // With no parsed metadata box, every fix counts as inside.
        return mMetaDataBoundingBox == null || mMetaDataBoundingBox.contains(new GeoPoint(lastFix));
    }

    /**
     * Besides being disabled, a button that cannot zoom further is dimmed to alpha 100 out of 255.
     */
    private void updateZoomLevelStatus() {
        mZoomInButton.setEnabled(mMapView.canZoomIn());
        mZoomOutButton.setEnabled(mMapView.canZoomOut());

        mZoomInButton.setAlpha(mMapView.canZoomIn() ? 255 : 100);
        mZoomOutButton.setAlpha(mMapView.canZoomOut() ? 255 : 100);
    }

    /**
     * Shared by both zoom buttons, which it tells apart by view id; it is attached only when
     * internal location control is on.
     */
    private final View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
            case R.id.zoom_in: {
                mMapView.getController().zoomIn();
                break;
            }
            case R.id.zoom_out: {
                mMapView.getController().zoomOut();
                break;
            }
            default: {
                Log.w(LOG_TAG, "onClick() Unknown view id");
                break;
            }
            }
        }
    };

    /**
     * Runs once, because it unregisters itself on the first relayout. If the metadata is already
     * known it finishes initialization now; otherwise LocalMetaDataLoader does so when loading
     * completes. Listeners get the camera position in both cases.
     */
    private OSMMapView.OnViewRelayoutListener mOnRelayoutListener = new OSMMapView.OnViewRelayoutListener() {

        @Override
        public void onRelayoutCalled() {
            mMapView.setOnViewRelayoutListener(null);
            if (mMetaDataBounds != null) {
                onMapViewInitialized();
            }

            notifyOnNewCameraPosition(getCameraPosition());
        }
    };

    /**
     * Zoom changes, whether from the buttons or from gestures, refresh the zoom buttons; returning
     * false leaves the events unconsumed.
     */
    private final MapListener mOSMMapListener = new MapListener() {

        @Override
        public boolean onZoom(final ZoomEvent event) {
            updateZoomLevelStatus();
            return false;
        }

        @Override
        public boolean onScroll(final ScrollEvent event) {
            return false;
        }
    };

    /**
     * Folder overlay that holds markers as an index-addressed list; these indexes are the
     * positions used by addMarker, removeMarker and click reports.
     */
    private class OsmItemizedOverlay extends FolderOverlay implements Marker.OnMarkerClickListener {

        OsmItemizedOverlay(final Context ctx) {
            super(ctx);
        }

        public void add(final Marker marker, final int position) {
            // Inserting at a position moves the markers at and after it up by one.
            mOverlayManager.add(position, marker);
            marker.setOnMarkerClickListener(this);
        }

        public void remove(final int position) {
            Marker removed = null;
            // An out-of-range position is logged, and the list stays unchanged.
            if (position >= 0 && position < mOverlayManager.size()) {
                removed = (Marker) mOverlayManager.remove(position);
            } else {
                Log.e(LOG_TAG, "unable to remove marker, invalid position=%d size=%d ", position, mOverlayManager.size());
            }
            // Clears the listener so a removed marker no longer reports clicks.
            if (removed != null) {
                removed.setOnMarkerClickListener(null);
            }
        }

        public Overlay get(final int position) {
            return mOverlayManager.get(position);
        }

        public void clear() {
            mOverlayManager.clear();
        }

        @Override
        public boolean onMarkerClick(final Marker marker, final MapView mapView) {
            // Reports the marker's current index, which differs from the position it was added at
            // if earlier markers were inserted or removed since then. Returning true marks the
            // click as handled.
            notifyOnMarkerClick(mOverlayManager.indexOf(marker));
            return true;
        }
    }

    /**
     * Long presses are reported as map clicks with true, and plain taps are reported with false by
     * OSMMapEventsOverlay. Both helpers return false, so the events are not consumed.
     */
    private MapEventsReceiver mMapEventsReceiver = new MapEventsReceiver() {

        @Override
        public boolean singleTapConfirmedHelper(final GeoPoint p) {
            return false;
        }

        @Override
        public boolean longPressHelper(final GeoPoint p) {
            notifyOnMapClick(true);
            return false;
        }
    };

    /**
     * Trigger zone drawn as a filled circle of the given radius around the center, starting in the
     * regular fill color.
     */
    private class CircleZone extends AMapTriggerZone {

        private final CircleOverlay mCircleOverlay;

        CircleZone(final Context context, final String tag, final boolean enabled, final Location center, final float radius, final AMapTriggerZone.MapTriggerZoneColorData colorData) {
            super(tag, enabled, colorData);
            mCircleOverlay = new CircleOverlay(context, new GeoPoint(center.getLatitude(), center.getLongitude()), radius);
            mCircleOverlay.getPaint().setColor(mColorData.mRegularFillColor);
            mCircleOverlay.getPaint().setStyle(Paint.Style.FILL);
            mCircleOverlay.setEnabled(enabled);
        }

        @Override
        protected void refresh(final boolean enabled, final boolean isNext) {
            // An isNext state selects the next-state fill color; otherwise the regular one is used.
            final int color = isNext ? mColorData.mNextStateFillColor : mColorData.mRegularFillColor;
            mCircleOverlay.setEnabled(enabled);
            mCircleOverlay.getPaint().setColor(color);
            mMapView.invalidate();
        }

        Overlay getOverlay() {
            return mCircleOverlay;
        }
    }

    /**
     * Trigger zone drawn as a filled path through the corners in the given order, colored the same
     * way as CircleZone.
     */
    private class PolygonZone extends AMapTriggerZone {

        PathOverlay mPolygonOverlay;

        PolygonZone(final Context context, final String tag, final boolean enabled, final List<Location> corners, final AMapTriggerZone.MapTriggerZoneColorData colorData) {
            super(tag, enabled, colorData);
            mPolygonOverlay = new PathOverlay(mColorData.mRegularFillColor, context);
            mPolygonOverlay.getPaint().setStyle(Paint.Style.FILL);

            for (Location location : corners) {
                mPolygonOverlay.addPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }

            mPolygonOverlay.setEnabled(enabled);
        }

        /**
         * Applies the enabled state and either the next-state or the regular fill color, then
         * redraws the map.
         */
        @Override
        protected void refresh(final boolean enabled, final boolean isNext) {
            final int color = isNext ? mColorData.mNextStateFillColor : mColorData.mRegularFillColor;

            mPolygonOverlay.setEnabled(enabled);
            mPolygonOverlay.getPaint().setColor(color);
            mMapView.invalidate();
        }

        Overlay getOverlay() {
            return mPolygonOverlay;
        }
    }

    /**
     * Events overlay that also passes taps, scrolls and double taps on to the base class
     * listeners.
     */
    private class OSMMapEventsOverlay extends MapEventsOverlay {

        OSMMapEventsOverlay(final Context ctx, final MapEventsReceiver receiver) {
            super(ctx, receiver);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
            notifyOnMapClick(false);
            return super.onSingleTapConfirmed(e, mapView);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
            getGestureListener().onScroll();
            // Returning false lets the map keep scrolling after the gesture listener has been
            // told.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e, MapView mapView) {
            getGestureListener().onDoubleTap();
            // The superclass is still called, so the default double-tap handling continues.
            return super.onDoubleTap(e, mapView);
        }
    }

    /**
     * Applies the archive metadata once it has loaded, then finishes initialization if the view
     * already has a size.
     */
    private class LocalMetaDataLoader extends MBTilesMetaDataLoader {

        LocalMetaDataLoader(final Context context, final Uri fileUri) {
            super(context, fileUri);
        }

        @Override
        protected void onMetaDataLoaded(final HashMap<String, String> metaData) {
            // Missing bounds fall back to a fixed four-part string and a missing max_zoom_level to
            // 16; a max_zoom_level that is not an integer makes parseInt throw
            // NumberFormatException.
            mMetaDataBounds = metaData.containsKey("bounds") ? metaData.get("bounds") : "-90.0,-180.0,90.0,180.0";
            final String zoomValue = metaData.get("max_zoom_level");
            mMetaDataMaxZoomLevel = zoomValue != null ? Integer.parseInt(zoomValue) : 16;
            mMetaDataBoundingBox = getMetadataBoundingBox(mMetaDataBounds);

            mMapView.setMaxZoomLevel(mMetaDataMaxZoomLevel);

            // If the view is already laid out, the relayout listener has already run without
            // bounds, so initialization happens here; otherwise that listener does it later.
            if (mMapView.getHeight() > 0 && mMapView.getWidth() > 0) {
                onMapViewInitialized();
            }
        }
    }

    /**
     * Exposes an osmdroid box as the core IMap bounds; E6 microdegrees are divided by 1e6f, so
     * 51500000 becomes 51.5.
     */
    private class BoundsWrapper implements IMap.IBounds {

        private BoundingBoxE6 mWrappedBounds;

        BoundsWrapper(final BoundingBoxE6 wrappedBounds) {
            mWrappedBounds = wrappedBounds;
        }

        @Override
        public float getSouthLatitude() {
            return mWrappedBounds.getLatSouthE6() / 1e6f;
        }

        @Override
        public float getWestLongitude() {
            return mWrappedBounds.getLonWestE6() / 1e6f;
        }

        @Override
        public float getNorthLatitude() {
            return mWrappedBounds.getLatNorthE6() / 1e6f;
        }

        @Override
        public float getEastLongitude() {
            return mWrappedBounds.getLonEastE6() / 1e6f;
        }

        @Override
        public Location getCenter() {
            // The location gets an empty provider name, and only its latitude and longitude are
            // set.
            final Location location = new Location("");
            location.setLatitude(mWrappedBounds.getCenter().getLatitude());
            location.setLongitude(mWrappedBounds.getCenter().getLongitude());
            return location;
        }
    }

    /**
     * Wraps the projection's current box, so the result reflects the view at the moment of the
     * call.
     */
    @Override
    public IMap.IBounds getVisibleBounds() {
        return new BoundsWrapper(mMapView.getProjection().getBoundingBox());
    }
}
