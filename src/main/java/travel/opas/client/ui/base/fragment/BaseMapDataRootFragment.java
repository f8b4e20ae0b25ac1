package travel.opas.client.ui.base.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainerDriver;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.BaseMapDataRootAdapter;
import travel.opas.client.ui.base.adapter.BaseMapRouteAdapter;
import travel.opas.client.ui.base.adapter.IMapAdapter;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.base.map.ScaleBarWidget;
import travel.opas.client.ui.base.map.google.GoogleOpasMap;
import travel.opas.client.ui.base.map.osm.OSMOpasMap;
import travel.opas.client.util.Log;

/**
 * Class for common functionality of showing data on map.
 * 
 */
public class BaseMapDataRootFragment extends CanisterFragment implements AMap.OnMapReadyListener, IDrawerContainerDriver {
	/** Log tag */
	private final static String LOG_TAG = BaseMapDataRootFragment.class.getSimpleName();

	/**
	 * Extra bundle key for storing offline map path. Specify it in the bundle to enforce offline map instead of Google map.
	 */
	public static String OFFLINE_MAP_PATH_EXTRA = "travel.opas.client.ui.base.fragment.OFFLINE_MAP_PATH_EXTRA";

	/**
	 * Extra bundle key for storing camera position.
	 */
	public static String CAMERA_POSITION_EXTRA = "travel.opas.client.ui.base.fragment.CAMERA_POSITION_EXTRA";

	/**
	 * Extra bundle key for storing structure of {@link DrawerContainer}.
	 */
	public static String EXTRA_DRAWER_CONTAINER = "travel.opas.client.ui.base.fragment.EXTRA_DRAWER_CONTAINER";

	/**
	 * Extra bundle key for defining that mock location is used with this map fragment.
	 */
	public static String USE_MOCK_LOCATION_EXTRA = "travel.opas.client.ui.base.fragment.MOCK_LOCATION_EXTRA";

	/**
	 * Determine if fragment controls if location services are disables/enabled.
	 */
	public static String USE_INTERNAL_LOCATION_CONTROL = "travel.opas.client.ui.base.fragment.USE_INTERNAL_LOCATION_CONTROL";

	/**
	 * Use marker cache. Helps when the marker has several images. Every image is cached on the first use and the marker is composed from that. Use of markers cache for large set of markers can quickly exceed memory, use only with reasonable number of markers.
	 */
	public static String USE_MARKERS_CACHE = "travel.opas.client.ui.base.fragment.USE_MARKERS_CACHE";

	/** {@link AMap} instance. */
	private AMap mMap;

	/** List of driven {@link DrawerContainer}s. */
	private List<DrawerContainer> mDrivenContainers = new LinkedList<DrawerContainer>();

	/** Map extra data top drawer. */
	private DrawerContainer mMapDrawerContainer;

	/** Flag if Google map or offline map */
	private String mOfflineMapPath;
	private boolean mUseMockLocation;
	private boolean mUseInternalLocationControl;

	/** Use markers cache */
	private boolean mUseMarkersCache;

	protected ScaleBarWidget mScaleBarWidget;

	/**
	 * Common drawer container state listener, handling transition between states
	 */
	private DrawerContainer.EmptyAnimationListener mCommonAnimationListener = new DrawerContainer.EmptyAnimationListener() {
		// These remember the last padding from each side, so an update from a top container keeps
		// the bottom inset and the reverse.
		private int mTop;
		private int mBottom;

		@Override
		public void onDrawerContainerAnimationUpdate(final DrawerContainer instance, final DrawerContainer.State newState, final int recalculatedPadding) {
			super.onDrawerContainerAnimationUpdate(instance, newState, recalculatedPadding);
			// Driven containers and the map drawer share this listener, so the latest update on
			// each side sets the map inset.
			if (instance.isTop()) {
				mTop = recalculatedPadding;
			} else {
				mBottom = recalculatedPadding;
			}
			// update both map insets
			mMap.setTopBottomPadding(mTop, mBottom);
			onNewMapTopBottomPadding(mTop, mBottom);
		}
	};

	/** Drawer state listener */
	private DrawerContainer.StateListener mDrawerStateListener = new DrawerContainer.StateListener() {
		@Override
		public void onDrawerContainerNewState(DrawerContainer instance, DrawerContainer.State oldState, DrawerContainer.State newState) {
			if (newState == DrawerContainer.State.SHOWN) {
				onMapTopDrawerContainerOpen();
			} else if (newState == DrawerContainer.State.HIDDEN) {
				onMapTopDrawerContainerClose();
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load all applicable arguments
		Bundle args = getArguments();
		this.mOfflineMapPath = args != null ? args.getString(OFFLINE_MAP_PATH_EXTRA) : null;
		this.mUseMockLocation = args != null && args.getBoolean(USE_MOCK_LOCATION_EXTRA);
		// Internal location control defaults to true when there are no arguments or the key is
		// absent. Mock location and the markers cache default to false.
		this.mUseInternalLocationControl = args == null || args.getBoolean(USE_INTERNAL_LOCATION_CONTROL, true);
		this.mUseMarkersCache = args != null && args.getBoolean(USE_MARKERS_CACHE, false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewGroup customContainer = (ViewGroup) view.findViewById(R.id.fragment_map_custom_container);
		mMapDrawerContainer = (DrawerContainer) view.findViewById(R.id.fragment_map_data_drawer);

		// add map
		if (mOfflineMapPath == null) {
			Log.i(LOG_TAG, "Load GoogleOpasMap");
			mMap = new GoogleOpasMap(getActivity(), false, this, mUseInternalLocationControl, mUseMockLocation, mUseMarkersCache);
		} else {
			Log.i(LOG_TAG, "Load OSMOpasMap");
			mMap = new OSMOpasMap(getActivity(), mOfflineMapPath, mUseInternalLocationControl, this, mUseMockLocation, false);
		}
		// mMap is created here, before onActivityCreated, onResume and the other lifecycle methods
		// delegate to it.
		customContainer.addView(this.mMap.onCreateView(getActivity().getLayoutInflater(), customContainer, savedInstanceState));

		// add custom container and attach listener to map drawer
		if (mMapDrawerContainer != null) {
			mMapDrawerContainer.setTop(isDrawerTop());
			mMapDrawerContainer.registerAnimationListener(mCommonAnimationListener);
			// The listeners are registered before the restore, so any state change the restore
			// causes reaches them.
			mMapDrawerContainer.registerStateListener(mDrawerStateListener);
			// restore if necessary
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DRAWER_CONTAINER)) {
				mMapDrawerContainer.restoreFromBundle(savedInstanceState.getBundle(EXTRA_DRAWER_CONTAINER));
			}
		}

		mScaleBarWidget = findScaleBar(view);
		if (mScaleBarWidget != null) {
			mScaleBarWidget.setVisibility(View.VISIBLE);
		}
	}

	protected ScaleBarWidget findScaleBar(View rootView) {
		return (ScaleBarWidget) rootView.findViewById(R.id.fragment_map_scale_widget);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		this.mMap.onActivityCreated();
	}

	@Override
	public void onPause() {
		Log.v(LOG_TAG, "onPause");
		super.onPause();
		this.mMap.onPause();
	}

	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume");
		// The map resumes before super.onResume(), the mirror of onPause, where it pauses after
		// super.
		this.mMap.onResume();
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		Log.v(LOG_TAG, "onLowMemory");
		super.onLowMemory();
		if (this.mMap != null) {
			this.mMap.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		Log.v(LOG_TAG, "onSavedInstance");
		super.onSaveInstanceState(outState);

		if (this.mMapDrawerContainer != null) {
			// onViewCreated reads this key back when it restores the drawer.
			outState.putBundle(EXTRA_DRAWER_CONTAINER, this.mMapDrawerContainer.toBundle());
		}
		if (this.mMap != null) {
			this.mMap.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		destroyScaleBar();

		// unset adapters
		mMap.setMapAdapter(null);
		mMap.setRouteAdapter(null);

		// hook map lifecycle
		mMap.onDestroy();

		// The shared listener is removed from every driven container and the list is emptied, so
		// no container keeps calling into this fragment.
		for (DrawerContainer instance : mDrivenContainers) {
			instance.unregisterAnimationListener(mCommonAnimationListener);
		}
		mDrivenContainers.clear();
		if (mMapDrawerContainer != null) {
			mMapDrawerContainer.unregisterAnimationListener(mCommonAnimationListener);
			mMapDrawerContainer.unregisterStateListener(mDrawerStateListener);
		}

		mMap = null;

	}

	/**
	 * Allow to add driven containers before they are shown. Caller is responsible to call {@link DrawerContainer#show(boolean)} on the container, if it is necessary to show it.
	 * 
	 * @param container
	 *            container to add
	 */
	@Override
	public void addContainer(final IDrawerContainer container) {
		DrawerContainer instance = (DrawerContainer) container;
		// A container that is already driven is ignored. A container added while the fragment is
		// hidden is not tracked at all.
		if (!mDrivenContainers.contains(instance)) {
			if (!isHidden()) {
				mDrivenContainers.add(instance);
				instance.registerAnimationListener(mCommonAnimationListener);
				// The map drawer and driven containers are not shown together. A new container is
				// shown only while the map drawer is hidden.
				if (mMapDrawerContainer.isHidden()) {
					// we have to hide MD and show driven because we are not showing them in sync.
					mMapDrawerContainer.hide(false);
					instance.show(false);
				} else {
					// we can be hiding instance for animation
					instance.hide(false);
				}
				// update insets in case instance is visible
				if (!instance.isHidden()) {
					// This pushes the current sliding height as padding, so the map inset covers
					// an already visible container without waiting for an animation.
					mCommonAnimationListener.onDrawerContainerAnimationUpdate(instance, DrawerContainer.State.SHOWN, (int) instance.getSlidingHeight());
				}
			}
		}
	}

	@Override
	public void removeContainer(final IDrawerContainer container) {
		DrawerContainer instance = (DrawerContainer) container;
		// Removing a container that is not driven does nothing.
		if (mDrivenContainers.contains(instance)) {
			mDrivenContainers.remove(instance);
			instance.unregisterAnimationListener(mCommonAnimationListener);
		}
	}

	@Override
	public void syncContainer(IDrawerContainer container) {
		// update the container state
		if (isHidden()) {
			removeContainer(container);
		} else {
			addContainer(container);
		}
	}

	@Override
	public int getReleasePolicy() {
		return 0;
	}

	/**
	 * Set {@link BaseMapDataRootAdapter} for map with markers.
	 * 
	 * @param adapter
	 *            the {@link BaseMapDataRootAdapter} instance
	 */
	public void setMapAdapter(final BaseMapDataRootAdapter adapter) {
		if (mMap != null) {
			mMap.setMapAdapter(adapter);
		} else {
			Log.e(LOG_TAG, "Trying to apply an adapter to non-existing map");
		}
	}

	/**
	 * Return {@link IMapAdapter} instance to modify.
	 * 
	 * @return
	 */
	protected IMapAdapter getMapAdapter() {
		return mMap != null ? mMap.getMapAdapter() : null;
	}

	/**
	 * Set {@link BaseMapRouteAdapter} for map with polylines.
	 * 
	 * @param adapter
	 *            {@link BaseMapRouteAdapter} instance
	 */
	public void setMapRouteAdapter(final BaseMapRouteAdapter adapter) {
		if (mMap != null) {
			mMap.setRouteAdapter(adapter);
		} else {
			Log.e(LOG_TAG, "Trying to apply a route adapter to non-existing map");
		}
	}

	/**
	 * Return {@link BaseMapRouteAdapter} to modify.
	 * 
	 * @return
	 */
	protected BaseMapRouteAdapter getMapRouteAdapter() {
		return mMap != null ? mMap.getRouteAdapter() : null;
	}

	/**
	 * Get current camera position.
	 * 
	 * @return
	 */
	public MapCameraPosition getCameraPosition() {
		return mMap != null ? mMap.getCameraPosition() : null;
	}

	/**
	 * Get whether the map is properly inicalized.
	 * 
	 * @return
	 */
	public boolean isMapInitialized() {
		return mMap != null && mMap.isMapInitialized();
	}

	/**
	 * Register current location listener to map if possible
	 * 
	 * @param locationListener
	 */
	public void registerCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener locationListener) {
		AMap map = getMap();
		if (map != null) {
			map.registerCurrentLocationChangeListener(locationListener);
		}
	}

	/**
	 * Unregister location listener to map if possible
	 * 
	 * @param locationListener
	 */
	public void unregisterCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener locationListener) {
		AMap map = getMap();
		if (map != null) {
			map.unregisterCurrentLocationChangeListener(locationListener);
		}
	}

	protected boolean isDrawerTop() {
		return true;
	}

	protected void onNewMapTopBottomPadding(final int pxlTop, final int pxlBottom) {
		// meant to be overwritten

	}

	/**
	 * Get the map object.
	 * 
	 * @return
	 */
	protected AMap getMap() {
		return mMap;
	}

	/**
	 * Remove marker on position and set new marker options to it. This is a helper method.
	 * 
	 * @param position
	 *            position in the data
	 * @return true if the marker has been set, false if not
	 */
	protected boolean refreshMarker(final int position) {
		IMapAdapter adapter = getMapAdapter();
		// The position must be below the adapter count. The old marker is removed and the new one
		// is added at the same index.
		if (adapter != null && position < adapter.getCount()) {
			mMap.removeMarker(position);
			PinOptions options = adapter.getMarkerOptions(position);
			mMap.addMarker(position, options);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove route on position and set new route options to it. This is a helper method.
	 * 
	 * @param position
	 *            position in the data
	 * @return true if the route has been set, false if not
	 */
	protected boolean refreshRoute(final int position) {
		BaseMapRouteAdapter adapter = getMapRouteAdapter();
		if (adapter != null && position < adapter.getCount()) {
			mMap.removePolyline(position);
			Pair data = adapter.getItem(position);
			// A null item leaves the polyline removed and returns false.
			if (data != null) {
				mMap.addPolyline((List) data.second, adapter.getItemColor(position), adapter.getItemWidth(position), position);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows, if we are using offline map or Google map in the fragment.
	 * 
	 * @return
	 */
	public boolean isOfflineMapUsed() {
		return this.mOfflineMapPath != null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mMap != null) {
			Log.i(LOG_TAG, "mMap.onRequestPermissionsResult");
			this.mMap.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Called when a map pin is clicked. Does nothing by default.
	 * 
	 * @param index
	 *            position of POI data
	 */
	protected void onPinClick(final int index) {
		// meant to be overridden
	}

	/**
	 * Callback method requesting top drawer opening if required. Does nothing by default, meant to be overriden if necessary.
	 */
	protected void onMapTopDrawerContainerOpen() {
		// meant to be overridden
	}

	/**
	 * Callback method requesting top drawer closing if required. Does nothing by default, meant to be overriden if necessary.
	 */
	protected void onMapTopDrawerContainerClose() {
		// meant to be overridden
	}

	protected void onMapClick(final boolean longClick) {
		// meant to be overriden
	}

	/**
	 * Listener assignment
	 * 
	 * @param map
	 */
	protected void onPrepareMap(final AMap map) {
		// handle pin clicks
		map.setPinClickListener(new AMap.PinClickListener() {
			@Override
			public void onMapPinClick(final int index) {
				// open the custom container if necessary
				if (mMapDrawerContainer != null && mMapDrawerContainer.isEnabled()) {
					// A pin click opens the drawer only when it is enabled and hidden. The
					// subclass hook is called either way.
					if (mMapDrawerContainer.isHidden()) {
						showTopDrawerContainer(true);
					}
				}
				BaseMapDataRootFragment.this.onPinClick(index);
			}
		});

		// intercept map clicks to be able to control fragment UI
		map.setMapClickListener(new AMap.MapClickListener() {
			@Override
			public void onMapClick(final boolean longClick) {

				// hide the top drawer container on map click
				if (mMapDrawerContainer != null && !longClick && mMapDrawerContainer.isEnabled() && !mMapDrawerContainer.isHidden()) {
					hideTopDrawerContainer(true, false);
				}

				BaseMapDataRootFragment.this.onMapClick(longClick);
			}
		});
	}

	@Override
	public void onMapReady() {
		// Pin and map click listeners are attached only after the map reports it is ready.
		onPrepareMap(mMap);
	}

	/**
	 * Get {@link DrawerContainer} of the top extra data drawer if it exists.
	 * 
	 * @return {@link DrawerContainer} instance or null
	 */
	protected DrawerContainer getTopDrawerContainer() {
		return mMapDrawerContainer;
	}

	protected void moveCamera(final MapCameraPosition instance) {
		Location location = instance.getCenter();
		if (mMap != null) {
			mMap.moveCameraToBounds(location.getLatitude(), location.getLongitude(), instance.getZoomLevel(), false, -1, null);
		} else {
			Log.w(LOG_TAG, "map not found to move camera");
		}
	}

	/**
	 * Show top drawer container, hiding the driven containers first.
	 */
	protected final void showTopDrawerContainer(final boolean animate) {
		if (mMapDrawerContainer.isHidden()) {
			if (animate) {
				// The map drawer shows only after every driven container has finished hiding. With
				// 2 containers, count goes 2 → 1 → 0, and the second animation end calls show.
				if (mDrivenContainers.size() > 0) {
					final DrawerContainer.EmptyAnimationListener listener = new DrawerContainer.EmptyAnimationListener() {
						// The count is taken once, when the hide starts. Containers added during
						// the animation are not counted.
						private int count = mDrivenContainers.size();
						// A self reference is kept because `this` inside the Runnable would mean
						// the Runnable.
						private DrawerContainer.EmptyAnimationListener listener = this;

						@Override
						public void onDrawerContainerAnimationEnd(final DrawerContainer instance, final DrawerContainer.State finalState) {
							super.onDrawerContainerAnimationEnd(instance, finalState);
							if (--count == 0) {
								mMapDrawerContainer.show(true);
							}
							// Unregistering is posted, so the listener is not removed while the
							// container is still dispatching this callback.
							mMapDrawerContainer.post(new Runnable() {
								@Override
								public void run() {
									instance.unregisterAnimationListener(listener);
								}
							});
						}
					};
					for (DrawerContainer instance : mDrivenContainers) {
						instance.registerAnimationListener(listener);
						instance.hide(true);
					}

				} else {
					mMapDrawerContainer.show(true);
				}
			} else {
				// hide others immediately
				for (DrawerContainer instance : mDrivenContainers) {
					instance.hide(false);
				}
				mMapDrawerContainer.show(false);
			}
		}
	}

	/**
	 * Hide top drawer container and show the driven containers.
	 */
	protected final void hideTopDrawerContainer(final boolean animate, final boolean rollOut) {
		if (!mMapDrawerContainer.isHidden()) {
			if (animate) {
				// register listener which performs subsequent actions after container is hidden
				DrawerContainer.EmptyAnimationListener listener = new DrawerContainer.EmptyAnimationListener() {
					private DrawerContainer.EmptyAnimationListener listener = this;

					@Override
					public void onDrawerContainerAnimationEnd(final DrawerContainer instance, final DrawerContainer.State finalState) {
						super.onDrawerContainerAnimationEnd(instance, finalState);
						// The driven containers reappear only if the animation ends in HIDDEN. If
						// it ends in any other state, they stay hidden.
						if (finalState == DrawerContainer.State.HIDDEN) {
							// show the driven containers again
							for (DrawerContainer container : mDrivenContainers) {
								container.show(true);
							}
						}
						mMapDrawerContainer.post(new Runnable() {
							@Override
							public void run() {
								instance.unregisterAnimationListener(listener);
							}
						});
					}
				};
				mMapDrawerContainer.registerAnimationListener(listener);
				mMapDrawerContainer.hide(true);
			} else {
				// Without animation, the drawer hides at once and rollOut decides whether the
				// driven containers animate in.
				mMapDrawerContainer.hide(false);

				for (DrawerContainer instance : mDrivenContainers) {
					instance.show(rollOut);
				}
			}
		}
	}

	/**
	 * Updates the current scale bar width in px. It needs to be called on every change of zoom
	 */
	protected void updateScaleBar() {
		AMap map = this.getMap();

		if (map != null && mScaleBarWidget != null) {
			float lineInMeters = map.getMiddleDistance();
			int displayWidth = map.getMapViewWidth();
			double pixelsPerMeter = (double) displayWidth / (double) lineInMeters;
			mScaleBarWidget.setPixelsPerMeter(pixelsPerMeter);
		}
	}

	/**
	 * Destroy scale bar
	 */
	protected void destroyScaleBar() {
		if (mScaleBarWidget != null) {
			// A null scale bar is skipped, because findScaleBar may find none.
			mScaleBarWidget.onDestroy();
		}
	}

	/**
	 * Skip disabling as we need the detector to keep up to handle map gestures.
	 */
	@Override
	public void disableDetector() {
		// do nothing
	}

	/**
	 * Nothing to enable, the detector is never disabled.
	 */
	@Override
	public void enableDetector() {
		// do nothing
	}

}
