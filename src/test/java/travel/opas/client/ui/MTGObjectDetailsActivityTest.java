/*
 * Robolectric test of the deep-link router: each test builds an https browse link on the authority
 * that RequestBuilderModel1_2 reports and opens MTGObjectDetailsActivity with it. A known museum
 * UUID must make the router start MuseumActivity carrying that UUID. A UUID the stub server lacks
 * must make it show the not-found text.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.museum.MuseumActivity;

/** The deep-link router: a browse link on the app's host. */
@RunWith(RobolectricTestRunner.class)
public class MTGObjectDetailsActivityTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	/**
	 * The device is prepared on each call, so every test opens the router from a freshly prepared
	 * device.
	 */
	private static MTGObjectDetailsActivity open(String uuid) {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		Uri link = Uri.parse("https://" + new RequestBuilderModel1_2(context).getCurrentAuthority() + "/browse/" + uuid);
		// The intent keeps ACTION_VIEW with the link as its data, and setClass names the router as
		// its component.
		Intent intent = new Intent(Intent.ACTION_VIEW, link).setClass(context, MTGObjectDetailsActivity.class);
		return Robolectric.buildActivity(MTGObjectDetailsActivity.class, intent).setup().get();
	}

	/** The link of a museum opens the museum screen with that museum. */
	@Test
	public void aBrowseLinkOpensTheScreenOfTheObjectsType() {
		MTGObjectDetailsActivity activity = open("50000000-0000-4000-8000-000000000001");
		// Peeking leaves the started intent in place, so the next line still receives it.
		Screen.waitFor("the museum screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MuseumActivity.class.getName(), started.getComponent().getClassName());
		// The extra is read under its literal key name, the one the router is expected to set.
		assertEquals("50000000-0000-4000-8000-000000000001", started.getStringExtra("travel.opas.client.extra.UUID"));
	}

	/** The link of an object the server doesn't have shows that the guide was not found. */
	@Test
	public void anUnknownUuidShowsTheNoDataScreen() {
		// This UUID differs from the museum's only in its last two digits, and the stub server has
		// no object with it.
		MTGObjectDetailsActivity activity = open("50000000-0000-4000-8000-0000000000ff");
		String notFound = activity.getString(R.string.mtg_error_not_found);
		Screen.waitFor("the not-found screen", () -> Screen.texts(activity).contains(notFound));
	}
}
