package travel.opas.client.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static travel.opas.client.ui.OutdoorJobSupport.PAID_TOUR;
import static travel.opas.client.ui.OutdoorJobSupport.contentUri;
import static travel.opas.client.ui.OutdoorJobSupport.idle;
import static travel.opas.client.ui.OutdoorJobSupport.shows;
import static travel.opas.client.ui.OutdoorJobSupport.waitFor;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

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
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.museum.MuseumJobSupport;

/**
 * Jobs 17 to 20 (the rest in OutdoorTourJobTest and the quest and free-walking tests): the paid tour, opened with the intent the app sends, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorJobTest {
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

    /** The service ends with the test, so no player of this test reports to the next class; LeakCanary installs once a process. */
    @After
    public void tearDown() {
        mPlaybackService.onDestroy();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String currentPlayback() {
        PlaybackManager manager = ReflectionHelpers.getField(mPlaybackService, "mPlaybackManager");
        return manager.getCurrentPlaybackUuid();
    }

    @Test
    public void thePaidTourShowsItsPriceAndDoesNotStart() {
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(mApp, contentUri(mApp, PAID_TOUR), true)).setup().get();
        waitFor(tour, () -> shows(tour, "Lighthouse Bike Ride") && shows(tour, "2.99"));
        assertFalse(tour.findViewById(R.id.openButton).isShown());

        // the only way in is the preview; billing answers unpaid, so the tour stays closed
        tour.findViewById(R.id.previewButton).performClick();
        idle(tour, 3000);
        ITourPlaybackBinder binder = tour.getPlaybackBinder();
        assertTrue(binder == null || !binder.isStarted());
        assertNull(currentPlayback());
    }
}
