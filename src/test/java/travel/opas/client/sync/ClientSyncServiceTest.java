/*
 * Runs one client sync pass by hand against the stub servers for a signed-in user. The test
 * inserts an unsynced rating record through the download content provider and adds a bookmark,
 * then waits until the bookmark can be read back. It builds extras that pick the rating and
 * bookmark tasks and calls the sync adapter's onPerformSync on a thread of its own. When that
 * thread ends, it checks two things on the servers: the content server holds the rating with its
 * score and author name, and the user's bookmarks on the private server include the museum.
 */
package travel.opas.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.model.review.UrisModelReview;

import stubs.server.StubServers;
import travel.opas.client.account.Authenticator;
import travel.opas.client.account.EmailSignInTest;
import travel.opas.client.account.HostAccountManager;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.sync.bookmark.BookmarkSyncTask;

/** A sync run posts the dirty review and the new bookmark of a signed-in user to the servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ClientSyncServiceTest {
    private static final String MUSEUM = "50000000-0000-4000-8000-000000000001";
    private static StubServers sStub;

    @BeforeClass
    public static void startServers() {
        sStub = StubServers.start();
    }

    @After
    public void signOut() {
        // Logs the user out after the test so later tests do not start with this account signed
        // in.
        AWSUser.getUser(RuntimeEnvironment.getApplication()).logOut();
    }

    @Test
    public void aSyncRunPostsTheDirtyReviewAndTheNewBookmark() throws Exception {
        // signedIn returns the token the private stub knows this user by; the final check uses it
        // to find this user's bookmarks.
        String token = EmailSignInTest.signedIn("reader@example.org");
        Application app = RuntimeEnvironment.getApplication();
        Account account = Authenticator.getAccount(app);
        // This content URI ties the rating to the museum in English. It is built from the 1.2
        // model's scheme, the host, the museum id and the language.
        String content = UrisModel1_2.getContentUri(Models.mInstance.getModel(Model1_2.class).getScheme(), "izi.travel", MUSEUM, "en").toString();

        JsonObject review = new JsonObject();
        review.addProperty("uri", content);
        // The hash is the key the final check uses to pick this rating out of all the museum's
        // posted ones.
        review.addProperty("hash", "reader-1-hash");
        review.addProperty("rating", 4);
        review.addProperty("review", "Lovely clocks");
        review.addProperty("reviewer_name", "Ann");
        review.addProperty("local_time", System.currentTimeMillis());
        DownloadContentProviderClient client = new DownloadContentProviderClient(app);
        // The provider client is released right after the insert, so it is not held open while the
        // sync runs.
        client.insert(UrisModelReview.getReviewUri(), new JsonRoot(review, Models.mInstance.getModel(ModelReview.class)));
        client.release();
        BookmarksManager.getInstance(app).addRecord(app, "museum", MUSEUM, "en", null, "Museum of Clocks", null, null, null, false);
        // The sync starts only once the bookmark list holds exactly one record, so the bookmark
        // task has something to send.
        waitFor(() -> {
            org.tellevik.core2.IDataRoot bookmarks = BookmarksManager.getInstance(app).getAllRecords(app);
            return bookmarks != null && bookmarks.getListSize() == 1;
        });

        Bundle extras = new Bundle();
        // The manual flag is the platform's mark for a user-requested sync. The two task tags
        // limit the pass to ratings and bookmarks, and mode 1 is handed to the bookmark task.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean("force", true);
        ClientSyncService.addTaskTag(extras, "TAG_REVIEWS");
        ClientSyncService.addTaskTag(extras, "TAG_BOOKMARKS");
        BookmarkSyncTask.addSyncModeToBundle(extras, 1);
        ClientSyncService service = Robolectric.setupService(ClientSyncService.class);
        // SyncAdapter is an inner class, so it has to be created from the service instance.
        ClientSyncService.SyncAdapter adapter = service.new SyncAdapter(app);
        // onPerformSync runs off the main thread, as sync adapters do on a device. The test thread
        // meanwhile keeps idling the main looper in waitFor, so any work the sync posts there can
        // finish.
        Thread sync = new Thread(() -> adapter.onPerformSync(account, extras, app.getString(travel.opas.client.R.string.sync_authority), null, new SyncResult()));
        sync.start();
        waitFor(() -> !sync.isAlive());

        // orElseThrow fails the test if no rating carrying the test's hash reached the content
        // server.
        JsonObject posted = sStub.content.reviews(MUSEUM).stream().filter(r -> r.has("hash") && r.get("hash").getAsString().equals("reader-1-hash")).findFirst().orElseThrow();
        assertEquals("Ann", posted.get("reviewer_name").getAsString());
        assertEquals(4, posted.get("rating").getAsInt());
        assertTrue(sStub.privateApi.user(token).bookmarks.values().stream().anyMatch(b -> MUSEUM.equals(b.get("mtg_object_uuid").getAsString())));
    }

    /**
     * Polls every 20 ms for at most 30 seconds, idling the main looper between checks. A timeout
     * or an interrupt becomes an AssertionError.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
