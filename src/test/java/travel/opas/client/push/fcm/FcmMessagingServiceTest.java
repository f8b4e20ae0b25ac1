/*
 * Drives the push message service directly under Robolectric. One test feeds a data message and
 * checks the posted notification's title and tap intent. It then launches the details activity
 * with that intent and waits for it to start an activity whose intent contains the guide id. The
 * other test starts the launcher activity, hands over a new token and passes setup. It then polls
 * the stub private API's installations until one carries that token, the current language
 * preference and a non-empty launch time. Both tests use waitFor, which idles the main looper
 * between polls so work posted by the service and activities can run.
 */
package travel.opas.client.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StubServers;
import travel.opas.client.app.Screen;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.PreferencesHelper;

/** A push message becomes a notification that opens its guide; the first start's token reaches the installation. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    private static final String TOUR = "60000000-0000-4000-8000-000000000001";
    /**
     * Kept static so each test can reset it and read the installations it recorded.
     */
    private static StubServers sStub;

    @BeforeClass
    public static void startServers() {
        sStub = StubServers.start();
    }

    @Before
    public void reset() throws Exception {
        travel.opas.client.app.TestDevice.prepare();
        // Reset before each test, since the installation search reads whatever the stub holds at
        // that moment.
        sStub.reset();
    }

    @Test
    public void aMessageWithAGuideUriPostsANotificationThatOpensTheGuide() {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "https://izi.travel/browse/" + TOUR;
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", "A new walk")
                .addData("alert", "Old Harbour Walk is out").addData("uri", uri).build());

        // get(0) throws if the service posted no notification, which fails the test.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("A new walk", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MTGObjectDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uri, open.getDataString());

        // The details activity is expected to start a further activity for this URI rather than
        // show the guide itself, so the check is on the next activity it starts.
        MTGObjectDetailsActivity router = Robolectric.buildActivity(MTGObjectDetailsActivity.class, open).setup().get();
        Intent[] guide = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. toUri(0) flattens the
        // whole intent into one string, so the guide id is found wherever the intent carries it.
        waitFor(() -> (guide[0] = shadowOf(router).getNextStartedActivity()) != null && guide[0].toUri(0).contains(TOUR));
    }

    /**
     * At the first start (the launcher, its setup passed as a user does) the push service hands the
     * app its token: the installation sent holds it with the session's start and the preferred languages.
     */
    @Test
    public void aNewTokenIsSentInTheInstallation() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup().get();
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

        // The token is handed over before setup is passed, and the installation holding it is only
        // looked for after setup completes.
        service.onNewToken("token-from-fcm");
        Screen.passSetup(main);

        // The expected languages are serialized with Gson so they can be compared as JSON text
        // with the installation's preferred_languages field.
        String languages = new Gson().toJson(PreferencesHelper.getInstance(app).getLanguages());
        waitFor(() -> {
            // Iterating while holding the privateApi lock keeps the map steady during the loop,
            // provided the stub's request handling holds the same lock when it writes.
            synchronized (sStub.privateApi) {
                for (JsonObject installation : sStub.privateApi.installations.values()) {
                    if (installation.has("device_token") && installation.get("device_token").getAsString().equals("token-from-fcm")
                            && installation.get("preferred_languages").toString().equals(languages)
                            && !installation.get("recently_launched_at").getAsString().isEmpty()) return true;
                }
            }
            return false;
        });
    }

    /**
     * Polls every 20 ms for at most 20 seconds, idling the main looper each round. A timeout or an
     * interrupt fails the test as an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
