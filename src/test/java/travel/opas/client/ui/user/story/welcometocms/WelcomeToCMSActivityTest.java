/*
 * Signs a writer in, places one published story on the server, then opens the CMS invite screen
 * and sends an invite for that email. The test waits until the screen shows the sent message. It
 * then checks the first invite that the private API recorded for the user: its email and its
 * content_provider_uuid, which must match the user's content provider.
 */
package travel.opas.client.ui.user.story.welcometocms;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import travel.opas.client.R;
import travel.opas.client.account.HostAccountManager;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.ui.user.story.StoryTestSupport;

/** The invite to the CMS, sent for the signed-in user's content provider, reaches the stand-in private API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class WelcomeToCMSActivityTest {

    /** The signed-in user is kept by a singleton that outlives the test's application: sign out as the app does. */
    @After
    public void tearDown() {
        // No helper is kept in a field here, so the application is taken from Robolectric.
        AWSUser.getUser(RuntimeEnvironment.getApplication()).logOut();
    }

    @Test
    public void theInviteForTheEmailReachesTheServer() throws Exception {
        StoryTestSupport host = new StoryTestSupport();
        String token = host.signIn(host.openList(), "writer@example.org");
        // The invite's content_provider_uuid is compared below with the one the server holds for
        // this user.
        host.publishedEarlier(token, "A first story");

        // setup() takes the activity through create, start and resume, so its views exist before
        // the email is typed.
        WelcomeToCMSActivity cms = Robolectric.buildActivity(WelcomeToCMSActivity.class, WelcomeToCMSActivity.getLaunchIntent(host.app)).setup().get();
        ((EditText) cms.findViewById(R.id.edit_text_email)).setText("writer@example.org");
        cms.findViewById(R.id.button_send).performClick();

        String sent = host.app.getString(R.string.welcome_to_cms_send_invitation_done);
        // contentEquals compares the text of whatever CharSequence the view holds with the
        // expected string.
        host.await(() -> sent.contentEquals(((TextView) cms.findViewById(R.id.text)).getText()));
        JsonObject invite = host.servers.privateApi.user(token).invites.get(0);
        assertEquals("writer@example.org", invite.get("email").getAsString());
        // Both sides are JSON values, so the equality compares them as JSON and not as plain
        // strings.
        assertEquals(host.servers.privateApi.user(token).contentProvider.get("content_provider_uuid"), invite.get("content_provider_uuid"));
    }
}
