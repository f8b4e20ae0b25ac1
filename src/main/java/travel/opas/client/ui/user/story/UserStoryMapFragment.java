/*
 * Lets the user pick a place on a map and hands it back to the calling activity as its result.
 * Each camera move updates a bottom location panel at once with raw coordinates, and after a
 * one-second debounce with a reverse-geocoded address. A search action looks up typed text within
 * the visible map bounds after a similar delay. The my-location button and the first map-ready
 * callback start a one-shot location lookup, which also handles permission requests and location
 * services being off. The fields mDrag, mBusy, mIsCurrentLocation and mLocation are shared by
 * every path, and each path calls invalidateView to redraw the pin and panel from them.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.Locale;

import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.utils.ConnectivityUtils;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.dialog.LocationNotAvailableDialog;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragmentNoAction;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.base.map.IMapCameraListener;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.base.map.google.GoogleOpasMap;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements the map's ready, camera and manipulation callbacks and the address list's selection
 * callback, so all map and search events arrive at this one fragment.
 */
public class UserStoryMapFragment extends Fragment implements AMap.OnMapReadyListener,
                                                              IMapCameraListener,
                                                              AMap.IMapManipulationListener,
                                                              AddressRecyclerViewAdapter.IAddressAdapterListener {

    private static final String LOG_TAG = UserStoryMapFragment.class.getSimpleName();

    /**
     * The pin container is padded upward and the target is shown while the map is dragged; see
     * invalidateView.
     */
    private View                     mPinContainer;
    private View                     mPinTarget;
    private View                     mLocationContainer;
    private ImageView                mLocationImageView;
    private ProgressBar              mLocationProgressBar;
    private TextView                 mLocationTitleTextView;
    private TextView                 mLocationSubtitleTextView;
    private View                     mSearchContainer;
    private TextView                 mSearchStatusTextView;
    private RecyclerView             mSearchRecyclerView;
    private AddressRecyclerViewAdapter mSearchAdapter;
    /**
     * The location shown in the bottom panel and returned when the panel is tapped. Each camera
     * move sets it to bare coordinates, and it is replaced when the geocoded address arrives.
     */
    private Address                  mLocation;
    private AMap                  mMap;
    /**
     * True once the first camera placement is done, and true from the start when restoring state,
     * so onMapReady places the camera at most once per fresh creation.
     */
    private boolean                  mInitialLocationApplied;
    /**
     * True between the start and stop of a user map manipulation.
     */
    private boolean                  mDrag;
    /**
     * True while a current-location lookup is pending; a fix that arrives after this is cleared is
     * ignored.
     */
    private boolean                  mBusy;
    /**
     * Chooses between the current-location and selected-location panel titles; it is cleared when
     * the user starts moving the map.
     */
    private boolean                  mIsCurrentLocation;
    /**
     * Main-thread handler for the one-second debounces and the delayed busy redraw. It is created
     * in onCreate, so it outlives view recreation.
     */
    private Handler           mHandler;
    /**
     * The pending debounced search, or null once it has run; it is kept so that a newer query can
     * remove it.
     */
    private Runnable mSearchRunnable;
    private MenuItem mSearchMenuItem;
    private GetAddressesAsyncTask mSearchAsyncTask;
    /**
     * The pending debounced reverse lookup, or null once it has run; a newer camera position
     * removes it.
     */
    private Runnable mGetPlacesRunnable;
    private GetAddressesAsyncTask mGetPlacesAsyncTask;
    /**
     * The start point from the activity intent, if one was given.
     */
    private Location                 mInitialLocation;
    /**
     * Non-null only while a lookup is active. moveCameraToCurrentLocation uses it as an in-flight
     * guard, and destroyLocationProvider resets it.
     */
    private ILocationProvider mLocationProvider;

    /**
     * Takes no arguments, because the start point is read from the host activity's intent instead.
     */
    public static UserStoryMapFragment getInstance() {
        return new UserStoryMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = getContext();

        // Reads the start coordinates from the host activity's intent. If either value equals 0,
        // which is also the default when the extra is missing, mInitialLocation stays null.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            double latitude = intent.getDoubleExtra("EXTRA_LATITUDE", 0);
            double longitude = intent.getDoubleExtra("EXTRA_LONGITUDE", 0);
            if (latitude != 0 && longitude != 0) {
                // The empty provider name means this Location only carries coordinates.
                mInitialLocation = new Location("");
                mInitialLocation.setLatitude(latitude);
                mInitialLocation.setLongitude(longitude);
            }
        }

        // On recreation the saved map state restores the camera, so the initial placement in
        // onMapReady is skipped.
        mInitialLocationApplied = (savedInstanceState != null);

        View root = inflater.inflate(R.layout.fragment_user_story_map, container, false);

        // The map reports readiness to this fragment, which also listens for the start and stop of
        // user manipulation.
        mMap = new GoogleOpasMap(getActivity(), false, this, false, false, false);
        mMap.registerMapManipulationListener(this);

        ViewGroup mapViewContainer = (ViewGroup) root.findViewById(R.id.user_story_map_fragment_map_container);
        // The map state saved by onSaveInstanceState under the same key, or null on a fresh start.
        Bundle mapState = savedInstanceState != null ? savedInstanceState.getBundle("EXTRA_MAP_STATE") : null;
        View mapView = mMap.onCreateView(inflater, mapViewContainer, mapState);

        // Index 0 puts the map view beneath the overlays already in the container, and the hint
        // added later goes on top.
        mapViewContainer.addView(mapView, 0);

        mPinContainer = root.findViewById(R.id.pin_container);
        mPinTarget = root.findViewById(R.id.pin_target);
        mSearchContainer = root.findViewById(R.id.user_story_map_search_container);
        mSearchStatusTextView = (TextView) root.findViewById(R.id.user_story_map_search_status);
        mLocationContainer = root.findViewById(R.id.user_story_map_location_container);
        mLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is returned until a camera position has produced a location. Before the
                // reverse lookup finishes, mLocation holds coordinates only.
                if (mLocation != null) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_LATITUDE", mLocation.getLatitude());
                    intent.putExtra("EXTRA_LONGITUDE", mLocation.getLongitude());
                    intent.putExtra("EXTRA_PLACE",
                                    AddressHelper.toSingleLineAddress(mLocation));
                    // Uses the same latitude and longitude keys that onCreateView reads from the
                    // incoming intent, together with the one-line address.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });
        mLocationImageView = (ImageView) root.findViewById(R.id.user_story_map_location_icon);
        mLocationProgressBar = (ProgressBar) root.findViewById(R.id.user_story_map_location_progress);
        mLocationTitleTextView = (TextView) root.findViewById(R.id.user_story_map_location_title);
        mLocationSubtitleTextView = (TextView) root.findViewById(R.id.user_story_map_location_subtitle);

        mSearchAdapter = new AddressRecyclerViewAdapter(this);
        mSearchAdapter.setHideFirstDivider(true);

        mSearchRecyclerView = (RecyclerView) root.findViewById(R.id.user_story_map_search_recycler_view);
        mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mSearchRecyclerView.setAdapter(mSearchAdapter);
        mSearchRecyclerView.setHasFixedSize(true);

        FloatingActionButton myLocationButton =
            (FloatingActionButton) root.findViewById(R.id.myLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With location services available, the lookup starts at once with animation;
                // otherwise the branch taken depends on the permission.
                if (!LocationUtils.isLocationServiceAvailable(getActivity())) {
                    Log.i(LOG_TAG, "MyLocationClick: Location service not available");

                    // With the permission granted, the unavailability is reported through the
                    // not-available dialog.
                    if (PermissionsUtils.isLocationPermissionGranted(getActivity())) {
                        Log.w(LOG_TAG,
                              "MyLocationClick: Location permission granted, show service not available dialog.");
                        showLocationServiceNotAvailableDialog();
                        return;
                    }

                    Log.w(LOG_TAG,
                          "MyLocationClick: Location permission not granted");
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after a permanent denial. The preference flag separates the two: it asks
                    // on the first request or when a rationale applies, and otherwise shows the
                    // settings dialog.
                    final boolean shouldShowRationale =
                        (shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission()) ||
                         PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest());

                    if (shouldShowRationale) {
                        Log.w(LOG_TAG,
                              "MyLocationClick: Request location permission.");
                        StatisticHelper.onLocationPermissionRequest(getActivity());
                        // The answer arrives in onRequestPermissionsResult under the same request
                        // code.
                        requestPermissions(new String[] { PermissionsUtils.locationPermission() },
                                           4852);
                    } else {
                        Log.w(LOG_TAG,
                              "MyLocationClick: Show rationale settings dialog.");
                        final FragmentManager fm = getActivity().getSupportFragmentManager();
                        // The tag lookup keeps repeated taps from stacking copies of the dialog.
                        if (fm.findFragmentByTag("location_permission_dialog") == null) {
                            LocationPermissionDialogFragmentNoAction.getInstance()
                                .show(fm, "location_permission_dialog");
                        }
                    }
                } else
                    moveCameraToCurrentLocation(true);
            }
        });

        // The hint goes on top of the map unless the user dismissed it earlier.
        addHintView(mapViewContainer);
        // The first draw has no location yet, so the location panel stays hidden.
        invalidateView();

        // The offline toast appears only on a fresh start, not on every recreation.
        if (savedInstanceState == null && !ConnectivityUtils.isOnline(context))
            showBottomToast(context, getString(R.string.explore_error_no_connection_title));

        return root;
    }

    /**
     * Adds a dismissable hint overlay to the map container. Tapping its text stores the hidden
     * flag, so the hint is not added again, and removes the hint from the view at once.
     */
    private void addHintView(final ViewGroup parent) {
        final PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
        if (preferencesHelper.isUserStoryMapHintHidden()) return;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View hintView = inflater.inflate(R.layout.user_story_map_hint, parent, false);
        hintView.findViewById(R.id.user_story_map_hint_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesHelper.getInstance(getContext()).setUserStoryMapHintHidden(true);
                parent.removeView(hintView);
            }
        });

        parent.addView(hintView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu is not invoked and the search menu is never
        // built.
        setHasOptionsMenu(true);
        mMap.onActivityCreated();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map wrapper receives each lifecycle step the fragment gets, here and in onPause and
        // onLowMemory.
        mMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mMap.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending lookups are cancelled and the camera listener removed before the map is
        // destroyed, so no delayed callback reaches the released view.
        cancelGetPlacesAsyncTask();
        cancelSearchAsyncTask();
        mMap.unregisterMapCameraListener(this);
        mMap.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMap.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map state is nested in its own bundle under the key that onCreateView reads back.
        Bundle mapState = new Bundle();
        mMap.onSaveInstanceState(mapState);
        outState.putBundle("EXTRA_MAP_STATE", mapState);
    }

    @Override
    public void onMapReady() {
        // Runs once per fresh creation: it uses the intent start point if one was given, otherwise
        // the device location without animation.
        if (!mInitialLocationApplied) {
            if (mInitialLocation != null) {
                // Jumps straight to the start point with the same arguments that onAddressSelected
                // uses.
                mMap.moveCameraToBounds(mInitialLocation.getLatitude(),
                                        mInitialLocation.getLongitude(),
                                        16,
                                        false,
                                        0,
                                        null);
            } else
                moveCameraToCurrentLocation(false);

            mInitialLocationApplied = true;
        }

        // Registered on every ready callback and removed in onDestroyView; from here on, camera
        // moves feed onNewCameraPosition.
        mMap.registerMapCameraListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final Context context = getContext();
        // A missing context means the fragment is detached, so no menu is built.
        if (context == null) return;

        // Collapsing on submit and on focus change is turned off, so the results list stays open
        // while the user picks an entry.
        mSearchMenuItem = new SearchMenuBuilder()
            .hint(getString(R.string.user_story_map_search_hint))
            .maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width))
            .collapseOnQuerySubmit(false)
            .collapseOnFocusChange(false)
            .listener(new SearchMenuBuilder.ISearchViewListener() {
                @Override
                public boolean onQueryTextChange(final String newText) {
                    // With fewer than two characters, pending work is cancelled and the results
                    // and status are cleared without a lookup. For example, typing "p" clears,
                    // while "pa" schedules a search.
                    if (newText.length() < 2) {
                        cancelSearchAsyncTask();
                        mSearchStatusTextView.setVisibility(View.GONE);
                        mSearchStatusTextView.setText(null);
                        mSearchAdapter.clear();
                        return true;
                    }

                    // Each keystroke cancels the previous pending search, so only text left
                    // unchanged for a full second is looked up.
                    cancelSearchAsyncTask();

                    // The list is hidden and the busy message shown straight away, before the
                    // delay ends.
                    mSearchRecyclerView.setVisibility(View.GONE);
                    mSearchStatusTextView.setVisibility(View.VISIBLE);
                    mSearchStatusTextView.setText(R.string.user_story_map_search_busy_message);

                    mSearchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first, so that cancelSearchAsyncTask no longer removes a
                            // runnable that has already run.
                            mSearchRunnable = null;

                            final Context context = getContext();
                            // The fragment may have detached during the delay.
                            if (context == null) return;

                            // Looks up the typed text within the map's visible bounds, passing 5
                            // as the last numeric argument. The bounds are read when the delay
                            // ends, not when the user types.
                            mSearchAsyncTask =
                                new GetAddressesAsyncTask(context,
                                                          newText,
                                                          mMap.getVisibleBounds(),
                                                          5,
                                                          new GetAddressesAsyncTask.IGetAddressesAsyncTaskListener() {
                                                              @Override
                                                              public void onCompleted(List<Address> addresses) {
                                                                  mSearchAsyncTask = null;

                                                                  // Results that arrive after detach are dropped.
                                                                  if (getContext() == null) return;

                                                                  // The adapter receives the list as returned, null
                                                                  // included, before the views switch.
                                                                  mSearchAdapter.setAll(addresses);

                                                                  if (addresses != null && addresses.size() > 0) {
                                                                      mSearchRecyclerView.setVisibility(View.VISIBLE);
                                                                      mSearchStatusTextView.setVisibility(View.GONE);
                                                                      mSearchStatusTextView.setText(null);
                                                                  } else {
                                                                      mSearchRecyclerView.setVisibility(View.GONE);
                                                                      mSearchStatusTextView.setVisibility(View.VISIBLE);
                                                                      // A null list counts as a failed lookup and an empty
                                                                      // one as no matches, and each gets its own message.
                                                                      mSearchStatusTextView.setText(addresses != null ? R.string.user_story_map_search_empty_message : R.string.user_story_map_data_loading_error);
                                                                  }
                                                              }
                                                          });
                            mSearchAsyncTask.execute();
                        }
                    };

                    mHandler.postDelayed(mSearchRunnable, 1000);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit, suggestion and focus events to the default
                    // handling; results come only from text changes.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    return false;
                }

                @Override
                public boolean onFocusChange(View view, boolean hasFocus) {
                    return false;
                }
            }).build(inflater, menu);

        // Opening search clears stale results and shows the search panel, and closing it hides the
        // panel. Both return true so the action view is allowed to expand or collapse.
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                mSearchAdapter.clear();
                mSearchContainer.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                mSearchContainer.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * Redraws the pin and location panel from mDrag, mBusy, mIsCurrentLocation and mLocation. It
     * keeps no state of its own, so every change to these fields must be followed by a call here.
     */
    private void invalidateView() {
        final Context context = getContext();
        if (context == null) return;

        // While dragging, the pin is lifted by 20 dp and the target is shown; at density 3.0, for
        // example, the bottom padding is 60 px.
        if (mDrag) {
            float density = getResources().getDisplayMetrics().density;
            mPinContainer.setPadding(0, 0, 0, (int) (20 * density));
            mPinTarget.setVisibility(View.VISIBLE);
        } else {
            mPinContainer.setPadding(0, 0, 0, 0);
            mPinTarget.setVisibility(View.INVISIBLE);
        }

        mLocationContainer.setVisibility(mLocation != null ? View.VISIBLE : View.GONE);
        // The icon and spinner swap on mBusy; the icon is grey while dragging and blue otherwise.
        mLocationImageView.setVisibility(!mBusy ? View.VISIBLE : View.GONE);
        mLocationImageView.setColorFilter(ContextCompat.getColor(context, mDrag ? R.color.black24 : R.color.bright_blue), PorterDuff.Mode.SRC_IN);
        mLocationProgressBar.setVisibility(mBusy ? View.VISIBLE : View.GONE);

        final int titleColor;
        final String title;
        String subtitle = null;

        // Busy is checked first, then drag, so the searching title takes precedence over both
        // other titles.
        if (mBusy) {
            titleColor = R.color.black54;
            title = getString(R.string.user_story_looking_for_location_title);
        } else if (!mDrag) {
            titleColor = R.color.bright_blue;
            title = getString(mIsCurrentLocation ? R.string.user_story_map_current_location_title : R.string.user_story_map_selected_location_title);
        } else {
            titleColor = R.color.black54;
            title = getString(R.string.user_story_map_status_drag);
        }

        mLocationTitleTextView.setTextColor(ContextCompat.getColor(context, titleColor));
        mLocationTitleTextView.setText(title);

        // The subtitle is the one-line address. When no address line exists yet, such as right
        // after a camera move, it falls back to the coordinate format string, and with no location
        // it is cleared.
        if (mBusy)
            subtitle = getString(R.string.user_story_looking_for_location_subtitle);
        else if (mLocation != null) {
            subtitle = AddressHelper.toSingleLineAddress(mLocation);
            if (subtitle == null)
                subtitle = getString(R.string.user_story_location_format,
                                     mLocation.getLatitude(),
                                     mLocation.getLongitude());
        }

        mLocationSubtitleTextView.setText(subtitle);
    }

    @Override
    public void onNewCameraPosition(MapCameraPosition position) {
        if (getContext() == null) return;

        // Drops the pending or running reverse lookup that was started for an older position.
        cancelGetPlacesAsyncTask();

        final Location center = position.getCenter();

        // The panel shows the raw center at once, and the address replaces it when the debounced
        // lookup returns.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(center.getLatitude());
        address.setLongitude(center.getLongitude());
        mLocation = address;

        invalidateView();

        // The lookup waits one second, so a string of camera moves ends in a single request.
        mGetPlacesRunnable = new Runnable() {
            @Override
            public void run() {
                mGetPlacesRunnable = null;

                final Context context = getContext();
                if (context == null) return;

                mGetPlacesAsyncTask =
                    new GetAddressesAsyncTask(context,
                                              center,
                                              1,
                                              new GetAddressesAsyncTask.IGetAddressesAsyncTaskListener() {
                                                  @Override
                                                  public void onCompleted(List<Address> addresses) {
                                                      mGetPlacesAsyncTask = null;

                                                      if (getContext() == null) return;
                                                      // With no result, the coordinates-only address
                                                      // already shown is kept.
                                                      if (addresses == null || addresses.size() == 0) return;

                                                      mLocation = addresses.get(0);
                                                      // The coordinates are reset to the map center, so
                                                      // the point kept is the one under the pin rather
                                                      // than the geocoder's match.
                                                      mLocation.setLatitude(center.getLatitude());
                                                      mLocation.setLongitude(center.getLongitude());

                                                      invalidateView();
                                                  }
                                              });
                mGetPlacesAsyncTask.execute();
            }
        };

        mHandler.postDelayed(mGetPlacesRunnable, 1000);
    }

    @Override
    public void onMapManipulationStart() {
        // User movement wins over a pending current-location lookup. The provider is stopped and
        // mBusy cleared, which also makes a fix already in flight return early.
        destroyLocationProvider();

        mBusy = false;
        mDrag = true;
        mIsCurrentLocation = false;
        invalidateView();
    }

    @Override
    public void onMapManipulationStop() {
        // Only the drag flag changes here; camera callbacks update the location itself.
        mDrag = false;
        invalidateView();
    }

    @Override
    public void onAddressSelected(Address address) {
        // Jumps to the picked result without animation, then closes search so the map is visible.
        mMap.moveCameraToBounds(address.getLatitude(),
                                address.getLongitude(),
                                16,
                                false,
                                0,
                                null);

        // The menu item exists only after onCreateOptionsMenu has run.
        if (mSearchMenuItem != null)
            mSearchMenuItem.collapseActionView();
    }

    /**
     * Removes the pending debounced start, then asks a running task to cancel without interrupting
     * it; cancelSearchAsyncTask does the same for search.
     */
    private void cancelGetPlacesAsyncTask() {
        if (mGetPlacesRunnable != null) mHandler.removeCallbacks(mGetPlacesRunnable);
        if (mGetPlacesAsyncTask != null) mGetPlacesAsyncTask.cancel(false);
    }

    private void cancelSearchAsyncTask() {
        if (mSearchRunnable != null) mHandler.removeCallbacks(mSearchRunnable);
        if (mSearchAsyncTask != null) mSearchAsyncTask.cancel(false);
    }

    private void moveCameraToCurrentLocation(final boolean animate) {
        // Returns at once while a lookup is active, so repeated taps share the one provider.
        if (mLocationProvider != null) return;

        mBusy = true;

        // The busy state is drawn only after 500 ms. A fix that arrives sooner clears mBusy first,
        // so the panel never shows the spinner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateView();
            }
        }, 500);

        LocationProviderRequest request = new LocationProviderRequest(1,
                                                                      30000,
                                                                      0,
                                                                      0,
                                                                      2);

        mLocationProvider = LocationProviderFactory.getLocationProvider(getContext(), false);
        mLocationProvider.start(request, new ILocationProvider.ILocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Every answer stops the provider, which makes the lookup one-shot.
                destroyLocationProvider();

                final Context context = getContext();
                if (context == null) return;
                // A fix that arrives after the user started dragging is ignored, since mBusy was
                // cleared then.
                if (!mBusy) return;

                // On the animated path, the panel leaves busy at once but switches to the
                // current-location title only when the animation finishes. A cancelled animation
                // leaves the selected-location title.
                if (animate) {
                    mMap.moveCameraToBounds(location.getLatitude(),
                                            location.getLongitude(),
                                            16,
                                            true,
                                            500,
                                            new AMap.OnCameraAnimationListener() {
                                                @Override
                                                public void onAnimationFinish() {
                                                    mIsCurrentLocation = true;
                                                    invalidateView();
                                                }

                                                @Override
                                                public void onAnimationCancel() {
                                                }
                                            });

                    mBusy = false;
                    invalidateView();
                } else {
                    // The non-animated path updates all flags at once.
                    mMap.moveCameraToBounds(location.getLatitude(),
                                            location.getLongitude(),
                                            16,
                                            false,
                                            0,
                            null);

                    mBusy = false;
                    mIsCurrentLocation = true;
                    invalidateView();
                }
            }

            @Override
            public void onLocationError(LocationError error) {
                destroyLocationProvider();

                final Context context = getContext();
                if (context == null) return;

                // Code 0 runs the permission and service checks, and code 1 shows a toast. Any
                // other code only ends the busy state.
                if (error.getCode() == 0) {
                    // show location service not available dialog in case
                    // location permission is granted
                    if (PermissionsUtils.isLocationPermissionGranted(getActivity())) {
                        showLocationServiceNotAvailableDialog();
                    } else {
                        Log.w(LOG_TAG, "Location permission not granted");

                        // Unlike the button, this path asks only while preferences still allow a
                        // request; a denial in onRequestPermissionsResult turns that off.
                        if (PreferencesHelper.getInstance(getActivity()).canRequestLocationPermission()) {
                            final boolean shouldShowRationale =
                                (shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission()) ||
                                 PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest());

                            if (shouldShowRationale) {
                                Log.w(LOG_TAG, "Request location permission.");
                                StatisticHelper.onLocationPermissionRequest(getActivity());
                                requestPermissions(new String[] { PermissionsUtils.locationPermission() },
                                                   4852);
                            } else {
                                Log.w(LOG_TAG, "Show rationale settings dialog.");
                                final FragmentManager fm = getActivity().getSupportFragmentManager();
                                if (fm.findFragmentByTag("location_permission_dialog") == null) {
                                    LocationPermissionDialogFragmentNoAction.getInstance()
                                        .show(fm, "location_permission_dialog");
                                }
                            }
                        } else
                            Log.w(LOG_TAG, "Do not request location permission");
                    }
                } else if (error.getCode() == 1) {
                    showBottomToast(context, getString(R.string.user_story_location_error));
                }

                // Busy is cleared for every error code.
                mBusy = false;
                invalidateView();
            }
        });
    }

    /**
     * A dialog already shown under this tag is kept rather than adding a second.
     */
    private void showLocationServiceNotAvailableDialog() {
        final FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("location_not_available_dialog") == null) {
            LocationNotAvailableDialog.newInstance(R.string.dlg_tour_location_not_available_title,
                                                   R.string.dlg_user_story_location_not_available_message)
                .show(fm, "location_not_available_dialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult");

        // Handles only this fragment's request code with a non-empty result. An empty array, which
        // the platform delivers when the request is interrupted, goes to the superclass.
        if (requestCode == 4852 &&
            grantResults.length > 0) {

            // The permission state is read directly rather than from grantResults.
            final boolean granted = PermissionsUtils.isLocationPermissionGranted(getContext());
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
            // The stored flag follows the outcome, so after a denial the error path in
            // moveCameraToCurrentLocation stops asking. The first-request flag is cleared either
            // way.
            preferencesHelper.setCanRequestLocationPermission(granted);
            preferencesHelper.setFirstLocationPermissionRequest(false);

            if (!granted) {
                Log.w(LOG_TAG, "Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
                return;
            }

            Log.i(LOG_TAG, "Location permission was granted.");
            StatisticHelper.onLocationPermissionGranted(getActivity());

            // After a grant, the lookup starts animated if location services are on; otherwise a
            // notice about device location is shown.
            if (LocationUtils.isLocationServiceAvailable(getContext())) {
                Log.i(LOG_TAG, "Location service is available now. Move to current location.");
                moveCameraToCurrentLocation(true);
            } else {
                Log.i(LOG_TAG, "Location service is not available now. Show toast.");
                LocationUtils.showDeviceLocationServiceOff(getContext());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing when no provider is active; otherwise it stops, destroys and clears the
     * provider so that a new lookup may start.
     */
    private void destroyLocationProvider() {
        if (mLocationProvider == null) return;
        mLocationProvider.stop();
        mLocationProvider.destroy();
        mLocationProvider = null;
    }

    /**
     * Shows a short toast, centered horizontally, 84 dp above the bottom; at density 2.0 that is
     * 168 px.
     */
    private void showBottomToast(Context context, String message) {
        float density = getResources().getDisplayMetrics().density;

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (84 * density));
        toast.show();
    }
}
