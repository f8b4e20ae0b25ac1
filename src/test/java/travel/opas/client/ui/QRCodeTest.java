/*
 * Opens an exhibit-number QR link as a VIEW intent from outside, sent to QRCodeHandlerActivity. It
 * checks that the handler starts MuseumActivity, and that the exhibit's title then shows. While
 * waiting for the handler to finish, the test dismisses the Play services notice through its
 * positive button whenever it shows. The handler finishing is taken as the sign that the link was
 * handled.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.museum.MuseumTestSupport.FREE_MUSEUM;
import static travel.opas.client.ui.museum.MuseumTestSupport.shows;
import static travel.opas.client.ui.museum.MuseumTestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.museum.MuseumTestSupport;

/** A QR link opened from outside. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.start();
    }

    @Before
    public void prepareDevice() {
        TestDevice.prepare();
        // The returned service is not kept here; only the binding before the activities start is
        // needed.
        MuseumTestSupport.bindServices(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anExhibitNumberLinkOpensThatExhibit() {
        Application app = RuntimeEnvironment.getApplication();
        String host = new RequestBuilderModel1_2(app).getCurrentAuthority();
        // The path carries the museum UUID and exhibit number 3 in a .mtg name, on the authority
        // the app's request builder reports.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/mtgsite/" + FREE_MUSEUM + "/number/3.mtg"))
                .setClass(app, QRCodeHandlerActivity.class);
        QRCodeHandlerActivity handler = Robolectric.buildActivity(QRCodeHandlerActivity.class, view).setup().get();
        // the setup tells that Play services are absent; the user answers it as on a device without them
        String notice = app.getString(R.string.dialog_google_services_not_available_title);
        waitFor(null, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Clicks only a showing dialog whose title is that notice, so any other dialog is left
            // alone.
            if (dialog != null && dialog.isShowing() && notice.contentEquals(shadowOf(dialog).getTitle())) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return handler.isFinishing();
        });

        // getNextStartedActivity also takes the intent off the shadow's queue of started
        // activities.
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals(MuseumActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not start activities on startActivity, so the handler's intent is
        // launched by hand.
        MuseumActivity exhibit = Robolectric.buildActivity(MuseumActivity.class, opened).setup().get();
        waitFor(exhibit, () -> shows(exhibit, "Water Clock"));
    }
}
