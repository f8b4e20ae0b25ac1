/*
 * Displays explore search results as map pins, a top drawer pager and tour routes, and decides
 * when the parent explore fragment should fetch new results. Data arrives through a canister
 * listener, which is attached only while the fragment is visible; onDataUpdated then rebuilds the
 * pin, pager and route adapters. Camera, scroll and my-location listeners are registered in
 * onPrepareMap and removed in onDestroyView, and they feed onNewCameraPosition. That method
 * compares zoom and centre with the last loaded area and schedules a fetch. User actions set flags
 * such as mIgnoreMapNextNewLocation, mNewRegionUpdate and mMapScrolled, and the next camera
 * callback reads and clears them.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.location.LocationProvider;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.widget.drawer.DataRootDrawerPager;
import org.tellevik.framework.ui.widget.drawer.DataRootDrawerPagerAdapter;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.data.explore.ExploreListDataRootCanister;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.adapter.BaseMapRouteAdapter;
import travel.opas.client.ui.base.adapter.TourMapRouteAdapter;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.DefaultDataRootMapTopDrawer;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.map.ExploreMapAdapter;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;

public class ExploreMapFragment extends BaseMapDataRootFragment implements ExploreFragment.RegionListener {

	private static final String LOG_TAG = ExploreMapFragment.class.getSimpleName();

	/**
	 * Bundle key under which the selected object's UUID is saved, so the selection can be found
	 * again in reloaded data.
	 */
	private static final String SI_SELECTED_UUID = ExploreMapFragment.class.getName() + "#EXTRA_SELECTED_UUID";

	/**
	 * Zoom level at or above which every tour route is drawn; below it only the selected tour's
	 * route is shown.
	 */
	private static final int MIN_ZOOM = 14;

	/**
	 * Delay in milliseconds for a non-immediate refetch. Each updateMap(boolean) call restarts it,
	 * so a burst of camera moves yields a single request 2000 ms after the last one.
	 */
	private static final int EXPLORE_DATA_REQUEST_TIMEOUT = 2000;

	/**
	 * Centre of the last area loaded without error, used to measure how far the camera has moved
	 * since then.
	 */
	private Location mLastSuccessLocation;
	/**
	 * -1 means no zoom has been recorded yet, so the first recorded zoom never counts as a change.
	 */
	private int mZoomLevel = -1;
	/**
	 * Stays false until the first camera callback after the view is created; mUpdateRunnable does
	 * nothing while it is false, and onDestroyView resets it.
	 */
	private boolean mInitialized;
	private IMainActivity.IExplore mExploreInterface;
	private Handler mHandler = new Handler();
	/**
	 * Set when a pager page change moves the camera to a pin, so the camera callback that follows
	 * neither switches routes nor refetches.
	 */
	private boolean mIgnoreMapNextNewLocation = false;
	/**
	 * Set when the camera is moved in code to a region or to the current location. The next camera
	 * callback then fetches at once and keeps the chosen region instead of replacing it with the
	 * map bounds.
	 */
	private boolean mNewRegionUpdate = false;
	/**
	 * True while the all-routes adapter is the one set on the map.
	 */
	private boolean mRoutesDisplayed;
	private BaseMapRouteAdapter mRouteAdapter;
	private BaseMapRouteAdapter mOneRouteAdapter;
	/**
	 * State from getInstance arguments or from onSaveInstanceState, used by onViewCreated when the
	 * framework passes no saved state.
	 */
	private Bundle mInternalSavedIntanceState;
	private String mSelectedUUID = null;

	/**
	 * Set when the user scrolls the map by hand.
	 */
	private boolean mMapScrolled;

	/**
	 * Set by onDataUpdated when it closes the drawer itself, so onMapTopDrawerContainerClose skips
	 * replaying the camera position once.
	 */
	private boolean mIgnoreMapDrawerClose = false;

	/**
	 * Guards against registering the canister listener twice, since both onActivityCreated and
	 * onHiddenChanged try to add it.
	 */
	private boolean mCanisterListenersAdded;

	private DataRootDrawerPagerAdapter mDrawerPagerAdapter;

	private DataRootDrawerPager mMapTopDrawer;

	private SmoothProgressBar mMapProgressBar;

	/**
	 * Index of the selected pin in the map adapter; -1 means nothing is selected.
	 */
	private int mSelectedPosition = -1;

	/**
	 * Nests the given state under the key that onCreate reads back; with a null bundle the
	 * fragment gets no arguments.
	 */
	public static ExploreMapFragment getInstance(Bundle bundle) {
		ExploreMapFragment fragment = new ExploreMapFragment();
		if (bundle != null) {
			Bundle subBundle = new Bundle();
			subBundle.putBundle("travel.opas.client.ui.explore.ExploreListFragment#EXTRA_SAVED_STATE", bundle);
			fragment.setArguments(subBundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The activity must either implement IExplore or provide one; otherwise attaching fails at
		// once with a RuntimeException.
		if (context instanceof IMainActivity.IExplore)
			mExploreInterface = (IMainActivity.IExplore) context;
		else if (context instanceof IMainActivity) {
			mExploreInterface = ((IMainActivity) context).getExploreInterface();
		} else {
			throw new RuntimeException("Parent activity has to support IExplore interface");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		addCanisterListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null) {
			mInternalSavedIntanceState = extras.getBundle("travel.opas.client.ui.explore.ExploreListFragment#EXTRA_SAVED_STATE");
		} else {
			mInternalSavedIntanceState = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Falls back to the state kept by onSaveInstanceState or passed through getInstance.
		if (savedInstanceState == null)
			savedInstanceState = mInternalSavedIntanceState;

		mDrawerPagerAdapter = new DataRootDrawerPagerAdapter(getActivity());
		mMapTopDrawer = new DataRootDrawerPager(mDrawerPagerAdapter);
		mMapTopDrawer.setListener(new DataRootDrawerPager.DrawerPagerListener() {
			@Override
			public void onDrawerItemClick(DataRootDrawerPager pager, DefaultDataRootMapTopDrawer drawer) {
				// Tapping a drawer item opens the museum, tour or quest screen; for any other
				// object type nothing starts and only an error is logged.
				IMTGObject mtgObject = drawer.getMTGData();
				Intent startIntent = null;
				if (mtgObject.isMuseum()) {
					startIntent = MuseumActivity.getLaunchIntent(getActivity(), mtgObject.getUuid(), drawer.getLanguage(), true);
				} else if (mtgObject.isTour()) {
					startIntent = OutdoorTourActivity.getLaunchIntent(getActivity(), mtgObject.getFirstContent().getUri());
				} else if (mtgObject.isQuest()) {
					startIntent = OutdoorQuestActivity.getLaunchIntent(getActivity(), mtgObject.getFirstContent().getUri());
				}
				if (startIntent != null)
					startActivity(startIntent);
				else
					Log.e(LOG_TAG, "Start intent cannot be created, %s", mtgObject.getUuid());
			}

			@Override
			public void onDrawerNewPageSelected(DataRootDrawerPager pager, int position) {
				// Selecting a page selects the matching pin and centres on it. The flag stops the
				// resulting camera move from triggering a reload.
				setSelectedPin(position);
				getMap().moveCameraToSelectedPin(position);
				mIgnoreMapNextNewLocation = true;
			}
		});

		getTopDrawerContainer().addContent(mMapTopDrawer);
		if (savedInstanceState != null) {
			// Restores the pager after it is added to the container.
			mMapTopDrawer.restoreData(savedInstanceState);
		}

		mMapProgressBar = (SmoothProgressBar) view.getRootView().findViewById(R.id.map_progress_bar);

		mSelectedUUID = savedInstanceState != null ? savedInstanceState.getString(SI_SELECTED_UUID) : null;
		// Cleared once used, so a later view creation reads state only if onSaveInstanceState has
		// refilled it.
		mInternalSavedIntanceState = null;
	}

	@Override
	protected void onPrepareMap(AMap map) {
		super.onPrepareMap(map);

		// The drawer pager adapter also receives current-location changes from the map.
		map.registerCurrentLocationChangeListener(mDrawerPagerAdapter);
		map.registerMapCameraListener(mMapCameraListener);
		map.registerMapScrollListener(mMapScrollListener);
		map.registerMyLocationButtonClickLicteners(mMyLocationButtonClickListener);
	}

	/**
	 * Moves the camera to the stored region if one exists. Otherwise it moves to the current
	 * location at zoom 12 and flags the move, so the next camera callback fetches immediately.
	 */
	public void onShow() {
		AMap map = getMap();

		RegionData region = mExploreInterface.getCurrentRegion();
		if (region != null)
			moveCameraToRegion(region);
		else if (map != null) {
			map.moveCameraToCurrentLocation(false, 12);
			mMapScrolled = false;
			mNewRegionUpdate = true;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// The canister listener is attached only while the fragment is visible, so results that
		// arrive while it is hidden do not touch the map.
		if (hidden) {
			removeCanisterListeners();
		} else {
			addCanisterListeners();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DataRootDrawerPager mapTopDrawer = mMapTopDrawer;
		if (mapTopDrawer != null)
			mapTopDrawer.onSaveInstanceState(outState);

		outState.putString(SI_SELECTED_UUID, mSelectedUUID);
		// A copy is kept so a view rebuilt without a framework bundle can still restore the pager
		// and selection.
		mInternalSavedIntanceState = new Bundle(outState);
	}

	@Override
	public void onDestroyView() {
		AMap map = getMap();
		if (map != null) {
			map.unregisterCurrentLocationChangeListener(mDrawerPagerAdapter);
			map.unregisterMapCameraListener(mMapCameraListener);
			map.unregisterMapScrollListener(mMapScrollListener);
			map.unregisterMyLocationButtonClickLictener(mMyLocationButtonClickListener);
		}

		removeCanisterListeners();

		// Resetting these flags makes the next view start again through the first-callback branch
		// of onNewCameraPosition.
		mInitialized = false;
		mMapScrolled = false;
		mNewRegionUpdate = false;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mInternalSavedIntanceState = null;
	}

	private void addCanisterListeners() {
		// Skipped while hidden; onHiddenChanged adds the listener when the fragment is shown.
		if (!mCanisterListenersAdded && !isHidden()) {
			mExploreInterface.addMapExploreCanisterListener(mExploreCanisterListener);
			mCanisterListenersAdded = true;
		}
	}

	private void removeCanisterListeners() {
		if (mCanisterListenersAdded) {
			mExploreInterface.removeMapExploreCanisterListener(mExploreCanisterListener);
			mCanisterListenersAdded = false;
		}
	}

	@Override
	protected void onPinClick(int index) {
		super.onPinClick(index);
		// The index is recorded even before the map is initialized; onMapReady applies it later.
		mSelectedPosition = index;
		if (isMapInitialized())
			setSelectedPin(index);
	}

	@Override
	public void onMapReady() {
		super.onMapReady();

		if (mSelectedPosition >= 0)
			setSelectedPin(mSelectedPosition);
	}

	@Override
	protected void onMapClick(boolean longClick) {
		super.onMapClick(longClick);
		// A click on empty map clears the selection; -1 hides the drawer and removes the selected
		// route.
		setSelectedPin(-1);
	}

	@Override
	protected void onMapTopDrawerContainerClose() {
		super.onMapTopDrawerContainerClose();

		AMap map = getMap();
		// Closing the drawer replays the current camera position through the camera listener, so
		// zoom or distance changes made while it was open can trigger a fetch. This is skipped
		// once when onDataUpdated closed the drawer itself.
		if (map != null && !mIgnoreMapDrawerClose) {
			mMapCameraListener.onNewCameraPosition(map.getCameraPosition());
			Log.v(LOG_TAG, map.getCameraPosition().toString());
		}
		mIgnoreMapDrawerClose = false;
	}

	@Override
	public boolean onCurrentLocationSelected() {
		// Returns true only when location is both permitted and enabled; the stored region is then
		// cleared and the camera follows the current location at zoom 12.
		mMapScrolled = false;
		boolean permitted = PermissionsUtils.isLocationPermissionGranted(getActivity());
		boolean enabled = LocationProvider.isLocationAvailable(getActivity());

		if (enabled && permitted) {
			ExplorePreferencesHelper.clearCurrentRegion(getActivity());
			AMap map = getMap();
			map.moveCameraToCurrentLocation(false, 12);
			return true;
		}

		// Without permission the user is asked to grant it; with permission but location services
		// off, they are told so.
		if (permitted)
			Toast.makeText(getActivity(), R.string.map_location_services_is_off, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getActivity(), R.string.explore_grant_location_permission_toast, Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	public boolean onRegionSelected(RegionData regionData) {
		mExploreInterface.setCurrentRegion(regionData);
		moveCameraToRegion(regionData);
		return true;
	}

	//-----------------------------------------------------------------------------
	// Private
	//-----------------------------------------------------------------------------

	private void moveCameraToRegion(RegionData regionData) {

		// Does nothing but log when the map, the region or its centre is missing.
		AMap map = getMap();
		if (map != null) {
			if (regionData != null) {

				Location regionCenter = regionData.getCenter();
				if (regionCenter != null) {

					if (regionData.getBoundNorthEast() == null) {
						// A region without bounds is shown around its centre at zoom 12 for type 1
						// and zoom 7 otherwise.
						map.moveCameraToBounds(regionCenter.getLatitude(), regionCenter.getLongitude(), regionData.getType() == 1 ? 12 : 7, false, -1, null);
					} else {
						List<Location> bounds = new LinkedList<>();
						bounds.add(regionData.getBoundNorthEast());
						bounds.add(regionData.getBoundSouthWest());
						map.moveCameraToBounds(bounds, false, -1);
					}
					// Marks the move as a deliberate region change and stops location following,
					// so the camera stays on the region.
					mNewRegionUpdate = true;
					mMapScrolled = false;
					map.disableFollowLocation();
				} else
					Log.v(LOG_TAG, "onRegionListContainerItemSelected() region location is null");
			} else
				Log.v(LOG_TAG, "onRegionListContainerItemSelected() region data is null");
		} else
			Log.v(LOG_TAG, "onRegionListContainerItemSelected() map is null");
	}

	/**
	 * Builds a region from the current camera centre and corners; returns null if there is no map
	 * or camera position.
	 */
	private RegionData getRegionFromMap() {

		AMap map = getMap();
		MapCameraPosition camPosition = map != null ? map.getCameraPosition() : null;
		return camPosition != null ? new RegionData(camPosition.getCenter(), camPosition.getBoundSouthWest(), camPosition.getBoundNorthEast()) : null;
	}

	/**
	 * Selects pin index, or clears the selection when index is negative or past the adapter count.
	 * It syncs the drawer page, the route highlight, mSelectedUUID and the marker icons. Nothing
	 * happens until a map adapter exists.
	 */
	private void setSelectedPin(int index) {
		ExploreMapAdapter mapAdapter = (ExploreMapAdapter) getMapAdapter();
		if (mapAdapter != null) {
			if (mMapTopDrawer != null && index >= 0 && index < mapAdapter.getCount()) {
				mMapTopDrawer.setSelectedPosition(index, true);
			} else if (!getTopDrawerContainer().isHidden()) {
				hideTopDrawerContainer(true, false);
			}

			// The previous selection is read before it is overwritten, so its marker can be
			// redrawn unselected below.
			int oldSelected = mapAdapter.getSelectedItem();
			mapAdapter.setSelectedItem(index);
			if (index >= 0 && index < mapAdapter.getCount()) {
				Model1_2 model = Models.ensureModel(mapAdapter.getModel(), Model1_2.class);
				JsonElement item = mapAdapter.getItem(JsonElement.class, index);
				String uuid = model.getMTGObjectUuid(item);
				String type = model.getMTGObjectType(item);

				mSelectedUUID = uuid;

				// For a tour at high zoom, the highlight moves inside the all-routes adapter. At
				// low zoom, a one-route adapter showing only this tour replaces whatever route was
				// shown.
				if (type.equals("tour")) {

					if (mRoutesDisplayed && mRouteAdapter != null) {
						// setSelectedItem returns the previous position, so both the old and the
						// new route are redrawn.
						int oldPos = mRouteAdapter.setSelectedItem(mSelectedUUID);

						int newPos = mRouteAdapter.getSelectedItem();
						if (newPos >= 0)
							refreshRoute(newPos);

						if (oldPos >= 0) {
							refreshRoute(oldPos);
						}
					} else {
						setOneRouteMapAdapter(new JsonRoot(item, model));
					}
				} else {
					// A non-tour pin has no route. Any highlighted route is cleared, and at low
					// zoom the single route is removed.
					if (mRoutesDisplayed && mRouteAdapter != null) {
						int oldPos = mRouteAdapter.setSelectedItem(null);
						if (oldPos >= 0)
							refreshRoute(oldPos);
					} else if (mOneRouteAdapter != null) {
						mOneRouteAdapter = null;
						setMapRouteAdapter(null);
					}
				}
			} else {
				mSelectedUUID = null;

				if (mRoutesDisplayed && mRouteAdapter != null) {
					int oldPos = mRouteAdapter.setSelectedItem(null);
					if (oldPos >= 0)
						refreshRoute(oldPos);
				} else if (mOneRouteAdapter != null) {
					mOneRouteAdapter = null;
					setMapRouteAdapter(null);
				}
			}

			// Redraws the old and the new marker so their icons reflect the change.
			if (oldSelected >= 0)
				refreshMarker(oldSelected);

			if (index >= 0 && index < mapAdapter.getCount())
				refreshMarker(index);

			mSelectedPosition = index;
		}
	}

	/**
	 * Debounces fetches: any pending run is dropped first. immediate posts it to the next loop
	 * pass, otherwise it waits EXPLORE_DATA_REQUEST_TIMEOUT.
	 */
	private void updateMap(boolean immediate) {
		mHandler.removeCallbacks(mUpdateRunnable);
		if (immediate)
			mHandler.post(mUpdateRunnable);
		else
			mHandler.postDelayed(mUpdateRunnable, EXPLORE_DATA_REQUEST_TIMEOUT);
	}

	private void cancelUpdateMap() {
		// Cancels both the request in progress in the activity and any scheduled run.
		mExploreInterface.cancelMapRequestExplore();
		mHandler.removeCallbacks(mUpdateRunnable);
	}

	private void updateMap() {
		// The fetch is started by the parent, which must be an ExploreFragment; nothing happens
		// while this fragment is hidden.
		if (!isHidden()) {
			((ExploreFragment) getParentFragment()).initiateExploreRequest(false, false, false, false);
		}
	}

	@Override
	protected void onNewMapTopBottomPadding(int topPadding, int bottomPadding) {
		// Only the bottom padding matters here; it keeps the scale bar above the bottom overlay.
		if (mScaleBarWidget != null)
			mScaleBarWidget.setBottomMargin(bottomPadding);
	}

	//-----------------------------------------------------------------------------
	// Classes, enums, interfaces
	//-----------------------------------------------------------------------------

	private IMapCameraListener mMapCameraListener = new IMapCameraListener() {

		@Override
		public void onNewCameraPosition(MapCameraPosition cameraPosition) {
			boolean updateRegion = false;
			boolean updateData = false;

			// Dont update if new location flag set by selecting pin.
			if (!mIgnoreMapNextNewLocation) {
				// Switch between all routes and the selected route only depending on the zoom level.
				if (!mRoutesDisplayed && cameraPosition.getZoomLevel() >= MIN_ZOOM) {
					mRoutesDisplayed = true;

					// The tour selected at low zoom stays selected in the all-routes adapter,
					// matched by the UUID of the single route's first item.
					if (mOneRouteAdapter != null) {
						if (mRouteAdapter != null) {
							String uuid = mOneRouteAdapter.getItem(0).first;
							mRouteAdapter.setSelectedItem(uuid);
						}
						mOneRouteAdapter = null;
					}

					setMapRouteAdapter(mRouteAdapter);
				} else if (mRoutesDisplayed && cameraPosition.getZoomLevel() < MIN_ZOOM) {
					// Dropping below MIN_ZOOM keeps only the selected tour's route, found by UUID
					// in the pin adapter, or removes all routes if none is selected.
					mRoutesDisplayed = false;

					int selected = mRouteAdapter != null ? mRouteAdapter.getSelectedItem() : -1;
					if (selected < 0) {
						setMapRouteAdapter(null);
					} else {
						String uuid = mRouteAdapter.getItem(selected).first;
						ExploreMapAdapter adapter = (ExploreMapAdapter) getMapAdapter();
						int index = adapter.findObjectIndex(uuid);
						if (index >= 0) {

							JsonElement item = adapter.getItem(JsonElement.class, index);
							setOneRouteMapAdapter(new JsonRoot(item, adapter.getModel()));

						} else {
							Log.e(LOG_TAG, "Object index not found in the object adapter");
						}
					}
				}

				// The first callback centres on the current location when no region is set and
				// records the zoom. It fetches at once only if the data is invalid or failed and
				// no request is running, then returns without the region and distance checks.
				if (!mInitialized) {
					AMap map = getMap();
					if (mExploreInterface.getCurrentRegion() == null)
						map.moveCameraToCurrentLocation(false, 12);
					mInitialized = true;

					mZoomLevel = cameraPosition.getZoomLevel();

					if ((mExploreInterface.isMapExploreInvalidated() || mExploreInterface.hasExploreMapError())
							&& !mExploreInterface.isMapExploreRequestInProgress()) {
						updateMap(true);
					}
					return;
				}

				// A zoom change always reloads. It also resets the region, except when the move
				// came from an explicit region choice. For example, zoom 12 to 13 reloads, while
				// the initial -1 only records the value.
				if (mZoomLevel != cameraPosition.getZoomLevel()) {
					if (mZoomLevel != -1) {
						updateData = true;
						// Keep an explicitly selected region as the current one.
						updateRegion = !mNewRegionUpdate;
					}
					mZoomLevel = cameraPosition.getZoomLevel();
				} else {
					// At the same zoom, a fetch happens once the centre is more than the threshold
					// from the last loaded centre. With no loaded centre, every move fetches.
					if (mLastSuccessLocation != null) {
						float distanceThreshold = getMinUpdateDistance();
						float distance = LocationUtils.distance(mLastSuccessLocation.getLatitude(), mLastSuccessLocation.getLongitude(),
								cameraPosition.getCenter().getLatitude(), cameraPosition.getCenter().getLongitude());
						updateData = distance > distanceThreshold;
					} else
						updateData = true;
				}
			}

			// After a manual scroll or a zoom change, the visible area becomes the current region
			// and the explore list is invalidated, so the list matches the map.
			if (mMapScrolled || updateRegion) {
				if (mExploreInterface != null) {
					mExploreInterface.invalidateExploreList();
					mExploreInterface.cancelMapRequestExplore();
				}
				mExploreInterface.setCurrentRegion(getRegionFromMap());
				mMapScrolled = false;
			}
			if (updateData) {
				// Fetches immediately after a deliberate region move; otherwise waits for the
				// debounce delay.
				updateMap(mNewRegionUpdate);
			}
			mIgnoreMapNextNewLocation = false;
			mNewRegionUpdate = false;
			updateScaleBar();

		}

		// Returns 10% of the shorter visible side, measured on the ground from the bottom and
		// right edges. For a view 2000 m wide and 3000 m tall this gives 200 m. It returns 0 with
		// no map, so then any move exceeds it.
		private float getMinUpdateDistance() {
			AMap map = getMap();
			float distanceThreshold = 0;
			if (map != null) {
				Point p1 = new Point(0, map.getMapViewHeight());
				Point p2 = new Point(map.getMapViewWidth(), 0);
				Point p3 = new Point(map.getMapViewWidth(), map.getMapViewHeight());
				LatLng bL = map.fromScreenLocation(p1);
				LatLng tR = map.fromScreenLocation(p2);
				LatLng bR = map.fromScreenLocation(p3);
				distanceThreshold = Math.min(
						LocationUtils.distance(bL.latitude, bL.longitude, bR.latitude, bR.longitude),
						LocationUtils.distance(tR.latitude, tR.longitude, bR.latitude, bR.longitude)) * 0.1f;
			}
			return distanceThreshold;
		}
	};

	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Delayed runs that fire after onDestroyView are ignored, because mInitialized is then
			// false.
			if (mInitialized) {
				updateMap();
			}
		}
	};

	private AMap.IMapScrollListener mMapScrollListener = new AMap.IMapScrollListener() {
		@Override
		public void onMapScroll() {
			// Scrolling cancels any pending fetch and marks the move as manual, so the next camera
			// callback stores the new area as the region and schedules a fresh fetch.
			cancelUpdateMap();
			mMapScrolled = true;
			updateScaleBar();
		}
	};

	private final SimpleCanisterListener mExploreCanisterListener = new SimpleCanisterListener(true) {

		@Override
		public void onCanisterLoading(ICanister sender, boolean loading, Bundle fetchExtras) {
			super.onCanisterLoading(sender, loading, fetchExtras);

			if (loading) {
				// The progress bar follows the canister's loading state.
				mMapProgressBar.setVisibility(View.VISIBLE);
			} else {
				mMapProgressBar.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void onCanisterUpdated(ICanister sender, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(sender, token, fetchExtras);

			// The sender is expected to be an ExploreListDataRootCanister; on success the map is
			// rebuilt before any toast is shown.
			ExploreListDataRootCanister canister = (ExploreListDataRootCanister) sender;
			if (canister.getError() == null) {

				onDataUpdated(canister.getData());

				// An offline result gets a no-connection toast. An empty result gets either the
				// filter message, when a non-default filter may be hiding results, or a plain
				// no-data message.
				if (canister.isOfflineActive()) {
					Toast.makeText(getActivity(), R.string.explore_error_no_connection_title, Toast.LENGTH_LONG).show();
				} else if (canister.getData().getListSize() == 0) {
					if (!canister.getFilter().isDefault()) {
						Toast.makeText(getActivity(), ExploreFragment.getDefaultFilterErrorTitleResourceId(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), R.string.explore_error_no_data_title, Toast.LENGTH_LONG).show();
					}
				}
			} else {

				MTGObjectExError error = canister.getError();
				// The parent fragment maps the error to a message resource.
				int messageResId = ExploreFragment.getToastErrorMessageResId(error, getContext());
				Toast.makeText(getActivity(), messageResId, Toast.LENGTH_LONG).show();
			}

		}
	};

	private AMap.IMyLocationButtonClickListener mMyLocationButtonClickListener = new AMap.IMyLocationButtonClickListener() {
		@Override
		public void onMyLocationButtonClick() {
			// Pressing the location button drops the stored region and invalidates the list, so
			// results follow the device location again.
			mMapScrolled = false;
			ExplorePreferencesHelper.clearCurrentRegion(getActivity());
			if (mExploreInterface != null) {
				mExploreInterface.invalidateExploreList();
			}
		}
	};

	/**
	 * Builds a route adapter for one tour and highlights it by UUID. If the tour has no routes,
	 * the adapter is set to null, so setMapRouteAdapter removes all routes.
	 */
	private void setOneRouteMapAdapter(IDataRoot data) {
		Resources resources = getActivity().getResources();
		int color = ContextCompat.getColor(getActivity(), R.color.map_route);
		int selectedColor = ContextCompat.getColor(getActivity(), R.color.map_route_selected);
		int lineWidth = (int) resources.getDimension(R.dimen.map_route_width);
		int selectedLineWidth = (int) resources.getDimension(R.dimen.map_selected_route_width);

		mOneRouteAdapter = new TourMapRouteAdapter(data, color, selectedColor, lineWidth, selectedLineWidth);
		if (mOneRouteAdapter.getCount() > 0) {
			Model1_2 model = Models.ensureModel(data.getModel(), Model1_2.class);
			JsonElement item = data.getData(JsonElement.class);
			String uuid = model.getMTGObjectUuid(item);
			mOneRouteAdapter.setSelectedItem(uuid);
		} else
			mOneRouteAdapter = null;

		setMapRouteAdapter(mOneRouteAdapter);
	}

	/**
	 * Applies new results: it records the loaded centre, then looks for the previously selected
	 * UUID. If the UUID is found, or the drawer is hidden, the pager, pins and routes are replaced
	 * at once. If not, the swap waits until the drawer finishes hiding.
	 */
	private void onDataUpdated(IDataRoot data) {
		Context activity = getActivity();

		ExploreMapAdapter mapAdapter = new ExploreMapAdapter(getActivity(), data);

		DrawerContainer drawerContainer = getTopDrawerContainer();

		int color = ContextCompat.getColor(activity, R.color.map_route);
		int selectedColor = ContextCompat.getColor(activity, R.color.map_route_selected);
		int lineWidth = (int) activity.getResources().getDimension(R.dimen.map_route_width);
		int selectedLineWidth = (int) activity.getResources().getDimension(R.dimen.map_selected_route_width);

		if (mExploreInterface != null) {
			// With a bounding box, its centre becomes the reference point for distance checks;
			// otherwise the canister's location is used.
			Location[] bb = mExploreInterface.getMapCanisterBoundingBox();
			if (bb == null)
				mLastSuccessLocation = mExploreInterface.getMapCanisterLocation();
			else
				mLastSuccessLocation = LocationUtils.getBoundsCenter(bb);
		} else
			mLastSuccessLocation = null;

		int selectedIndex = -1;
		if (mSelectedUUID != null) {
			for (int i = 0; i < mapAdapter.getCount(); i++) {
				JsonElement item = mapAdapter.getItem(JsonElement.class, i);
				String uuid = Models.ensureModel(data.getModel(), Model1_2.class).getMTGObjectUuid(item);
				if (mSelectedUUID.equals(uuid)) {
					selectedIndex = i;
					break;
				}
			}

			// The selected object vanished while the drawer is open. The swap is deferred to the
			// moment the drawer reaches HIDDEN, so the pager never shows data that does not match
			// its page, and the listener then removes itself.
			if (selectedIndex == -1) {
				// Selected pin not found, apply the new data once the pager is hidden.
				if (!drawerContainer.isHidden()) {
					drawerContainer.registerStateListener(new DrawerContainer.StateListener() {
						@Override
						public void onDrawerContainerNewState(DrawerContainer container, DrawerContainer.State oldState, DrawerContainer.State newState) {
							if (newState == DrawerContainer.State.HIDDEN) {
								drawerContainer.unregisterStateListener(this);

								mMapTopDrawer.setData(data);
								setMapAdapter(mapAdapter);
								mRouteAdapter = new TourMapRouteAdapter(data, color, selectedColor, lineWidth, selectedLineWidth);
								if (mRoutesDisplayed) {
									setMapRouteAdapter(mRouteAdapter);
								} else {
									setMapRouteAdapter(null);
								}
							}
						}
					});
				}
			}

		}

		// The swap happens now when the selection survived or no drawer is showing.
		if (selectedIndex >= 0 || drawerContainer.isHidden()) {
			mMapTopDrawer.setData(data);
			setMapAdapter(mapAdapter);
			mRouteAdapter = new TourMapRouteAdapter(data, color, selectedColor, lineWidth, selectedLineWidth);
			if (mRoutesDisplayed)
				setMapRouteAdapter(mRouteAdapter);
		}

		// Closes the drawer because its page no longer exists. The flag stops the close from
		// replaying the camera position and starting another fetch.
		if (selectedIndex == -1 && !drawerContainer.isHidden()) {
			mIgnoreMapDrawerClose = true;
			hideTopDrawerContainer(false, true);
		}

		// Reapplies the selection to the new data. -1 clears it, and the index is stored so
		// onMapReady can apply it if the map is not yet initialized.
		onPinClick(selectedIndex);
	}

}
