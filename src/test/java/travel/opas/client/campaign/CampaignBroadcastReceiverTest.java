/*
 * Checks that the install-referrer broadcast stores the named object's uuid in PreferencesHelper
 * and that the next launch opens that object. refer() prepares the device, sends the broadcast and
 * runs the main looper so the receiver has stored the uuid. launch() then builds MainActivity from
 * a launcher intent, and Screen.passSetup takes the user through the first-run setup. It stops
 * when opened() finds a started activity whose intent carries the uuid.
 */
package travel.opas.client.campaign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.PreferencesHelper;

/** The guide named by the install referrer opens at the next start, once. */
@RunWith(RobolectricTestRunner.class)
public class CampaignBroadcastReceiverTest {
    private static final String MUSEUM = "50000000-0000-4000-8000-000000000001";
    private static final String QUEST = "70000000-0000-4000-8000-000000000001";

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @Test
    public void theReferrersGuideOpensAtTheNextStart() {
        Application app = refer(MUSEUM);
        assertEquals(MUSEUM, PreferencesHelper.getInstance(app).getInstallMtgObjectReference());

        MainActivity main = launch();
        Screen.passSetup(main, "the referrer's guide", () -> opened(main, MUSEUM));
        // After the object has been opened the stored reference reads as an empty string, so a
        // later start opens nothing.
        assertEquals("", PreferencesHelper.getInstance(app).getInstallMtgObjectReference());
    }

    @Test
    public void theReferrersQuestOpensAtTheNextStart() {
        refer(QUEST);
        MainActivity main = launch();
        Screen.passSetup(main, "the referrer's quest", () -> opened(main, QUEST));
    }

    /** The store's install-referrer broadcast naming the object, as after an install from a partner's link. */
    private static Application refer(String uuid) {
        TestDevice.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // The referrer is a query string, and the uuid travels in content_uuid with the language
        // in content_lang.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner&content_uuid=" + uuid + "&content_lang=en"));
        // Runs the broadcast receiver before refer() returns, so the stored reference can be read
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Whether an activity started since the last call opens the object. */
    private static boolean opened(MainActivity main, String uuid) {
        // Each getNextStartedActivity call takes one intent off the queue, so an intent checked
        // here is not seen on the next call. The loop ends when the queue is empty and returns
        // false, and passSetup's check can then be called again.
        for (Intent opened = shadowOf(main).getNextStartedActivity(); opened != null; opened = shadowOf(main).getNextStartedActivity()) {
            // toUri(0) writes out the action, the data and the extras, so the uuid counts wherever
            // the intent carries it.
            if (opened.toUri(0).contains(uuid)) {
                return true;
            }
        }
        return false;
    }
}
