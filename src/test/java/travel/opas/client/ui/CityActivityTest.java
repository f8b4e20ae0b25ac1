package travel.opas.client.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	/** A city opened from explore, by the URI of its content, shows the city's name. */
	@Test
	public void aCityShowsItsName() {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		// the content URI the app hands on for an object's content, as the router builds it
		String contentUri = MTGObjectDetailsActivity.getIntent(context, "20000000-0000-4000-8000-000000000001", "en").getDataString();
		CityActivity activity = Robolectric.buildActivity(CityActivity.class, CityActivity.getLaunchIntent(context, contentUri)).setup().get();

		Screen.waitFor("the city", () -> Screen.texts(activity).contains("Amberfield"));
		assertTrue(Screen.texts(activity).contains("Amberfield"));
	}
}
