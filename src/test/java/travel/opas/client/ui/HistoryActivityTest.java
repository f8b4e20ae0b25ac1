/*
 * Robolectric test of history: opening a tour's details screen must record it, and clearing the
 * history through the confirmation dialog must empty both the stored records and the history
 * screen. The test waits for HistoryManager to report one record before building the history
 * screen, waits for the tour's row there, then clears via the toolbar's delete-all item and the
 * dialog's positive button. Stub servers start once per class; each test prepares the device and
 * binds services first.
 */
package travel.opas.client.ui;

import static travel.opas.client.LibraryTestSupport.FREE_TOUR;
import static travel.opas.client.LibraryTestSupport.POSITIVE;
import static travel.opas.client.LibraryTestSupport.bindServices;
import static travel.opas.client.LibraryTestSupport.clickDialogButton;
import static travel.opas.client.LibraryTestSupport.clickToolbarItem;
import static travel.opas.client.LibraryTestSupport.contentUri;
import static travel.opas.client.LibraryTestSupport.rowWithTitle;
import static travel.opas.client.LibraryTestSupport.waitUntil;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;
import travel.opas.client.record.HistoryManager;

/** History. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
        bindServices(ApplicationProvider.getApplicationContext());
    }

    /** An opened tour is listed in the history; clearing the history (confirmed) empties it. */
    @Test
    public void anOpenedGuideIsInHistoryAndClearingEmptiesIt() {
        Context context = ApplicationProvider.getApplicationContext();
        // The tour screen is built only for the record it leaves; the activity itself is not used
        // again.
        Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(context, contentUri(FREE_TOUR, "en"))).setup();
        // The wait needs exactly one record, so it passes only if the history holds nothing else
        // when the test begins.
        waitUntil("the history record", () -> HistoryManager.getInstance(context).getAllRecords(context).getListSize() == 1);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, HistoryActivity.getIntent(context)).setup().get();
        waitUntil("the guide in the history", () -> rowWithTitle(history, "Old Harbour Walk") != null);

        clickToolbarItem(history, R.id.menu_delete_all);
        // The confirmation dialog is found by its fragment tag, which assumes the delete-all item
        // has shown it.
        DialogFragment confirm = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("CLEAR_HISTORY_DIALOG");
        clickDialogButton(confirm.getDialog(), POSITIVE);
        // Clearing is checked on screen and in storage: no row, zero records, and the go-left sign
        // present and shown, with the null check keeping the condition from throwing early.
        waitUntil("the empty history", () -> rowWithTitle(history, "Old Harbour Walk") == null
                && HistoryManager.getInstance(context).getAllRecords(context).getListSize() == 0
                && history.findViewById(R.id.go_left_sign) != null && history.findViewById(R.id.go_left_sign).isShown());
    }
}
