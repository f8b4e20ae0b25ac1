/*
 * A sync task that checks stored download items for updates and reports progress through
 * broadcasts. isSyncable reports whether the download provider has any root items; init stores the
 * handler later given to each DownloadRequest and registers the model downloaders, so it must run
 * before performSync. performSync gathers root URIs, can narrow them to the one URI named in the
 * extras, broadcasts the start, runs a CheckUpdateTask for each URI that has a matching
 * downloader, and then broadcasts the URIs that were updated. cancel sets an atomic flag, which is
 * checked between items, and cancels the request currently in flight.
 */
package travel.opas.client.sync.download;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.download.service.CheckUpdateTask;
import travel.opas.client.download.service.DownloadRequest;
import travel.opas.client.download.service.IModelDownloader;
import travel.opas.client.model.v1_2.download.ModelDownloader1_2;
import travel.opas.client.sync.ISyncTask;
import travel.opas.client.util.Log;

public class DownloadSyncTask implements ISyncTask {
    /**
     * Both actions carry EXTRA_URI as an array of URI strings.
     */
    public static final String ACTION_SYNC_TASK_STARTED = DownloadSyncTask.class.getName() + ".ACTION_SYNC_TASK_STARTED";
    public static final String ACTION_SYNC_TASK_FINISHED = DownloadSyncTask.class.getName() + ".ACTION_SYNC_TASK_FINISHED";
    public static final String EXTRA_URI = DownloadSyncTask.class.getName() + "#EXTRA_URI";

    private static final String LOG_TAG = DownloadSyncTask.class.getSimpleName();
    /**
     * Holds the request for the URI being checked so cancel can abort it; it is cleared in finally
     * when performSync ends.
     */
    private DownloadRequest mRequest;
    private Handler mInternalHandler;
    private LinkedList<IModelDownloader> mDownloaders = new LinkedList<>();
    private AtomicBoolean mCanceled = new AtomicBoolean();

    @Override
    public boolean isSyncable(Context context, Account account) {
        // True only when the provider returns at least one root URI; provider or SQLite errors are
        // logged and treated as not syncable.
        boolean isSyncable = false;
        DownloadContentProviderClient client = null;
        try {
            Tankers.mInstance.ensureInitialized(context);
            client = new DownloadContentProviderClient(context);
            Uri[] rootUris = client.getRootItemsWithLanguage(false);
            if (rootUris != null && rootUris.length > 0) {
                isSyncable = true;
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Got exception when querying content provider", e);
        } catch (SQLiteException e) {
            Log.w(LOG_TAG, e);
        } finally {
            if (client != null) {
                client.release();
            }
        }
        return isSyncable;
    }

    @Override
    public void init(Context context, Handler internalHandler) {
        Log.d(LOG_TAG, "On init called");
        mInternalHandler = internalHandler;
        // Add needed downloaders
        mDownloaders.add(new ModelDownloader1_2());
    }

    @Override
    public void destroy() {
        // Nothing to do
    }

    /**
     * Returns the first downloader whose canHandle accepts the URI, or null when none does;
     * performSync then logs the URI and skips it.
     */
    private IModelDownloader findDownloader(Uri uri) {
        for (IModelDownloader downloader : mDownloaders) {
            if (downloader.canHandle(uri)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Lists every URI about to be checked, not only those that will turn out to be updated.
     */
    static void sendStartBroadcast(Context context, List<Uri> uris) {
        ArrayList<String> uriStrings = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            uriStrings.add(uri.toString());
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC_TASK_STARTED);
        intent.putExtra(EXTRA_URI, uriStrings.toArray(new String[uriStrings.size()]));
        context.sendBroadcast(intent);
    }

    /**
     * performSync passes only the URIs whose check reported an update.
     */
    public static void sendFinishedBroadcast(Context context, List<Uri> uris) {
        ArrayList<String> uriStrings = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            uriStrings.add(uri.toString());
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC_TASK_FINISHED);
        intent.putExtra(EXTRA_URI, uriStrings.toArray(new String[uriStrings.size()]));
        context.sendBroadcast(intent);
    }


    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(LOG_TAG, "Do sync");

        List<Uri> syncedUris = new LinkedList<>();
        // Optional; when present it names a single root item to check.
        String uriString = extras.getString(EXTRA_URI, null);
        // The mere presence of the manual-sync key counts as forced, whatever its value.
        boolean force = extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL);
        // The network check is skipped for manual syncs and for a requested URI; otherwise the
        // sync runs only on an active Wi-Fi connection.
        if (!force && uriString == null && !isSyncAllowed(context)) {
            Log.d(LOG_TAG, "Syncing is not allowed at this moment");
            return;
        }

        DownloadContentProviderClient client = null;
        try {
            Tankers.mInstance.ensureInitialized(context);
            client = new DownloadContentProviderClient(context);


            Uri[] rootUris = client.getRootItemsWithLanguage(false);
            // Null returns before any broadcast; an empty array still sends start and finished
            // broadcasts with empty lists.
            if (rootUris == null) {
                Log.d(LOG_TAG, "There are no items to sync");
                return;
            }

            if (mCanceled.get()) {
                Log.d(LOG_TAG, "The sync task is canceled");
                return;
            }

            List<Uri> uris = Arrays.asList(rootUris);
            // The requested URI must match a root URI by its string; the list is then replaced
            // with that one URI, and if nothing matches the method returns without broadcasting.
            if (uriString != null) {
                boolean found = false;
                for (Uri uri : uris) {
                    if (uriString.equals(uri.toString())) {
                        uris = new LinkedList<Uri>();
                        uris.add(Uri.parse(uriString));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Log.d(LOG_TAG, "Required URI not found in the list, uri=%s", uriString);
                    return;
                }
            }

            sendStartBroadcast(context, uris);

            for (Uri uri : uris) {
                Log.d(LOG_TAG, "Check updates for %s", uri);
                IModelDownloader downloader = findDownloader(uri);
                if (downloader != null) {
                    mRequest = new DownloadRequest(uri, downloader, mInternalHandler);
                    CheckUpdateTask checkUpdateTask = new CheckUpdateTask(context, mRequest, null, null);
                    // The result is read only when doSync returns 0, and the URI is counted only
                    // when getResult is true.
                    if (checkUpdateTask.doSync() == 0) {
                        boolean isUpdated = checkUpdateTask.getResult();
                        if (isUpdated) {
                            syncedUris.add(uri);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Downloader not found fot the uri=" + uri);
                }
                // Cancellation is checked after each URI, so the current check finishes or is
                // aborted through mRequest first; the finished broadcast still lists the URIs
                // updated so far.
                if (mCanceled.get()) {
                    Log.d(LOG_TAG, "The sync task is canceled");
                    break;
                }
            }

            sendFinishedBroadcast(context, syncedUris);
            Log.d(LOG_TAG, "Check updates completed");
        } catch (Exception e) {
            Log.e(LOG_TAG, e);

            sendFinishedBroadcast(context, syncedUris);
        } finally {
            // Cleared so that a later cancel call does not reach a request that has already run.
            mRequest = null;
            if (client != null) {
                client.release();
            }
        }
    }

    /**
     * Needs an active network that is connected or connecting and is of Wi-Fi type; with no active
     * network it returns false.
     */
    private boolean isSyncAllowed(Context context) {
        // TODO read syncing and downloading settings from preferences
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return isConnected && isWiFi;
    }

    @Override
    public void cancel() {
        // The flag is set before the in-flight request is cancelled; mRequest is copied to a local
        // first so the null check and the cancel call see the same object.
        mCanceled.set(true);
        DownloadRequest request = mRequest;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public String getTag() {
        return "TAG_DOWNLOADS";
    }

}
