/*
 * Shows an outdoor quest's points and routes on a map during playback, and passes pin and map
 * clicks to the parent fragment, which must implement IOutdoorQuestPlaybackController. When the
 * map is ready, it waits if needed for the activity's playback binder to connect. It then builds a
 * pin adapter and a route adapter from that binder, applies any padding saved earlier and places
 * the camera. A selection or a padding request that arrives too early is held in a field and
 * applied once the adapter or the map exists. Camera framing covers the visible points and routes
 * of the active segment and of every completed segment.
 */
package travel.opas.client.ui.quest.outdoor;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.ScaleBarWidget;
import travel.opas.client.ui.quest.outdoor.playback.QuestMapAdapter;
import travel.opas.client.ui.quest.outdoor.playback.QuestMapRouteAdapter;
import travel.opas.client.util.RouteUtils;

public class OutdoorQuestPlaybackMapFragment extends
        AOutdoorQuestMapFragment {

    private IOutdoorQuestPlaybackController mPlaybackController;
    private QuestMapAdapter mMapAdapter;
    private QuestMapRouteAdapter mMapRouteAdapter;
    /**
     * UUID of the selected point. It can be set before the pin adapter exists and is applied in
     * setAdapters; after that, setSelectedPin keeps it in step with the adapter.
     */
    private String mSelectedUUID;
    /**
     * Camera position passed in the arguments. updateMap uses it once and then sets it to null.
     */
    private MapCameraPosition mInitialMapCameraPosition;
    /**
     * True when the view was recreated from saved state; in that case updateMap does not frame the
     * visible locations on its own.
     */
    private boolean mIsRestored;
    /**
     * Padding requested before the map was ready, stored as {top, bottom}. updateMap applies it
     * and clears it.
     */
    private int[] mSavedMapTopBottomPadding;
    /**
     * Found in the parent of the fragment's container, outside this fragment's own layout.
     */
    private View mLocationButton;

    /**
     * The offline map path is stored only when it is non-null. Internal location control is turned
     * off, and the selected UUID goes under a private key that onCreate reads.
     */
    public static OutdoorQuestPlaybackMapFragment getInstance(boolean useMockLocation, String offlineMapPath, MapCameraPosition cameraPosition, String selectedUUID) {
        OutdoorQuestPlaybackMapFragment fragment = new OutdoorQuestPlaybackMapFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, useMockLocation);
        arguments.putParcelable(BaseMapDataRootFragment.CAMERA_POSITION_EXTRA, cameraPosition);
        if (offlineMapPath != null) {
            arguments.putString(BaseMapDataRootFragment.OFFLINE_MAP_PATH_EXTRA, offlineMapPath);
        }
        arguments.putBoolean(BaseMapDataRootFragment.USE_INTERNAL_LOCATION_CONTROL, false);
        arguments.putString("selected_uuid_extra", selectedUUID);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        // The parent is checked as soon as the fragment is created. Without the controller, clicks
        // and selections would have nowhere to go.
        if (parentFragment instanceof IOutdoorQuestPlaybackController) {
            mPlaybackController = (IOutdoorQuestPlaybackController) parentFragment;
        } else {
            throw new IllegalArgumentException("Parent fragment must implement IOutdoorQuestPlaybackController");
        }
        mSelectedUUID = getArguments().getString("selected_uuid_extra");
        mInitialMapCameraPosition = getArguments().getParcelable(BaseMapDataRootFragment.CAMERA_POSITION_EXTRA);
        // The key is removed from the arguments, so a recreated fragment reads null here and does
        // not reapply the first selection.
        getArguments().remove("selected_uuid_extra");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null, and its parent must be a ViewGroup that holds the
        // location button.
        mLocationButton = ((ViewGroup) container.getParent()).findViewById(R.id.my_location_button);
        return inflater.inflate(R.layout.fragment_outdoor_quest_playback_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Recorded here so that updateMap can tell a fresh view from a restored one.
        mIsRestored = savedInstanceState != null;
        super.onViewCreated(view, savedInstanceState);
        getMap().setMyLocationButton(mLocationButton);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapters are released and set to null; setAdapters builds new ones from the binder.
        if (mMapAdapter != null) {
            mMapAdapter.onDestroy();
            mMapAdapter = null;
        }
        if (mMapRouteAdapter != null) {
            mMapRouteAdapter.onDestroy();
            mMapRouteAdapter = null;
        }
    }

    @Override
    protected ScaleBarWidget findScaleBar(View view) {
        // The scale bar is looked up from the root view rather than the view that is passed.
        return (ScaleBarWidget) view.getRootView().findViewById(R.id.map_scale_bar);
    }

    @Override
    public void onMapReady() {
        super.onMapReady();
        // If playback is not connected yet, the map update is postponed to a one-time connection
        // listener.
        if (mQuestActivity.getPlaybackBinder() == null) {
            mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {

                @Override
                public void onPlaybackConnected() {
                    // The activity may be gone by the time playback connects
                    if (mQuestActivity == null) {
                        return;
                    }
                    updateMap();
                }
            });
        } else {
            updateMap();
        }
    }

    /**
     * Order matters: the adapters are set first, then the saved padding is applied, then the
     * camera is moved. The camera uses the passed position if there is one. Otherwise, on a fresh
     * view with locations, two or more points are fitted to bounds, and a single point is centred
     * at zoom 14. For example, one visible point at (lat, lon) gives moveCameraToBounds(lat, lon,
     * 14, ...).
     */
    private void updateMap() {
        onDataUpdated();
        List<IMTGObject> pois = mQuestActivity.getPlaybackBinder().getMtgObject().getFirstContent().getChildren();
        List<Location> locations = getVisibleLocations();
        AMap map = getMap();
        if (mSavedMapTopBottomPadding != null) {
            map.setTopBottomPadding(mSavedMapTopBottomPadding[0], mSavedMapTopBottomPadding[1]);
            onNewMapTopBottomPadding(mSavedMapTopBottomPadding[0], mSavedMapTopBottomPadding[1]);
            mSavedMapTopBottomPadding = null;
        }
        if (mInitialMapCameraPosition != null) {
            moveCamera(mInitialMapCameraPosition);
            mInitialMapCameraPosition = null;
        } else if (!mIsRestored && !locations.isEmpty()) {
            if (locations.size() > 1) {
                map.moveCameraToBounds(locations, false, -1);
            } else {
                Location location = locations.get(0);
                map.moveCameraToBounds(location.getLatitude(), location.getLongitude(), 14, false, -1, null);
            }
        }
        
        // Trigger zones are shown only in the beta build
        if (getActivity().getPackageName().equalsIgnoreCase("travel.opas.client.beta")) {
            initTriggerZones(pois, true);
        }
    }

    /**
     * The padding is applied at once if the map is ready. Otherwise it is stored, and a later call
     * before readiness replaces the stored pair.
     */
    public void setMapTopBottomPadding(int top, int bottom) {
        AMap map = getMap();
        if (map != null && map.isMapReady()) {
            map.setTopBottomPadding(top, bottom);
            onNewMapTopBottomPadding(top, bottom);
        } else {
            mSavedMapTopBottomPadding = new int[] {
                    top,
                    bottom
            };
        }

    }

    /**
     * Any earlier pin is cleared first; index -1 also sets mSelectedUUID to null. The adapter then
     * maps the UUID to an index, and the pin is highlighted only if the map is initialized. With
     * no adapter yet, the UUID is only stored for setAdapters.
     */
    public void setSelectedTa(String selectedTa, boolean animate) {
        QuestMapAdapter mapAdapter = (QuestMapAdapter) getMapAdapter();
        if (mapAdapter != null) {
            setSelectedPin(-1, false);
            int index = mapAdapter.setSelectedItem(selectedTa);
            if (isMapInitialized()) {
                setSelectedPin(index, animate);
            }
        } else {
            mSelectedUUID = selectedTa;
        }
    }

    public String getSelectedTA() {
        return mSelectedUUID;
    }

    /**
     * Index -1 means no pin and is not passed on to the controller.
     */
    @Override
    protected void onPinClick(int index) {
        super.onPinClick(index);
        if (index != -1) {
            notifyPinClick(index);
        }
    }

    @Override
    protected void onMapClick(boolean longClick) {
        super.onMapClick(longClick);
        notifyMapClick(longClick);
    }

    /**
     * Uses the same deferral as onMapReady: the adapters are built at once if the binder exists,
     * or else from a one-time connection listener.
     */
    private void onDataUpdated() {
        if (mQuestActivity.getPlaybackBinder() == null) {
            mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {

                @Override
                public void onPlaybackConnected() {
                    // The activity may be gone by the time playback connects
                    if (mQuestActivity == null) {
                        return;
                    }
                    setAdapters();
                }
            });
        } else {
            setAdapters();
        }
    }

    /**
     * Returns an empty list when the binder is null. Locations of the active segment come first,
     * then those of each completed segment, and duplicates are not removed.
     */
    private List<Location> getVisibleLocations() {
        LinkedList<Location> visibleLocations = new LinkedList<>();
        IOutdoorQuestBinder playbackBinder = mQuestActivity.getPlaybackBinder();
        if (playbackBinder != null) {
            visibleLocations.addAll(getVisibleLocations(playbackBinder.getActiveSegment()));
            for (IQuestSegment segment : playbackBinder.getCompletedSegments()) {
                visibleLocations.addAll(getVisibleLocations(segment));
            }
        }
        return visibleLocations;
    }

    /**
     * Keeps only children that are TAs and are either not hidden or already visited, then adds
     * every point of the parsed segment route. For example, items A (a visible TA) and B (a hidden
     * TA not yet visited) give A's location plus the route points. Unknown UUIDs and children that
     * are not TAs are skipped.
     */
    private List<Location> getVisibleLocations(IQuestSegment segment) {
        LinkedList<Location> visibleLocations = new LinkedList<>();
        IPlaybackGroupBinder playbackBinder = mQuestActivity.getPlaybackBinder();
        if (playbackBinder != null) {
            if (segment != null) {
                String[] children = segment.getItems();
                if (children != null) {
                    for (String childUuid : children) {
                        IMTGObject child = playbackBinder.getChildObject(childUuid);
                        if (child != null && child.isTA() && (!child.isHidden() ||
                                playbackBinder.hasVisited(childUuid))) {
                            visibleLocations.add(LocationUtils.convertLocation(child.getLocation()));
                        }
                    }
                }
                if (segment.getRoute() != null) {
                    List<Location> route = RouteUtils.parseRoute(segment.getRoute());
                    if (route != null && !route.isEmpty()) {
                        visibleLocations.addAll(RouteUtils.parseRoute(segment.getRoute()));
                    }
                }
            }
        }
        return visibleLocations;
    }

    /**
     * Frames the same locations as updateMap, but without checking for a passed camera position or
     * a restored view. It does nothing if the map is null or not ready, or if there are no
     * locations.
     */
    public void moveCameraToAllVisibleLocations() {
        AMap map = getMap();
        if (map != null) {
            List<Location> locations = getVisibleLocations();
            if (!locations.isEmpty() && map.isMapReady()) {
                if (locations.size() > 1) {
                    map.moveCameraToBounds(locations, false, -1);
                } else {
                    Location location = locations.get(0);
                    map.moveCameraToBounds(location.getLatitude(), location.getLongitude(), 14, false, -1, null);
                }
            }
        }
    }

    /**
     * Each call creates new adapters. A selection stored before this point is applied to the new
     * pin adapter. The route adapter gets three colours (inactive, active and quest complete) and
     * a route width in pixels.
     */
    private void setAdapters() {
        Context context = getActivity();
        mMapAdapter = new QuestMapAdapter(getActivity(), mQuestActivity.getPlaybackBinder(), mPlaybackController);
        setMapAdapter(mMapAdapter);
        if (mSelectedUUID != null) {
            mMapAdapter.setSelectedItem(mSelectedUUID);
        }
        Resources resources = context.getResources();
        int inactiveRouteColor = resources.getColor(R.color.outdoor_quest_map_route_inactive);
        int activeRouteColor = resources.getColor(R.color.outdoor_quest_map_route_active);
        int completeRouteColor = resources.getColor(R.color.outdoor_quest_map_route_quest_complete);
        int routeWidth = resources.getDimensionPixelSize(R.dimen.outdoor_quest_map_route_width);
        mMapRouteAdapter = new QuestMapRouteAdapter(mQuestActivity.getPlaybackBinder(), mQuestActivity.getQuestObject(), inactiveRouteColor,
                activeRouteColor, completeRouteColor, routeWidth);
        setMapRouteAdapter(mMapRouteAdapter);
    }

    private void notifyMapClick(boolean longClick) {
        mPlaybackController.onMapClicked(longClick);
    }

    /**
     * The index is turned into a UUID, and the controller is told only when a UUID is found.
     */
    private void notifyPinClick(int index) {
        String uuid = findUUID(index);
        if (uuid != null) {
            mPlaybackController.onTaSelected(findUUID(index), false);
        }
    }

    /**
     * Returns null for an index outside the adapter's range; otherwise the item's JSON is passed
     * to the Model1_2 model to read its UUID. The pin adapter must already be set.
     */
    private String findUUID(int index) {
        QuestMapAdapter mapAdapter = (QuestMapAdapter) getMapAdapter();
        String uuid = null;
        if (index >= 0 && index < mapAdapter.getCount()) {
            uuid = Models.ensureModel(mapAdapter.getModel(), Model1_2.class).getMTGObjectUuid(mapAdapter.getItem(JsonElement.class, index));
        }
        return uuid;
    }

    /**
     * Updates the adapter's selection and mSelectedUUID, and an out-of-range index such as -1 sets
     * the UUID to null. The camera moves only for an in-range index with animateCamera true.
     */
    private void setSelectedPin(int index, boolean animateCamera) {
        QuestMapAdapter mapAdapter = (QuestMapAdapter) getMapAdapter();
        if (mapAdapter != null) {
            mapAdapter.setSelectedItem(index);
            if (index >= 0 && index < mapAdapter.getCount()) {
                mSelectedUUID = Models.ensureModel(mapAdapter.getModel(), Model1_2.class).getMTGObjectUuid(mapAdapter.getItem(JsonElement.class, index));
            } else {
                mSelectedUUID = null;
            }

            if (index >= 0 && index < mapAdapter.getCount() && animateCamera) {
                AMap map = getMap();
                if (map != null) {
                    map.moveCameraToSelectedPin(index);
                }
            }
        }
    }
}
