package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.OutdoorTestSupport.FREE_TOUR;
import static travel.opas.client.ui.OutdoorTestSupport.PAID_TOUR;
import static travel.opas.client.ui.OutdoorTestSupport.QUEST;
import static travel.opas.client.ui.OutdoorTestSupport.contentUri;
import static travel.opas.client.ui.OutdoorTestSupport.findText;
import static travel.opas.client.ui.OutdoorTestSupport.idle;
import static travel.opas.client.ui.OutdoorTestSupport.putDeviceAt;
import static travel.opas.client.ui.OutdoorTestSupport.shows;
import static travel.opas.client.ui.OutdoorTestSupport.tapRow;
import static travel.opas.client.ui.OutdoorTestSupport.waitFor;
import static travel.opas.client.ui.museum.MuseumTestSupport.startedPlaybacks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.LibraryTestSupport;
import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackGroupListenerAdapter;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.base.map.AMap;
import travel.opas.client.ui.fwm.FreeWalkingMapAdapter;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.main.MainActivityTest;
import travel.opas.client.ui.museum.MuseumTestSupport;

/**
 * The outdoor guides, each opened with the intent the app sends, against the stand-in server: the free tour shows its
 * attractions and, once started, plays the first where the device stands; the paid tour shows its price and doesn't
 * start; the quest opens its second part once the first place's quiz is answered; a tourist attraction plays its
 * audio and is kept in the history; free walking, from the launcher's "I'm feeling lucky" to the
 * mode that the tab's Play button opens, starts by itself with the stories the stand-in finds around, plays the one
 * whose zone the user stands in and shows it in the details drawer. The map is not drawn here (no Play services), so
 * the map's own search for its pins is not made: the tab searches once its introduction is read.
 */
@RunWith(RobolectricTestRunner.class)
// the window has the size OutdoorTestSupport lays the screens out at, so what is drawn and what is laid out agree
@Config(qualifiers = "w1080dp-h1920dp")
public class OutdoorTest {
    private static final String HARBOUR_GATE = "61000000-0000-4000-8000-000000000001";
    private static final String OLD_CRANE = "61000000-0000-4000-8000-000000000003";
    private static final String MARKET_FOUNTAIN = "80000000-0000-4000-8000-000000000001";
    private static final String STONE_BRIDGE = "80000000-0000-4000-8000-000000000002";

    private Application mApp;
    private PlaybackService mPlaybackService;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void setUp() {
        TestDevice.prepare();
        mApp = ApplicationProvider.getApplicationContext();
        mPlaybackService = MuseumTestSupport.bindServices(mApp);
    }

    /** The service ends with the test, so no player of one test reports into the next. */
    @After
    public void tearDown() {
        mPlaybackService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String currentPlayback() {
        PlaybackManager manager = ReflectionHelpers.getField(mPlaybackService, "mPlaybackManager");
        return manager.getCurrentPlaybackUuid();
    }

    /** The free tour opened where its first place is, and started with its Open button: it lists its places. */
    private OutdoorTourActivity startFreeTour() {
        OutdoorTourActivity tour = openFreeTour();
        waitFor(tour, () -> shows(tour, "Harbour Gate"));
        return tour;
    }

    /** The free tour opened where its first place is, its Open button tapped. */
    private OutdoorTourActivity openFreeTour() {
        putDeviceAt(mApp, 50.5000, 8.9000);
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(mApp, contentUri(mApp, FREE_TOUR), true)).setup().get();
        waitFor(tour, () -> shows(tour, "Old Harbour Walk") && tour.findViewById(R.id.openButton).isShown());
        tour.findViewById(R.id.openButton).performClick();
        return tour;
    }

    /** The quest opened and started with its Open button: it plays, and lists its first place. */
    private OutdoorQuestActivity startQuest() {
        OutdoorQuestActivity quest = Robolectric.buildActivity(OutdoorQuestActivity.class,
                OutdoorQuestActivity.getLaunchIntent(mApp, contentUri(mApp, QUEST), true)).setup().get();
        waitFor(quest, () -> shows(quest, "The Lost Bell") && quest.findViewById(R.id.openButton).isShown());
        quest.findViewById(R.id.openButton).performClick();
        waitFor(quest, () -> quest.getPlaybackBinder() != null && quest.getPlaybackBinder().getState() == PlaybackState.PLAYING && shows(quest, "Bell Foundry"));
        return quest;
    }

    @Test
    public void theFreeTourShowsItsAttractionsAndStartingItPlaysTheFirstWhereTheUserStands() {
        OutdoorTourActivity tour = startFreeTour();
        ITourPlaybackBinder binder = tour.getPlaybackBinder();
        assertEquals(3, binder.getTotalTACount());
        // the progress panel's hint asks for the first place before any visit, and encourages after it
        waitFor(tour, () -> shows(tour, "Visit the first place to start the tour"));
        // another app takes the audio focus as the first attraction starts, so it stays paused (the stand-in's tone is short)
        binder.registerGroupPlaybackListener(new PlaybackGroupListenerAdapter() {
            @Override
            public void onNewSinglePlayback(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, ISinglePlaybackBinder single) {
                single.registerOnPlaybackChangeStateListener((what, playback, from, to, extras) -> {
                    if (to == PlaybackState.PLAYING) {
                        shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                    }
                });
            }
        });
        // the GPS's next fix, now that the tour listens: the trigger zone of the first attraction holds the device
        putDeviceAt(mApp, 50.5000, 8.9000);
        waitFor(tour, () -> binder.hasAudioPlayed(HARBOUR_GATE));
        assertEquals(1, binder.getVisitedTACount());
        waitFor(tour, () -> shows(tour, "Keep going!"));
        // the user reads the second place; the toolbar's now-playing button brings back the first
        tapRow(tour, "Fish Market");
        View details = tour.findViewById(R.id.ta_details_container);
        waitFor(tour, () -> findText(details, "About the fish market.") != null);
        Screen.tap(tour, tour.findViewById(R.id.now_playing_button));
        waitFor(tour, () -> findText(details, "About the harbour gate.") != null);

        // the results the progress header's button opens: the overview alone, and a swipe up brings the
        // statistics with their values onto the screen
        tour.findViewById(R.id.show_results_button).performClick();
        View total = tour.findViewById(R.id.total_score);
        View statistics = (View) total.getParent().getParent();
        idle(tour, 1000);
        assertFalse(statistics.getGlobalVisibleRect(new Rect()));
        swipeUp(tour.findViewById(R.id.vertical_pager));
        idle(tour, 1000);
        // the pager scrolls as its frames are drawn
        Screen.draw(tour);
        Rect seen = new Rect();
        assertTrue(total.getGlobalVisibleRect(seen) && seen.width() == total.getWidth() && seen.height() == total.getHeight());
    }

    /**
     * The tour's progress sheet dragged to the top of the screen takes its expanded look: its bar with the close button
     * shows over the list and hides the drag hint; the close button brings the sheet back down, in its collapsed look.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTourProgressSheetDraggedToTheTopShowsItsBarWhoseCloseButtonBringsItDown() {
        OutdoorTourActivity tour = startFreeTour();
        idle(tour, 1000);
        View bar = tour.findViewById(R.id.progress_toolbar);
        assertTrue(!bar.isShown() && tour.findViewById(R.id.up_hint).isShown());
        drag(tour, tour.findViewById(R.id.playback_progress_container).getTop() + 60, 100);
        Screen.draw(tour);
        assertTrue(bar.isShown() && !tour.findViewById(R.id.up_hint).isShown());
        Screen.tap(tour, tour.findViewById(R.id.close_button));
        idle(tour, 1000);
        Screen.draw(tour);
        assertTrue(!bar.isShown() && tour.findViewById(R.id.up_hint).isShown());
    }

    /**
     * The quest's progress sheet dragged up shows its goal headers' background, and dragged down hides it. A drag that
     * starts on a place's row only moves the sheet, and doesn't open the place.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQuestProgressSheetDraggedUpShowsItsGoalOnItsBackground() {
        OutdoorQuestActivity quest = startQuest();
        waitFor(quest, () -> shows(quest, "Answer the quiz"));
        idle(quest, 1000);
        View goal = ((View) findText(quest.getWindow().getDecorView(), "Answer the quiz").getParent().getParent()).findViewById(android.R.id.background);
        assertFalse(goal.isShown() && goal.getAlpha() > 0);
        drag(quest, quest.findViewById(R.id.quest_progress_drawer).getTop() + 60, 100);
        Screen.draw(quest);
        assertTrue(goal.isShown() && goal.getAlpha() == 1);
        int[] place = new int[2];
        findText(quest.getWindow().getDecorView(), "Bell Foundry").getLocationInWindow(place);
        drag(quest, place[1], 1800);
        Screen.draw(quest);
        assertFalse(goal.isShown() && goal.getAlpha() > 0);
        assertTrue(findText(quest.getWindow().getDecorView(), "Bell Foundry").getGlobalVisibleRect(new Rect()));
    }

    /** A finger's drag over half a second from one height of the window to another; then the sheet settles. */
    private static void drag(Activity activity, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 50, MotionEvent.ACTION_MOVE, 540, fromY + (toY - fromY) * step / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 550, MotionEvent.ACTION_UP, 540, toY, 0));
        idle(activity, 1000);
    }

    /** A finger's quick swipe up over the view. */
    private static void swipeUp(View view) {
        float x = view.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() * 0.8f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, view.getHeight() * 0.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, view.getHeight() * 0.2f, 0));
    }

    @Test
    public void anAttractionPlaysItsAudioAndIsKeptInTheHistory() {
        List<String> played = startedPlaybacks(mPlaybackService);
        OutdoorTouristAttractionActivity attraction = Robolectric.buildActivity(OutdoorTouristAttractionActivity.class,
                OutdoorTouristAttractionActivity.getLaunchIntent(mApp, contentUri(mApp, MARKET_FOUNTAIN))).setup().get();
        waitFor(attraction, () -> shows(attraction, "Market Fountain") && attraction.findViewById(R.id.play_button_start).isShown());
        // the sheet leaves the image (and the toolbar over it) in view: the play button lies whole on the image's lower edge
        Rect image = new Rect();
        Rect play = new Rect();
        attraction.findViewById(R.id.icon_container).getGlobalVisibleRect(image);
        assertTrue(attraction.findViewById(R.id.play_button_start).getGlobalVisibleRect(play)
                && play.height() == attraction.findViewById(R.id.play_button_start).getHeight() && play.contains(play.centerX(), image.bottom));

        attraction.findViewById(R.id.play_button_start).performClick();
        waitFor(attraction, () -> played.contains(MARKET_FOUNTAIN));

        Activity history = Robolectric.buildActivity(HistoryActivity.class, HistoryActivity.getIntent(mApp)).setup().get();
        waitFor(history, () -> shows(history, "Market Fountain"));
    }

    /** Share on the tour's details, with no app on the device to take the text: the details stay, and nothing opens. */
    @Test
    public void sharingTheTourWithNoAppToTakeItLeavesItsDetailsOpen() {
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(mApp, contentUri(mApp, FREE_TOUR), true)).setup().get();
        waitFor(tour, () -> shows(tour, "Old Harbour Walk"));
        shadowOf(tour).clearNextStartedActivities();
        LibraryTestSupport.clickToolbarItem(tour, R.id.action_share);
        assertNull(shadowOf(tour).getNextStartedActivity());
        assertTrue(shows(tour, "Old Harbour Walk"));
    }

    @Test
    public void thePaidTourShowsItsPriceAndDoesNotStart() {
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(mApp, contentUri(mApp, PAID_TOUR), true)).setup().get();
        // the store's price (its catalogue's, not the content's 2.99)
        waitFor(tour, () -> shows(tour, "Lighthouse Bike Ride") && shows(tour, "3.49"));
        assertFalse(tour.findViewById(R.id.openButton).isShown());

        // the only way in is the preview; billing answers unpaid, so the tour stays closed
        tour.findViewById(R.id.previewButton).performClick();
        idle(tour, 3000);
        ITourPlaybackBinder binder = tour.getPlaybackBinder();
        assertTrue(binder == null || !binder.isStarted());
        assertNull(currentPlayback());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQuestOpensItsFirstPartAndTheNextOnceTheQuizIsAnswered() {
        OutdoorQuestActivity quest = startQuest();
        IOutdoorQuestBinder binder = quest.getPlaybackBinder();
        // the half-expanded progress sheet draws its first rows, the goal and the first stop, whole in the window
        idle(quest, 1000);
        Screen.draw(quest);
        for (String row : new String[] {"Your goal", "Bell Foundry"}) {
            View text = findText(quest.getWindow().getDecorView(), row);
            float alpha = 1;
            for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                alpha *= view.getAlpha();
            }
            Rect seen = new Rect();
            assertTrue(row, text.getGlobalVisibleRect(seen) && seen.height() == text.getHeight() && alpha == 1);
        }
        // started means progress in the quest's log (a visit or an answer), not playing
        assertFalse(binder.isStarted());
        assertEquals(IOutdoorQuestBinder.SegmentState.ACTIVE, binder.getSegmentState(1));
        assertEquals(IOutdoorQuestBinder.SegmentState.INACTIVE, binder.getSegmentState(2));

        // the first place's quiz is the condition of the second part
        tapRow(quest, "Bell Foundry");
        View placeDetails = quest.findViewById(R.id.ta_details_container);
        waitFor(quest, () -> placeDetails.findViewById(R.id.quiz_button) != null && placeDetails.findViewById(R.id.quiz_button).isShown());
        placeDetails.findViewById(R.id.quiz_button).performClick();
        Intent quizIntent = shadowOf(quest).getNextStartedActivity();
        Activity quiz = Robolectric.buildActivity(QuizActivity.class, quizIntent).setup().get();
        waitFor(quiz, () -> findText(quiz.getWindow().getDecorView(), "Bronze") != null);
        ((View) findText(quiz.getWindow().getDecorView(), "Bronze").getParent()).performClick();

        waitFor(quest, () -> binder.getSegmentState(2) == IOutdoorQuestBinder.SegmentState.ACTIVE);
        assertTrue(binder.isStarted());
    }

    /**
     * Free walking as a first-run user meets it, each screen drawn as a device draws it: the dashboard's "I'm
     * feeling lucky" opens the free-walking tab, whose map holds the stories around the device; its Play button opens
     * free-walking mode, which plays the story whose zone the user stands in, then the next one as the user walks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feelingLuckyOpensFreeWalkingWhichPlaysTheStoriesWhereTheUserWalks() {
        // at the market fountain; the stone bridge is 180 m away
        putDeviceAt(mApp, 50.1004, 8.2002);
        ConsentInformation.getInstance(mApp).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.feelingLuckyButton).performClick();
        Screen.waitFor("the free-walking tab", () -> Screen.shown(main, R.id.autoplay_start_action));
        // the introduction's three pages; its last button searches around the device
        for (int page = 0; page < 3; page++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.ll_next).performClick();
            idle(main, 300);
        }
        Screen.waitFor("the stories around", () -> pins(main).containsAll(Arrays.asList("Market Fountain", "Stone Bridge")));
        Screen.draw(main);

        main.findViewById(R.id.autoplay_start_action).performClick();
        FreeWalkingActivity walking = Robolectric.buildActivity(FreeWalkingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(walking, () -> walking.getPlaybackBinder() != null && walking.getPlaybackBinder().isChildrenLoaded()
                && walking.getPlaybackBinder().getState() == PlaybackState.PLAYING);
        Screen.draw(walking);

        List<String> played = new ArrayList<>();
        walking.getPlaybackBinder().registerGroupPlaybackListener(new PlaybackGroupListenerAdapter() {
            @Override
            public void onNewSinglePlayback(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, ISinglePlaybackBinder single) {
                played.add(descriptor.mUuid);
            }
        });

        // the GPS's next fixes, once the walk listens for them (a second apart at least)
        idle(walking, 1000);
        putDeviceAt(mApp, 50.1004, 8.2002);
        waitFor(walking, () -> played.contains(MARKET_FOUNTAIN) && shows(walking, "Market Fountain"));
        Screen.draw(walking);
        idle(walking, 1000);
        putDeviceAt(mApp, 50.0990, 8.2015);
        waitFor(walking, () -> played.contains(STONE_BRIDGE) && shows(walking, "Stone Bridge"));
        Screen.draw(walking);
        assertEquals(Arrays.asList(MARKET_FOUNTAIN, STONE_BRIDGE), played);
    }

    /** The titles of the pins that the free-walking tab's map holds (the map itself needs Play services). */
    private static List<String> pins(MainActivity main) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("free_walking_explore_fragment");
        AMap map = ReflectionHelpers.callInstanceMethod(tab.getChildFragmentManager().findFragmentById(R.id.map_container), "getMap");
        FreeWalkingMapAdapter adapter = (FreeWalkingMapAdapter) map.getMapAdapter();
        List<String> titles = new ArrayList<>();
        // slots 0 and 1 hold the selected and the playing story
        for (int i = 2; adapter != null && i < adapter.getCount(); i++) {
            JsonElement pin = adapter.getItem(JsonElement.class, i);
            if (pin != null) {
                titles.add(Models.ensureModel(adapter.getModel(), Model1_2.class).getMTGObject(pin).getFirstContent().getTitle());
            }
        }
        return titles;
    }

    /**
     * The free tour's progress list, built with its two headers as the tour starts, tells its list view of its places
     * once they are sorted: as rows inserted after the headers, so the view knows every row the list has.
     */
    @Test
    public void theTourProgressListTellsItsViewOfThePlacesItAdds() {
        OutdoorTourActivity tour = openFreeTour();
        // one task of the main thread at a time, so the list is met as it is built, before its sort has come back
        RecyclerView list = null;
        for (long end = System.currentTimeMillis() + 20000; list == null || list.getAdapter() == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            View drawer = tour.findViewById(R.id.progress_drawer);
            list = drawer == null ? null : drawer.findViewById(android.R.id.list);
        }
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        int[] rows = Screen.rowsTold(adapter);
        waitFor(tour, () -> shows(tour, "Harbour Gate"));
        assertEquals(5, adapter.getItemCount());
        assertEquals(5, rows[0]);
    }

    /** A place of the free tour that has no location is listed, with no number on its pin; the numbered places keep theirs. */
    @Test
    public void theTourProgressListShowsAPlaceWithoutALocationWithNoNumber() throws Exception {
        StubServers server = StubServers.start();
        JsonObject crane = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(server.content, "data"), "get",
                ClassParameter.from(String.class, OLD_CRANE));
        crane.remove("location");
        try {
            OutdoorTourActivity tour = startFreeTour();
            waitFor(tour, () -> shows(tour, "Old Crane"));
            assertEquals("", number(tour, "Old Crane"));
            assertEquals("2", number(tour, "Fish Market"));
        } finally {
            server.reset();
        }
    }

    /** The number on the pin of the progress list's row that shows the title. */
    private static String number(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.progress_drawer).findViewById(android.R.id.list);
        View row = list.findContainingItemView(findText(list, title));
        return ((TextView) row.findViewById(R.id.number_text_view)).getText().toString();
    }
}
