/*
 * Drives the reviews activity under Robolectric against the stub servers. Each test starts from a
 * freshly reset server and a screen opened for TOUR. Tests poll with runUntil, which advances the
 * main looper and sleeps so background loading can finish, and they look for rendered text by
 * walking the decor view with findText. The write-a-review test goes from the rate dialog to the
 * download content provider, where the review is stored with the selection dirty. It then runs a
 * sync by hand with the extras the app requested and checks what the stub server received.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.UrisModelReview;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.app.TestDevice;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.sync.review.ReviewSyncTask;

/**
 * The reviews screen of the stand-in's free tour, opened the way the rating widget opens it,
 * lists the server's reviews; a review written in the rate dialog is kept on the device and, on
 * sync, posted to the server, after which the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest {
    /**
     * Uuid opened in setUp, and the tour whose stored reviews are read back from the stub server
     * after the sync.
     */
    private static final String TOUR = "60000000-0000-4000-8000-000000000001";
    /**
     * Used only by the error-panel test, and by reviewRequests to count requests whose text holds
     * this uuid followed by /reviews.
     */
    private static final String UNKNOWN_GUIDE = "60000000-0000-4000-8000-0000000000ff";

    private Context mContext;
    /**
     * Screen under test; setUp sets it and the error test replaces it, and shown searches
     * whichever activity it holds.
     */
    private Activity mScreen;

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        // The server is reset before the device is prepared and the screen opened, so its request
        // log and stored reviews hold only this test's traffic.
        StubServers.start().reset();
        TestDevice.prepare();
        mContext = RuntimeEnvironment.getApplication();
        mScreen = open(TOUR);
    }

    /**
     * Builds the content URI the way the app's 1.2 model does, from its scheme, the current
     * authority, the uuid and English, then launches through the activity's own launch intent;
     * setup runs it through create, start and resume.
     */
    private Activity open(String uuid) {
        Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        String contentUri = UrisModel1_2.getContentUri(model.getScheme(), new RequestBuilderModel1_2(mContext).getCurrentAuthority(), uuid, "en").toString();
        return Robolectric.buildActivity(ReviewsActivity.class,
                ReviewsActivity.getLaunchIntent(mContext, contentUri, "tour-hash", "Old Harbour Walk")).setup().get();
    }

    /**
     * Polls up to 600 times, each advancing the main looper by 100 ms and sleeping 20 ms of real
     * time so worker threads can deliver, which caps the wait near 12 s real and 60 s looper time.
     * The final assert fails the test when the condition still does not hold.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly and that is shown,
     * that is, it and every ancestor are visible. It returns the first match or null, so a
     * matching text in a hidden view does not count.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shown(String text) {
        return findText(mScreen.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void listsTheServersReviews() throws Exception {
        // Both a review text and a reviewer name from the stub server's data must be rendered.
        runUntil(() -> shown("Nice walk.") && shown("Cleo"));
    }

    /** The server knows no such guide and answers its reviews request with 404: the error panel, whose refresh asks again. */
    @Test
    public void failedRequestShowsTheErrorPanelWhoseRefreshAsksAgain() throws Exception {
        // Replaces the screen opened in setUp; only this new screen is searched from here on.
        mScreen = open(UNKNOWN_GUIDE);
        runUntil(() -> shown("Could not get the data") && shown("Send feedback"));
        // Counted after the error panel appears, so the wait below passes only on a request made
        // after the tap.
        int asked = reviewRequests();
        Screen.tap(mScreen, findText(mScreen.getWindow().getDecorView(), "Try again"));
        runUntil(() -> reviewRequests() > asked);
    }

    private static int reviewRequests() {
        return (int) StubServers.start().requests.stream().filter(r -> r.contains(UNKNOWN_GUIDE + "/reviews")).count();
    }

    @Test
    public void writtenReviewIsKeptPostedOnSyncAndListed() throws Exception {
        // Waits until the button exists and is shown, since before the list loads findViewById may
        // return null or a hidden view.
        runUntil(() -> mScreen.findViewById(R.id.leaveMyReview) != null && mScreen.findViewById(R.id.leaveMyReview).isShown());
        mScreen.findViewById(R.id.leaveMyReview).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_star_5).performClick();
        ((EditText) dialog.findViewById(R.id.review_user_name)).setText("Dora");
        ((EditText) dialog.findViewById(R.id.review_text)).setText("Great harbour.");
        // button1 is the dialog's positive button, which submits the five stars, name and text
        // just entered.
        dialog.findViewById(android.R.id.button1).performClick();

        DownloadContentProviderClient client = new DownloadContentProviderClient(mContext);
        // Queries the provider's review URI with the selection dirty and waits for exactly one
        // row. A query exception is turned into an assertion error so the loop stops at once
        // instead of polling on.
        runUntil(() -> {
            try {
                IDataRoot kept = client.query(UrisModelReview.getReviewUri(), "dirty", null);
                return kept != null && kept.getListSize() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The client is released once the local check is done and is not used again.
        client.release();

        // the sync the app asked for
        Account account = Authenticator.getAccount(mContext);
        // Robolectric's content resolver records requested syncs per account and authority, so a
        // status here shows the app asked for a sync; its extras are reused below.
        String authority = mContext.getString(R.string.sync_authority);
        runUntil(() -> ShadowContentResolver.getStatus(account, authority) != null);
        Bundle extras = ShadowContentResolver.getStatus(account, authority).syncExtras;
        // Runs the sync task directly on the test thread in place of the system sync manager, with
        // no provider client and a fresh SyncResult.
        new ReviewSyncTask().performSync(mContext, account, extras, authority, null, new SyncResult());

        List<JsonObject> posted = StubServers.start().content.reviews(TOUR);
        // The last stored review is taken as the one just posted, since the list also holds the
        // server's earlier reviews.
        JsonObject review = posted.get(posted.size() - 1);
        assertEquals("Great harbour.", review.get("review").getAsString());
        assertEquals("Dora", review.get("reviewer_name").getAsString());
        // Five stars chosen in the dialog are expected to arrive as 10, twice the star count.
        assertEquals(10, review.get("rating").getAsInt());
        runUntil(() -> shown("Great harbour."));
    }
}
