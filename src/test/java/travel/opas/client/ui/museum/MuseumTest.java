package travel.opas.client.ui.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.museum.MuseumTestSupport.FREE_MUSEUM;
import static travel.opas.client.ui.museum.MuseumTestSupport.PAID_MUSEUM;
import static travel.opas.client.ui.museum.MuseumTestSupport.clickText;
import static travel.opas.client.ui.museum.MuseumTestSupport.shows;
import static travel.opas.client.ui.museum.MuseumTestSupport.startedPlaybacks;
import static travel.opas.client.ui.museum.MuseumTestSupport.waitFor;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.appindexing.AppIndex;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.R;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.ui.BookmarksActivity;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.museum.player.MuseumPlayerFragment;
import travel.opas.client.ui.museum.search.MuseumSearchFragment;

/**
 * The museum, its number pad, its search, its player, and the purchase gate of a paid museum; its indexed link;
 * an exhibit's quiz.
 */
@RunWith(RobolectricTestRunner.class)
public class MuseumTest {
    private static final String TOWER_CLOCK = "52000000-0000-4000-8000-000000000001";
    private static final String WATER_CLOCK = "52000000-0000-4000-8000-000000000003";
    private static final String BLUE_BOTTLE = "52000000-0000-4000-8000-000000000006";
    private static final String SILVER_WATCH = "52000000-0000-4000-8000-000000000004";

    private Application mApp;
    private PlaybackService mPlaybackService;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.start();
    }

    @Before
    public void bindPlaybackService() {
        TestDevice.prepare();
        mApp = RuntimeEnvironment.getApplication();
        mPlaybackService = MuseumTestSupport.bindServices(mApp);
    }

    /**
     * Ends the test's service, so no player of one test reports into the next; the connections still on their way
     * reach it first, as they reach a live service on a device.
     */
    @After
    public void endPlaybackService() {
        shadowOf(Looper.getMainLooper()).idle();
        mPlaybackService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MuseumActivity openMuseum(String uuid) {
        MuseumActivity museum = Robolectric.buildActivity(MuseumActivity.class,
                MuseumActivity.getLaunchIntent(mApp, uuid, "en", true)).setup().get();
        waitFor(museum, () -> museum.findViewById(R.id.action_numpad) != null && museum.findViewById(R.id.action_numpad).isShown());
        return museum;
    }

    private MuseumActivity openExhibit(String museumUuid, String exhibitUuid, String title) {
        MuseumActivity player = Robolectric.buildActivity(MuseumActivity.class,
                MuseumActivity.getLaunchIntent(mApp, museumUuid, museumUuid, exhibitUuid, "en")).setup().get();
        waitFor(player, () -> shows(player, title) && player.findViewById(R.id.img_play_pause).isShown());
        return player;
    }

    @Test
    public void theFreeMuseumOpensWithItsCollectionsAndExhibits() {
        MuseumActivity museum = openMuseum(FREE_MUSEUM);
        waitFor(museum, () -> shows(museum, "Pendulum Hall"));

        assertTrue(shows(museum, "Museum of Clocks"));
        assertTrue(shows(museum, "Pocket Watches"));
        assertTrue(shows(museum, museum.getString(R.string.all_museum_items)));
        // a free museum offers no purchase
        assertNull(museum.findViewById(R.id.action_buy));

        // a collection opens with its exhibits, the first one in the player
        clickText(museum, "Pendulum Hall");
        waitFor(museum, () -> museum.findViewById(R.id.start_tour) != null && museum.findViewById(R.id.start_tour).isShown());
        museum.findViewById(R.id.start_tour).performClick();
        waitFor(museum, () -> shows(museum, "Tower Clock"));
    }

    /** The museum's bar fades on its own: the bookmarks screen opened after it draws its toolbar in the bar's colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterTheMuseumTheBookmarksToolbarIsDrawn() {
        openMuseum(FREE_MUSEUM).finish();
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, BookmarksActivity.getIntent(mApp)).setup().get();
        View bar = bookmarks.findViewById(R.id.toolbar);
        waitFor(bookmarks, bar::isShown);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertEquals(bookmarks.getColor(R.color.action_bar_background),
                Screen.draw(bookmarks).getPixel(at[0] + bar.getWidth() / 2, at[1] + bar.getHeight() / 2));
    }

    /**
     * The museum shown is indexed under a link that the device resolves to the router, and the router opens
     * that museum.
     */
    @Test
    public void theMuseumIsIndexedUnderALinkThatOpensIt() {
        MuseumActivity museum = openMuseum(FREE_MUSEUM);
        waitFor(museum, () -> !AppIndex.indexed.isEmpty());
        Uri indexed = AppIndex.indexed.get(0);
        // the device views android-app://<package>/<scheme>/<host>/<path> as <scheme>://<host>/<path> in that package
        List<String> parts = indexed.getPathSegments();
        Uri link = Uri.parse(parts.get(0) + "://" + String.join("/", parts.subList(1, parts.size())));
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(indexed.getHost());
        ResolveInfo target = mApp.getPackageManager().resolveActivity(view, 0);
        assertEquals(link + " resolves to", MTGObjectDetailsActivity.class.getName(), target == null ? null : target.activityInfo.name);

        MTGObjectDetailsActivity router = Robolectric.buildActivity(MTGObjectDetailsActivity.class,
                view.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        waitFor(router, () -> shadowOf(router).peekNextStartedActivity() != null);
        Intent opened = shadowOf(router).getNextStartedActivity();
        assertEquals(MuseumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FREE_MUSEUM, opened.getStringExtra("travel.opas.client.extra.UUID"));
    }

    /** A visit: the number pad (a wrong number says so) plays the exhibit, then Back, another collection, search. */
    @Test
    public void theNumberPadPlaysTheExhibitWithThatNumberAndTheVisitGoesOn() {
        MuseumActivity museum = openMuseum(FREE_MUSEUM);

        museum.findViewById(R.id.action_numpad).performClick();
        waitFor(museum, () -> museum.getSupportFragmentManager().findFragmentByTag("fragment_numpad") != null);
        DialogFragment numpad = (DialogFragment) museum.getSupportFragmentManager().findFragmentByTag("fragment_numpad");
        numpad.requireView().findViewById(R.id.museum_numpad_9).performClick();
        numpad.requireView().findViewById(R.id.museum_numpad_go).performClick();
        waitFor(museum, () -> museum.getString(R.string.no_such_exhibit).equals(ShadowToast.getTextOfLatestToast()));

        numpad.requireView().findViewById(R.id.museum_numpad_clear).performClick();
        numpad.requireView().findViewById(R.id.museum_numpad_3).performClick();
        List<String> played = startedPlaybacks(mPlaybackService);
        numpad.requireView().findViewById(R.id.museum_numpad_go).performClick();
        waitFor(museum, () -> shows(museum, "Water Clock"));
        assertFalse(numpad.isAdded());
        waitFor(museum, () -> played.contains(WATER_CLOCK));

        // the leak detector that the app installs checks the closed number pad 5 s after the main thread idles
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        museum.onBackPressed();
        waitFor(museum, () -> shows(museum, "Pocket Watches"));
        clickText(museum, "Pocket Watches");
        waitFor(museum, () -> museum.findViewById(R.id.start_tour) != null && museum.findViewById(R.id.start_tour).isShown());
        museum.onBackPressed();
        waitFor(museum, () -> museum.findViewById(R.id.action_search).isShown());
        museum.findViewById(R.id.action_search).performClick();
        ((SearchView) museum.findViewById(R.id.search_view)).setQuery("golden", true);
        waitFor(museum, () -> shows(museum, "Golden Pocket Watch"));
        assertFalse(shows(museum, "Silver Pocket Watch"));
        assertFalse(shows(museum, "Tower Clock"));
    }

    @Test
    public void anExhibitsAudioPlaysThroughThePlaybackService() {
        MuseumActivity player = openExhibit(FREE_MUSEUM, WATER_CLOCK, "Water Clock");

        List<String> played = startedPlaybacks(mPlaybackService);
        player.findViewById(R.id.img_play_pause).performClick();
        waitFor(player, () -> played.contains(WATER_CLOCK));
    }

    /**
     * The quiz button in the player opens the exhibit's quiz, which is answered. The host's parts that Robolectric
     * leaves out: a device draws the frame that the click invalidated, where the button's exit transition starts
     * (Robolectric draws no window, so it drops the invalidate of a window it has laid out), and it hands the started
     * activity that scene transition before its start.
     */
    @Test
    public void anExhibitsQuizButtonOpensItsQuiz() {
        MuseumActivity player = openExhibit(FREE_MUSEUM, TOWER_CLOCK, "Tower Clock");
        waitFor(player, () -> player.findViewById(R.id.exhibit_quiz_button).isShown());
        player.findViewById(R.id.exhibit_quiz_button).performClick();
        player.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();

        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, started.intent).create();
        ReflectionHelpers.setField(controller.get(), "mSceneTransitionInfo",
                ReflectionHelpers.callInstanceMethod(ActivityOptions.fromBundle(started.options), "getSceneTransitionInfo"));
        QuizActivity quiz = controller.start().postCreate(null).resume().visible().get();
        waitFor(quiz, () -> shows(quiz, "What drives a tower clock?"));
        clickText(quiz, "Weights");
        waitFor(quiz, () -> shows(quiz, quiz.getString(R.string.quiz_result_title_correct)));
    }

    @Test
    public void thePaidMuseumStaysLocked() {
        MuseumActivity museum = openMuseum(PAID_MUSEUM);
        waitFor(museum, () -> museum.findViewById(R.id.action_buy) != null);
        assertTrue(shows(museum, "4.99"));

        MuseumActivity player = openExhibit(PAID_MUSEUM, BLUE_BOTTLE, "Blue Bottle");
        // the player knows the museum (and so its price) before the play button is pressed
        waitFor(player, () -> {
            MuseumPlayerFragment fragment = find(player.getSupportFragmentManager(), MuseumPlayerFragment.class);
            return fragment != null && ReflectionHelpers.getField(fragment, "mMuseumObject") != null;
        });
        player.findViewById(R.id.img_play_pause).performClick();
        waitFor(player, () -> shows(player, player.getString(R.string.purchase_audio_warning_museum)));
        PlaybackManager manager = ReflectionHelpers.getField(mPlaybackService, "mPlaybackManager");
        assertNull(manager.getCurrentPlaybackUuid());
    }

    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** A search result without an image shows no thumbnail of the result that its row showed before. */
    @Test
    public void aSearchResultWithoutAnImageShowsNoOtherThumbnail() throws Exception {
        // the silver watch has no image
        Map<String, JsonObject> objects = ReflectionHelpers.getField(ReflectionHelpers.getField(StubServers.start().content, "data"), "objects");
        for (JsonElement content : objects.get(SILVER_WATCH).getAsJsonArray("content")) {
            content.getAsJsonObject().remove("images");
        }
        try {
            MuseumActivity museum = openMuseum(FREE_MUSEUM);
            search(museum, "golden");
            waitFor(museum, () -> shows(museum, "Golden Pocket Watch") && searchRowThumbnail(museum) != null);
            search(museum, "silver");
            waitFor(museum, () -> shows(museum, "Silver Pocket Watch"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(searchRowThumbnail(museum));
        } finally {
            StubServers.start().reset();
        }
    }

    /**
     * A search result's thumbnail that could not load because the connection broke loads once the device is
     * connected again. The stand-in closes the thumbnail's connections unanswered, as a lost network does.
     */
    @Test
    public void aSearchResultsThumbnailLoadsOnceTheNetworkIsBack() throws Exception {
        StubServers servers = StubServers.start();
        boolean[] broken = {true};
        servers.route("media", call -> {
            if (broken[0] && call.exchange.getRequestURI().getPath().contains("52e00000-0000-4000-8000-000000000004")) {
                call.exchange.close();
            } else {
                servers.media.serve(call);
            }
        });
        try {
            MuseumActivity museum = openMuseum(FREE_MUSEUM);
            search(museum, "silver");
            waitFor(museum, () -> shows(museum, "Silver Pocket Watch"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(searchRowThumbnail(museum));

            broken[0] = false;
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(museum, () -> searchRowThumbnail(museum) != null);
        } finally {
            servers.route("media", servers.media);
        }
    }

    /** Taps the search action and submits the query in the search view it opens. */
    private static void search(MuseumActivity museum, String query) {
        waitFor(museum, () -> museum.findViewById(R.id.action_search) != null && museum.findViewById(R.id.action_search).isShown());
        museum.findViewById(R.id.action_search).performClick();
        SearchView[] view = new SearchView[1];
        waitFor(museum, () -> (view[0] = shownSearchView(museum.getWindow().getDecorView())) != null);
        view[0].setQuery(query, true);
    }

    private static SearchView shownSearchView(View view) {
        if (view instanceof SearchView && view.isShown()) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = shownSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The thumbnail that the first row of the museum search's result list shows, null if none. */
    private static Bitmap searchRowThumbnail(MuseumActivity museum) {
        ListView list = find(museum.getSupportFragmentManager(), MuseumSearchFragment.class).requireView().findViewById(android.R.id.list);
        Drawable icon = ((ImageView) list.getChildAt(0).findViewById(android.R.id.icon)).getDrawable();
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }
}
