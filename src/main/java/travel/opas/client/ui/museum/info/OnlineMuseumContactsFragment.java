/*
 * Shows a museum's location on a Google Maps MapView placed in the header container. MapView needs
 * its own lifecycle calls, so the fragment passes on create, resume, pause, low memory, save state
 * and destroy. Setup is tried from a posted runnable, onActivityCreated and onResume, and every
 * path goes through setUpMapIfNeeded. That method asks for the map only while no GoogleMap is held
 * and a location is known. When the map is ready, the callback turns off the map toolbar, centers
 * the camera at zoom 15 and adds one museum pin.
 */
package travel.opas.client.ui.museum.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.tellevik.core2.v1_2.ILocation;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class OnlineMuseumContactsFragment extends MuseumContactsFragment {
    private static final String LOG_TAG = OnlineMuseumContactsFragment.class.getSimpleName();

    private MapView mMapView;
    private GoogleMap mGoogleMap;

    private ILocation mLocation;

    public static Fragment getInstance() {
        return new OnlineMuseumContactsFragment();
    }

    @Override
    protected void onCreateMapView(LayoutInflater inflater, View rootView, Bundle savedInstanceState, ILocation location) {
        Log.v(LOG_TAG, "onCreateMapView");
        // Guarded on mGoogleMap, which onDestroyView clears, so a recreated view inflates a new
        // map.
        if (mGoogleMap == null) {
            mLocation = location;

            // With attachToRoot true, inflate returns the container itself. The findViewById below
            // therefore searches the whole container for the map.
            View mapView = inflater.inflate(R.layout.widget_contacts_google_map, (ViewGroup) rootView.findViewById(R.id.header_container), true);
            mMapView = (MapView) mapView.findViewById(R.id.google_map);
            // MapView must receive onCreate before any of its other lifecycle calls.
            mMapView.onCreate(savedInstanceState);

            // Posting defers setup until the view is attached. The null check covers the case
            // where the view is destroyed before the runnable runs.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    setUpMapIfNeeded();
                    if (mMapView != null)
                        mMapView.onResume();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            // getView() still returns the root here, because super.onDestroyView has not run yet.
            ViewGroup mapContainer = getView().findViewById(R.id.header_container);
            mapContainer.removeAllViews();
        }
        // Both references are cleared, so onCreateMapView and setUpMapIfNeeded start over for the
        // next view.
        mMapView = null;
        mGoogleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Does nothing unless both the map view and the location are already set.
        setUpMapIfNeeded();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
        // Called after the MapView is resumed, so a map that was not set up earlier is requested
        // now.
        setUpMapIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    /**
     * All three conditions must hold: no map yet, a map view and a location. Calls that fail any
     * of them return without effect.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mGoogleMap == null && mMapView != null && mLocation != null) {
            // Initializes the Maps library before the callback uses CameraUpdateFactory and
            // BitmapDescriptorFactory.
            MapsInitializer.initialize(getActivity());
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
                    // Zoom 15, centered on the museum.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15));
                    // An anchor of (0.5, 1) puts the bottom center of the pin image on the
                    // museum's coordinates.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .anchor(0.5f, 1)
                            .position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_museum))
                            .visible(true);
                    mGoogleMap.addMarker(markerOptions);
                }
            });
        }
    }
}
