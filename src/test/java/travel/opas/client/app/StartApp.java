package travel.opas.client.app;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.push.fcm.FcmMessagingService;
import travel.opas.client.ui.main.MainActivity;

/**
 * The start (README): starts the stand-in servers, launches the launcher activity with the app's
 * OpasApplication under Robolectric as a device would, lets its setup run to the main tabs (answering
 * its questions as a first-run user), prints the texts on the screen and writes the screen to
 * target/start-screen.png. Its name
 * matches no test pattern, so only `mvn -B -o -q test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		StubServers servers = StubServers.start();
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		// the push service hands the app its token once, as on a device at first start
		Robolectric.setupService(FcmMessagingService.class).onNewToken("push-token-of-the-start");

		// the user answers the setup's questions: the ads consent (not personalized), the notice that
		// Play services are absent, then the first-run dashboard's "Search", which opens the main tabs
		Screen.passSetup(activity);
		if (Screen.shown(activity, R.id.aroundMeButton)) {
			activity.findViewById(R.id.searchButton).performClick();
		}
		Screen.waitFor("the main tabs", () -> Screen.shown(activity, R.id.bottom_nav));
		long settled = System.currentTimeMillis() + 2000;
		Screen.waitFor("what the screen loads", () -> System.currentTimeMillis() > settled);

		System.out.println("Visible texts:");
		for (String text : Screen.texts(activity)) {
			System.out.println("  " + text);
		}

		synchronized (servers.privateApi) {
			System.out.println("Installation sent: " + servers.privateApi.installations.values());
		}

		File png = Screen.writePng(Screen.draw(activity), "start-screen");
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
