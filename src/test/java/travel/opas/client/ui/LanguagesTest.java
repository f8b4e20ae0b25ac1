package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.server.StubServers;
import travel.opas.client.push.izi_private.IziInstallationWrapper;
import travel.opas.client.util.PreferencesHelper;

/** A language added on the languages screen goes into the preferred languages sent to the servers. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Test
    public void aLanguageAddedOnTheLanguagesScreenIsSentToTheServers() throws Exception {
        travel.opas.client.app.TestDevice.prepare();
        StubServers servers = StubServers.start();
        servers.reset();
        // what the start records before its first installation save (PushInstallation.saveSessionStartInBackground)
        IziInstallationWrapper.putRecentlyLaunchedAt(System.currentTimeMillis());
        // and the push token that Play services hand the app on a device (FcmMessagingService.onNewToken)
        PreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).setPushRegistrationToken("device-token");
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class,
                LanguagesActivity.getLaunchIntentToChangeLanguages(RuntimeEnvironment.getApplication())).setup().get();
        List<String> before = Arrays.asList(PreferencesHelper.getInstance(languages).getLanguages());

        // the "add language" row at the end of the list opens the chooser
        ListView list = languages.findViewById(android.R.id.list);
        list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
        Intent choose = shadowOf(languages).getNextStartedActivity();
        AddLanguageActivity add = Robolectric.buildActivity(AddLanguageActivity.class, choose).setup().get();
        ListView choices = add.findViewById(android.R.id.list);
        choices.performItemClick(null, 0, 0);
        shadowOf(languages).receiveResult(choose, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> after = Arrays.asList(PreferencesHelper.getInstance(languages).getLanguages());
        assertEquals(before.size() + 1, after.size());
        assertEquals(after.toString(), awaitSentLanguages(servers, after.size()).toString().replace("\"", "").replace(",", ", "));
    }

    @Test
    public void tappingTheLastLanguageOpensNoChooser() {
        travel.opas.client.app.TestDevice.prepare();
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class,
                LanguagesActivity.getLaunchIntentToChangeLanguages(RuntimeEnvironment.getApplication())).setup().get();

        // the header comes first and the "add language" row last, so the last language sits just before it
        ListView list = languages.findViewById(android.R.id.list);
        list.performItemClick(null, list.getCount() - 2, list.getCount() - 2);
        assertNull(shadowOf(languages).getNextStartedActivity());
    }

    /** The preferred languages of the installation last sent to the private API, once it holds that many. */
    private static JsonArray awaitSentLanguages(StubServers servers, int count) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (servers.privateApi) {
                for (JsonObject installation : servers.privateApi.installations.values()) {
                    JsonArray sent = installation.getAsJsonArray("preferred_languages");
                    if (sent != null && sent.size() == count) return sent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the languages were not sent");
    }
}
