package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static travel.opas.client.ui.OutdoorJobSupport.putDeviceAt;
import static travel.opas.client.ui.OutdoorJobSupport.shows;
import static travel.opas.client.ui.OutdoorJobSupport.waitFor;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackGroupListenerAdapter;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.ui.museum.MuseumJobSupport;
import travel.opas.client.util.PreferencesHelper;

/**
 * Job 20, free-walking mode, opened as the explore tab's Play button opens it: the walk starts by itself (its Play
 * button moves into the toolbar) with the stories around that the stand-in server finds, plays the one whose zone
 * the user stands in and shows it in the details drawer. The map is not drawn here (no Play services), so the map's
 * own search for its pins is not made.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeWalkingJobTest {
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

    @After
    public void tearDown() {
        mPlaybackService.onDestroy();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void freeWalkingPlaysTheStoryWhereTheUserStands() {
        PreferencesHelper.getInstance(mApp).setFwmStartingGuideShown();
        // at the market fountain; the stone bridge and the town hall clock are further away
        putDeviceAt(mApp, 50.1004, 8.2002);
        FreeWalkingActivity walking = Robolectric.buildActivity(FreeWalkingActivity.class,
                FreeWalkingActivity.getLaunchIntentWithAutoStart(mApp, true)).setup().get();
        waitFor(walking, () -> walking.getPlaybackBinder() != null && walking.getPlaybackBinder().isChildrenLoaded()
                && walking.getPlaybackBinder().getState() == PlaybackState.PLAYING);

        List<String> played = new ArrayList<>();
        walking.getPlaybackBinder().registerGroupPlaybackListener(new PlaybackGroupListenerAdapter() {
            @Override
            public void onNewSinglePlayback(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, ISinglePlaybackBinder single) {
                played.add(descriptor.mUuid);
            }
        });

        // the GPS's next fix, once the walk listens for it
        putDeviceAt(mApp, 50.1004, 8.2002);
        waitFor(walking, () -> played.contains(MARKET_FOUNTAIN) && shows(walking, "Market Fountain"));
        assertEquals(Collections.singletonList(MARKET_FOUNTAIN), played);
    }
}
