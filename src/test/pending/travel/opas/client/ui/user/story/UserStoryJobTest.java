package travel.opas.client.ui.user.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PrivateApi;
import travel.opas.client.R;
import travel.opas.client.account.HostAccountManager;

/**
 * Jobs 32 to 34: the story list, the editor and publishing, signed in through the app's own sign-in, against the
 * stand-in servers (the private API, the sign-in service and the storage the media are uploaded to).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class UserStoryJobTest {
    private StoryJobSupport mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoryJobSupport();
    }

    @Test
    public void aStoryWrittenInTheEditorIsADraftAndIsPublishedWithItsMedia() throws Exception {
        UserStoryListActivity list = mHost.openList();
        String token = mHost.signIn(list, "teller@example.org");
        UserStoryEditorActivity editor = mHost.write(list, "Harbour at dawn");
        shadowOf(editor).clickMenuItem(R.id.action_publish);
        mHost.await(editor::isFinishing);
        mHost.await(() -> mHost.draftStatus(list, "Harbour at dawn") != null);

        // the list's status sync finds the stand-in's processing done
        String published = mHost.app.getString(R.string.user_story_published_status_created);
        mHost.await(() -> published.equals(mHost.draftStatus(list, "Harbour at dawn")));
        PrivateApi.User user = mHost.servers.privateApi.user(token);
        assertEquals(1, user.attractions.size());
        JsonObject story = user.attractions.values().iterator().next();
        assertEquals("Harbour at dawn", story.get("title").getAsString());
        assertEquals(50.5, story.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
        // the media were uploaded, and the story's URLs lead to them
        assertArrayEquals(StoryJobSupport.AUDIO, StoryJobSupport.fetch(story.getAsJsonObject("audio").get("url").getAsString()));
        assertEquals(1, story.getAsJsonArray("images").size());
        assertTrue(StoryJobSupport.fetch(story.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString()).length > 0);
    }

    @Test
    public void aStoryWithoutATitleIsRefusedByTheTitleField() {
        UserStoryListActivity list = mHost.openList();
        mHost.signIn(list, "nameless@example.org");
        list.findViewById(R.id.button_add_story).performClick();
        UserStoryEditorActivity editor = mHost.startNext(list, UserStoryEditorActivity.class);
        mHost.await(() -> editor.getUserStory() != null && StoryJobSupport.part(editor, UserStoryTitleFragment.FRAGMENT_TAG) != null);
        StoryJobSupport.setText(editor, UserStoryDescriptionFragment.FRAGMENT_TAG, "A story with no name.");

        shadowOf(editor).clickMenuItem(R.id.action_publish);
        mHost.await(() -> true);

        TextInputLayout title = StoryJobSupport.part(editor, UserStoryTitleFragment.FRAGMENT_TAG).getView().findViewById(R.id.layout);
        assertEquals(mHost.app.getString(R.string.user_story_validation_title_empty), String.valueOf(title.getError()));
        assertFalse(editor.isFinishing());
        assertTrue(mHost.servers.requests.stream().noneMatch(r -> r.contains("tourist_attractions")));
    }

    @Test
    public void deletingAPublishedStoryRemovesItFromTheServer() {
        String token = mHost.signIn(mHost.openList(), "keeper@example.org");
        String uuid = mHost.publishedEarlier(token, "The old mill");
        UserStoryListActivity list = mHost.openList();
        mHost.await(() -> StoryJobSupport.text(list, "The old mill") != null);

        View row = (View) StoryJobSupport.text(list, "The old mill").getParent().getParent();
        row.findViewById(R.id.menu).performClick();
        mHost.clickPopupItem(list, mHost.app.getString(R.string.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.btnOk).performClick();

        mHost.await(() -> !mHost.servers.privateApi.user(token).attractions.containsKey(uuid));
        mHost.await(() -> StoryJobSupport.text(list, "The old mill") == null);
    }
}
