package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.search.SearchFragment;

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

	/** The search screen built, not yet created, for the query as the search box sends it: an ACTION_SEARCH intent. */
	private static ActivityController<SearchActivity> searchScreen(String query) {
		TestDevice.prepare();
		Context context = RuntimeEnvironment.getApplication();
		ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		return Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class).putExtra(SearchManager.QUERY, query));
	}

	/**
	 * Sends the query to the open search screen as the search box (or a voice search) sends it: an
	 * ACTION_SEARCH intent with the query, which this singleTop screen gets in onNewIntent.
	 */
	private static void submit(ActivityController<SearchActivity> controller, String query) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).setClass(controller.get(), SearchActivity.class).putExtra(SearchManager.QUERY, query));
	}

	/**
	 * A search for a word, sent as the search box sends it, finds the guides and regions whose titles
	 * hold it and keeps the word among the recent queries; a second word sent to the same screen finds
	 * its own guides and regions, and a word that nothing holds shows the no-hits text.
	 */
	@Test
	public void aSearchFindsTheMatchingGuideAndStoresTheQuery() {
		ActivityController<SearchActivity> controller = searchScreen("clock").setup();
		Context context = RuntimeEnvironment.getApplication();
		SearchActivity activity = controller.get();

		Screen.waitFor("the guide and region found", () -> Screen.texts(activity).containsAll(Arrays.asList("Museum of Clocks", "Amberfield")));
		Screen.waitFor("the stored query", () -> recentQueriesHold(context, "clock"));
		assertTrue(recentQueriesHold(context, "clock"));

		submit(controller, "harbour");
		Screen.waitFor("the second query's guides and region", () -> Screen.texts(activity).containsAll(Arrays.asList("Old Harbour Walk", "Glass Gallery", "Norhaven")));
		assertFalse(Screen.texts(activity).contains("Museum of Clocks"));

		submit(controller, "zeppelin");
		String none = String.format(activity.getString(R.string.no_result_found), "zeppelin");
		Screen.waitFor("the no-hits text", () -> Screen.texts(activity).contains(none));
		assertFalse(Screen.texts(activity).contains("Old Harbour Walk"));
	}

	/**
	 * A search's list, built with the regions section alone, tells its list view of the guides section that it adds
	 * as the guides start loading, so the view knows every row the list has.
	 */
	@Test
	public void theGuidesSectionIsToldToTheListViewAsItIsAdded() {
		ActivityController<SearchActivity> controller = searchScreen("clock");
		SearchActivity activity = controller.get();
		int[][] rows = new int[1][];
		// the rows told are followed from the moment the search screen has built its list
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
				if (f instanceof SearchFragment) {
					rows[0] = Screen.rowsTold(((RecyclerView) f.getView().findViewById(android.R.id.list)).getAdapter());
				}
			}
		}, true);
		controller.setup();

		Screen.waitFor("the guide and region found", () -> Screen.texts(activity).containsAll(Arrays.asList("Museum of Clocks", "Amberfield")));
		assertEquals(((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount(), rows[0][0]);
	}
}
