/*
 * Launches PublisherActivity with one publisher UUID and the English language, with the servers
 * from StubServers running, and waits until the screen's texts include the publisher's name and
 * two guide titles at once.
 */
package travel.opas.client.ui;

import android.content.Context;

import java.util.Arrays;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PublisherActivityTest {

	@BeforeClass
	public static void startServers() {
		// Runs once for the whole class, before any activity is built, so the requests the
		// activity makes during setup get answers.
		StubServers.start();
	}

	/** A publisher's profile, as a guide's publisher link opens it, shows its name and its guides. */
	@Test
	public void aPublisherShowsItsNameAndGuides() {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so its setup already finds a consent status chosen.
		ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		PublisherActivity activity = Robolectric.buildActivity(PublisherActivity.class,
				PublisherActivity.getLaunchIntent(context, "30000000-0000-4000-8000-000000000001", "en")).setup().get();

		// each card shows its title once its own image has loaded
		Screen.waitFor("the publisher and its guides", () -> Screen.texts(activity).containsAll(
				Arrays.asList("Westmarch Heritage Society", "Old Harbour Walk", "Museum of Clocks")));
	}
}
