package stubs.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The setting that points the app's JVM at the stand-in (proxy properties and trust store in surefire's argLine)
 * works: the app's host names are reached over HTTPS and HTTP as the app's transports reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServersTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	@Test
	public void appHostsAreReachedThroughTheSetting() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://api.audioguide.example/featured/mobile?languages=de").openConnection();
		conn.setReadTimeout(10_000);
		conn.setRequestProperty("X-IZI-API-KEY", "key");
		conn.setRequestProperty("Accept", "application/izi-api-v1.8+json");
		assertEquals(200, conn.getResponseCode());
		JsonArray featured = JsonParser.parseReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
		// the featured museum and tour have German content, the quest has none
		assertEquals(2, featured.size());
		assertEquals("Uhrenmuseum", featured.get(0).getAsJsonObject().get("title").getAsString());

		HttpURLConnection image = (HttpURLConnection) new URL("http://media.audioguide.example/40000000-0000-4000-8000-000000000001/"
				+ "50e00000-0000-4000-8000-000000000001_120x90.jpg").openConnection();
		assertEquals(200, image.getResponseCode());
		assertEquals("image/jpeg", image.getContentType());
	}
}
