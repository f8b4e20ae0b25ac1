/*
 * A Robolectric test that opens the region explore screen limited to one city and waits until the
 * servers' guide titles for that city appear. It then checks that the title of a guide from
 * elsewhere is absent. The tall 2000dp screen qualifier gives the list room for more cards at
 * once.
 */
package travel.opas.client.ui.region;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tellevik.framework.data.region.search.RegionData;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RegionExploreActivityTest {

	@BeforeClass
	public static void startServers() {
		// Started once, before any test of this class runs.
		StubServers.start();
	}

	/** Explore limited to a city, as the search tab opens it, lists that city's guides and no others. */
	@Test
	public void aCitysExploreListsItsGuides() {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		Location center = new Location("region");
		center.setLatitude(50.5);
		center.setLongitude(8.9);
		// The city's data is built by hand, in the form the search tab passes to the launch
		// intent.
		RegionData norhaven = new RegionData("Norhaven", "20000000-0000-4000-8000-000000000002", "Westmarch", "wm",
				"10000000-0000-4000-8000-000000000001", center, null, null);
		RegionExploreActivity activity = Robolectric.buildActivity(RegionExploreActivity.class,
				RegionExploreActivity.getLaunchIntent(context, norhaven)).setup().get();

		// each card shows its title once its own image has loaded
		List<String> guides = Arrays.asList("Glass Gallery", "Old Harbour Walk", "Lighthouse Bike Ride");
		// Waits until all three titles are shown together; order on screen doesn't matter.
		Screen.waitFor("the city's guides", () -> Screen.texts(activity).containsAll(guides));
		// Checked once, only after all three guides are listed.
		assertFalse(Screen.texts(activity).contains("Museum of Clocks"));
	}
}
