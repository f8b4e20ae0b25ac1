/*
 * Shows a museum's location on an offline map whose tiles come from an archive opened through a
 * content URI, not from the network. onCreateMapView builds the map once per view lifetime: it
 * hands the archive to a file-archive tile provider, adds a marker overlay and puts the map into
 * the header container. The pin and camera are set only on the map's first relayout, because
 * moveCameraToBounds does nothing while the view has no size. onDestroyView closes the archive,
 * clears the tile cache, empties the shared bitmap pool and drops the map, so the next view builds
 * a new one.
 */
package travel.opas.client.ui.museum.info;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.tellevik.core2.v1_2.ILocation;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import travel.opas.client.R;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.base.map.osm.ContentProviderArchive;
import travel.opas.client.ui.base.map.osm.OSMMapView;

public class OfflineMuseumContactsFragment extends MuseumContactsFragment {

    /**
     * The class-name prefix keeps this argument key from clashing with keys other classes put in
     * the same Bundle.
     */
    private static final String EXTRA_MAP_URI = OfflineMuseumContactsFragment.class.getName() + "#EXTRA_MAP_URI";

    private OSMMapView mMapView;
    private OsmItemizedOverlay mItemsOverlay;
    private ILocation mLocation;
    private Uri mMapUri;
    /**
     * This fragment owns the archive and must close it. It is closed before a new one is opened
     * and again in onDestroyView.
     */
    private ContentProviderArchive mMBTilesFileArchive;

    /**
     * The map URI is kept as a string in the arguments and parsed only when the map view is
     * created.
     */
    public static Fragment getInstance(String mapUri) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_MAP_URI, mapUri);

        Fragment fragment = new OfflineMuseumContactsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void onCreateMapView(LayoutInflater inflater, View rootView, Bundle savedInstanceState, ILocation location) {
        // The map is built only while mMapView is null. onDestroyView sets it back to null, so
        // each new fragment view gets a new map.
        if (mMapView == null) {

            mMapUri = Uri.parse(getArguments().getString(EXTRA_MAP_URI));
            mLocation = location;

            FragmentActivity activity = getActivity();
            mItemsOverlay = new OsmItemizedOverlay(activity);
            ResourceProxy resourceProxy = new DefaultResourceProxyImpl(activity);

            // Tiles are 256-pixel PNGs for zoom levels 0 to 21. The tile size must match the 256
            // passed to the map view below.
            XYTileSource tileSource = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 0, 21, 256, ".png", null);
            SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(activity);
            // release from previous lifestate
            if (mMBTilesFileArchive != null) {
                mMBTilesFileArchive.close();
                mMBTilesFileArchive = null;
            }
            // The assignment inside the initializer stores the archive for the later close() and
            // also makes it the provider's only archive.
            IArchiveFile[] archives = {mMBTilesFileArchive = new ContentProviderArchive(activity, mMapUri)};
            MapTileModuleProviderBase moduleProvider = new MapTileFileArchiveProvider(simpleReceiver, tileSource, archives);
            MapTileModuleProviderBase[] moduleProviderArray = {moduleProvider};
            MapTileProviderArray tileProviderArray = new MapTileProviderArray(tileSource, null, moduleProviderArray);

            // 256 is the tile size in pixels and matches the tile source above.
            mMapView = new OSMMapView(activity, 256, resourceProxy, tileProviderArray);
            mMapView.getOverlays().add(mItemsOverlay);
            // Sets the map to a software layer, so it is drawn without hardware acceleration.
            disableHardwareAcceleration(mMapView);

            // The listener removes itself on its first call. This places the pin once, after the
            // view has real dimensions.
            mMapView.setOnViewRelayoutListener(mOnRelayoutListener);

            ViewGroup mapContainer = rootView.findViewById(R.id.header_container);
            mapContainer.addView(mMapView);
        }
    }

    /**
     * Builds an osmdroid marker from the pin options and keeps the pair (number, options) as its
     * related object. If the fragment is detached, nothing is added. It returns true in both
     * cases.
     */
    private boolean addMarker(int number, PinOptions pinOptions) {
        Context context = getActivity();
        if (context != null) {
            Marker marker = new Marker(mMapView);
            marker.setPosition(new GeoPoint(pinOptions.getLatitude(), pinOptions.getLongitude()));
            marker.setTitle(pinOptions.getTitle());
            marker.setIcon(new BitmapDrawable(context.getResources(), pinOptions.getPinBitmap()));
            marker.setRelatedObject(new Pair<>(number, pinOptions));
            // number sets where the marker goes in the overlay folder. The relayout listener
            // passes 0.
            mItemsOverlay.add(marker, number);
        }
        return true;
    }

    /**
     * Switches the map view to a software layer, so it is drawn without hardware acceleration.
     */
    private void disableHardwareAcceleration(View view) {
        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDestroyView() {
        // The archive is closed before the tile provider is detached.
        if (mMBTilesFileArchive != null) {
            mMBTilesFileArchive.close();
            mMBTilesFileArchive = null;
        }

        // release tile cache and pooled bitmaps

        if (mMapView != null) {
            // Clears and detaches the tile provider so it no longer keeps cached tiles after the
            // view is gone.
            MapTileProviderBase mapTileProvider = mMapView.getTileProvider();
            if (mapTileProvider != null) {
                mapTileProvider.clearTileCache();
                mapTileProvider.detach();
            }

            Bitmap bitmap;
            // Takes bitmaps from the shared pool until it returns null, which leaves the pool
            // empty once the map is gone.
            do {
                bitmap = BitmapPool.getInstance().obtainBitmapFromPool();
            } while (bitmap != null);

            // With mMapView null, the next onCreateMapView builds a new map.
            mMapView = null;
        }
        super.onDestroyView();
    }

    // ===========================================================
    // Nested Classes
    // ===========================================================

    private class OsmItemizedOverlay extends FolderOverlay implements Marker.OnMarkerClickListener {
        public OsmItemizedOverlay(Context context) {
            super(context);
        }

        /**
         * Inserts the marker at position number in the folder's overlay list and sends its clicks
         * to this overlay.
         */
        public void add(Marker marker, int number) {
            mOverlayManager.add(number, marker);
            marker.setOnMarkerClickListener(this);
        }

        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            // Returns true, so every marker click counts as handled and nothing else happens.
            return true;
        }

    }

    /**
     * Runs when the map view lays itself out. Only then can moveCameraToBounds see a nonzero width
     * and height.
     */
    private OSMMapView.OnViewRelayoutListener mOnRelayoutListener = new OSMMapView.OnViewRelayoutListener() {
        @Override
        public void onRelayoutCalled() {
            Context context = getActivity();
            if (context != null && mMapView != null) {
                // Unregisters first, so later relayouts do not add another pin or move the camera
                // again.
                mMapView.setOnViewRelayoutListener(null);
                if (mLocation != null) {
                    Resources resources = context.getResources();

                    Bitmap poiBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_map_pin_museum);
                    PinOptions poiPinOptions = new PinOptions(poiBitmap, mLocation.getLatitude(), mLocation.getLongitude());
                    addMarker(0, poiPinOptions);
                    // Centers on the museum at zoom 16 with no animation.
                    moveCameraToBounds(mLocation.getLatitude(), mLocation.getLongitude(), 16, false);

                    mMapView.invalidate();
                }
            }
        }
    };

    /**
     * Does nothing while the map's width or height is 0. That is why it is called from the
     * relayout listener and not right after the map is created. The zoom is set before the camera
     * is centered or animated.
     */
    public void moveCameraToBounds(double lat, double lng, int zoom, boolean animate) {
        int widthMap = mMapView.getWidth();
        int heightMap = mMapView.getHeight();
        if (widthMap > 0 && heightMap > 0) {
            mMapView.getController().setZoom(zoom);
            if (animate) {
                mMapView.getController().animateTo(new GeoPoint(lat, lng));
            } else {
                mMapView.getController().setCenter(new GeoPoint(lat, lng));
            }
        }
    }
}
