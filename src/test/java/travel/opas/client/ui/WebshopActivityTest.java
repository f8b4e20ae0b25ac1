/*
 * Checks that the web shop activity lists its offers and that buying one starts a view intent,
 * with the device prepared and the stub servers started before each test.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.LibraryTestSupport.layOut;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;

/** The web shop. */
@RunWith(RobolectricTestRunner.class)
public class WebshopActivityTest {

    @Before
    public void device() {
        TestDevice.prepare();
        StubServers.start();
    }

    /** The offers of Remote Config's in-app defaults are listed; buying one opens its link. */
    @Test
    public void listsTheOffersOfTheRemoteConfigDefaults() {
        // Built with no intent; setup runs the lifecycle through resume.
        WebshopActivity shop = Robolectric.buildActivity(WebshopActivity.class).setup().get();
        RecyclerView offers = shop.findViewById(R.id.offers);
        // The RecyclerView is laid out on each poll, since rows become children only after a
        // layout pass; the wait ends once one row exists.
        waitUntil("the offers", () -> {
            layOut(offers);
            return offers.getChildCount() > 0;
        });

        // The adapter must hold exactly one offer, so the first child is that offer's row.
        assertEquals(1, offers.getAdapter().getItemCount());
        assertEquals("Offline maps", ((TextView) offers.getChildAt(0).findViewById(R.id.title)).getText().toString());
        offers.getChildAt(0).findViewById(R.id.webshop_buy).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        // The buy tap is expected to start an ACTION_VIEW intent whose data is the offer's link.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/offers/offline-maps", link.getDataString());
    }
}
