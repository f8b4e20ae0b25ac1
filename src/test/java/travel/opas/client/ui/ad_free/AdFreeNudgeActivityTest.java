package travel.opas.client.ui.ad_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.app.Application;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;

/** Job 27: the ad-free nudge. */
@RunWith(RobolectricTestRunner.class)
public class AdFreeNudgeActivityTest {

    @Before
    public void device() {
        TestDevice.prepare();
        StubServers.start();
    }

    /**
     * The nudge lists its four ad-free products with the prices the store gave; choosing one and
     * removing ads ends unpaid (no store here): an error is shown and the nudge stays.
     */
    @Test
    public void listsItsFourProductsAndBuyingEndsUnpaid() throws JSONException {
        Application app = ApplicationProvider.getApplicationContext();
        int[] ids = {R.string.inapp_product_id_add_free_1_month, R.string.inapp_product_id_add_free_3_months,
                R.string.inapp_product_id_add_free_6_months, R.string.inapp_product_id_add_free_1_year};
        ArrayList<GooglePlaySkuDetails> products = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            products.add(new GooglePlaySkuDetails("{\"productId\":\"" + app.getString(ids[i]) + "\",\"price\":\"€" + (i + 1) + ".99\"}"));
        }
        AdFreeNudgeActivity nudge = Robolectric.buildActivity(AdFreeNudgeActivity.class,
                AdFreeNudgeActivity.getLaunchIntent(app, products)).setup().get();
        waitUntil("the products", () -> nudge.findViewById(R.id.pricing_radio_group) != null);

        RadioGroup group = nudge.findViewById(R.id.pricing_radio_group);
        assertEquals(4, group.getChildCount());
        assertEquals("1 month", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("1 year", ((RadioButton) group.getChildAt(3)).getText().toString());
        assertEquals("€1.99", ((TextView) nudge.findViewById(R.id.item_1_price)).getText().toString());
        assertEquals("€4.99", ((TextView) nudge.findViewById(R.id.item_4_price)).getText().toString());

        group.check(R.id.pricing_1_year);
        nudge.findViewById(R.id.make_donation).performClick();
        waitUntil("the purchase error", () -> nudge.getSupportFragmentManager().findFragmentByTag("PURCHASE_DIALOG") != null);
        assertFalse(nudge.isFinishing());
    }
}
