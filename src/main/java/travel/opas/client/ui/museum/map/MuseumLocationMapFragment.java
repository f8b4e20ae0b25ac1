/*
 * Shows a single museum on a map, with an info drawer above the map and a directions action in the
 * menu. newInstance packs the museum, language, offline map path and an optional camera position
 * into the arguments. onCreate reads them back and fails at once if the museum, or its content in
 * that language, is missing. When the base class prepares the map, onPrepareMap builds a one-item
 * adapter, opens the drawer and selects the pin on a fresh start, and moves the camera once,
 * either to the passed position or to the museum's location. A saved flag stops that first camera
 * move from repeating after the fragment is recreated.
 */
package travel.opas.client.ui.museum.map;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.MTGObjectMapAdapter;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.DefaultMapTopDrawer;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.Log;

public class MuseumLocationMapFragment extends BaseMapDataRootFragment {

    private static final String LOG_TAG = MuseumLocationMapFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores mMoveCameraToBoundsOnResume, read back in
     * onCreate.
     */
    private static final String STATE_MOVE_CAMERA_ON_RESUME = "travel.opas.client.ui.fragment.TourMapFragment.MOVE_CAMERA_ON_RESUME";

    private IMTGObject mMuseum;
    private IContent mContent;
    /**
     * Kept from onCreate until onPrepareMap, so that map setup can tell a fresh start (null) from
     * a recreation, then cleared there.
     */
    private Bundle mSavedInstanceBundle;
    private String mLanguage;
    private MTGObjectMapAdapter mAdapter;
    /**
     * True until onPrepareMap has made its single camera move; it is saved and restored, so a
     * recreated fragment does not move the camera again.
     */
    private boolean mMoveCameraToBoundsOnResume = true;
    /**
     * Camera position taken from the arguments only while the initial move is still pending; it is
     * nulled once applied.
     */
    private MapCameraPosition mInitialCameraPosition;
    private DefaultMapTopDrawer mDefaultMapTopDrawer;

    /**
     * cameraPosition may be null, in which case the camera later centres on the museum's location
     * instead; the offline path goes under the base class's key.
     */
    public static MuseumLocationMapFragment newInstance(IMTGObject museum, String language, String offlinePath, MapCameraPosition cameraPosition) {

        Log.v(LOG_TAG, "newInstance() called: language=[%s]", language);

        final MuseumLocationMapFragment fragment = new MuseumLocationMapFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("travel.opas.client.extra.LANGUAGE", language);
        bundle.putParcelable("travel.opas.client.extra.MTG_OBJECT", museum);
        bundle.putParcelable(BaseMapDataRootFragment.CAMERA_POSITION_EXTRA, cameraPosition);
        bundle.putString(OFFLINE_MAP_PATH_EXTRA, offlinePath);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");

        super.onCreate(savedInstanceState);

        mSavedInstanceBundle = savedInstanceState;

        // These keys must match the ones written in newInstance.
        mMuseum = getArguments().getParcelable("travel.opas.client.extra.MTG_OBJECT");
        mLanguage  = getArguments().getString("travel.opas.client.extra.LANGUAGE");

        // With no museum, or no content in the requested language, nothing can be shown, so the
        // fragment throws instead of showing an empty map.
        if (mMuseum == null) {
            throw new IllegalArgumentException("Museum is not found");
        }

        mContent = mMuseum.getContent(mLanguage);
        if (mContent == null) {
            throw new IllegalArgumentException("Content is not found");
        }

        // For example, on first launch there is no saved state, so the flag is true and the
        // position comes from the arguments; after a rotation the saved flag is false and
        // mInitialCameraPosition stays null.
        mMoveCameraToBoundsOnResume = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_MOVE_CAMERA_ON_RESUME) : true;
        mInitialCameraPosition = mMoveCameraToBoundsOnResume ? (MapCameraPosition) getArguments().getParcelable(CAMERA_POSITION_EXTRA) : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A drawer is created for each view and released in onDestroyView.
        mDefaultMapTopDrawer = new DefaultMapTopDrawer(getActivity());

        getTopDrawerContainer().addContent(mDefaultMapTopDrawer);

        mDefaultMapTopDrawer.setData(mMuseum);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated() called");

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.v(LOG_TAG, "onCreateOptionsMenu() called");

        // The directions item is added only when the museum has a non-empty location, so the
        // action is never offered without somewhere to route to.
        if (!LocationUtils.isEmpty(mMuseum.getLocation())) {
            menu.add(0, R.id.action_directions, 0, R.string.action_directions)
                    .setIcon(R.drawable.ic_action_directions)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_directions:
                DirectionsUtils.showDirections(getActivity(), mMuseum.getLocation());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_MOVE_CAMERA_ON_RESUME, mMoveCameraToBoundsOnResume);
    }

    @Override
    public void onDestroyView() {
        // Releases the drawer from onViewCreated before the base class tears down the view;
        // nulling it prevents a second destroy.
        if (mDefaultMapTopDrawer != null) {
            mDefaultMapTopDrawer.destroy();
            mDefaultMapTopDrawer = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void onPrepareMap(AMap map) {
        super.onPrepareMap(map);

        // The adapter holds exactly one item, the museum, so index 0 always refers to its pin,
        // both here and in the click handlers.
        mAdapter = new MTGObjectMapAdapter(getActivity(), mLanguage);
        mAdapter.add(mMuseum);

        // After a recreation the drawer is not forced open.
        if (mSavedInstanceBundle == null) {
            // Show museum location info drawer
            getTopDrawerContainer().show(true);
        }

        // Pin selection follows the drawer's visibility, so a visible drawer and a highlighted pin
        // stay in step.
        if (!getTopDrawerContainer().isHidden()) {
            // Select first item
            mAdapter.setSelectedItem(0);
        }

        setMapAdapter(mAdapter);

        // Cleared so that any later call behaves like a recreation and does not force the drawer
        // open again.
        mSavedInstanceBundle = null;

        // The listener keeps a reference position and a distance threshold. A zoom change
        // recomputes the threshold and resets the reference. At the same zoom, the reference is
        // replaced only when the centre moves farther than the threshold. Because currentZoomLevel
        // starts at -1, the first callback takes the zoom branch, so currentPosition is set before
        // the distance check reads it.
        map.registerMapCameraListener(new IMapCameraListener() {

            private MapCameraPosition currentPosition;
            private int currentZoomLevel = -1;
            private float currentMinUpdateDistance = -1.0f;

            @Override
            public void onNewCameraPosition(MapCameraPosition position) {

                int zoomLevel = position.getZoomLevel();

                if (currentZoomLevel != zoomLevel) {
                    currentZoomLevel = zoomLevel;
                    currentMinUpdateDistance = getMinUpdateDistance();
                    currentPosition = position;
                    return;
                }

                // current center to a screen center distance:
                if (LocationUtils.distance(position.getCenter(), currentPosition.getCenter()) > currentMinUpdateDistance) {
                    currentPosition = position;
                }
            }

            private float getMinUpdateDistance() {

                final AMap map = getMap();

                if (map != null) {
                    // Map view size corners in screen coordinates:
                    LatLng bottomLeft = map.fromScreenLocation(new Point(0, map.getMapViewHeight()));
                    LatLng upperRight = map.fromScreenLocation(new Point(map.getMapViewWidth(), 0));
                    LatLng bottomRight = map.fromScreenLocation(new Point(map.getMapViewWidth(), map.getMapViewHeight()));

                    // Minimum side size:
                    float minSideDistance = Math.min(
                            LocationUtils.distance(bottomLeft.latitude, bottomLeft.longitude, bottomRight.latitude, bottomRight.longitude),
                            LocationUtils.distance(upperRight.latitude, upperRight.longitude, bottomRight.latitude, bottomRight.longitude)
                    );

                    // The threshold is 20% of the shorter visible side; for example, a view 1000 m
                    // wide and 600 m tall gives 120 m.
                    return minSideDistance * 0.2f;
                }

                // With no map the threshold is 0, so any centre movement replaces the reference.
                return 0.0f;
            }
        });

        // Runs at most once over the fragment's whole life, recreations included, because the flag
        // is saved.
        if (mMoveCameraToBoundsOnResume) {
            mMoveCameraToBoundsOnResume = false;

            if (mInitialCameraPosition != null) {
                // An explicitly passed position takes precedence over the museum's location.
                moveCamera(mInitialCameraPosition);
                mInitialCameraPosition = null;
            } else if (mMuseum.getLocation() != null) {
                // Otherwise, move to the museum location
                moveCameraToBounds(false, null);
            }
        }
    }

    /**
     * A tap on the map clears the selection with -1 and redraws the single marker at index 0 so
     * that it loses its highlight.
     */
    @Override
    protected void onMapClick(boolean longClick) {

        super.onMapClick(longClick);

        // Clear selection
        getMapAdapter().setSelectedItem(-1);
        // Refresh markers
        refreshMarker(0);
    }

    /**
     * Always selects index 0 whatever position is passed, because the adapter holds only the
     * museum; it does nothing but log when the fragment is detached.
     */
    @Override
    protected void onPinClick(int position) {
        if (getActivity() == null) {
            Log.e(LOG_TAG, "Activity is null");
        } else {
            // Select first (only) element
            getMapAdapter().setSelectedItem(0);
            // Refresh markers
            refreshMarker(0);
        }
    }

    /**
     * Centres on the museum at a fixed zoom of 16; callers must make sure the location is not
     * null, which onPrepareMap checks.
     */
    private void moveCameraToBounds(boolean animate, AMap.OnCameraAnimationListener onCameraAnimationListener) {
        getMap().moveCameraToBounds(mMuseum.getLocation().getLatitude(), mMuseum.getLocation().getLongitude(),
                16, animate, -1, onCameraAnimationListener);
    }
}
