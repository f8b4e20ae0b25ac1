/*
 * Checks the ad-free nudge by backdating the stored first start four days and launching the main
 * screen. It waits for the bottom navigation and the ad-free fragment's product data before
 * switching to the explore tab. The nudge is built from the intent that the switch started. The
 * test checks the four products and their prices, then chooses the yearly one. That sends a
 * purchase request, which the billing stub logs, and the test checks the screen once the answer
 * has been handled.
 */
package travel.opas.client.ui.ad_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.main.MainActivityTest;

/** The ad-free nudge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AdFreeNudgeActivityTest {

    @Before
    public void device() {
        TestDevice.prepare();
        StubServers.start();
    }

    /**
     * Four days after the first start the nudge is due: going to the explore tab opens it with the
     * four ad-free products and the store's prices; choosing one and removing ads reaches the store,
     * which answers the purchase as cancelled: nothing is bought, no error shows and the nudge stays.
     */
    @Test
    public void opensWhenDueWithTheStoresPricesAndBuyingEndsUnpaid() {
        Application app = ApplicationProvider.getApplicationContext();
        // The preferences file is the package name with the suffix appended directly. first_start
        // is set 4 × 24 × 3,600,000 = 345,600,000 ms before now, which puts the first start four
        // days back.
        app.getSharedPreferences(app.getPackageName() + "ad_free_helper_prefs", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - 4 * 24 * 3600_000L).commit();
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.searchButton).performClick();
        AdFreeCanisterFragment adFree = (AdFreeCanisterFragment) main.getSupportFragmentManager().findFragmentByTag("ad_free_canister_fragment");
        // Both the shown bottom navigation and the canister's product data must be present before
        // the tab is switched.
        Screen.waitFor("the store's products", () -> Screen.shown(main, R.id.bottom_nav)
                && adFree.findCanister("AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE").hasData());

        main.findViewById(R.id.menu_item_explore).performClick();
        // Several activities may have been started; the loop discards intents until one names the
        // nudge class, and ends with null if none does.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started != null && !AdFreeNudgeActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the nudge", started);
        // Robolectric does not launch started intents, so the nudge is built from the captured
        // one.
        AdFreeNudgeActivity nudge = Robolectric.buildActivity(AdFreeNudgeActivity.class, started).setup().get();
        Screen.waitFor("the products", () -> nudge.findViewById(R.id.pricing_radio_group) != null);

        RadioGroup group = nudge.findViewById(R.id.pricing_radio_group);
        // Month first and year last among the four buttons; the first and fourth prices are the
        // billing stub's values.
        assertEquals(4, group.getChildCount());
        assertEquals("1 month", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("1 year", ((RadioButton) group.getChildAt(3)).getText().toString());
        assertEquals("€1.99", ((TextView) nudge.findViewById(R.id.item_1_price)).getText().toString());
        assertEquals("€14.99", ((TextView) nudge.findViewById(R.id.item_4_price)).getText().toString());

        // Checking the yearly button makes the buy request name the yearly product, which the wait
        // below matches in the stub's request log.
        group.check(R.id.pricing_1_year);
        nudge.findViewById(R.id.make_donation).performClick();
        Screen.waitFor("the store's answer", () -> InAppBillingService.requests.contains("getBuyIntent ad_free_1_year"));
        // Running queued main-thread work delivers the store's answer before the checks. No
        // purchase dialog fragment and an unfinished activity show that nothing was bought and the
        // nudge stayed open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nudge.getSupportFragmentManager().findFragmentByTag("PURCHASE_DIALOG"));
        assertFalse(nudge.isFinishing());
    }
}
