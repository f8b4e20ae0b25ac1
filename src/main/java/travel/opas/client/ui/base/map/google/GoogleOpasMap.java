/*
 * Adapts the Google Maps Android MapView to the app's abstract map. It inflates the layout and
 * requests the GoogleMap asynchronously; once MapReadyCallback stores it, the callback wires the
 * click, camera and location listeners and reports readiness. Marker calls are posted to the
 * view's message queue and tracked both by caller position and by Marker, so a click can be turned
 * back into a position; polylines are tracked by id, and trigger zones are drawn as circles or
 * polygons. Camera moves requested before the view has a size are parked in
 * FragmentCameraChangeListener and replayed on the next camera change. One location provider feeds
 * the map's own location layer, while a second drives camera following between onResume and
 * onPause.
 */
package travel.opas.client.ui.base.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.ui.view.MarginViewWrapper;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.IMapAdapter;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.AMapTriggerZone;
import travel.opas.client.ui.base.map.IMapTriggerZone;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.MapTriggerZoneGroup;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.map.TouchableMapWrapper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class GoogleOpasMap extends AMap {

    private static final String LOG_TAG = "GoogleOpasMap";
    /**
     * Null until onCreateView and again after onDestroy, which is why the marker and size methods
     * check it before use.
     */
    private MapView mMapView;
    /**
     * Assigned only in MapReadyCallback.onMapReady and cleared in onDestroy; null means the map is
     * not usable yet, and both isMapInitialized and isMapReady report exactly this.
     */
    private GoogleMap mGoogleMap;
    /**
     * Non-null from the first setUpMapIfNeeded until onDestroy, which stops a second getMapAsync
     * request; it also holds padding set before the map exists.
     */
    private MapReadyCallback mMapReadyCallback;
    /**
     * Markers keyed by the caller's integer position; entries are added and removed together with
     * mMarkerOptions on the UI thread.
     */
    private SparseArray<Marker> mMarkers = new SparseArray<Marker>();
    private SparseArray<Polyline> mPolylines = new SparseArray<Polyline>();
    /**
     * Reverse lookup from a Marker to its position and options, used by the marker click listener
     * to report the position of a tapped pin.
     */
    private HashMap<Marker, Pair<Integer, PinOptions>> mMarkerOptions = new HashMap<Marker,
            Pair<Integer, PinOptions>>();
    /**
     * One instance serves as the camera listener for the whole life of the map, so a camera update
     * parked in it survives until the next camera change.
     */
    private FragmentCameraChangeListener mFragmentCameraChangeListener = new
            FragmentCameraChangeListener();
    /**
     * Created lazily in onMapReady and wrapped as the map's location source, so the map's location
     * dot follows this provider; destroyed in onDestroy.
     */
    private ILocationProvider mMapLocationProvider;
    private MarginViewWrapper mWhereObjectIsButton;
    private MarginViewWrapper mMyLocationButton;
    /**
     * Registered with mFollowLocationProvider on every onResume; it moves the camera while
     * following is on and forwards each location to registered listeners.
     */
    private final ILocationProvider.ILocationChangeListener mLocationListener = new
            LocationFollower();
    /**
     * Only used when mUseMarkersCache is set, so one BitmapDescriptor is made per pin bitmap;
     * cleared in onDestroy.
     */
    private Map<Bitmap, BitmapDescriptor> mDescriptorsCache = new HashMap<>();
    /**
     * Pixel padding kept between the edge of the view and the fitted bounds in both
     * moveCameraToBounds paths.
     */
    private final int mMapBoundsPadding;
    private boolean mUseMarkersCache;
    /**
     * Created once in the constructor and reused across pause and resume cycles: started in
     * onResume, stopped in onPause, destroyed in onDestroy.
     */
    private final ILocationProvider mFollowLocationProvider;


    /**
     * Only stores settings and builds the follow provider; no view or map exists until
     * onCreateView is called.
     */
    public GoogleOpasMap(Context context, boolean whereObjectButton, OnMapReadyListener
            onMapReadyListener, boolean useInternalLocationControl, boolean useMockLocation,
                         boolean useMarkersCache) {
        super(context, whereObjectButton, onMapReadyListener, useInternalLocationControl,
                useMockLocation);
        mUseMarkersCache = useMarkersCache;
        mMapBoundsPadding = mContext.getResources().getDimensionPixelSize(R.dimen.map_bounds_padding);
        // getLocationProvider reads the mock-location preference and the flag passed to super, so
        // the choice between mock and real provider is fixed at construction.
        mFollowLocationProvider = getLocationProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_online, container, false);

        TouchableMapWrapper wrapper = (TouchableMapWrapper) view.findViewById(R.id.touchable_map_wrapper);
        // Touch gestures reach the base class through this wrapper rather than through GoogleMap
        // listeners.
        wrapper.setGestureListener(getGestureListener());

        mMapView = (MapView) view.findViewById(R.id.map_view);
        // MapView requires its onCreate to be forwarded before getMapAsync is called in
        // setUpMapIfNeeded below.
        mMapView.onCreate(savedInstanceState);

        // The where-object button is wrapped only if the layout contains it, so
        // mWhereObjectIsButton may stay null and setTopBottomPadding checks for that.
        if (isObjectLocationButtonUsed()) {
            View whereObjectIsButton = view.findViewById(R.id.mapWhereObjectIsButton);
            if (whereObjectIsButton != null) {
                mWhereObjectIsButton = new MarginViewWrapper(whereObjectIsButton);
            }
        }

        // The custom my-location button is shown only with internal location control; the map's
        // built-in one is turned off in onMapReady.
        if (mUseInternalLocationControl) {
            ImageButton myLocationBtn = (ImageButton) view.findViewById(R.id.mapMyLocationBtn);
            myLocationBtn.setVisibility(View.VISIBLE);
            setMyLocationButton(myLocationBtn);
            mMyLocationButton = new MarginViewWrapper(myLocationBtn);
            // Restores following after recreation, using the same key that onSaveInstanceState
            // writes.
            if (savedInstanceState != null && savedInstanceState.getBoolean
                    ("travel.opas.client.ui.base.map.LOCATION_FOLLOWING_EXTRA")) {
                enableFollowLocation();
            }
        }

        // Called last so mMapView is already set; the map arrives later through MapReadyCallback.
        setUpMapIfNeeded();

        return view;
    }

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onPause() {

        Log.i(LOG_TAG, "onPause");

        // The map's location layer is switched off while paused so it stops using location;
        // setMyLocationEnabled throws SecurityException if location permission is missing, and
        // this is only logged.
        mMapView.onPause();
        if (mGoogleMap != null) {
            try {
                mGoogleMap.setMyLocationEnabled(false);
            } catch (SecurityException ex) {
                Log.w(LOG_TAG, "onPause:setMyLocationEnabled:SecurityException", ex);
            }
        }
        // Paired with start in onResume, so following updates only arrive while the screen is
        // resumed.
        mFollowLocationProvider.stop();
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume");
        mMapView.onResume();
        if (mGoogleMap != null) {
            try {
                mGoogleMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                Log.w(LOG_TAG, "onResume:setMyLocationEnabled:SecurityException", ex);
            }
        }
        // A new request object is built each time, and updates go to LocationFollower.
        mFollowLocationProvider.start(getLocationProviderRequest(), mLocationListener);
    }

    @Override
    public void onDestroy() {

        if (mGoogleMap != null) {
            // The camera listener is detached before the map reference is dropped, so a late
            // camera event does not reach FragmentCameraChangeListener.
            mGoogleMap.setOnCameraChangeListener(null);
        }

        mMapView.onDestroy();
        mMapView = null;
        mGoogleMap = null;
        mMapReadyCallback = null;
        // Destroyed but not set to null, so no lifecycle call other than onDestroy may follow.
        mFollowLocationProvider.destroy();
        if (mMapLocationProvider != null) {
            mMapLocationProvider.destroy();
            mMapLocationProvider = null;
        }
        // Cached descriptors are only dropped when caching was enabled, since the cache is not
        // filled otherwise.
        if (mUseMarkersCache) {
            mDescriptorsCache.clear();
        }

    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mGoogleMap == null && mMapView != null && mMapReadyCallback == null) {
            // Initializes the Maps SDK so that factory classes such as BitmapDescriptorFactory can
            // be used.
            MapsInitializer.initialize(mContext);

            mMapReadyCallback = new MapReadyCallback();
            mMapView.getMapAsync(mMapReadyCallback);

        }
    }

    @Override
    public boolean isMapInitialized() {
        return mGoogleMap != null;
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the following flag so onCreateView can call enableFollowLocation again after
        // recreation.
        outState.putBoolean("travel.opas.client.ui.base.map.LOCATION_FOLLOWING_EXTRA", isFollowingLocation());
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean addMarker(final int position, final PinOptions options) {

        // The return value only says whether the runnable was queued, not whether a marker was
        // added; it is false when there is no view.
        if (mMapView != null) {
            return mMapView.post(new Runnable() {
                @Override
                public void run() {
                    // If the map is not ready when the runnable runs, the pin is dropped silently
                    // and not retried.
                    if (mGoogleMap != null) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .anchor(options.getAnchorU(), options.getAnchorV())
                                .draggable(false)
                                .title(options.getTitle())
                                .position(new LatLng(options.getLatitude(), options.getLongitude()))
                                .icon(getBitmapDescriptor(options.getPinBitmap()))
                                .snippet(options.getSnippet())
                                .visible(options.isEnabled());
                        Marker marker = mGoogleMap.addMarker(markerOptions);
                        if (marker == null) {
                            Log.w(LOG_TAG, "Unable to add marker to google map");
                        }
                        if (marker != null) {
                            mMarkers.put(position, marker);
                            // Stored in both maps so removeMarker can find the marker by position
                            // and the click listener can find the position by marker.
                            mMarkerOptions.put(marker, new Pair<>(position, options));
                        }
                    }
                }
            });
        }
        return false;
    }


    @Override
    public boolean removeMarker(final int position) {
        if (mMapView != null) {
            // Posted like addMarker, so a removal queued after an add for the same position runs
            // after that add.
            return mMapView.post(new Runnable() {
                @Override
                public void run() {
                    Marker marker = mMarkers.get(position);
                    if (marker != null) {
                        mMarkers.remove(position);
                        mMarkerOptions.remove(marker);
                        marker.remove();
                    }
                }
            });
        }
        return false;
    }

    @Override
    public void removeAllMarkers() {
        if (mMapView != null) {
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    // Each marker is removed from the map and from the reverse map; the position
                    // array is cleared once at the end.
                    for (int i = 0; i < mMarkers.size(); i++) {
                        Marker marker = mMarkers.valueAt(i);
                        if (marker != null) {
                            mMarkerOptions.remove(marker);
                            marker.remove();
                        }
                    }
                    mMarkers.clear();
                }
            });
        }
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        // Needs a ready map; mGoogleMap is not checked here.
        return mGoogleMap.getProjection().fromScreenLocation(point);
    }

    @Override
    public void moveCameraToBounds(final List<Location> locations, boolean animated, int
            markerToCenter) {
        // LatLngBounds.Builder.build throws IllegalStateException if no point was included, so
        // locations must not be empty.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Location location : locations) {
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        LatLngBounds bounds = builder.build();

        // The overload with explicit width and height can be used before layout. Without a
        // measured size, the update is deferred, because the padding-only overload needs a
        // laid-out map.
        if (mMapView.getWidth() > 0 && mMapView.getHeight() > 0) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mMapView.getWidth(),
                    mMapView.getHeight(), mMapBoundsPadding);

            final int centerPosition = markerToCenter;
            if (!animated) {
                mGoogleMap.moveCamera(cameraUpdate);
            } else {
                // After an animated fit, the camera is re-centred on the chosen marker at the zoom
                // the fit produced; markerToCenter below zero skips this.
                mGoogleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        Marker marker = centerPosition >= 0 ? mMarkers.get(centerPosition) : null;
                        if (marker != null && mGoogleMap != null) {
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

            // The non-animated case re-centres right away, since moveCamera has already completed
            // the fit.
            if (!animated && markerToCenter >= 0) {
                Marker marker = mMarkers.get(markerToCenter);
                if (marker != null) {
                    CameraUpdate centerCameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                    mGoogleMap.moveCamera(centerCameraUpdate);
                }
            }
        } else {
            // Parked until the next camera change, where FragmentCameraChangeListener applies it
            // and re-centres on markerToCenter.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                    mMapBoundsPadding);
            mFragmentCameraChangeListener.setCameraUpdate(cameraUpdate, animated, markerToCenter);
        }

    }

    @Override
    public void moveCameraToCurrentLocation(boolean animated, int zoomLevel) {
        // Does nothing unless location services are available and permission is granted.
        if (LocationProvider.isLocationAvailable(mContext) && PermissionsUtils
                .isLocationPermissionGranted(mContext)) {
            // Prefers the follow provider's last fix and falls back to a new LocationProvider's
            // last known location.
            Location currentLocation = mFollowLocationProvider.getLastKnownLocation();

            if (currentLocation == null) {
                currentLocation = new LocationProvider(mContext).getLastKnownLocation();
            }

            if (currentLocation != null) {
                MapCameraPosition mapCameraPosition = getCameraPosition();
                // A zoomLevel of -1 means keep the current zoom; if the map has no camera position
                // yet, the call returns without moving.
                if (zoomLevel == -1) {
                    if (mapCameraPosition == null) {
                        return;
                    }
                    zoomLevel = mapCameraPosition.getZoomLevel();
                }
                // A duration of -1 selects the map's default animation length, and there is no
                // completion listener.
                moveCameraToBounds(currentLocation.getLatitude(), currentLocation.getLongitude(), zoomLevel, animated, -1, null);
            }
        }
    }

    /**
     * Centres on the adapter's selected item location; it needs a ready map because mGoogleMap is
     * not checked.
     */
    @Override
    public void moveCameraToSelectedPin(int position) {
        IMapAdapter mapAdapter = getMapAdapter();
        if (mapAdapter != null) {
            ILocation selectedItemLoc = mapAdapter.getSelectedItemLocation();
            if (selectedItemLoc != null) {
                // Following is turned off first, or the next location update from LocationFollower
                // would pull the camera back to the user.
                disableFollowLocation();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(selectedItemLoc
                        .getLatitude(), selectedItemLoc.getLongitude())));
            }
        }
    }

    @Override
    public MapCameraPosition getCameraPosition() {
        if (mGoogleMap != null) {
            CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
            VisibleRegion vr = mGoogleMap.getProjection().getVisibleRegion();

            // Zoom is rounded to an integer, so 14.6 becomes 15. The visible region's north-east
            // and south-west corners are stored alongside the target.
            return new MapCameraPosition(Math.round(cameraPosition.zoom),
                    LocationUtils.createLocation(cameraPosition.target.latitude, cameraPosition
                            .target.longitude),
                    LocationUtils.createLocation(vr.latLngBounds.northeast.latitude, vr
                            .latLngBounds.northeast.longitude),
                    LocationUtils.createLocation(vr.latLngBounds.southwest.latitude, vr
                            .latLngBounds.southwest.longitude)
            );

        }
        return null;
    }

    @Override
    public boolean isMapReady() {
        return mGoogleMap != null;
    }

    @Override
    public IMap.IBounds getVisibleBounds() {
        if (mGoogleMap != null) {
            // Returns null before the map is ready; the wrapper narrows the coordinates to float.
            return new BoundsWrapper(mGoogleMap.getProjection().getVisibleRegion().latLngBounds);
        }
        return null;

    }


    @Override
    public void addPolyline(List<Location> locations, int color, int width, int id) {
        // Adding with an id already in use replaces the old line instead of keeping two.
        if (mPolylines.get(id) != null) {
            removePolyline(id);
        }
        PolylineOptions polylineOptions = new PolylineOptions().color(color).width(width);
        for (Location location : locations) {
            polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        // Needs a ready map; mGoogleMap is not checked.
        Polyline polyline = mGoogleMap.addPolyline(polylineOptions);
        if (polyline != null) {
            mPolylines.put(id, polyline);
        }
    }


    @Override
    public void removePolyline(int id) {
        Polyline polyline = mPolylines.get(id);
        if (polyline != null) {
            mPolylines.remove(id);
            polyline.remove();
        }
    }

    @Override
    public IMapTriggerZone addCircleZone(String tag, Location center, float radius, AMapTriggerZone.MapTriggerZoneColorData colorData, boolean enabled) {

        // The constructor draws the circle at once, so this needs a ready map.
        return new CircleZone(tag, enabled, center, radius, colorData);

    }

    @Override
    public IMapTriggerZone addPolygoneZone(String tag, List<Location> locations, AMapTriggerZone.MapTriggerZoneColorData colorData, boolean enabled) {
        return new PolygonZone(tag, enabled, locations, colorData);
    }

    @Override
    public boolean removeZone(IMapTriggerZone zone) {
        boolean result;
        // Circle and polygon zones remove their map shape and return true.
        if (zone instanceof CircleZone) {
            CircleZone czone = (CircleZone) zone;
            czone.mCircle.remove();
            result = true;
        } else if (zone instanceof PolygonZone) {
            PolygonZone pzone = (PolygonZone) zone;
            pzone.mPolygon.remove();
            result = true;
        } else if (zone instanceof MapTriggerZoneGroup) {
            result = false;
            MapTriggerZoneGroup gzone = (MapTriggerZoneGroup) zone;
            for (IMapTriggerZone subzone : gzone.getZones()) {
                removeZone(subzone);
            }
        } else {
            Log.w(LOG_TAG, "Could not remove zone, unknown type %s", zone);
            result = false;
        }
        return result;
    }

    @Override
    public void moveCameraToBounds(double latitude, double longitude, int zoomLevel, boolean animate, int duration, final OnCameraAnimationListener onCameraAnimationListener) {
        // Ignored before the map is ready or after destruction; unlike the other paths, nothing is
        // deferred in this case.
        if (mGoogleMap == null || mMapView == null) {
            return;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel);
        // Same layout rule as the list-based overload: without a measured size, the update is
        // parked.
        if (mMapView.getWidth() > 0 && mMapView.getHeight() > 0) {
            if (!animate) {
                mGoogleMap.moveCamera(cameraUpdate);
            } else if (onCameraAnimationListener == null) {
                // A duration above zero sets the animation length; zero or negative uses the map's
                // default.
                if (duration > 0) {
                    mGoogleMap.animateCamera(cameraUpdate, duration, null);
                } else {
                    mGoogleMap.animateCamera(cameraUpdate);
                }
            } else {
                // onCameraAnimationListener != null
                GoogleMap.CancelableCallback cancelableCallback = new GoogleMap.CancelableCallback() {


                    @Override
                    public void onFinish() {
                        onCameraAnimationListener.onAnimationFinish();
                    }

                    @Override
                    public void onCancel() {
                        onCameraAnimationListener.onAnimationCancel();
                    }
                };
                if (duration > 0) {
                    mGoogleMap.animateCamera(cameraUpdate, duration, cancelableCallback);
                } else {
                    mGoogleMap.animateCamera(cameraUpdate, cancelableCallback);
                }

            }
        } else {
            // The deferred path keeps only the update and the animate flag; duration and
            // onCameraAnimationListener are not used when it is replayed.
            mFragmentCameraChangeListener.setCameraUpdate(cameraUpdate, animate, -1);
        }
    }

    @Override
    public int getMapViewWidth() {
        if (mMapView != null) {
            return mMapView.getWidth();
        }

        // Returns 0 once the view is destroyed, as before layout.
        return 0;
    }

    @Override
    public int getMapViewHeight() {
        if (mMapView != null) {
            return mMapView.getHeight();
        }
        return 0;
    }

    @Override
    public float getMiddleDistance() {
        if (mGoogleMap != null) {
            VisibleRegion vr = mGoogleMap.getProjection().getVisibleRegion();
            // Measures along the east-west line through the centre of the visible region, from the
            // west edge to the east edge, which gives the visible width as a distance; it returns
            // 0 before the map is ready.
            return LocationUtils.distance(vr.latLngBounds.getCenter().latitude, vr.latLngBounds
                    .southwest.longitude, vr.latLngBounds.getCenter().latitude, vr.latLngBounds
                    .northeast.longitude);
        }
        return 0;
    }

    @Override
    public void registerCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener listener) {
        super.registerCurrentLocationChangeListener(listener);
        if (mMapLocationProvider != null) {
            // A newly registered listener gets the map provider's last known location at once
            // instead of waiting for the next update.
            notifyCurrentLocationChangeListener(mMapLocationProvider.getLastKnownLocation());
        }
    }


    @Override
    public void setTopBottomPadding(int topPadding, int bottomPadding) {

        // Map padding moves the camera centre and controls; top and bottom are set, while left and
        // right are reset to 0.
        if (mGoogleMap != null) {
            mGoogleMap.setPadding(0, topPadding, 0, bottomPadding);
        } else if (mMapReadyCallback != null) {
            // Before the map is ready, the values are kept and applied once in onMapReady.
            mMapReadyCallback.setMapTopBottomPadding(topPadding, bottomPadding);
        }
        // Only visible buttons are shifted down, by the top padding.
        if (mWhereObjectIsButton != null && mWhereObjectIsButton.getOriginalView().getVisibility() == View.VISIBLE) {
            mWhereObjectIsButton.addTopMarginToOriginal(topPadding);
        }
        if (mMyLocationButton != null && mMyLocationButton.getOriginalView().getVisibility() == View.VISIBLE) {
            mMyLocationButton.addTopMarginToOriginal(topPadding);
        }

    }

    /**
     * Receives the GoogleMap from getMapAsync and performs all setup that needs it, then tells the
     * base class the map is ready.
     */
    private class MapReadyCallback implements OnMapReadyCallback {

        private int mTopPadding;
        private int mBottomPadding;

        /**
         * Only the most recent values are kept; onMapReady applies them and resets both to 0.
         */
        void setMapTopBottomPadding(int topPadding, int bottomPadding) {
            mTopPadding = topPadding;
            mBottomPadding = bottomPadding;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            //the view may be already detached
            if (mMapView == null) {
                return;
            }

            // If a map is already set, its camera listener is detached before the new map replaces
            // it.
            if (mGoogleMap != null) {
                Log.e(LOG_TAG, "onMapReady: Google map is not null");
                mGoogleMap.setOnCameraChangeListener(null);
            }

            mGoogleMap = googleMap;

            if (mUseInternalLocationControl) {
                mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            }

            // From here on, every camera change reaches FragmentCameraChangeListener, which also
            // replays deferred updates.
            googleMap.setOnCameraChangeListener(mFragmentCameraChangeListener);

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // Markers not found in mMarkerOptions keep position -1 and are not reported.
                    int position = -1;
                    Pair<Integer, PinOptions> markerOptions = mMarkerOptions.get(marker);
                    if (markerOptions != null) {
                        position = markerOptions.first;
                    }
                    if (position != -1) {
                        notifyOnMarkerClick(position);
                    }
                    // Returning true consumes the click, so the map does not apply its default
                    // marker click behaviour.
                    return true;
                }
            });

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // false marks a short tap; the long-click listener below passes true.
                    notifyOnMapClick(false);
                }
            });

            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    notifyOnMapClick(true);
                }
            });

            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    Log.w(LOG_TAG, "MAP LOADED CALLBACK");
                }
            });

            // The built-in button is disabled because a custom button is used when internal
            // location control is on.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Reused if already created, so a repeated onMapReady does not create a second
            // provider.
            if (mMapLocationProvider == null) {
                mMapLocationProvider = getLocationProvider();
            }

            Log.i(LOG_TAG, "onMapReady for %s", this);
            // The map's location dot follows mMapLocationProvider rather than the map's own
            // location source.
            googleMap.setLocationSource(new GoogleMapsLocationSource(mMapLocationProvider));
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                Log.w(LOG_TAG, "onMapReady:setMyLocationEnabled:SecurityException", ex);
            }

            // Padding stored before the map existed is applied once, then cleared so it is not
            // applied twice.
            if (mTopPadding != 0 || mBottomPadding != 0) {
                mGoogleMap.setPadding(0, mTopPadding, 0, mBottomPadding);
                mTopPadding = 0;
                mBottomPadding = 0;
            }

            notifyMapIsReady();
        }

    }

    /**
     * Moves the camera to new fixes while following is enabled, at most once a second, and
     * forwards every fix to the location listeners.
     */
    private class LocationFollower implements ILocationProvider.ILocationChangeListener {

        private Location mLastUpdateLocation;
        /**
         * System.nanoTime value of the last camera move; 0 at start, so the first fix passes the
         * time check.
         */
        private long mLastUpdateTime;


        @Override
        public void onLocationChanged(Location location) {
            // nanoTime is monotonic, so changes to the wall clock do not affect the spacing
            // between camera moves.
            long nanoTime = System.nanoTime();
            // check current map, if the following is enabled, animate camera, if not, do nothing
            if (isFollowingLocation() && mGoogleMap != null && shouldMoveCamera(nanoTime, location)) {
                mLastUpdateTime = nanoTime;
                mLastUpdateLocation = location;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
            // Listeners are notified for every fix, whether or not the camera moved.
            notifyCurrentLocationChangeListener(location);
        }

        private boolean shouldMoveCamera(long nanoTime, Location location) {
            // The camera moves if more than 1000000000 ns (one second) have passed and there was
            // no earlier move, or both latitude and longitude differ from the last moved-to fix.
            // For example, a fix 0.5 s after the last move is skipped.
            return (nanoTime - mLastUpdateTime) > 1000000000L && (mLastUpdateLocation
                    == null || mLastUpdateLocation.getLatitude() != location.getLatitude()
                    && mLastUpdateLocation.getLongitude() != location.getLongitude());
        }

        @Override
        public void onLocationError(LocationError error) {
            // A location error is turned into a default location, which passes through the same
            // following and notify steps.
            onLocationChanged(LocationUtils.createDefaultLocation());
        }
    }

    /**
     * Holds a single deferred camera update, replays it on the next camera change, and reports
     * each camera position to the base class.
     */
    private class FragmentCameraChangeListener implements GoogleMap.OnCameraChangeListener {
        private CameraUpdate mCameraUpdate;
        private boolean mAnimated;
        /**
         * Position of the marker to centre on after the deferred update is replayed; below zero
         * means none.
         */
        private int mSelectedPosition;

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (mGoogleMap == null) {
                Log.e(LOG_TAG, "onCameraChange: Google map is null");
                return;
            }
            // The pending update is cleared after one use, so later camera changes do not apply it
            // again.
            if (mCameraUpdate != null) {
                if (!mAnimated) {
                    mGoogleMap.moveCamera(mCameraUpdate);
                } else {
                    mGoogleMap.animateCamera(mCameraUpdate);
                }
                mCameraUpdate = null;
                // The re-centre uses moveCamera right after the deferred update; when that update
                // was animated, this immediate move may cut the animation short.
                if (mSelectedPosition >= 0) {
                    Marker marker = mMarkers.get(mSelectedPosition);
                    if (marker != null) {
                        mCameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                        mGoogleMap.moveCamera(mCameraUpdate);
                    }
                    mCameraUpdate = null;
                }
            }
            VisibleRegion vr = mGoogleMap.getProjection().getVisibleRegion();

            // The position is built the same way as in getCameraPosition, with the zoom rounded to
            // an integer.
            MapCameraPosition mapCameraPosition = new MapCameraPosition(
                    Math.round(cameraPosition.zoom),
                    LocationUtils.createLocation(cameraPosition.target.latitude, cameraPosition.target.longitude),
                    LocationUtils.createLocation(vr.latLngBounds.northeast.latitude, vr.latLngBounds.northeast.longitude),
                    LocationUtils.createLocation(vr.latLngBounds.southwest.latitude, vr.latLngBounds.southwest.longitude)
            );

            notifyOnNewCameraPosition(mapCameraPosition);
        }

        void setCameraUpdate(CameraUpdate cameraUpdate, boolean animated, int selectedPosition) {
            mCameraUpdate = cameraUpdate;
            mAnimated = animated;
            mSelectedPosition = selectedPosition;
        }
    }

    /**
     * Read-only view of a LatLngBounds; coordinates are narrowed from double to float on each
     * read.
     */
    private static class BoundsWrapper implements IMap.IBounds {
        private LatLngBounds mWrappedBounds;

        BoundsWrapper(LatLngBounds wrappedBounds) {
            mWrappedBounds = wrappedBounds;
        }

        @Override
        public float getSouthLatitude() {
            return (float) mWrappedBounds.southwest.latitude;
        }

        @Override
        public float getWestLongitude() {
            return (float) mWrappedBounds.southwest.longitude;
        }

        @Override
        public float getNorthLatitude() {
            return (float) mWrappedBounds.northeast.latitude;
        }

        @Override
        public float getEastLongitude() {
            return (float) mWrappedBounds.northeast.longitude;
        }

        @Override
        public Location getCenter() {
            // Built on each call from the bounds centre, with an empty provider name.
            Location center = new Location("");
            center.setLongitude(mWrappedBounds.getCenter().longitude);
            center.setLatitude(mWrappedBounds.getCenter().latitude);
            return center;
        }
    }


    private class CircleZone extends AMapTriggerZone {

        private final Circle mCircle;

        /**
         * Draws the circle at once in the normal colours; mGoogleMap must be set, or addCircle
         * fails.
         */
        CircleZone(String tag, boolean visible, Location center, float radius, MapTriggerZoneColorData colorData) {
            super(tag, visible, colorData);
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(center.getLatitude(), center.getLongitude()))
                    .radius(radius)
                    .fillColor(mColorData.mRegularFillColor)
                    .strokeColor(mColorData.mRegularStrokeColor)
                    .strokeWidth(mContext.getResources().getDimensionPixelSize(R.dimen.map_trigger_zone_stroke_width));

            // The circle is added and then its visibility is set, so a zone created disabled is
            // hidden right after it is added.
            mCircle = mGoogleMap.addCircle(circleOptions);
            mCircle.setVisible(visible);
        }

        @Override
        protected void refresh(boolean isVisible, boolean isNext) {
            // isNext picks the next-state colours; otherwise the normal ones are used.
            int fillColor = isNext ? mColorData.mNextStateFillColor : mColorData.mRegularFillColor;
            int strokeColor = isNext ? mColorData.mNextStateStrokeColor : mColorData.mRegularStrokeColor;

            mCircle.setVisible(isVisible);
            mCircle.setFillColor(fillColor);
            mCircle.setStrokeColor(strokeColor);
        }
    }

    private class PolygonZone extends AMapTriggerZone {

        private final Polygon mPolygon;

        /**
         * Points are added in list order, and the map closes the outline from the last point back
         * to the first; mGoogleMap must be set.
         */
        PolygonZone(String tag, boolean visible, List<Location> locations, MapTriggerZoneColorData colorData) {
            super(tag, visible, colorData);
            PolygonOptions polygonOptions = new PolygonOptions();
            for (Location loc : locations) {
                polygonOptions.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
            polygonOptions
                    .fillColor(mColorData.mRegularFillColor)
                    .strokeColor(mColorData.mRegularStrokeColor)
                    .strokeWidth(mContext.getResources().getDimensionPixelSize(R.dimen.map_trigger_zone_stroke_width));

            mPolygon = mGoogleMap.addPolygon(polygonOptions);
            mPolygon.setVisible(visible);
        }

        @Override
        protected void refresh(boolean isVisible, boolean isNext) {
            // The colour choice is the same as in CircleZone.refresh.
            int fillColor = isNext ? mColorData.mNextStateFillColor : mColorData.mRegularFillColor;
            int strokeColor = isNext ? mColorData.mNextStateStrokeColor : mColorData.mRegularStrokeColor;

            mPolygon.setVisible(isVisible);
            mPolygon.setFillColor(fillColor);
            mPolygon.setStrokeColor(strokeColor);
        }
    }

    /**
     * With caching on, every later marker using the same bitmap key reuses its descriptor; without
     * it, a new descriptor is made for each marker.
     */
    private BitmapDescriptor getBitmapDescriptor(Bitmap pinBitmap) {
        if (mUseMarkersCache) {
            BitmapDescriptor descriptor = mDescriptorsCache.get(pinBitmap);
            if (descriptor == null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(pinBitmap);
                mDescriptorsCache.put(pinBitmap, descriptor);
            }
            return descriptor;
        }
        return BitmapDescriptorFactory.fromBitmap(pinBitmap);
    }

    private ILocationProvider getLocationProvider() {
        // A mock provider is used only when the preference and the constructor's mock flag are
        // both true; otherwise the factory supplies a real provider.
        if (PreferencesHelper.getInstance(mContext).isMockLocationsEnabled() && isMockLocationUsed()) {
            return new LocationProvider(mContext, true);
        } else {
            return LocationProviderFactory
                    .getLocationProvider(mContext, false);
        }
    }

    private LocationProviderRequest getLocationProviderRequest() {
        // A new request is built on each call, and onResume passes it to
        // mFollowLocationProvider.start.
        return new LocationProviderRequest(Integer.MAX_VALUE, 0L, 1000L, 0.0F, 2);
    }

}
