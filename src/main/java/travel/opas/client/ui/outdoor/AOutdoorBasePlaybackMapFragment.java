/*
 * Base map fragment for outdoor playback that runs inside a parent fragment acting as the playback
 * controller. It tracks the selected pin by UUID, forwards pin and map clicks to that controller,
 * and draws trigger zones for the data root's objects. The initial selection comes from the
 * arguments and is applied in onMapReady, or stored until the map can take it. Map padding follows
 * two drawer behaviours looked up from the controller by tag, so the visible map area shrinks to
 * fit the taller drawer. Drawer listeners are removed in onDetach and map listeners in
 * onDestroyView.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.ITriggerZone;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.IMapAdapter;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.AMapTriggerZone;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.IMapTriggerZone;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.MapTriggerZoneGroup;
import travel.opas.client.ui.base.map.ScaleBarWidget;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.util.Log;

public abstract class AOutdoorBasePlaybackMapFragment extends BaseMapDataRootFragment {

	private static final String LOG_TAG = AOutdoorBasePlaybackMapFragment.class.getSimpleName(); 

	/**
	 * UUID of the selected pin. It holds a pending value while the adapter or map is not ready,
	 * and setSelectedPin keeps it in step once the selection is applied.
	 */
	protected String mSelectedUUID;
	/**
	 * Equals mSelectedUUID when the arguments asked to move the camera to the selection, otherwise
	 * null.
	 */
	protected String mMoveMapToSelected;

	/**
	 * The parent fragment, cast in onAttach, which throws ClassCastException if the parent does
	 * not implement the controller interface. It is cleared in onDetach, which is why the click
	 * handlers check it for null.
	 */
	protected IBaseOutdoorPlaybackController mPlaybackController;

	private View mLocationButton;

	private DrawerStateController mDrawerStateController;
	private ScaleBarVisibility mScaleBarVisibility;

	/**
	 * Fill and stroke colours for trigger zones, built in onCreateView; getMapZone needs them set
	 * before any zone is added.
	 */
	private AMapTriggerZone.MapTriggerZoneColorData mMapTriggerZoneColorData;
	/**
	 * Zones currently on the map. An object with several zones is stored as one
	 * MapTriggerZoneGroup, so enabling or removing it acts on all of them together.
	 */
	protected List<IMapTriggerZone> mZones = new LinkedList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read only on first creation; after a restore, both selection fields
		// stay null here.
		if (savedInstanceState == null) {
			Bundle data = getArguments();
			mSelectedUUID = data.getString("outdoor_playback_map_fragment_selected_uuid_extra");
			// move map to selected pin if requested
			if (data.getBoolean("outdoor_playback_map_fragment_move_map_to_selected_uuid_extra")) {
				mMoveMapToSelected = mSelectedUUID;
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mPlaybackController = (IBaseOutdoorPlaybackController) getParentFragment();
		// The top padding of the map equals the toolbar height dimension and stays fixed for this
		// controller's lifetime.
		mDrawerStateController = new DrawerStateController(activity.getResources().getDimensionPixelSize(R.dimen.outdoor_quest_main_toolbar_height));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// map padding follows the drawer state changes
		DrawerBehaviour db = (DrawerBehaviour) mPlaybackController.getBehaviour("ta_details");
		if (db != null) {
			db.registerDrawerStateChangeListener(mDrawerStateController);
			// Apply the drawer's current state at once, so the padding is right before any state
			// change arrives.
			mDrawerStateController.onDrawerNewState(db, db.getState());
		}

		db = (DrawerBehaviour) mPlaybackController.getBehaviour("playback_progress");
		if (db != null) {
			db.registerDrawerStateChangeListener(mDrawerStateController);
			mDrawerStateController.onDrawerNewState(db, db.getState());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment's own view does not exist yet, so the location button is found through the
		// container's root view.
		mLocationButton = container.getRootView().findViewById(R.id.my_location_button);
		
		Resources r = getActivity().getResources();
		mMapTriggerZoneColorData= new AMapTriggerZone.MapTriggerZoneColorData(r.getColor(R.color.map_trigger_zone_blue_fill_color), r.getColor(R.color.map_trigger_zone_blue_stroke_color), r.getColor(R.color.map_trigger_zone_next_fill_color), r.getColor(R.color.map_trigger_zone_next_stroke_color)); 
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected ScaleBarWidget findScaleBar(View v) {
		return (ScaleBarWidget) v.getRootView().findViewById(R.id.map_scale_bar);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getMap().setMyLocationButton(mLocationButton);
	}

	@Override
	public void onMapReady() {
		super.onMapReady();
		// Apply a selection that arrived before the map was ready, without moving the camera.
		if (mSelectedUUID != null) {
			setSelectedTa(mSelectedUUID, false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregister from both drawers before dropping the controller reference, mirroring the
		// registration in onActivityCreated.
		DrawerBehaviour db = (DrawerBehaviour) mPlaybackController.getBehaviour("ta_details");
		if (db != null) {
			db.unregisterDrawerStateChangeListener(mDrawerStateController);
		}
		db = (DrawerBehaviour) mPlaybackController.getBehaviour("playback_progress");
		if (db != null) {
			db.unregisterDrawerStateChangeListener(mDrawerStateController);
		}
		mPlaybackController = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mScaleBarVisibility exists only if onPrepareMap found a scale bar.
		if (mScaleBarVisibility != null && getMap() != null) {
			getMap().unregisterMapCameraListener(mScaleBarVisibility);
			getMap().unregisterMapScrollListener(mScaleBarVisibility);
		}
	}

	/**
	 * When an adapter exists and the selection changes, the old pin is cleared first. If the map
	 * is initialised, the new pin is then applied, moving the camera if asked; otherwise the UUID
	 * is only stored for onMapReady. Example: with "a" selected and the map not yet initialised, a
	 * call with "b" clears the pin, which sets mSelectedUUID to null, and then stores "b". A null
	 * uuid clears the selection.
	 */
	public void setSelectedTa(String uuid, boolean moveMapToSelected) {
		if (getMapAdapter() != null) {

			if (mSelectedUUID == null || !mSelectedUUID.equals(uuid)) {
				setSelectedPin(null, false);
			}

			if (isMapInitialized()) {
				setSelectedPin(uuid, moveMapToSelected);
			} else {
				mSelectedUUID = uuid;
			}
		} else {
			mSelectedUUID = uuid;
		}
	}

	/**
	 * Reads the adapter rather than mSelectedUUID, so a selection that is stored but not yet
	 * applied is not reported.
	 */
	public String getSelectedTA() {
		IMapAdapter adapter = getMapAdapter();
		if (adapter != null) {
			return adapter.getSelectedUUID();
		}
		return null;
	}

	@Override
	protected void onPinClick(int index) {
		super.onPinClick(index);
		// An index out of range, a missing adapter or a null item gives null, and then nothing is
		// forwarded.
		String uuid = findUUID(index);
		if (uuid != null && mPlaybackController != null) {
			mPlaybackController.onTaSelected(uuid, false);
		}
	}

	@Override
	protected void onMapClick(boolean longClick) {
		super.onMapClick(longClick);
		if (mPlaybackController != null) {
			mPlaybackController.onMapClicked(longClick);
		}
	}

	@Override
	protected void onPrepareMap(AMap map) {
		super.onPrepareMap(map);

		// scale bar is updated on camera changes and scrolls if it is used
		if (mScaleBarWidget != null) {
			// The listeners are created only when a scale bar widget exists.
			mScaleBarVisibility = new ScaleBarVisibility();
			map.registerMapCameraListener(mScaleBarVisibility);
			map.registerMapScrollListener(mScaleBarVisibility);
		}
	}

	/**
	 * Rebuilds mZones from scratch. It removes each existing zone from the map, then converts the
	 * trigger zones of every object whose isTA() is true. A zone that fails to build is logged and
	 * skipped while the object's other zones still appear; an object whose zones all fail adds
	 * nothing. A null or empty data root leaves the map with no zones.
	 */
	protected void initTriggerZones(IDataRoot dataRoot, boolean enabled) {

		if (mZones != null) {
			for (IMapTriggerZone z : mZones) {
				removeMapZone(z);
			}
			mZones.clear();
		}

		if (dataRoot != null && dataRoot.getListSize() > 0) {
			Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
			List<JsonElement> elements = dataRoot.getDataAsList(JsonElement.class);

			for (JsonElement element : elements) {
				IMTGObject obj = model.getMTGObject(element);
				if (obj.isTA()) {
					List<ITriggerZone> triggerZones = obj.getTriggerZones();
					if (triggerZones != null && !triggerZones.isEmpty()) {
						LinkedList<IMapTriggerZone> mapZones = new LinkedList<>();
						for (ITriggerZone zone : triggerZones) {
							try {
								IMapTriggerZone mapTZ = getMapZone(obj.getUuid(), zone, enabled);
								mapZones.add(mapTZ);
							} catch (IllegalArgumentException ex) {
								Log.e(LOG_TAG, "Exception occurred " + ex);
							}
						}

						if (!mapZones.isEmpty()) {
							// In case of multiple zones add group to be able to manipulate them simultaneously
							if (mapZones.size() > 1) {
								MapTriggerZoneGroup group = new MapTriggerZoneGroup(mapZones);
								mZones.add(group);
							} else {
								mZones.add(mapZones.getFirst());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on the zones built so far; each group passes the flag on to all of its zones.
	 */
	protected void enableTriggerZones(boolean enable) {
		for (IMapTriggerZone zone : mZones) {
			zone.setEnable(enable);
		}
	}

	/**
	 * Does nothing when the map is gone; the caller still drops the zone from mZones afterwards.
	 */
	private void removeMapZone(IMapTriggerZone mapTriggerZone) {
		AMap map = getMap();
		if (map != null) {
			map.removeZone(mapTriggerZone);
		}
	}

	/**
	 * Adds one zone to the map and returns it, so getMap() must be non-null here. A circle uses
	 * its centre and radius directly. A polygon reads ';'-separated "lat,lon" pairs;
	 * StringUtils.split drops empty tokens, entries without exactly two parts are skipped, and an
	 * unparsable number throws. Example: "1,2;3,4;5" gives two points and is rejected, because at
	 * least three are needed. Every failure is thrown as IllegalArgumentException, which
	 * initTriggerZones catches.
	 */
	private IMapTriggerZone getMapZone(String uuid, ITriggerZone zone, boolean isEnable) {
		IMapTriggerZone mapTZ;
		if (zone.isCircle()) {
			float longitude = zone.getCircleLongitude();
			float latitude = zone.getCircleLatitude();
			float radius = zone.getCircleRadius();
			mapTZ = getMap().addCircleZone(uuid, LocationUtils.createLocation(latitude, longitude), radius, mMapTriggerZoneColorData, isEnable);
		} else {
			String polygonCorners = zone.getPolygonCorners();
			if (polygonCorners == null) {
				RuntimeException e = new IllegalArgumentException("trigger zone of type polygon doesn't contain corners");
				Log.e(LOG_TAG, e.getMessage());
				throw e;
			}
			String[] polygonPoints = StringUtils.split(polygonCorners, ";");
			String[] coordinates;
			float longitude;
			float latitude;
			List<Location> locations = new LinkedList<>();
			IllegalArgumentException ex;
			for (String polygonPoint : polygonPoints) {
				coordinates = StringUtils.split(polygonPoint, ",");
				if (coordinates.length == 2) {
					try {
						// The first value of each pair is the latitude and the second is the
						// longitude.
						latitude = Float.parseFloat(coordinates[0]);
						longitude = Float.parseFloat(coordinates[1]);
						Location location = LocationUtils.createLocation(latitude, longitude);
						locations.add(location);
					} catch (NumberFormatException e) {
						ex = new IllegalArgumentException("Error parsing route values (ex=" + e.toString() + ")");
						Log.e(LOG_TAG, ex.getMessage());
						throw ex;
					}

				}
			}
			if (locations.size() > 2) {
				mapTZ = getMap().addPolygoneZone(uuid, locations, mMapTriggerZoneColorData, isEnable);
			} else {
				ex = new IllegalArgumentException("Number of points less than 3");
				Log.e(LOG_TAG, ex.getMessage());
				throw ex;
			}
		}
		return mapTZ;
	}

	/**
	 * Resolves a pin index to its object's UUID through the adapter's model.
	 */
	private String findUUID(int index) {
		IMapAdapter adapter = getMapAdapter();
		if (adapter != null) {
			if (index >= 0 && index < adapter.getCount()) {
				Model1_2 model;
				JsonElement e;
				model = Models.ensureModel(adapter.getModel(), Model1_2.class);
				e = adapter.getItem(JsonElement.class, index);
				if (e != null) {
					return model.getMTGObjectUuid(e);
				}
			}
		}
		return null;
	}

	/**
	 * Without an adapter nothing changes, not even mSelectedUUID. The camera moves only for a
	 * non-null uuid with the flag set, using the index the adapter resolved for that uuid.
	 */
	private void setSelectedPin(String uuid, boolean moveMapToSelected) {
		IMapAdapter adapter = getMapAdapter();
		if (adapter != null) {
			adapter.setSelectedItem(uuid);
			mSelectedUUID = uuid;
			if (uuid != null && moveMapToSelected) {
				AMap map = getMap();
				if (map != null) {
					int selectedIndex = adapter.getSelectedItem();
					map.moveCameraToSelectedPin(selectedIndex);
				}
			}
		}
	}

	/**
	 * Refreshes the scale bar after both camera changes and scrolls.
	 */
	private class ScaleBarVisibility implements IMapCameraListener, AMap.IMapScrollListener {

		@Override
		public void onNewCameraPosition(MapCameraPosition cameraPosition) {
			updateScaleBar();
		}

		@Override
		public void onMapScroll() {
			updateScaleBar();
		}
	}

	/**
	 * Keeps the height each of the two drawers covers at the map's bottom. It pads the map with
	 * the toolbar height on top and the larger of the two drawer heights below.
	 */
	private class DrawerStateController implements DrawerBehaviour.IDrawerStateChangeListener {

		private final int mMapTop;
		private int mPlaybackProgressHeight;
		private int mTADetailsHeight;

		public DrawerStateController(int mapTop) {
			mMapTop = mapTop;
		}

		@Override
		public void onDrawerStateChange(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
			onDrawerNewState(behaviour, newState);
		}

		public void onDrawerNewState(DrawerBehaviour behaviour, DrawerBehaviour.State state) {

			// COLLAPSED keeps a drawer's collapsed height, and HALF_EXPANDED keeps the
			// half-expanded height for the progress drawer only, leaving the details height
			// unchanged. All other listed states count as zero. Example: with progress collapsed
			// at 120 and details collapsed at 200, the bottom padding is 200; when details starts
			// EXPANDING it drops to 120.
			switch (state) {
			case HIDING:
			case EXPANDING:
			case HALF_EXPANDING:
			case COLLAPSING:
			case HIDDEN:
			case DRAGGING:
			case EXPANDED:
				if ("playback_progress".equals(behaviour.getTag())) {
					mPlaybackProgressHeight = 0;
				}
				if ("ta_details".equals(behaviour.getTag())) {
					mTADetailsHeight = 0;
				}
				break;
			case COLLAPSED:
				if ("playback_progress".equals(behaviour.getTag())) {
					mPlaybackProgressHeight = behaviour.getCollapsedHeight();
				}
				if ("ta_details".equals(behaviour.getTag())) {
					mTADetailsHeight = behaviour.getCollapsedHeight();
				}
				break;
			case HALF_EXPANDED:
				if ("playback_progress".equals(behaviour.getTag())) {
					mPlaybackProgressHeight = behaviour.getHalfExpandedHeight();
				}
				break;
			default:
				break;
			}

			AMap map = getMap();
			if (map != null) {
				map.setTopBottomPadding(mMapTop, Math.max(mPlaybackProgressHeight, mTADetailsHeight));
			}
		}

	}
}
