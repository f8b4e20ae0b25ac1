/*
 * Starts the mock location service on a three-point route and drives the looper of its route
 * thread by hand. It checks that the first point reaches the location manager at once, that the
 * last point arrives a second later, and that the service then stops itself. The shadow class
 * gives Robolectric's location manager the test-provider calls the service makes, mapped onto its
 * simulated providers.
 */
package org.tellevik.framework.location.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = MockLocationServiceTest.TestProviderLocationManager.class)
public class MockLocationServiceTest {

	/**
	 * The provider name the service registers; the test reads the last location back through this
	 * name.
	 */
	private static final String PROVIDER = "travel_opas_client_mock_location_provider";

	/**
	 * The device's test providers, which Robolectric's LocationManager lacks, on its simulated providers.
	 */
	@Implements(LocationManager.class)
	public static class TestProviderLocationManager extends ShadowLocationManager {
		@Implementation
		protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
				boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int powerRequirement,
				int accuracy) {
			// Records the provider's properties so the manager knows the provider.
			setProviderProperties(name, new ProviderProperties(requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
					supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy));
		}

		@Implementation
		protected void setTestProviderEnabled(String name, boolean enabled) {
			setProviderEnabled(name, enabled);
		}

		@Implementation
		protected void setTestProviderLocation(String name, Location location) {
			// The location becomes the provider's last known location, which the test reads back.
			simulateLocation(name, location);
		}
	}

	@Test
	public void routeIsFedToTheLocationManager() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// as SettingsFragment and FreeWalkingActivity start it, fast enough for the route to end within a second
		MockLocationService.startService(app, "60.0000,25.0000;60.0010,25.0000;60.0010,25.0020", 100_000f, 0, true, true);
		// Robolectric only records started services, so the test takes the intent back, creates
		// the service and gives it the start command by hand.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MockLocationService.class, intent).create().startCommand(0, 1);

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Looper routeLooper = null;
		// The route runs on a thread named MockLocationService; its looper is found by that name
		// so the test can run its queue.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("MockLocationService".equals(looper.getThread().getName())) {
				routeLooper = looper;
			}
		}
		assertNotNull(routeLooper);

		// Running the queue once delivers the first point of the route, (60.0000, 25.0000).
		shadowOf(routeLooper).idle();
		assertEquals(60.0, locationManager.getLastKnownLocation(PROVIDER).getLatitude(), 1e-6);

		// the route runs on the wall clock; the next step is posted a second later
		Thread.sleep(50);
		// Advancing the route looper by one second runs the next step, which reaches the last
		// point of the route, (60.0010, 25.0020).
		shadowOf(routeLooper).idleFor(Duration.ofSeconds(1));
		Location last = locationManager.getLastKnownLocation(PROVIDER);
		assertEquals(60.001, last.getLatitude(), 1e-6);
		assertEquals(25.002, last.getLongitude(), 1e-6);
		// the route has ended and stopAtEnd was asked: the service stops itself
		assertEquals(MockLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
