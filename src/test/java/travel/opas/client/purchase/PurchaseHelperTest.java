package travel.opas.client.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.LibraryTestSupport.PAID_TOUR;
import static travel.opas.client.LibraryTestSupport.bindServices;
import static travel.opas.client.LibraryTestSupport.contentUri;
import static travel.opas.client.LibraryTestSupport.hasToolbarItem;
import static travel.opas.client.LibraryTestSupport.nextStartedService;
import static travel.opas.client.LibraryTestSupport.rowWithTitle;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;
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
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.PurchaseActivity;
import travel.opas.client.ui.purchase.billing.BillingUIState;
import travel.opas.client.ui.purchase.billing.InitUIState;
import travel.opas.client.ui.purchase.billing.PurchaseBillingViewModel;
import travel.opas.client.ui.purchase.billing.PurchasingUIState;

/** Buying content, the purchases screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
        bindServices(ApplicationProvider.getApplicationContext());
    }

    private static OutdoorTourActivity openPaidTour(Application app) {
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(app, contentUri(PAID_TOUR, "en"))).setup().get();
        // the details show their menu once the tour is loaded
        waitUntil("the paid tour", () -> hasToolbarItem(tour, R.id.action_bookmark));
        return tour;
    }

    /**
     * Buying the paid tour gets its product id from the server and its details from the store, which
     * answers the purchase as cancelled by the user: the flow ends as the app ends a cancel (no error
     * shown), nothing is stored and the tour stays locked. A purchase stored by the test's own call
     * unlocks the tour and is listed on the purchases screen, whose sync starts the purchase sync
     * service.
     */
    @Test
    public void buyingEndsUnpaidWhileAStoredPurchaseUnlocksTheTour() {
        Application app = ApplicationProvider.getApplicationContext();
        OutdoorTourActivity tour = openPaidTour(app);
        assertFalse(tour.isOutdoorObjectFreeOrPaid());

        List<BillingUIState> states = new ArrayList<>();
        new ViewModelProvider(tour).get(PurchaseBillingViewModel.class).getUiState().observeForever(states::add);
        waitUntil("the buy button", () -> tour.findViewById(R.id.purchaseButton) != null && tour.findViewById(R.id.purchaseButton).isShown());
        tour.findViewById(R.id.purchaseButton).performClick();
        // the billing flow starts once the store gave the product's details, and the store's answer ends it
        waitUntil("the store's answer", () -> states.contains(PurchasingUIState.INSTANCE) && states.get(states.size() - 1) == InitUIState.INSTANCE);
        assertTrue(InAppBillingService.requests.contains("getBuyIntent guide.lighthouse_ride"));
        assertNull(tour.getSupportFragmentManager().findFragmentByTag("PURCHASE_DIALOG"));
        assertTrue(StubServers.start().requests.stream().anyMatch(r -> r.contains("/mtgobjects/" + PAID_TOUR + "/product_id")));
        assertTrue(PurchaseManager.getInstance().getUuids(app).isEmpty());
        assertFalse(tour.isOutdoorObjectFreeOrPaid());

        PurchaseManager.getInstance().addPurchase(app, PAID_TOUR, "en", "Lighthouse Bike Ride", null, null, false);
        assertTrue(openPaidTour(app).isOutdoorObjectFreeOrPaid());

        PurchaseActivity purchases = Robolectric.buildActivity(PurchaseActivity.class, PurchaseActivity.getIntent(app)).setup().get();
        waitUntil("the purchase in the list", () -> rowWithTitle(purchases, "Lighthouse Bike Ride") != null);
        shadowOf(app).clearStartedServices();
        shadowOf(purchases).clickMenuItem(R.id.action_sync);
        assertNotNull(nextStartedService(app, "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC"));
    }
}
