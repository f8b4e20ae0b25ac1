/*
 * Robolectric test of sending feedback: the follow-us screen's feedback button starts the ticket
 * screen, whose intent the test takes from the application's shadow and builds itself. The test
 * fills in the message and email, checks that Send is still off with the name empty, then adds the
 * name and sends. It waits for the sent notice and for the screen to finish, then reads the static
 * Ticket.sent list to check the one ticket's text, email and name.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.uservoice.uservoicesdk.model.Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.uservoice.OpasUserVoiceActivity;

/** Feedback from the follow-us screen. */
@RunWith(RobolectricTestRunner.class)
public class FollowUsActivityTest {

    @Before
    public void device() {
        TestDevice.prepare();
        // The stub servers start before each test here, not once per class.
        StubServers.start();
    }

    /** Send stays off while a field is empty; the ticket reaches the helpdesk as written, and the screen closes as sent. */
    @Test
    public void aTicketWithTheUsersTextEmailAndNameIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        FollowUsActivity followUs = Robolectric.buildActivity(FollowUsActivity.class, FollowUsActivity.getIntent(app)).setup().get();
        // The button may be laid out only after setup, so the click waits until it is shown.
        Screen.waitFor("the feedback button", () -> Screen.shown(followUs, R.id.follow_us_feedback_button));
        followUs.findViewById(R.id.follow_us_feedback_button).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // here and used to build the ticket screen.
        Intent feedback = shadowOf(app).getNextStartedActivity();
        OpasUserVoiceActivity screen = Robolectric.buildActivity(OpasUserVoiceActivity.class, feedback).setup().get();

        ((EditText) screen.findViewById(R.id.ticket_message_text_input)).setText("The harbour walk map stays blank");
        ((EditText) screen.findViewById(R.id.ticket_email_input)).setText("ann.lee@mail.example");
        // Only the name is empty at this point, so this checks that Send also waits for the last
        // field.
        assertFalse(screen.findViewById(R.id.send_ticket_button).isEnabled());
        ((EditText) screen.findViewById(R.id.ticket_name_input)).setText("Ann Lee");
        screen.findViewById(R.id.send_ticket_button).performClick();

        // The notice text comes from resources, so the wait matches the string the screen shows.
        String sent = screen.getString(R.string.uv_sent);
        Screen.waitFor("the sent notice", () -> Screen.texts(screen).contains(sent));
        Screen.waitFor("the screen to close", screen::isFinishing);
        // A size of exactly one shows that a single click sent a single ticket.
        assertEquals(1, Ticket.sent.size());
        Ticket ticket = Ticket.sent.get(0);
        assertEquals("The harbour walk map stays blank", ticket.text);
        assertEquals("ann.lee@mail.example", ticket.email);
        assertEquals("Ann Lee", ticket.name);
    }
}
