package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.OutdoorJobSupport.QUEST;
import static travel.opas.client.ui.OutdoorJobSupport.contentUri;
import static travel.opas.client.ui.OutdoorJobSupport.findText;
import static travel.opas.client.ui.OutdoorJobSupport.shows;
import static travel.opas.client.ui.OutdoorJobSupport.tapRow;
import static travel.opas.client.ui.OutdoorJobSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.R;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.ui.museum.MuseumJobSupport;

/**
 * Job 18: the quest, opened with the intent the app sends, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorQuestJobTest {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theQuestOpensItsFirstPartAndTheNextOnceTheQuizIsAnswered() {
        OutdoorQuestActivity quest = Robolectric.buildActivity(OutdoorQuestActivity.class,
                OutdoorQuestActivity.getLaunchIntent(mApp, contentUri(mApp, QUEST), true)).setup().get();
        waitFor(quest, () -> shows(quest, "The Lost Bell") && quest.findViewById(R.id.openButton).isShown());

        quest.findViewById(R.id.openButton).performClick();
        waitFor(quest, () -> quest.getPlaybackBinder() != null && quest.getPlaybackBinder().getState() == PlaybackState.PLAYING && shows(quest, "Bell Foundry"));
        IOutdoorQuestBinder binder = quest.getPlaybackBinder();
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
}
