/*
 * Robolectric test of bookmarking: a tour is bookmarked from its details screen, then the
 * bookmarks screen must list it, and deleting all bookmarks through the confirmation dialog must
 * leave the empty screen. The stub servers start once for the class, while each test first
 * prepares the device and binds the app's services to the application context. The two activities
 * share only the app's stored state, so the bookmarks screen is built after the bookmark is taken.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertNull;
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

/** Bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void device() {
        TestDevice.prepare();
        bindServices(ApplicationProvider.getApplicationContext());
    }

    /**
     * A tour bookmarked from its details menu is listed on the bookmarks screen, and deleting all
     * bookmarks there (confirmed) empties the list.
     */
    @Test
    public void aGuideBookmarkedFromItsDetailsMenuIsListedAndCanBeDeleted() {
        Context context = ApplicationProvider.getApplicationContext();
        OutdoorTourActivity tour = Robolectric.buildActivity(OutdoorTourActivity.class,
                OutdoorTourActivity.getLaunchIntent(context, contentUri(FREE_TOUR, "en"))).setup().get();
        // The bookmark is taken through the toolbar item, as a user would, before the bookmarks
        // screen exists, so that screen loads a list already holding the tour.
        clickToolbarItem(tour, R.id.action_bookmark);

        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class,
                BookmarksActivity.getIntent(context)).setup().get();
        // The row may appear only after setup returns, so the test polls for it rather than
        // checking at once.
        waitUntil("the bookmark in the list", () -> rowWithTitle(bookmarks, "Old Harbour Walk") != null);

        clickToolbarItem(bookmarks, R.id.menu_delete_all);
        // The dialog is looked up by its fragment tag, which assumes the delete-all item has
        // already shown it; a missing fragment would fail the test with an exception at getDialog.
        DialogFragment confirm = (DialogFragment) bookmarks.getSupportFragmentManager().findFragmentByTag("DELETE_BOOKMARKS_DIALOG");
        clickDialogButton(confirm.getDialog(), POSITIVE);
        // Empty means three things together: the row is gone, and the explore button exists and is
        // shown; the null check keeps the condition from throwing before the empty layout is
        // there.
        waitUntil("the empty bookmarks screen", () -> rowWithTitle(bookmarks, "Old Harbour Walk") == null
                && bookmarks.findViewById(R.id.btn_explore) != null && bookmarks.findViewById(R.id.btn_explore).isShown());
        assertNull(rowWithTitle(bookmarks, "Old Harbour Walk"));
    }
}
