/*
 * Drives the user-story screens end to end through StoryTestSupport. Each test opens activities,
 * signs in and acts on views or menus, then polls with await until the asynchronous work settles.
 * The checks read both the screens and the server records the helper exposes: the raw request list
 * and the per-user data of the private API. Tests share no state except the signed-in user, which
 * tearDown clears.
 */
package travel.opas.client.ui.user.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import travel.opas.client.R;
import travel.opas.client.account.HostAccountManager;
import travel.opas.client.account.aws.AWSUser;

/**
 * The story list and the editor, signed in through the app's own sign-in, against the stand-in
 * servers (the private API and the sign-in service). Publishing a written story: UserStoryPublishTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class UserStoryTest {
    /**
     * Made new before each test; the lambdas passed to await read its app and servers.
     */
    private StoryTestSupport mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoryTestSupport();
    }

    /** The signed-in user is kept by a singleton that outlives the test's application: sign out as the app does. */
    @After
    public void tearDown() {
        AWSUser.getUser(mHost.app).logOut();
    }

    @Test
    public void aStoryWithoutATitleIsRefusedByTheTitleField() {
        UserStoryListActivity list = mHost.openList();
        // The returned token is not needed here, because this test only reads the request log.
        mHost.signIn(list, "nameless@example.org");
        list.findViewById(R.id.button_add_story).performClick();
        UserStoryEditorActivity editor = mHost.startNext(list, UserStoryEditorActivity.class);
        // The description text is typed only after the editor has its story and the title fragment
        // is attached, since the title check below looks that fragment up again.
        mHost.await(() -> editor.getUserStory() != null && StoryTestSupport.part(editor, UserStoryTitleFragment.FRAGMENT_TAG) != null);
        StoryTestSupport.setText(editor, UserStoryDescriptionFragment.FRAGMENT_TAG, "A story with no name.");

        // Publishing is triggered through the options menu, as a tap on the toolbar action would
        // do it.
        shadowOf(editor).clickMenuItem(R.id.action_publish);
        mHost.await(() -> true);

        TextInputLayout title = StoryTestSupport.part(editor, UserStoryTitleFragment.FRAGMENT_TAG).getView().findViewById(R.id.layout);
        // getError returns a CharSequence that may not be a String, so String.valueOf makes this a
        // text comparison; a missing error becomes "null" and fails the check.
        assertEquals(mHost.app.getString(R.string.user_story_validation_title_empty), String.valueOf(title.getError()));
        assertFalse(editor.isFinishing());
        // Every recorded request is scanned, and none may mention tourist_attractions, so the
        // refused story never got as far as publishing.
        assertTrue(mHost.servers.requests.stream().noneMatch(r -> r.contains("tourist_attractions")));
    }

    @Test
    public void draggingAPhotoOverTheAddTileKeepsThePhoto() throws Exception {
        UserStoryEditorActivity editor = mHost.write(mHost.openList(), "Harbour at dawn");
        RecyclerView photos = StoryTestSupport.part(editor, UserStoryImagePickerFragment.FRAGMENT_TAG).getView().findViewById(R.id.view_recycler);
        UserStoryImagePickerRecyclerViewAdapter adapter = (UserStoryImagePickerRecyclerViewAdapter) photos.getAdapter();

        // the editor's touch helper, as a drag of the photo (position 1) reaches the "add" tile (position 0)
        assertFalse(new UserStoryImagePickerItemTouchHelperCallback(adapter).onMove(photos,
                photos.findViewHolderForAdapterPosition(1), photos.findViewHolderForAdapterPosition(0)));
        // After the refused move the adapter still counts one image, so the add tile was not
        // swapped into the photo's place.
        assertEquals(1, adapter.getImageCount());
    }

    @Test
    public void deletingAPublishedStoryRemovesItFromTheServer() {
        // The token returned here keys both the earlier story and the server lookup at the end.
        String token = mHost.signIn(mHost.openList(), "keeper@example.org");
        String uuid = mHost.publishedEarlier(token, "The old mill");
        // A second list is opened after the story exists, and the wait below holds until its row
        // with that title shows.
        UserStoryListActivity list = mHost.openList();
        mHost.await(() -> StoryTestSupport.text(list, "The old mill") != null);

        // The row is found two parents above the title text, so this depends on the row layout.
        View row = (View) StoryTestSupport.text(list, "The old mill").getParent().getParent();
        row.findViewById(R.id.menu).performClick();
        mHost.clickPopupItem(list, mHost.app.getString(R.string.delete));
        // The delete item is expected to open a dialog, and getLatestDialog returns the most
        // recently shown one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.btnOk).performClick();

        // The server must drop the story's uuid first, and then the row must disappear from the
        // list.
        mHost.await(() -> !mHost.servers.privateApi.user(token).attractions.containsKey(uuid));
        mHost.await(() -> StoryTestSupport.text(list, "The old mill") == null);
    }
}
