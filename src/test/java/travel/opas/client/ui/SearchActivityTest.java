package travel.opas.client.ui;

import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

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
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SearchActivityTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	private static boolean recentQueriesHold(Context context, String query) {
		Uri suggestions = Uri.parse("content://" + context.getString(R.string.suggestion_provider_authority) + "/suggestions");
		try (Cursor cursor = context.getContentResolver().query(suggestions, null, "query = ?", new String[]{query}, null)) {
			return cursor != null && cursor.getCount() > 0;
		}
	}

	/**
	 * A search for a word, sent as the search box sends it, finds the guide whose title holds it and
	 * keeps the word among the recent queries.
	 */
	@Test
	public void aSearchFindsTheMatchingGuideAndStoresTheQuery() {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class).putExtra(SearchManager.QUERY, "clocks");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

		Screen.waitFor("the guide found", () -> Screen.texts(activity).contains("Museum of Clocks"));
		Screen.waitFor("the stored query", () -> recentQueriesHold(context, "clocks"));
		assertTrue(recentQueriesHold(context, "clocks"));
	}
}
