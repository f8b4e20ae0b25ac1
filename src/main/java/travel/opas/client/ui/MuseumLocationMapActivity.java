/*
 * Shows a museum's location on a map. When the museum offers an offline map, the activity lets the
 * user switch between the online and offline versions from the overflow menu. mOfflineMapUsed
 * holds the current mode and is kept in the saved state, so it survives recreation.
 * replaceFragmentIfNeeded keeps the single fragment tagged "museum_map" in line with that mode and
 * rebuilds the menu so the toggle label flips.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.BaseFragmentActivity;
import travel.opas.client.ui.base.map.MapCameraPosition;
import travel.opas.client.ui.museum.map.MuseumLocationMapFragment;
import travel.opas.client.util.Log;

public class MuseumLocationMapActivity extends BaseFragmentActivity {

    private static final String LOG_TAG = MuseumLocationMapActivity.class.getSimpleName();


	public static Intent getLaunchIntent(Context context, IMTGObject object, String language) {
        Intent intent = new Intent(context, MuseumLocationMapActivity.class);
        intent.putExtra("travel.opas.client.extra.MTG_OBJECT", object);
        intent.putExtra("travel.opas.client.extra.LANGUAGE", language);
        return intent;
    }

    private IMTGObject mMuseum;
    private String mLanguage;

    /**
     * Non-null only when the museum's map is available offline. It decides both whether the menu
     * toggle appears and which path the fragment gets in offline mode.
     */
    private String mOfflineMapPath;
    private boolean mOfflineMapUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);

        setTitle(R.string.map);

        Intent intent = getIntent();
        mMuseum = (IMTGObject) intent.getParcelableExtra("travel.opas.client.extra.MTG_OBJECT");
        mLanguage = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");

        if (mMuseum.getMap() != null && mMuseum.getMap().isOfflineAvailable()) {
            mOfflineMapPath = mMuseum.getMap().getUri();
        }

        // Offline is the default whenever an offline path exists; a saved mode from a previous
        // instance overrides it.
        mOfflineMapUsed = mOfflineMapPath != null;
        if (savedInstanceState != null) {
            mOfflineMapUsed = savedInstanceState.getBoolean("travel.opas.client.OFFLINE_MAP_USED", mOfflineMapUsed);
        }

        // After recreation, the fragment manager restores the tagged fragment, so it is found by
        // tag and replaced only if its mode differs.
        replaceFragmentIfNeeded(mOfflineMapUsed);

        setupNavigateUp();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (mOfflineMapPath != null) {
			// item ids: 2131362637 switches to the online map, 2131362627 to the offline map
			menu.add(Menu.NONE, mOfflineMapUsed ? 2131362637 : 2131362627, 1, getString(mOfflineMapUsed ? R.string.online_map : R.string.offline_map))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both toggle ids still fall through to super, so the base class also sees the selection.
		if (item.getItemId() == 2131362637) {
			replaceFragmentIfNeeded(false);
		} else if (item.getItemId() == 2131362627) {
			replaceFragmentIfNeeded(true);
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onStart() {
        super.onStart();

        StatisticHelper.sendScreenView(this, R.string.ga_screen_museum_location_map);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("travel.opas.client.OFFLINE_MAP_USED", mOfflineMapUsed);
    }

    @Override
    protected void setupNavigateUp() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticHelper.onNavigation(MuseumLocationMapActivity.this, "Up");

                    // When the system cannot navigate up, the activity simply finishes.
                    if (!onNavigateUp()) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        StatisticHelper.onNavigation(this, "Back");
        super.onBackPressed();
    }

    private void replaceFragmentIfNeeded(boolean enableOffline) {
        MuseumLocationMapFragment fragment = (MuseumLocationMapFragment) getSupportFragmentManager().findFragmentByTag("museum_map");
        if (fragment == null) {
            // On first creation, the offline path is passed only in offline mode, with no starting
            // camera position.
            fragment = MuseumLocationMapFragment.newInstance(mMuseum, mLanguage, enableOffline ? mOfflineMapPath : null, null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "museum_map").commit();
        } else {
            // The XOR is true only when the fragment's current mode differs from the requested
            // one, so selecting the current mode causes no replacement.
            if (fragment.isOfflineMapUsed() ^ enableOffline) {
                MapCameraPosition cameraPosition = fragment.getCameraPosition();

                // Switching between online/offline maps, shift the zoom level by one
                MapCameraPosition finalPosition;
                if (cameraPosition != null) {
                    if (enableOffline) {
                        // The zoom is shifted by one level in each direction. For example, zoom 15
                        // online becomes 16 offline, and 16 offline becomes 15 online, with center
                        // and bounds kept.
                        finalPosition = new MapCameraPosition(cameraPosition.getZoomLevel() + 1, cameraPosition.getCenter(), cameraPosition.getBoundNorthEast(), cameraPosition.getBoundSouthWest());
                    } else {
                        finalPosition = new MapCameraPosition(cameraPosition.getZoomLevel() - 1, cameraPosition.getCenter(), cameraPosition.getBoundNorthEast(), cameraPosition.getBoundSouthWest());
                    }
                } else {
                    finalPosition = cameraPosition;
                }

                fragment = MuseumLocationMapFragment.newInstance(mMuseum, mLanguage, enableOffline ? mOfflineMapPath : null, finalPosition);

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "museum_map").commit();
            } else if (fragment.isDetached()) {
                getSupportFragmentManager().beginTransaction().attach(fragment).commit();
            }
        }

        mOfflineMapUsed = enableOffline;
        // Rebuilds the options menu so the toggle item shows the opposite mode.
        invalidateOptionsMenu();
    }
}
