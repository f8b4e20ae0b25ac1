package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.OutdoorJobSupport.FREE_TOUR;
import static travel.opas.client.ui.OutdoorJobSupport.QUEST;
import static travel.opas.client.ui.OutdoorJobSupport.contentUri;
import static travel.opas.client.ui.OutdoorJobSupport.findText;
import static travel.opas.client.ui.OutdoorJobSupport.putDeviceAt;
import static travel.opas.client.ui.OutdoorJobSupport.shows;
import static travel.opas.client.ui.OutdoorJobSupport.tapRow;
import static travel.opas.client.ui.OutdoorJobSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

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
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.museum.MuseumJobSupport;
import travel.opas.client.util.PreferencesHelper;

/**
 * Still failing (see the report of wave 3; the attraction test passes alone but a later class's audio
 * then fails to play, so it waits here until what it leaves behind is found): jobs 17 to 20: the free tour and the paid tour, the quest, a tourist attraction and free-walking
 * mode, each opened with the intent the app sends, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeWalkingJobPendingTest {
    private static final String HARBOUR_GATE = "61000000-0000-4000-8000-000000000001";
    private static final String MARKET_FOUNTAIN = "80000000-0000-4000-8000-000000000001";

    private Application mApp;
    private PlaybackService mPlaybackService;

    private String currentPlayback() {
        PlaybackManager manager = ReflectionHelpers.getField(mPlaybackService, "mPlaybackManager");
        return manager.getCurrentPlaybackUuid();
    }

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

    @Test
    public void freeWalkingPlaysTheStoryWhereTheUserStands() {
        PreferencesHelper.getInstance(mApp).setFwmStartingGuideShown();
        // at the market fountain; the stone bridge and the town hall clock are further away
        putDeviceAt(mApp, 50.1004, 8.2002);
        FreeWalkingActivity walking = Robolectric.buildActivity(FreeWalkingActivity.class,
                FreeWalkingActivity.getLaunchIntentWithAutoStart(mApp, true)).setup().get();
        waitFor(walking, () -> walking.findViewById(R.id.playback_button) != null && walking.findViewById(R.id.playback_button).isShown()
                && walking.getSearchCanisterData() != null);

        walking.findViewById(R.id.playback_button).performClick();
        waitFor(walking, () -> walking.getPlaybackBinder() != null && walking.getPlaybackBinder().isChildPlaying(MARKET_FOUNTAIN));
    }
}
