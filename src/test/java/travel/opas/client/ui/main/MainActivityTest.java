package travel.opas.client.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

/** The launcher: its first-run setup and the featured tab (explore at a location: MainActivityExploreTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MainActivityTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	@Before
	public void device() {
		TestDevice.prepare();
	}

	/** The launcher intent the app sends itself (notification fallback, rental restart). */
	public static MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Screen.passSetup(activity);
		return activity;
	}

	/**
	 * A first launch passes the setup (the ads consent answered through its button) to the first-run
	 * dashboard; from there the featured tab shows the stand-in's featured guides.
	 */
	@Test
	public void firstLaunchPassesTheSetupAndShowsTheFeaturedGuides() {
		MainActivity activity = launch();
		assertTrue(Screen.shown(activity, R.id.aroundMeButton));

		activity.findViewById(R.id.searchButton).performClick();
		Screen.waitFor("the main tabs", () -> Screen.shown(activity, R.id.bottom_nav));
		activity.findViewById(R.id.menu_item_show_starting_guide).performClick();

		Screen.waitFor("the featured guides", () -> Screen.shown(activity, R.id.featured_card_title));
		RecyclerView list = activity.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.featured_card_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		assertEquals(Arrays.asList("Museum of Clocks", "Old Harbour Walk", "The Lost Bell"), titles);
	}
}
