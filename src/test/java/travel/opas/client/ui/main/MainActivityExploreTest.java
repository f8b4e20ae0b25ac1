/*
 * Launches MainActivity through the shared first-run helper with consent already answered, then
 * explores at a simulated GPS fix and filters the results. Location permissions, the location
 * setting and the GPS provider are enabled on the shadow LocationManager before launch. The fix
 * itself is sent only after around me is tapped and the main looper has idled, so that a listener
 * exists to receive it. Guide titles are then read from the screen, and unticking the filter's
 * museums box is expected to leave only the tours. The qualifiers run the test on a tall screen.
 */
package travel.opas.client.ui.main;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

/** The launcher: explore at the device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MainActivityExploreTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	@Before
	public void adsConsentGiven() {
		TestDevice.prepare();
		// Consent is set before launch, so the setup is not expected to stop at the consent
		// dialog, which shows while consent is unknown.
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
	}

	/**
	 * Explore at a location lists the guides near it; unticking museums in the filter leaves the
	 * tours.
	 */
	@Test
	public void exploreAtALocationListsTheGuidesNearItAndTheFilterNarrowsThem() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The test expects the three guide titles below to be listed for this point, with a 10 m
		// accuracy.
		Location harbour = new Location(LocationManager.GPS_PROVIDER);
		harbour.setLatitude(50.5);
		harbour.setLongitude(8.9);
		harbour.setAccuracy(10);

		MainActivity activity = MainActivityTest.launch();
		activity.findViewById(R.id.aroundMeButton).performClick();
		// around me asks the GPS for a fresh fix: it comes once the app listens
		shadowOf(Looper.getMainLooper()).idle();
		// Stamped at the moment of sending, since around me waits for a fresh fix and an older
		// time could be taken as stale.
		harbour.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(harbour);
		// each card shows its title once its own image has loaded
		List<String> near = Arrays.asList("Old Harbour Walk", "Glass Gallery", "Lighthouse Bike Ride");
		// containsAll ignores order and extra texts, so the wait ends once all three titles show.
		Screen.waitFor("the guides near the harbour", () -> Screen.texts(activity).containsAll(near));

		// explore_filter is a menu item, so it is clicked through the activity's shadow rather
		// than found as a view.
		shadowOf(activity).clickMenuItem(R.id.explore_filter);
		Screen.waitFor("the filter", () -> Screen.shown(activity, R.id.button_apply));
		activity.findViewById(R.id.checkbox_museums_category).performClick();
		activity.findViewById(R.id.button_apply).performClick();

		// The wait requires both that Glass Gallery is gone and that Old Harbour Walk remains, so
		// an empty list during the reload does not end it early.
		Screen.waitFor("the tours alone", () -> !Screen.texts(activity).contains("Glass Gallery") && Screen.texts(activity).contains("Old Harbour Walk"));
		assertFalse(Screen.texts(activity).contains("Glass Gallery"));
	}
}
