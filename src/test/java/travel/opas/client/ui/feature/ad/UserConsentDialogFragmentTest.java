/*
 * Runs the launcher MainActivity against stub servers and checks the ads consent dialog from first
 * show to answer. The servers start once per class, each test prepares the device, and the test
 * asserts that consent is UNKNOWN before launching. Control passes from the dialog's remove-ads
 * button to AdFreeNudgeActivity, back through Back and the delivered result, then to the
 * non-personalized button. The stored consent status, the first-run dashboard and the main tabs
 * are checked at the end. The launcher is moved by hand through pause, stop, restart and resume so
 * that its lifecycle matches leaving for the nudge and coming back.
 */
package travel.opas.client.ui.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.ad_free.AdFreeNudgeActivity;
import travel.opas.client.ui.main.MainActivity;

/** The consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class UserConsentDialogFragmentTest {

    @BeforeClass
    public static void servers() {
        // Started once for the whole class, ahead of the per-test device preparation.
        StubServers.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
    }

    /**
     * At the launcher start, while consent is unknown and nothing ad-free is bought, the consent
     * dialog shows over the setup. "Remove ads" opens the ad-free nudge; Back from it shows the
     * dialog again, once: choosing ads that are not personalized stores that choice, closes it and
     * the setup goes on to the first-run dashboard and the main tabs (the answer is no answer to the
     * setup's API-version check).
     */
    @Test
    public void showsWhileConsentIsUnknownAndOnceMoreAfterTheNudge() {
        Application app = ApplicationProvider.getApplicationContext();
        // This is a precondition: the dialog is only expected while consent is unknown, so any
        // other value would make the wait below time out.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        // The launcher action and category give the same start as a tap on the app icon, the path
        // on which the dialog is expected.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity main = controller.get();
        Screen.waitFor("the consent dialog", () -> Screen.consentDialog(main) != null);

        Screen.consentDialog(main).findViewById(R.id.button_ads_remove_ads).performClick();
        // Robolectric records the started activity instead of launching it. The recorded intent is
        // reused below to build the nudge and to route its result back.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdFreeNudgeActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the launcher before the nudge is set up matches a device, where the
        // covered activity stops while another is in front.
        controller.pause().stop();
        AdFreeNudgeActivity nudge = Robolectric.buildActivity(AdFreeNudgeActivity.class, started).setup().get();
        // Back must finish the nudge; its result code and data are then handed to the launcher.
        nudge.onBackPressed();
        assertTrue(nudge.isFinishing());
        // The launcher restarts before the result is delivered and resumes after it, the order in
        // which a returning activity gets its result.
        controller.restart();
        shadowOf(main).receiveResult(started, shadowOf(nudge).getResultCode(), shadowOf(nudge).getResultIntent());
        controller.resume();
        Screen.waitFor("the consent dialog again", () -> Screen.consentDialog(main) != null);
        // Draining the main looper lets any second show request land before the count, so the
        // check for exactly one dialog catches a duplicate.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UserConsentDialogFragment).count());

        Screen.consentDialog(main).findViewById(R.id.button_ads_non_personalized).performClick();
        // The wait checks the fragment's tag, because the dialog is gone once its fragment is
        // removed.
        waitUntil("the dialog to close", () -> main.getSupportFragmentManager().findFragmentByTag("user_consent_dialog_fragment_tag") == null);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // From here the setup is taken on to the first-run dashboard, whose aroundMeButton is
        // checked next.
        Screen.passSetup(main);
        assertTrue(Screen.shown(main, R.id.aroundMeButton));
        // Checked again after the setup, so a dialog shown anew during it fails the test.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("user_consent_dialog_fragment_tag"));
        main.findViewById(R.id.searchButton).performClick();
        // searchButton leads from the dashboard to the main tabs, and bottom_nav showing ends the
        // flow.
        Screen.waitFor("the main tabs", () -> Screen.shown(main, R.id.bottom_nav));
    }
}
