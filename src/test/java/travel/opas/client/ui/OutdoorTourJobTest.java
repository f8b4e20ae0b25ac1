package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.OutdoorJobSupport.FREE_TOUR;
import static travel.opas.client.ui.OutdoorJobSupport.contentUri;
import static travel.opas.client.ui.OutdoorJobSupport.putDeviceAt;
import static travel.opas.client.ui.OutdoorJobSupport.shows;
import static travel.opas.client.ui.OutdoorJobSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.R;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.museum.MuseumJobSupport;

/**
 * Jobs 17 and 19: the free tour shows its attractions and, once started, plays the first where the device stands;
 * a tourist attraction plays its audio and is kept in the history. Each is opened with the intent the app sends,
 * against the stand-in server. The stand-in's audio is a half-second tone, so playing is caught as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorTourJobTest {
    private static final String HARBOUR_GATE = "61000000-0000-4000-8000-000000000001";
    private static final String MARKET_FOUNTAIN = "80000000-0000-4000-8000-000000000001";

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
        mPlaybackService = MuseumJobSupport.bindServices(mApp);
    }

    /** The service ends with the test, so no player of one test reports into the next. */
    @After
    public void tearDown() {
        mPlaybackService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFreeTourShowsItsAttractionsAndStartingItPlaysTheFirstWhereTheUserStands() {
        putDeviceAt(mApp, 50.5000, 8.9000);
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(mApp, contentUri(mApp, FREE_TOUR), true)).setup().get();
        waitFor(tour, () -> shows(tour, "Old Harbour Walk") && tour.findViewById(R.id.openButton).isShown());

        tour.findViewById(R.id.openButton).performClick();
        waitFor(tour, () -> shows(tour, "Harbour Gate"));
        ITourPlaybackBinder binder = tour.getPlaybackBinder();
        assertEquals(3, binder.getTotalTACount());
        // the GPS's next fix, now that the tour listens: the trigger zone of the first attraction holds the device
        putDeviceAt(mApp, 50.5000, 8.9000);
        waitFor(tour, () -> binder.hasAudioPlayed(HARBOUR_GATE));
        assertEquals(1, binder.getVisitedTACount());
    }

    @Test
    public void anAttractionPlaysItsAudioAndIsKeptInTheHistory() {
        List<String> played = new ArrayList<>();
        PlaybackManager manager = ReflectionHelpers.getField(mPlaybackService, "mPlaybackManager");
        manager.registerListener(new PlaybackManager.IPlaybackManagerListener() {
            @Override
            public void onNewPlaybackCreated(PlaybackManager sender, APlayback playback) {
            }

            @Override
            public void onNewPlaybackError(PlaybackManager sender, PlaybackDescriptor descriptor, PlaybackError error) {
            }

            @Override
            public void onNewCurrentPlayback(PlaybackManager sender, APlayback oldPlayback, APlayback newPlayback) {
                if (newPlayback != null) {
                    played.add(newPlayback.getObjectUuid());
                }
            }
        });
        OutdoorTouristAttractionActivity attraction = Robolectric.buildActivity(OutdoorTouristAttractionActivity.class,
                OutdoorTouristAttractionActivity.getLaunchIntent(mApp, contentUri(mApp, MARKET_FOUNTAIN))).setup().get();
        waitFor(attraction, () -> shows(attraction, "Market Fountain") && attraction.findViewById(R.id.play_button_start).isShown());

        attraction.findViewById(R.id.play_button_start).performClick();
        waitFor(attraction, () -> played.contains(MARKET_FOUNTAIN));

        Activity history = Robolectric.buildActivity(HistoryActivity.class, HistoryActivity.getIntent(mApp)).setup().get();
        waitFor(history, () -> shows(history, "Market Fountain"));
    }
}
