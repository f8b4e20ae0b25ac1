/*
 * Shows free-walking stories on a map and keeps nearby search results loaded as the camera moves.
 * The host activity interface, obtained on attach, owns the search and TA canisters; the fragment
 * listens to both and asks the host for new searches. Camera callbacks feed ObjectsLoader, which
 * limits searches by distance moved, and ObjectsAroundUpdater, which counts results inside the
 * visible area on a background "merger" thread and posts a status text back through the UI
 * handler. On the first search result, BoundsMaker fits the camera to the results once; later
 * results reach the map adapter through setData.
 */
package travel.opas.client.ui.fwm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.outdoor.AOutdoorBasePlaybackMapFragment;
import travel.opas.client.util.Log;

public class FreeWalkingMapFragment extends AOutdoorBasePlaybackMapFragment {
    private static final String LOG_TAG = FreeWalkingMapFragment.class.getSimpleName();

    /**
     * Keys for the two setup flags kept across recreation; they are read back in onCreate and
     * onCreateView.
     */
    private static final String SAVED_STATE_INITIAL_SETUP = FreeWalkingMapFragment.class.getSimpleName() + "#SAVED_STATE_INITIAL_SETUP";
    private static final String SAVED_STATE_INITIAL_SETUP_BOUNDS = FreeWalkingMapFragment.class.getSimpleName() + "#SAVED_STATE_INITIAL_SETUP_BOUNDS";


    // Adapter to control map content
    private FreeWalkingMapAdapter mAdapter;
    /**
     * Started in onCreate and quit in onDestroy; BoundsMaker and ObjectsAroundUpdater run on it.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;


    /**
     * Only the first search request in the fragment's life gets the one-second delay in
     * ObjectsLoader.
     */
    private boolean mFirstRequest = true;

    private boolean mInitialSetup = true;
    /**
     * While true, the next search result moves the camera to fit all results. It is cleared after
     * that first fit or once data reaches setData.
     */
    private boolean mInitialSetupBounds = true;
    private IFreeWalkingActivity mFreeWalkingActivity;
    /**
     * True when the view was rebuilt from saved state; onMapReady then leaves the camera where it
     * was.
     */
    private boolean mIsRestored;

    /**
     * Created with the fragment, so it runs posted work on that thread's looper; background
     * results come back through it before they touch the map or views.
     */
    private Handler mUIHandler = new Handler();

    /**
     * Call it to create an instance of this fragment.
     *
     * @param mockUsed  whether the mock location is used
     * @param useBounds whether the map moves to the bounds of the first search results
     * @return new fragment instance
     */
    public static FreeWalkingMapFragment getInstance(boolean mockUsed, boolean useBounds) {
        // Internal location control is switched off and the marker cache on; "use_initial_bounds"
        // is read back in onCreate only when there is no saved state.
        FreeWalkingMapFragment fragment = new FreeWalkingMapFragment();

        Bundle args = new Bundle();
        args.putBoolean(BaseMapDataRootFragment.USE_INTERNAL_LOCATION_CONTROL, false);
        args.putBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, mockUsed);
        args.putBoolean(BaseMapDataRootFragment.USE_MARKERS_CACHE, true);
        args.putBoolean("use_initial_bounds", useBounds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackgroundThread = new HandlerThread("merger");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        // A restored state gives the value stored under the bounds key, true if none is stored.
        // Otherwise the "use_initial_bounds" argument decides.
        mInitialSetupBounds = savedInstanceState != null ? savedInstanceState.getBoolean(SAVED_STATE_INITIAL_SETUP_BOUNDS, true) : getArguments().getBoolean("use_initial_bounds");

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Accepts a free-walking activity, or a main activity that hands one out; any other host
        // fails at once with an exception.
        if (context instanceof IFreeWalkingActivity) {
            mFreeWalkingActivity = (IFreeWalkingActivity) context;
        } else if (context instanceof IMainActivity) {
            mFreeWalkingActivity = ((IMainActivity) context).getFreeWalkingInterface();
        } else {
            throw new RuntimeException("Activity must implement IFreeWalkingActivity");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the removals in onDestroyView, so both listeners live only as long as the
        // view.
        mFreeWalkingActivity.addTACanisterListener(mTACanisterListener);
        mFreeWalkingActivity.addSearchCanisterListener(mSearchCanisterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsRestored = savedInstanceState != null;
        // Defaults to true when nothing was saved or the key is absent.
        mInitialSetup = savedInstanceState == null ? true : savedInstanceState.getBoolean(SAVED_STATE_INITIAL_SETUP, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onMapReady() {
        super.onMapReady();

        // On a fresh start the camera jumps to the current location at zoom 14; a restored map
        // keeps its camera.
        if (!mIsRestored) // is it first creation
            getMap().moveCameraToCurrentLocation(false, 14);

        // The listener treats its first callback as internal, so that callback is not passed to
        // ObjectsLoader.
        getMap().registerMapCameraListener(mMapCameraListener);

        // An adapter built before the map was ready is attached now.
        if (mAdapter != null)
            getMap().setMapAdapter(mAdapter);
        // While the initial fit is pending, the current camera position goes to ObjectsLoader so
        // the first search starts without waiting for a camera move.
        if (mObjectsLoader != null && mInitialSetupBounds)
            mObjectsLoader.onMapReady(getMap());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_INITIAL_SETUP, mInitialSetup);
        outState.putBoolean(SAVED_STATE_INITIAL_SETUP_BOUNDS, mInitialSetupBounds);
    }

    @Override
    public void onDestroyView() {
        // The adapter is destroyed with the view, so ensureMapAdapter builds a fresh one for the
        // next view.
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }

        getMap().unregisterMapCameraListener(mMapCameraListener);
        mFreeWalkingActivity.removeTACanisterListener(mTACanisterListener);
        mFreeWalkingActivity.removeSearchCanisterListener(mSearchCanisterListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, ObjectsLoader.updateMap returns early and no more searches are
        // requested.
        mFreeWalkingActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background looper; work still queued on it is not run.
        mBackgroundThread.quit();
        mBackgroundHandler = null;

    }

    /**
     *
     * @param uuid uuid or null to deselect all
     * @param moveToSelected move map to uuid or not
     */
    @Override
    public void setSelectedTa(String uuid, boolean moveToSelected) {
        // Remembers the uuid only when a move was asked for, so the TA canister listener can later
        // reselect with the same move choice.
        if (moveToSelected)
            mMoveMapToSelected = uuid;
        else
            mMoveMapToSelected = null;
        super.setSelectedTa(uuid, moveToSelected);
        updateTriggerZones();

    }

    /**
     * Marks the given object as now playing on the map
     *
     * @param object object being played
     */
    public void setNowPlayingTA(IMTGObject object) {
        // This may create the adapter if the map exists or the playback binder is ready.
        ensureMapAdapter(null);
        mAdapter.setNowPlaying(object);
    }

    /**
     * Switch map to follow the location mode and center the map
     */
    public void forceFollowLocation() {
        AMap map = getMap();
        if (map != null && map.isMapReady()) {
            map.enableFollowLocation();
            // The zoom is raised to at least 14: zoom 11 moves to 14, while zoom 16 stays 16.
            int zoomLevel = map.getCameraPosition().getZoomLevel();

            // Centering map, trying to keep zoom not blowing away mode
            map.moveCameraToCurrentLocation(true, zoomLevel < 14 ? 14 : zoomLevel);
        } else
            Log.w(LOG_TAG, "Attempted to follow location when map is not ready");
    }

    /**
     * Sends each camera change to the activity, and to ObjectsLoader unless BoundsMaker caused it.
     * It then hands the visible bounds to ObjectsAroundUpdater.
     */
    private class MapCameraListener implements IMapCameraListener {

        /**
         * Starts true, so the loader skips the first callback after registration;
         * setInternalUpdate sets it again before each BoundsMaker camera move.
         */
        private boolean mInternalUpdate = true;

        @Override
        public void onNewCameraPosition(MapCameraPosition position) {
            mFreeWalkingActivity.setMapCenter(position.getCenter());
            boolean computeBounds = true;
            if (!mInternalUpdate) {
                // When the loader has just started a search, the recount is not posted, because
                // the new results will trigger one through setData.
                computeBounds = !mObjectsLoader.onNewCameraPosition(position);
            } else {
                // Only one callback is skipped for each setInternalUpdate.
                mInternalUpdate = false;
            }
            mObjectsAroundUpdater.setVisibleBounds(getMap().getVisibleBounds(), computeBounds);

        }

        void setInternalUpdate() {
            mInternalUpdate = true;
        }
    }
    /**
     * Runs on the background thread. It collects the search location plus the location of every
     * search result, then fits the camera around them on the UI thread.
     */
    private class BoundsMaker implements Runnable {
        private IDataRoot mSearchData;
        private Location mSearchLocation;

        BoundsMaker(IDataRoot searchData, Location location) {
            mSearchData = searchData;
            mSearchLocation = location;
        }

        @Override
        public void run() {
            final List<Location> allLocations = new LinkedList<>();
            // The search location is always the first entry, so a list longer than one means at
            // least one result.
            allLocations.add(mSearchLocation);

            Model1_2 model = Models.mInstance.getModel(Model1_2.class);
            if (mSearchData != null) {
                Iterator<JsonElement> iterator = mSearchData.getIterator(JsonElement.class);
                while (iterator.hasNext()) {
                    JsonElement element = iterator.next();
                    ILocation location = model.getLocation(element);
                    Location resultLocation = new Location("");
                    resultLocation.setLongitude(location.getLongitude());
                    resultLocation.setLatitude(location.getLatitude());
                    allLocations.add(resultLocation);

                }
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    AMap map = getMap();
                    if (map != null && map.isMapReady()) {
                        // Marks the coming camera change as internal so it does not start another
                        // search.
                        mMapCameraListener.setInternalUpdate();
                        // With only the search location, the camera centers on it at zoom 14
                        // instead of fitting bounds.
                        if (allLocations.size() > 1)
                            map.moveCameraToBounds(allLocations, true, -1);
                        else {
                            // No search results data, just move to search location
                            if (mSearchLocation != null)
                                map.moveCameraToBounds(mSearchLocation.getLatitude(), mSearchLocation.getLongitude(), 14, true, -1, null);
                        }
                    } else {
                        Log.e(LOG_TAG, "Map is not ready for update");
                    }
                }
            });

        }
    }

    private final MapCameraListener mMapCameraListener = new MapCameraListener();

    /**
     * Counts the search results inside the visible map bounds on the background thread and turns
     * the count into a status message for the playback controller.
     */
    private class ObjectsAroundUpdater implements Runnable {
        private IMap.IBounds mVisibleBounds;
        private IDataRoot mData;
        private Model1_2 mModel;
        private int mCount;

        /**
         * Posts a recount only when asked and the visible bounds are known. setVisibleBounds works
         * the same way once data exists, so whichever arrives second starts the first count.
         */
        public void setData(IDataRoot data, boolean sendUpdateMessage) {
            mData = data;
            mModel = Models.ensureModel(data.getModel(), Model1_2.class);
            if (sendUpdateMessage && mVisibleBounds != null)
                mBackgroundHandler.post(this);
        }

        void setVisibleBounds(IMap.IBounds visibleBounds, boolean sendUpdateMessage) {
            mVisibleBounds = visibleBounds;
            if (sendUpdateMessage && mData != null)
                mBackgroundHandler.post(this);
        }

        @Override
        public void run() {
            // Skipped while the search canister is loading, since the data is about to be
            // replaced.
            if (mData == null || mVisibleBounds == null || mSearchCanisterListener.isLoading())
                return;

            Iterator<JsonElement> elementsIterator = mData.getIterator(JsonElement.class);
            // A field, so the UI runnable posted below reads the count from here.
            mCount = 0;
            while (elementsIterator.hasNext()) {
                JsonElement jsonElement = elementsIterator.next();
                ILocation iLocation = mModel.getLocation(jsonElement);
                mCount += LocationUtils.isInBounds(mVisibleBounds, iLocation.getLatitude(), iLocation.getLongitude()) ? 1 : 0;
            }

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackController != null) {
                        // A count of exactly 100 selects the more-than-100 message, while any
                        // other positive count uses the plural text; for example, 7 gives the
                        // plural form with 7.
                        if (mCount == 100) {
                            mPlaybackController.setStatus(getString(R.string.free_walking_more_than_100_stories_available));
                        } else if (mCount > 0) {
                            String msg = getResources().getQuantityString(R.plurals.stories_available, mCount, mCount);
                            mPlaybackController.setStatus(msg);
                        } else {
                            mPlaybackController.setStatus(getString(R.string.free_walking_status_no_objects_around));
                        }
                    }

                }
            });
        }
    }

    private ObjectsAroundUpdater mObjectsAroundUpdater = new ObjectsAroundUpdater();

    /**
     * Decides when to ask the activity for a new search. A search starts when none has been
     * requested yet, or when the camera center is at least mNextUpdateDistance from the last
     * request point. No search starts while one is in progress.
     */
    private class ObjectsLoader implements Runnable {

        private Location mLastMapCenter;
        private Location mLastUpdateLocation;
        private boolean mUpdateInProgress;
        private final Handler mHandler = new Handler();
        /**
         * Starts at 0, so the first camera position that reaches the loader always qualifies.
         */
        private float mNextUpdateDistance;

        void onMapReady(AMap map) {
            if (map.getCameraPosition() != null)
                onNewCameraPosition(map.getCameraPosition());
        }

        boolean onNewCameraPosition(MapCameraPosition position) {
            boolean needToUpdate = false;
            long delay = 0;
            if (!mUpdateInProgress) {
                if (mLastUpdateLocation == null || LocationUtils.distance(mLastUpdateLocation, position.getCenter()) >= mNextUpdateDistance) {
                    needToUpdate = true;
                    // request for update immediately
                    delay = 0;
                    mLastUpdateLocation = position.getCenter();
                    // insert short delay for the first request
                    // in order to avoid several requests on very small movements right after the fragment start
                    // typically while the match is acquired
                    if (mFirstRequest) {
                        mFirstRequest = false;
                        delay = 1000;
                    }
                }
            }
            if (needToUpdate) {
                mUpdateInProgress = true;
                updateMap(false, delay);
            }
            // Kept even while a search runs, so onDataLoaded can check whether the camera moved
            // during it.
            mLastMapCenter = position.getCenter();
            return needToUpdate;
        }

        void onDataLoaded(IDataRoot data) {
            mUpdateInProgress = false;
            if (data.getListSize() > 0) {
                // Calculate the distance to the last element needed for next checks:
                // if the user will move 20% closer to it or pass by it - we will update the data.
                mNextUpdateDistance = 0.2f * Models.ensureModel(data.getModel(), Model1_2.class).getDistanceTo(data.getListElement(JsonElement.class, data.getListSize() - 1));
            } else {
                mNextUpdateDistance = 1;
            }
            // If the camera moved far enough while the search ran, a new search starts at once
            // from the latest center. The != compares references, not coordinates.
            if (mLastUpdateLocation == null || mLastMapCenter != mLastUpdateLocation && LocationUtils.distance(mLastUpdateLocation, mLastMapCenter) >= mNextUpdateDistance) {
                mLastUpdateLocation = mLastMapCenter;
                mUpdateInProgress = true;
                updateMap(false, 0);
            }
        }

        void onDataError() {
            mUpdateInProgress = false;
            // With the request point cleared, the next camera callback that reaches the loader
            // starts a new search.
            mLastUpdateLocation = null;
            mNextUpdateDistance = 1; // update data originally each meter
        }

        @Override
        public void run() {
            // Runs from mHandler once the delay has passed and asks the activity to search.
            updateMap(true, 0);

        }

        /**
         * Start a new request
         *
         * @param now         - controls searching immediately or with delay
         * @param delayMillis - delay of the request in milliseconds
         */
        private void updateMap(boolean now, long delayMillis) {
            // Any delayed request still pending is dropped, so only the latest one runs.
            mHandler.removeCallbacks(this);

            if (mFreeWalkingActivity == null) {
                return;
            }
            if (now)
                mFreeWalkingActivity.requestSearch();
            else {
                mHandler.postDelayed(this, delayMillis);
            }
        }

    }

    private ObjectsLoader mObjectsLoader = new ObjectsLoader();

    /**
     * Handles search results. It shows loading and error status, fits the camera on the first
     * data, passes data to the map and tells ObjectsLoader the search is done.
     */
    private SimpleCanisterListener<ListDataRootCanister> mSearchCanisterListener = new SimpleCanisterListener<ListDataRootCanister>(false) {

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, isLoading, fetchExtras);
            if (isLoading)
                mPlaybackController.setStatus(getString(R.string.loading));
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            ListDataRootCanister listDataRootCanister = (ListDataRootCanister) canister;
            if (listDataRootCanister.hasError()) {
                mPlaybackController.setStatus(getString(R.string.free_walking_map_objects_loading_error_status));
                ((IFreeWalkingPlaybackController) mPlaybackController).showLoadingError(listDataRootCanister.getError());
                mObjectsLoader.onDataError();
            }
            if (listDataRootCanister.hasData()) {
                if (mInitialSetupBounds) {
                    // Pre-render just map move without object setting
                    mBackgroundHandler.post(new BoundsMaker(mFreeWalkingActivity.getSearchCanisterData(), mFreeWalkingActivity.getSearchLocation()));
                    mInitialSetupBounds = false;
                }
                // Data is applied only outside playback mode or once the playback binder exists.
                if (mFreeWalkingActivity != null && (!mFreeWalkingActivity.isPlaybackMode() || mFreeWalkingActivity.getPlaybackBinder() != null))
                    setData(listDataRootCanister.getData());
                // An update with an error has already reset the loader through onDataError above.
                if (!canister.hasError())
                    mObjectsLoader.onDataLoaded(listDataRootCanister.getData());
            }

        }

    };

    /**
     * Handles the selected TA object. Once the playback binder exists, it parses the object under
     * Model1_2 and reapplies the selection on the UI thread.
     */
    private SimpleCanisterListener<DataRootCanister> mTACanisterListener = new SimpleCanisterListener<DataRootCanister>(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);
            // The inherited token is reset on each attach.
            mToken = 0;

        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long token, final Bundle extra) {
            // If all the requirements are set
            ensureMapAdapter(null);

            if (mFreeWalkingActivity.getPlaybackBinder() == null) {
                // if service is not yet created: subscribe to it for creation
                mFreeWalkingActivity.addPlaybackCreationListener(new IFreeWalkingActivity.IPlaybackCreationListener() {
                    @Override
                    public void onPlaybackCreated(IFreeWalkingPlaybackBinder binder) {
                        mFreeWalkingActivity.removePlaybackCreationListener(this);
                        onCanisterUpdated(canister, token, extra);
                    }
                });
                return;
            }


            DataRootCanister dataRootCanister = (DataRootCanister) canister;
            if (dataRootCanister.hasData()) {
                IDataRoot dataRoot = dataRootCanister.getData();
                if (dataRoot != null) {
                    Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                    // just ensure that object is ok
                    model.getMTGObject(dataRoot.getData(JsonElement.class));
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSelectedUUID != null)
                                setSelectedTa(mSelectedUUID, mSelectedUUID.equals(mMoveMapToSelected));
                            mMoveMapToSelected = null;

                        }
                    });

                }

            }
        }

    };

    /**
     * Creates the map adapter when possible and attaches it to the map
     */
    private FreeWalkingMapAdapter ensureMapAdapter(IDataRoot dataRoot) {
        // Returns the adapter, which may be null. With a map, the adapter is created only outside
        // playback mode or once the binder exists. An existing adapter is reattached if the map
        // lost it and is given the new data. Without a map, it is created only once the binder
        // exists.
        AMap map = getMap();
        if (map != null) {
            if (mAdapter == null) {
                if (!mFreeWalkingActivity.isPlaybackMode() || mFreeWalkingActivity.getPlaybackBinder() != null)
                    mAdapter = new FreeWalkingMapAdapter(getContext(), dataRoot);
                // Sets null here when creation was skipped above.
                map.setMapAdapter(mAdapter);
            } else {
                if (map.getMapAdapter() == null)
                    map.setMapAdapter(mAdapter);
                if (dataRoot != null)
                    mAdapter.setDataRoot(dataRoot);
            }
        } else
            //Create adapter on background in a headless call
            if (mAdapter == null) {
                if (mFreeWalkingActivity.getPlaybackBinder() != null) {
                    mAdapter = new FreeWalkingMapAdapter(getContext(), dataRoot); // Only if service is ready
                }
            }
        return mAdapter;

    }

    /**
     * Is called somewhere after data arrives
     *
     * @param data data to go with
     */
    private void setData(IDataRoot data) {
        // Without a map nothing is stored, and the initial bounds fit stays pending.
        if (getMap() != null) {
            ensureMapAdapter(data);
            mObjectsAroundUpdater.setData(data, true);
            // After the first data reaches the map, later results never refit the camera.
            mInitialSetup = false;
            mInitialSetupBounds = false;
        }
    }

    private void updateTriggerZones() {
    }

}
