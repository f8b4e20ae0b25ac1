/*
 * Loads the attraction through the app's tankers and opens its QuizActivity with that object
 * preloaded. Answers are given by tapping the centre of where each one is drawn on a natively
 * rendered screen, not by calling click handlers. The first test answers rightly, resets through
 * the menu, answers wrongly and continues. After each step it checks how many quiz results the
 * download content provider holds for the attraction's content URI. The second test checks that an
 * answer keeps its width through a wrong try and a retry. Every step waits through runUntil, which
 * polls while moving the main looper.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

/**
 * The quiz of the stand-in quest's first attraction, opened the way the attraction's
 * details open it, answered rightly and wrongly by taps on the drawn screen; each result is shown and kept,
 * reset clears it and a wrong answer's Continue ends the quiz.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizActivityTest {
    /**
     * The attraction's UUID, used for the load, the launch intent and the content URI alike.
     */
    private static final String ATTRACTION = "71000000-0000-4000-8000-000000000001";

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    /**
     * Advances the main looper by 100 ms of clock at a time, with a 20 ms real pause so other
     * threads can progress. It runs for at most 600 rounds (60 s of looper time), and the final
     * assert fails the test if the condition never held.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unlike OutdoorTestSupport.findText, a hidden group is still searched: only the matching
     * TextView itself must be shown, and the text is compared as a String.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The attraction as the details screen holds it: loaded through the app's tankers, as the object loader of the deep links loads it. */
    private static IMTGObject attraction(Context context) throws InterruptedException {
        // A one-element array, so the callback can hand the response back to the test thread.
        Response[] response = new Response[1];
        // The request runs on its own thread while the test thread keeps the main looper moving
        // through runUntil, so work posted to the main thread can still run.
        Thread load = new Thread(() -> {
            Tankers.mInstance.ensureInitialized(context);
            Tankers.mInstance.initiateRequest(new RequestBuilderModel1_2(context).appendGetMtgObject(Action.GET, ATTRACTION, new String[]{"en"},
                    false, false, false, false, false, false, "object", null, false, null, null).build(context), new RequestCallback() {
                @Override
                protected void onRequestComplete(Response r) {
                    response[0] = r;
                }
            }, false, null);
        });
        load.start();
        // The thread's end is taken as the load being done, and response[0] is read right after.
        runUntil(() -> !load.isAlive());
        IDataRoot root = response[0].getFirst().getValue();
        // The root's raw JSON data is turned into an IMTGObject by the Model1_2 model that the
        // root names.
        return Models.ensureModel(root.getModel(), Model1_2.class).getMTGObject(root.getData(JsonElement.class));
    }

    /** The quiz results the app keeps for the attraction. */
    private static int stored(Context context, String contentUri) {
        // A client is opened on each call and released in finally, so repeated polling through
        // runUntil does not leave clients open.
        DownloadContentProviderClient client = new DownloadContentProviderClient(context);
        try {
            IDataRoot results = client.query(UrisModelQuizResults.getQuizResultsUri(), "object_uri = ?", new String[]{contentUri});
            // A null result counts as no stored results.
            return results == null ? 0 : results.getListSize();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            client.release();
        }
    }

    /** Where the screen, drawn once the animations ran on, shows the text's view: the view is drawn there. */
    private static int[] drawn(Activity quiz, String text) throws InterruptedException {
        View root = quiz.getWindow().getDecorView();
        runUntil(() -> findText(root, text) != null);
        // Two more seconds of looper time let animations run out before the screen is drawn, so
        // the position and pixel read are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View view = findText(root, text);
        Bitmap screen = Screen.draw(quiz);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        // Guards the pixel read: a view of zero height, or one below the drawn bitmap, would make
        // the tap miss or getPixel fail.
        assertTrue(text + " lies on the screen", view.getHeight() > 0 && y < screen.getHeight());
        // A centre pixel still in the quiz background colour means the text's view is not drawn
        // there.
        assertNotEquals(text + " is drawn", quiz.getColor(R.color.quiz_background), screen.getPixel(x, y));
        return new int[]{x, y};
    }

    /** A user's tap on the shown text, where the screen draws it. */
    private static void tap(Activity quiz, String text) throws InterruptedException {
        int[] at = drawn(quiz, text);
        Screen.tap(quiz, at[0], at[1]);
    }

    private static void answer(Activity quiz, String answer, String result) throws InterruptedException {
        tap(quiz, answer);
        // The result title appearing is taken as the sign that the answer was accepted.
        runUntil(() -> findText(quiz.getWindow().getDecorView(), result) != null);
    }

    private static String contentUri(Context context) {
        Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        // stored() looks results up by this exact URI in object_uri, so both must be built the
        // same way.
        return UrisModel1_2.getContentUri(model.getScheme(), new RequestBuilderModel1_2(context).getCurrentAuthority(), ATTRACTION, "en").toString();
    }

    /** The attraction's quiz in the given mode, opened as the attraction screen opens it. */
    private static Activity openQuiz(Context context, String contentUri, int mode) throws InterruptedException {
        return Robolectric.buildActivity(QuizActivity.class, new QuizActivity.LaunchIntentBuilder()
                .withMode(mode)
                .withContent(contentUri, "Bell Foundry", null)
                .withPreloadedObject(attraction(context))
                .withUuidAndLanguage(ATTRACTION, "en")
                .build(context)).setup().get();
    }

    @Test
    public void answersAreShownStoredAndReset() throws Exception {
        TestDevice.prepare();
        Context context = RuntimeEnvironment.getApplication();
        String contentUri = contentUri(context);
        Activity quiz = openQuiz(context, contentUri, 0);

        runUntil(() -> findText(quiz.getWindow().getDecorView(), "What metal are bells cast from?") != null);
        answer(quiz, "Bronze", context.getString(R.string.quiz_result_title_correct));
        // After the right answer one result is kept; the reset must bring the count to 0, and the
        // wrong answer back to 1, not 2.
        runUntil(() -> stored(context, contentUri) == 1);

        shadowOf(quiz).clickMenuItem(R.id.option_menu_quiz_reset);
        // The count is polled after the menu click rather than read at once.
        runUntil(() -> stored(context, contentUri) == 0);

        answer(quiz, "Iron", context.getString(R.string.quiz_result_title_incorrect));
        runUntil(() -> stored(context, contentUri) == 1);

        // The comment must be drawn before Continue is tapped; drawn() asserts that as it waits.
        drawn(quiz, context.getString(R.string.quiz_result_comment));
        tap(quiz, context.getString(R.string.quiz_result_continue));
        runUntil(quiz::isFinishing);
    }

    @Test
    public void answersKeepTheirWidthAfterATry() throws Exception {
        TestDevice.prepare();
        Context context = RuntimeEnvironment.getApplication();
        Activity quiz = openQuiz(context, contentUri(context), 1);

        drawn(quiz, "Bronze");
        // The width is read only after drawn() let the layout settle, so it is the width before
        // any try.
        int width = findText(quiz.getWindow().getDecorView(), "Bronze").getWidth();
        answer(quiz, "Iron", context.getString(R.string.quiz_result_title_incorrect));
        tap(quiz, context.getString(R.string.quiz_result_retry));
        drawn(quiz, "Bronze");
        // The same answer must keep the width it had before the wrong try and the retry.
        assertEquals(width, findText(quiz.getWindow().getDecorView(), "Bronze").getWidth());
    }
}
