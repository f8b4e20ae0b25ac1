package travel.opas.client.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import travel.opas.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebShopDefaultsTest {

	/**
	 * The web shop offers come from the app's Remote Config defaults, set as the application sets them at start.
	 */
	@Test
	public void webShopComesFromTheShippedDefaults() {
		Context context = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(context);
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.default_remote_config);

		WebShop webShop = IziTravelRemoteConfig.INSTANCE.getWebShop();

		assertNotNull(webShop);
		assertEquals("1", webShop.getVersion());
		assertEquals(1, webShop.getItems().size());
		assertEquals("Offline maps", webShop.getItems().get(0).getTitle());
	}
}
