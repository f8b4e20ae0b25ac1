/*
 * Drives a whole download through DownloadController, which sends command intents to
 * DownloadService. Robolectric only records these intents, so runService() passes each one to the
 * service created in setUp and runs the main looper until a test's condition holds. The service
 * reports through local broadcasts: ACTION_DOWNLOAD_FINISH is kept in mFinished and
 * ACTION_SERVICE_STATE sets mReady. Results are read back through DownloadContentProviderClient,
 * from the database file and on the downloads screen. Each test starts with a new service and
 * reset servers, and destroys the service afterwards.
 */
package travel.opas.client.download.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.DownloadActivity;
import travel.opas.client.ui.base.controller.DownloadController;

/**
 * The free tour of the stand-in server is downloaded, checked for updates and
 * cancelled through DownloadController and DownloadService, read back from the content provider, and
 * listed and deleted on the downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String TOUR = "60000000-0000-4000-8000-000000000001";

    private Context mContext;
    /**
     * The controller of the one service instance for this test, and the target of every command
     * intent in runService().
     */
    private ServiceController<DownloadService> mService;
    /**
     * The start id is raised for each forwarded command, so every onStartCommand call gets its own
     * id, starting at 1 in each test.
     */
    private int mStartId;
    /**
     * Null until the service broadcasts the end of a download, so "mFinished != null" means a
     * download has ended.
     */
    private Intent mFinished;
    /**
     * True only while the last state broadcast reported STATE_READY, and a later broadcast with
     * another state sets it back to false.
     */
    private boolean mReady;

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        // Resets the servers' state through the instance that start() returns, so every test sees
        // the same data.
        StubServers.start().reset();
        mContext = RuntimeEnvironment.getApplication();
        // what BIND_AUTO_CREATE does on a device: the bound service is created and hands out its binder
        mService = Robolectric.buildService(DownloadService.class).create();
        // Binds to the component name of DownloadService, so a bindService call for that class
        // gets this instance's binder.
        shadowOf((Application) mContext).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, DownloadService.class), mService.get().onBind(new Intent(mContext, DownloadService.class)));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mFinished = intent;
            }
        }, new IntentFilter(DownloadService.ACTION_DOWNLOAD_FINISH));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without EXTRA_STATE reads as 0, which counts as not ready unless
                // STATE_READY is 0.
                mReady = intent.getIntExtra(DownloadService.EXTRA_STATE, 0) == DownloadService.STATE_READY;
            }
        }, new IntentFilter(DownloadService.ACTION_SERVICE_STATE));
    }

    /**
     * The service ends with the test, so none of its tasks reports to the next one: Robolectric starts the app again
     * in the same process for each test.
     */
    @After
    public void destroyDownloadService() {
        mService.destroy();
    }

    /** Hands every intent the app sent to DownloadService on to it, and runs the app until done holds. */
    private void runService(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds with a 50 ms sleep each, so about a minute plus the looper time,
        // before the final assertion fails.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Intent next;
            while ((next = shadowOf((Application) mContext).getNextStartedService()) != null) {
                // Skips started intents that carry no command or that name another service class,
                // so only DownloadService commands reach the service.
                if (!next.hasExtra(DownloadService.EXTRA_COMMAND) || !DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    continue;
                }
                mService.withIntent(next).startCommand(0, ++mStartId);
            }
            // Local broadcasts and posted work run on the main looper, so mFinished and mReady
            // change only during this idle.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private Uri contentUri() {
        Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        // The uri of the tour in English under the app's current authority, which is the key the
        // provider stores the download under and the key used to cancel it.
        return UrisModel1_2.getContentUri(model.getScheme(), new RequestBuilderModel1_2(mContext).getCurrentAuthority(), TOUR, "en");
    }

    private JsonObject storedTour() throws Exception {
        DownloadContentProviderClient client = new DownloadContentProviderClient(mContext);
        try {
            // A tour that was never stored, or was deleted, yields a null root. The next lines
            // also give null when the data is not a JSON object.
            IDataRoot root = client.query(contentUri(), null, null);
            JsonElement tour = root == null ? null : root.getData(JsonElement.class);
            return tour == null || !tour.isJsonObject() ? null : tour.getAsJsonObject();
        } finally {
            // Releases the provider client even when the query throws.
            client.release();
        }
    }

    private JsonObject storedContent() throws Exception {
        JsonObject tour = storedTour();
        // The first entry of the tour's content array, or null when no tour is stored.
        return tour == null ? null : tour.getAsJsonArray("content").get(0).getAsJsonObject();
    }

    private static void assertStored(JsonObject media) {
        // fileUri holds a uri, and its path must name a file that exists on disk.
        assertTrue(new File(Uri.parse(media.get("fileUri").getAsString()).getPath()).exists());
    }

    private void download() throws Exception {
        new DownloadController(mContext, TOUR, "en", "Old Harbour Walk").startDownload(true, false, true);
        runService(() -> mFinished != null);
        // Both extras default to true, so a finish broadcast without them fails the assertions.
        assertFalse(mFinished.getBooleanExtra(DownloadService.EXTRA_ERROR, true));
        assertFalse(mFinished.getBooleanExtra(DownloadService.EXTRA_CANCELED, true));
    }

    @Test
    public void downloadedTourIsStoredWithItsMediaAndLoadsWithTheNetworkOff() throws Exception {
        download();

        JsonObject stored = storedTour();
        JsonObject content = stored.getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("Old Harbour Walk", content.get("title").getAsString());
        assertStored(content.getAsJsonArray("images").get(0).getAsJsonObject());
        assertStored(content.getAsJsonArray("audio").get(0).getAsJsonObject());
        assertStored(stored.getAsJsonObject("map"));
        assertEquals(1, new DownloadContentProviderClient(mContext).getRootItemsWithLanguage(false).length);

        // With no active network, the request below can only be answered from storage.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clears the servers' request log so the last assertion sees only what this request sends.
        StubServers.start().requests.clear();
        // Asks for the tour in English. The boolean flags are passed as the app passes them for a
        // tour.
        Request request = new RequestBuilderModel1_2(mContext).appendGetMtgObject(Action.GET, TOUR, new String[]{"en"},
                false, true, true, true, false, false, "tour", null, false, null, null).build(mContext);
        Response[] response = new Response[1];
        Tankers.mInstance.initiateRequest(request, new RequestCallback() {
            @Override
            protected void onRequestComplete(Response result) {
                response[0] = result;
            }
        }, false, null);
        // The result is read as soon as initiateRequest returns, so the test depends on the
        // callback having run by then.
        assertTrue(response[0].isOk());
        JsonObject tour = response[0].getFirst().getValue().getData(JsonElement.class).getAsJsonObject();
        assertEquals("Old Harbour Walk", tour.getAsJsonArray("content").get(0).getAsJsonObject().get("title").getAsString());
        // No request reached the servers, which proves the tour came from the downloaded copy.
        assertTrue(StubServers.start().requests.isEmpty());
    }

    /** The downloads screen lists the tour, and "delete all" there empties the provider. */
    @Test
    public void downloadsScreenListsTheTourAndDeletingItEmptiesTheProvider() throws Exception {
        download();
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, DownloadActivity.getIntent(mContext)).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Runs the service until the adapter lists exactly one item, the tour downloaded above.
        runService(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its children only when it is measured and laid out, so
        // getChildAt(0) would be null without these two lines.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Old Harbour Walk", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_delete_all);
        // Runs the looper so the confirmation dialog opened by the menu item is shown before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the positive button of the dialog, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        runService(() -> {
            try {
                // The provider returns null once it holds no root items, and that is the sign the
                // delete has finished.
                return new DownloadContentProviderClient(mContext).getRootItemsWithLanguage(true) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(storedContent());
    }

    @Test
    public void updateCheckSeesTheServersNewerVersion() throws Exception {
        download();
        // A fresh download has update_status "none".
        assertEquals("none", storedContent().get("update_status").getAsString());
        // the stored copy predates the server's present one
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("mtg12.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE mtgobject_content SET hash = 'older'");
        db.close();

        new DownloadController(mContext, TOUR, "en", "Old Harbour Walk").startUpdateChecking();
        runService(() -> {
            try {
                // Waits until the update check has written "recommended" into the stored content.
                return "recommended".equals(storedContent().get("update_status").getAsString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The cancel reaches the service together with the download, so it stops it while it runs. */
    @Test
    public void cancelledDownloadLeavesNothingStored() throws Exception {
        // Starts the service's init and waits for STATE_READY before sending the download and the
        // cancel.
        DownloadService.startInit(mContext);
        runService(() -> mReady);
        new DownloadController(mContext, TOUR, "en", "Old Harbour Walk").startDownload(true, false, true);
        // Both commands are queued before runService() runs, so the same loop hands them to the
        // service in order, the download first and then the cancel.
        DownloadService.cancelDownload(mContext, contentUri());
        runService(() -> mFinished != null);

        // The default is false here, so only a finish broadcast that reports the cancel passes.
        assertTrue(mFinished.getBooleanExtra(DownloadService.EXTRA_CANCELED, false));
        // After a cancel the provider holds no root items and no stored content.
        assertNull(new DownloadContentProviderClient(mContext).getRootItemsWithLanguage(true));
        assertNull(storedContent());
    }
}
