package travel.opas.client.ui.user.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.server.PrivateApi;
import travel.opas.client.R;
import travel.opas.client.account.HostAccountManager;
import travel.opas.client.account.aws.AWSUser;

/**
 * A story written in the editor is a draft and is published with its media, signed in through the
 * app's own sign-in, against the stand-in servers (the private API, the sign-in service and the S3 storage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class UserStoryPublishTest {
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
    public void aStoryWrittenInTheEditorIsADraftAndIsPublishedWithItsMedia() throws Exception {
        UserStoryListActivity list = mHost.openList();
        String token = mHost.signIn(list, "teller@example.org");
        UserStoryEditorActivity editor = mHost.write(list, "Harbour at dawn");
        shadowOf(editor).clickMenuItem(R.id.action_publish);
        mHost.await(editor::isFinishing);
        mHost.await(() -> mHost.draftStatus(list, "Harbour at dawn") != null);

        // once the list's status sync finds the stand-in's processing done, the story leaves the drafts for the
        // published page, whose tab counts it
        String publishedTab = mHost.app.getString(R.string.user_story_published_list) + " (1)";
        mHost.await(() -> mHost.draftStatus(list, "Harbour at dawn") == null && StoryTestSupport.text(list, publishedTab) != null
                && StoryTestSupport.text(list, "Harbour at dawn") != null);
        PrivateApi.User user = mHost.servers.privateApi.user(token);
        assertEquals(1, user.attractions.size());
        JsonObject story = user.attractions.values().iterator().next();
        assertEquals("Harbour at dawn", story.get("title").getAsString());
        assertEquals(50.5, story.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
        // the media were uploaded, and the story's URLs lead to them
        assertArrayEquals(StoryTestSupport.AUDIO, StoryTestSupport.fetch(story.getAsJsonObject("audio").get("url").getAsString()));
        assertEquals(1, story.getAsJsonArray("images").size());
        assertTrue(StoryTestSupport.fetch(story.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString()).length > 0);
    }

    @Test
    public void aStoryWhosePhotoFileWasDeletedFailsToPublish() throws Exception {
        UserStoryListActivity list = mHost.openList();
        mHost.signIn(list, "teller@example.org");
        UserStoryEditorActivity editor = mHost.write(list, "Harbour at dawn");
        assertTrue(new File(Uri.parse(editor.getUserStory().getImages().get(0).getFileName()).getPath()).delete());
        shadowOf(editor).clickMenuItem(R.id.action_publish);
        mHost.await(editor::isFinishing);
        // the upload can't start, so the draft shows the failure instead of staying "uploading"
        String failed = mHost.app.getString(R.string.user_story_published_status_error);
        mHost.await(() -> failed.equals(mHost.draftStatus(list, "Harbour at dawn")));
    }
}
