/*
 * Shows the tour on a map during outdoor playback. It frames the camera on the tour's stops and
 * route, attaches marker and route adapters once both the map and the playback binder exist, and
 * lets the user toggle trigger zones. Adapters can be attached from two paths: onPrepareMap when
 * the binder already exists, or onPlaybackCreated when playback arrives after the map was
 * initialized. Both paths check that no map adapter is set, so adapters are attached once per
 * view. The trigger-zone flag comes from the arguments on first creation and from saved state
 * afterwards.
 */
package travel.opas.client.ui.tour.playback;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.outdoor.AOutdoorPlaybackMapFragment;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.RouteUtils;

public class OutdoorTourPlaybackMapFragment extends AOutdoorPlaybackMapFragment<ITourPlaybackBinder> implements IOutdoorPlaybackActivity.IPlaybackCreationListener {
    private static final String LOG_TAG = OutdoorTourPlaybackMapFragment.class.getSimpleName();

    /**
     * Key under which the trigger-zone flag is stored, both in the fragment arguments and in the
     * saved instance state.
     */
    private static final String EXTRA_TRIGGER_ZONES_SHOWN = OutdoorTourPlaybackMapFragment.class.getSimpleName() + "trigger_zones_shown";

    private View mAdjustZoomButton;
    private ImageView mHideShowTriggerZonesButton;
    private OutdoorTourMapAdapter mAdapter;
    private OutdoorTourMapRouteAdapter mRouteAdapter;
    private boolean mTriggerZonesShown;

    /**
     * True when the view is rebuilt from saved state, so onMapReady leaves the restored camera
     * position alone instead of re-framing the tour.
     */
    private boolean mIsRestored;


    /**
     * Internal location control is switched off and mock locations follow the user preference; the
     * selected object's UUID is passed under a plain string key.
     */
    public static OutdoorTourPlaybackMapFragment getInstance(Context context, String offlineMapPath,
                                                             boolean triggerZonesShown, String selectedMTGObjectUUID) {
        OutdoorTourPlaybackMapFragment fragment = new OutdoorTourPlaybackMapFragment();
        Bundle args = new Bundle();
        args.putBoolean(BaseMapDataRootFragment.USE_INTERNAL_LOCATION_CONTROL, false);
        args.putBoolean(BaseMapDataRootFragment.USE_MOCK_LOCATION_EXTRA, PreferencesHelper.getInstance(context).isMockLocationsEnabled());
        args.putString(BaseMapDataRootFragment.OFFLINE_MAP_PATH_EXTRA, offlineMapPath);

        args.putBoolean(EXTRA_TRIGGER_ZONES_SHOWN, triggerZonesShown);
        args.putString("outdoor_playback_map_fragment_selected_uuid_extra", selectedMTGObjectUUID);
        // Always asks the base map fragment to move to the selected object.
        args.putBoolean("outdoor_playback_map_fragment_move_map_to_selected_uuid_extra", true);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a toggle made by the user survives
        // recreation.
        if (savedInstanceState != null) {
            mTriggerZonesShown = savedInstanceState.getBoolean(EXTRA_TRIGGER_ZONES_SHOWN, false);
        } else {
            mTriggerZonesShown = getArguments().getBoolean(EXTRA_TRIGGER_ZONES_SHOWN, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsRestored = savedInstanceState != null;
        // Both buttons are looked up in the parent of the container, outside this fragment's own
        // layout, so the hosting layout must provide these ids there.
        mAdjustZoomButton = ((ViewGroup) container.getParent()).findViewById(R.id.appMapActivityAdjustZooming);
        mHideShowTriggerZonesButton = (ImageView) ((ViewGroup) container.getParent()).findViewById(R.id.appMapActivityTriggerZones);
        // Registered here and removed in onDestroyView, so each view lifetime holds exactly one
        // registration.
        mOutdoorPlaybackActivity.addPlaybackCreationListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onMapReady() {
        super.onMapReady();
        // On a fresh start the whole tour is framed; an empty bounds list (no binder yet, or
        // nothing with a location) leaves the camera unchanged.
        if (!mIsRestored) {
            List<Location> tourBounds = getTourBounds();
            if (!tourBounds.isEmpty()) {
                getMap().moveCameraToBounds(tourBounds, false, -1);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOutdoorPlaybackActivity.removePlaybackCreationListener(this);
        // Clearing the adapters lets the next view build new ones through setAdapters, because
        // both attach paths require the map adapter to be null.
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        mAdapter = null;
        mRouteAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_TRIGGER_ZONES_SHOWN, mTriggerZonesShown);
    }

    @Override
    public boolean isTriggerZoneShown() {
        return mTriggerZonesShown;
    }

    @Override
    public void onPlaybackCreated() {
        // Covers the case where the playback binder appears after onPrepareMap already ran without
        // one.
        if (isMapInitialized() && getMapAdapter() == null) {
            setAdapters();
        }
    }

    @Override
    public void onPlaybackCreationError(PlaybackError error) {
        Log.e(LOG_TAG, "Got playback creation error, %s", error);
    }

    @Override
    protected void onPrepareMap(final AMap map) {
        super.onPrepareMap(map);

        if (getMapAdapter() == null && mOutdoorPlaybackActivity.getPlaybackBinder() != null) {
            setAdapters();
        }

        mAdjustZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AMap map = getMap();
                // Each getTourBounds call rebuilds the list, so the emptiness check and the camera
                // move each compute it separately.
                if (map != null && !getTourBounds().isEmpty()) {
                    map.moveCameraToBounds(getTourBounds(), true, -1);
                    // Stops following the user's location so the camera is not pulled away from
                    // the framed tour.
                    map.disableFollowLocation();
                }
            }
        });
        mHideShowTriggerZonesButton.setOnClickListener(new View.OnClickListener() {

            {
                if (mTriggerZonesShown) {
                    mHideShowTriggerZonesButton.setBackgroundResource(R.drawable.map_control_hide_tr_zones);
                } else {
                    mHideShowTriggerZonesButton.setBackgroundResource(R.drawable.map_control_show_tr_zones);
                }
            }

            @Override
            public void onClick(View view) {
                // Flips the flag, applies it to the map, and switches the icon to the action now
                // available.
                if (mTriggerZonesShown) {
                    mTriggerZonesShown = false;
                    enableTriggerZones(false);
                    mHideShowTriggerZonesButton.setBackgroundResource(R.drawable.map_control_show_tr_zones);
                } else {
                    mTriggerZonesShown = true;
                    enableTriggerZones(true);
                    mHideShowTriggerZonesButton.setBackgroundResource(R.drawable.map_control_hide_tr_zones);
                }
            }
        });
    }

    /**
     * Adapters are created only once, when binder, context and tour are all available. Trigger
     * zones and both adapters are then set on every call where a binder and an adapter exist; the
     * route uses the active route colour and width resources.
     */
    private void setAdapters() {
        ITourPlaybackBinder binder = mOutdoorPlaybackActivity.getPlaybackBinder();
        IMTGObject tour = mOutdoorPlaybackActivity.getOutdoorObject();
        Context context = getContext();
        if (mAdapter == null && binder != null && context != null && tour != null) {
            mAdapter = new OutdoorTourMapAdapter(context, binder);
            int color = getContext().getResources().getColor(R.color.outdoor_quest_map_route_active);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.outdoor_quest_map_route_width);
            mRouteAdapter = new OutdoorTourMapRouteAdapter(tour, color, width);
        }
        if (binder != null && mAdapter != null) {
            // Trigger zones are built from the binder's children before the adapters are attached.
            initTriggerZones(binder.getChildren(), false);
            setMapAdapter(mAdapter);
            setMapRouteAdapter(mRouteAdapter);
        }
    }

    /**
     * Collects the points to frame. A child counts only if it has a location, isTA() is true, and
     * it is either not hidden or already visited. Example: three located TA children, one of them
     * hidden and unvisited, give two points. Every parsed point of the tour's route is then
     * appended.
     */
    private List<Location> getTourBounds() {
        List<Location> bounds = new LinkedList<>();

        ITourPlaybackBinder tourBinder = mOutdoorPlaybackActivity.getPlaybackBinder();
        if (tourBinder == null) {
            return bounds;
        }
        IDataRoot children = tourBinder.getChildren();
        // The children's model is needed to turn each raw JSON element into an IMTGObject.
        Model1_2 model12 = Models.ensureModel(children.getModel(), Model1_2.class);

        for (JsonElement data : children.getDataAsList(JsonElement.class)) {
            IMTGObject mtgObject  = model12.getMTGObject(data);
            if (mtgObject.getLocation() != null && mtgObject.isTA() &&(!mtgObject.isHidden() || tourBinder.hasVisited(mtgObject.getUuid()))) {
                bounds.add(LocationUtils.convertLocation(mtgObject.getLocation()));
            }
        }

        IMTGObject tour = mOutdoorPlaybackActivity.getOutdoorObject();
        IMap tourMap = tour != null ? tour.getMap() : null;
        if (tourMap != null) {
            String trackData = tourMap.getRoute();
            if (trackData != null) {
                List<Location> track = RouteUtils.parseRoute(trackData);
                if (track != null && !track.isEmpty()) {
                    bounds.addAll(track);
                }
            }
        }

        return bounds;
    }
}
