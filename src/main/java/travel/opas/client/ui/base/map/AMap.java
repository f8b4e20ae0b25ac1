package travel.opas.client.ui.base.map;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.v1_2.IMap;
import org.tellevik.framework.location.ILocationProvider;

import travel.opas.client.ui.base.IGestureListener;
import travel.opas.client.ui.base.adapter.BaseMapRouteAdapter;
import travel.opas.client.ui.base.adapter.IMapAdapter;
import travel.opas.client.util.PermissionsUtils;

/**
 * The map that the map screens show, whatever draws it: GoogleOpasMap online, OSMOpasMap from an
 * offline archive. The host fragment forwards its lifecycle to it. The map draws the pins of its
 * map adapter and the routes of its route adapter, and redraws them when the adapters change. It
 * tells its listeners about the camera, scrolls, touches, pin and map clicks, the user's location
 * and the my-location button. With location following on, the camera keeps to the user's
 * location until the user scrolls the map.
 */
public abstract class AMap {

    public interface OnMapReadyListener {
        void onMapReady();
    }

    public interface IMapManipulationListener {
        void onMapManipulationStart();

        void onMapManipulationStop();
    }

    public interface OnCameraAnimationListener {
        void onAnimationFinish();

        void onAnimationCancel();
    }

    public interface IMapScrollListener {
        void onMapScroll();
    }

    public interface PinClickListener {
        void onMapPinClick(int index);
    }

    public interface MapClickListener {
        void onMapClick(boolean longClick);
    }

    public interface IMyLocationButtonClickListener {
        void onMyLocationButtonClick();
    }

    protected final Context mContext;
    protected final boolean mUseInternalLocationControl;
    private final boolean mObjectLocationButtonUsed;
    private final boolean mMockLocationUsed;
    private final OnMapReadyListener mOnMapReadyListener;

    private IMapAdapter mMapAdapter;
    private BaseMapRouteAdapter mRouteAdapter;
    private int mDrawnRouteCount;
    private PinClickListener mPinClickListener;
    private MapClickListener mMapClickListener;
    private View mMyLocationButton;
    private boolean mFollowingLocation;

    private final List<IMapCameraListener> mCameraListeners = new ArrayList<>();
    private final List<IMapScrollListener> mScrollListeners = new ArrayList<>();
    private final List<IMapManipulationListener> mManipulationListeners = new ArrayList<>();
    private final List<ILocationProvider.ILocationChangeListener> mLocationListeners = new ArrayList<>();
    private final List<IMyLocationButtonClickListener> mMyLocationButtonClickListeners = new ArrayList<>();

    /**
     * @param isObjectLocationButtonUsed  whether the layout's "where is the object" button is used
     * @param listener                    told when the map is ready
     * @param useInternalLocationControl  whether the map shows its own my-location and zoom buttons
     * @param useMockLocation             whether the user's location comes from the mock location
     *                                    provider, when mock locations are on in the preferences
     */
    public AMap(Context context, boolean isObjectLocationButtonUsed, OnMapReadyListener listener, boolean useInternalLocationControl, boolean useMockLocation) {
        mContext = context;
        mObjectLocationButtonUsed = isObjectLocationButtonUsed;
        mOnMapReadyListener = listener;
        mUseInternalLocationControl = useInternalLocationControl;
        mMockLocationUsed = useMockLocation;
    }

    // ----------------------------------------------------------------------------------------
    // Lifecycle, forwarded by the host

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void onActivityCreated();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void onLowMemory();

    public abstract void onSaveInstanceState(Bundle outState);

    /**
     * A granted location permission takes the camera to the user, when it follows the user.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mFollowingLocation && isMapReady() && PermissionsUtils.isLocationPermissionGranted(mContext)) {
            moveCameraToCurrentLocation(true, -1);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Drawing and the camera, done by the subclass

    public abstract boolean isMapInitialized();

    public abstract boolean isMapReady();

    public abstract boolean addMarker(int position, PinOptions pinOptions);

    public abstract boolean removeMarker(int position);

    public abstract void removeAllMarkers();

    public abstract void addPolyline(List<Location> points, int color, int width, int id);

    public abstract void removePolyline(int id);

    public abstract IMapTriggerZone addCircleZone(String tag, Location center, float radius, AMapTriggerZone.MapTriggerZoneColorData colorData, boolean enabled);

    public abstract IMapTriggerZone addPolygoneZone(String tag, List<Location> corners, AMapTriggerZone.MapTriggerZoneColorData colorData, boolean enabled);

    public abstract boolean removeZone(IMapTriggerZone zone);

    /**
     * Centres the camera on the point at the zoom level. A positive duration sets the animation's
     * length; the listener, when given, is told when the animation ends.
     */
    public abstract void moveCameraToBounds(double latitude, double longitude, int zoomLevel, boolean animated, int duration, OnCameraAnimationListener listener);

    /**
     * Fits the camera to the points, then centres it on the pin at selectedPosition unless that is
     * negative.
     */
    public abstract void moveCameraToBounds(List<Location> points, boolean animated, int selectedPosition);

    /**
     * Moves the camera to the user's location; a zoom level of -1 keeps the zoom.
     */
    public abstract void moveCameraToCurrentLocation(boolean animated, int zoomLevel);

    public abstract void moveCameraToSelectedPin(int position);

    public abstract MapCameraPosition getCameraPosition();

    public abstract IMap.IBounds getVisibleBounds();

    public abstract LatLng fromScreenLocation(Point point);

    public abstract int getMapViewWidth();

    public abstract int getMapViewHeight();

    /**
     * The width of the visible area, in metres, along its middle latitude.
     */
    public abstract float getMiddleDistance();

    public abstract void setTopBottomPadding(int topPadding, int bottomPadding);

    // ----------------------------------------------------------------------------------------
    // Settings

    public boolean isObjectLocationButtonUsed() {
        return mObjectLocationButtonUsed;
    }

    public boolean isMockLocationUsed() {
        return mMockLocationUsed;
    }

    // ----------------------------------------------------------------------------------------
    // Adapters

    /**
     * Draws the pins of the adapter in place of those of the previous one, and redraws them
     * whenever the adapter reports a change. A null adapter clears the pins.
     */
    public void setMapAdapter(IMapAdapter adapter) {
        if (mMapAdapter != null) {
            mMapAdapter.unregisterDataSetObserver(mMapAdapterObserver);
            removeAllMarkers();
        }
        mMapAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mMapAdapterObserver);
            if (isMapReady()) {
                addAllMarkers();
            }
        }
    }

    public IMapAdapter getMapAdapter() {
        return mMapAdapter;
    }

    /**
     * Draws the routes of the adapter in place of those of the previous one, and redraws them
     * whenever the adapter reports a change. A null adapter clears the routes.
     */
    public void setRouteAdapter(BaseMapRouteAdapter adapter) {
        if (mRouteAdapter != null) {
            mRouteAdapter.unregisterDataSetObserver(mRouteAdapterObserver);
        }
        mRouteAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mRouteAdapterObserver);
        }
        drawRoutes();
    }

    public BaseMapRouteAdapter getRouteAdapter() {
        return mRouteAdapter;
    }

    private void addAllMarkers() {
        for (int i = 0; i < mMapAdapter.getCount(); i++) {
            addMarker(i, mMapAdapter.getMarkerOptions(i));
        }
    }

    private void drawRoutes() {
        if (!isMapReady()) {
            return;
        }
        for (int i = 0; i < mDrawnRouteCount; i++) {
            removePolyline(i);
        }
        mDrawnRouteCount = 0;
        if (mRouteAdapter != null) {
            for (int i = 0; i < mRouteAdapter.getCount(); i++) {
                Pair<String, List<Location>> route = mRouteAdapter.getItem(i);
                addPolyline(route.second, mRouteAdapter.getItemColor(i), mRouteAdapter.getItemWidth(i), i);
            }
            mDrawnRouteCount = mRouteAdapter.getCount();
        }
    }

    private final MapAdapterDataObserver mMapAdapterObserver = new MapAdapterDataObserver() {
        @Override
        public void onChanged() {
            if (isMapReady()) {
                removeAllMarkers();
                addAllMarkers();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (isMapReady()) {
                for (int i = positionStart; i < positionStart + itemCount && i < mMapAdapter.getCount(); i++) {
                    removeMarker(i);
                    addMarker(i, mMapAdapter.getMarkerOptions(i));
                }
            }
        }
    };

    private final DataSetObserver mRouteAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            drawRoutes();
        }
    };

    // ----------------------------------------------------------------------------------------
    // Location following and the my-location button

    public void enableFollowLocation() {
        mFollowingLocation = true;
        if (mMyLocationButton != null) {
            mMyLocationButton.setSelected(true);
        }
    }

    public void disableFollowLocation() {
        mFollowingLocation = false;
        if (mMyLocationButton != null) {
            mMyLocationButton.setSelected(false);
        }
    }

    public boolean isFollowingLocation() {
        return mFollowingLocation;
    }

    /**
     * A click on the button takes the camera to the user's location and follows it; the button is
     * shown selected while the map follows.
     */
    public void setMyLocationButton(View button) {
        mMyLocationButton = button;
        if (button != null) {
            button.setSelected(mFollowingLocation);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableFollowLocation();
                    moveCameraToCurrentLocation(true, -1);
                    for (IMyLocationButtonClickListener listener : new ArrayList<>(mMyLocationButtonClickListeners)) {
                        listener.onMyLocationButtonClick();
                    }
                }
            });
        }
    }

    public void registerMyLocationButtonClickLicteners(IMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListeners.add(listener);
    }

    public void unregisterMyLocationButtonClickLictener(IMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListeners.remove(listener);
    }

    // ----------------------------------------------------------------------------------------
    // Listeners

    public void setPinClickListener(PinClickListener listener) {
        mPinClickListener = listener;
    }

    public void setMapClickListener(MapClickListener listener) {
        mMapClickListener = listener;
    }

    public void registerMapCameraListener(IMapCameraListener listener) {
        mCameraListeners.add(listener);
    }

    public void unregisterMapCameraListener(IMapCameraListener listener) {
        mCameraListeners.remove(listener);
    }

    public void registerMapScrollListener(IMapScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void unregisterMapScrollListener(IMapScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    public void registerMapManipulationListener(IMapManipulationListener listener) {
        mManipulationListeners.add(listener);
    }

    public void registerCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener listener) {
        mLocationListeners.add(listener);
    }

    public void unregisterCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener listener) {
        mLocationListeners.remove(listener);
    }

    // ----------------------------------------------------------------------------------------
    // Events, reported by the subclass

    protected void notifyMapIsReady() {
        if (mMapAdapter != null) {
            addAllMarkers();
        }
        drawRoutes();
        if (mOnMapReadyListener != null) {
            mOnMapReadyListener.onMapReady();
        }
    }

    protected void notifyOnNewCameraPosition(MapCameraPosition position) {
        for (IMapCameraListener listener : new ArrayList<>(mCameraListeners)) {
            listener.onNewCameraPosition(position);
        }
    }

    protected void notifyOnMarkerClick(int index) {
        if (mPinClickListener != null) {
            mPinClickListener.onMapPinClick(index);
        }
    }

    /**
     * @param longClick true for a long press, false for a tap
     */
    protected void notifyOnMapClick(boolean longClick) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(longClick);
        }
    }

    protected void notifyCurrentLocationChangeListener(Location location) {
        for (ILocationProvider.ILocationChangeListener listener : new ArrayList<>(mLocationListeners)) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * The touches on the map view: a scroll stops the following of the user's location and is
     * reported to the scroll listeners; a touch's down and up start and stop a manipulation.
     */
    public IGestureListener getGestureListener() {
        return mGestureListener;
    }

    private final IGestureListener mGestureListener = new IGestureListener() {
        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onDown() {
            for (IMapManipulationListener listener : new ArrayList<>(mManipulationListeners)) {
                listener.onMapManipulationStart();
            }
        }

        @Override
        public void onScroll() {
            disableFollowLocation();
            for (IMapScrollListener listener : new ArrayList<>(mScrollListeners)) {
                listener.onMapScroll();
            }
        }

        @Override
        public void onUp() {
            for (IMapManipulationListener listener : new ArrayList<>(mManipulationListeners)) {
                listener.onMapManipulationStop();
            }
        }
    };
}
