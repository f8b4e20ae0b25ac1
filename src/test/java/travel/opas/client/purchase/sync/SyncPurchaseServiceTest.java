/*
 * Checks the purchase sync on a Robolectric device from start to finish. A purchase is stored
 * locally, and the app's own helper queues the sync service start. The test then drives that
 * queued intent through the real service, while a local broadcast receiver records each state the
 * service reports. The store stub owns nothing, so the run must end with the local purchase list
 * empty.
 */
package travel.opas.client.purchase.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static travel.opas.client.LibraryTestSupport.PAID_MUSEUM;
import static travel.opas.client.LibraryTestSupport.nextStartedService;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.purchase.PurchaseManager;

/** Purchase sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncPurchaseServiceTest {

    /**
     * The stub servers start once for the whole class, before any test makes a request to them.
     */
    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
    }

    /**
     * The sync the app sends asks the store, which owns no purchase: it runs and ends (state 1, then
     * 0) and drops the purchase stored on the device that the store doesn't own.
     */
    @Test
    public void syncWithNoStorePurchasesDropsTheStoredOne() {
        Application app = ApplicationProvider.getApplicationContext();
        // The purchase is stored before the sync so that the store's empty answer has something to
        // remove; without it, the final emptiness check would pass on its own.
        PurchaseManager.getInstance().addPurchase(app, PAID_MUSEUM, "en", "Glass Gallery", null, null, false);
        List<Integer> states = new ArrayList<>();
        // The receiver is registered before the service runs so the first state broadcast is
        // caught. A missing state extra is recorded as -1, which fails the check on the first
        // state.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("travel.opas.client.purchase.SYNC_SERVICE_EXTRA_STATE", -1));
            }
        }, new IntentFilter("travel.opas.client.purchase.SYNC_SERVICE_ACTION_STATE"));

        SyncPurchaseServiceKt.sendSyncIntent(app, new String[]{"en"});
        // sendSyncIntent only records a service start on the shadow application, and Robolectric
        // does not run started services itself. So the recorded intent is fetched here and pushed
        // through create and startCommand by hand.
        Intent sent = nextStartedService(app, "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC");
        Robolectric.buildService(SyncPurchaseService.class, sent).create().startCommand(0, 1);
        // State 0 marks the end of the run; the first recorded state must then be 1, so the start
        // was reported before the end.
        waitUntil("the end of the sync", () -> states.contains(0));

        assertEquals(1, (int) states.get(0));
        assertTrue(InAppBillingService.requests.contains("getPurchases"));
        assertTrue(PurchaseManager.getInstance().getUuids(app).isEmpty());
    }
}
