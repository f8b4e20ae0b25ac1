/*
 * Keeps the local bookmark table in step with a remote bookmark service for one account, run as a
 * sync task. performSync reads a mode and a force flag from the extras, gets an auth token, and
 * then runs one of three passes: a dirty-only push, a full two-way sync, or a logout reset. If a
 * remote call fails with error code 9, the token is replaced and the pass is retried once. The
 * dirty pass sends locally added rows and removes locally removed ones, then clears the dirty
 * flags and records each remote id and version. The full pass runs the dirty pass first, then
 * compares remote ids and versions with the local added rows to decide what to delete, fetch or
 * upload, and finally stores a sync timestamp. A shared cancel flag is checked between steps.
 */
package travel.opas.client.sync.bookmark;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonLocation;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.IBookmark;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;
import org.tellevik.framework.model.bookmark.json.JsonBookmark;
import org.tellevik.framework.model.izi_private.IGeoPoint;
import org.tellevik.framework.model.izi_private.IRemoteBookmark;
import org.tellevik.framework.model.izi_private.IRemoteCompactBookmark;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.model.izi_private.json.JsonGeoPoint;
import org.tellevik.framework.model.izi_private.json.JsonRemoteBookmark;
import org.tellevik.framework.tanker.Response;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.sync.ClientActionService;
import travel.opas.client.sync.ISyncTask;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ValueFormat;

public class BookmarkSyncTask implements ISyncTask {

    private static final String LOG_TAG = "BookmarkSyncTask";
    
    /**
     * Both extras keys carry the class name as a prefix, which keeps them distinct from other keys
     * in the same sync extras Bundle.
     */
    private static final String EXTRA_SYNC_MODE = BookmarkSyncTask.class.getName() + "#EXTRA_SYNC_MODE";
    private static final String EXTRA_FORCE_REMOVE_FLAG = BookmarkSyncTask.class.getName() + "#EXTRA_FORCE_REMOVE_FLAG";

    /**
     * Set by cancel(), possibly from another thread, and read inside the dirty-row loop and after
     * the dirty pass of a full sync. Once set, it stays set for this instance.
     */
    private AtomicBoolean mCanceled = new AtomicBoolean ();
    
    @Override
    public void init (Context ctx, Handler handler) {
        // nop
    }

    @Override
    public void destroy () {
        // nop
    }

    @Override
    public String getTag () {
        return "TAG_BOOKMARKS";
    }

    @Override
    public boolean isSyncable (Context ctx, Account acc) {
        // Fetches a token in blocking mode just to check for one, so this can block. It returns
        // true only when a non-null token comes back.
        return ensureUser (ctx, acc) != null;
    }

    /**
     * Accepted modes follow the switch in performSync: 0 is dirty-only, 1 is full sync and 2 is
     * logout. Any other value, for example 3, throws before the bundle is touched.
     */
    public static void addSyncModeToBundle (Bundle bundle, int mode) {
        if (mode != 0 && mode != 1 && mode != 2)
            throw new IllegalArgumentException ("Sync mode must be one of SYNC_MODE_SYNC_DIRTY or SYNC_MODE_SYNC_ALL");
        bundle.putInt (EXTRA_SYNC_MODE, mode);
    }
    
    /**
     * When true, removal requests send Integer.MAX_VALUE in place of each stored version; see
     * performSyncDirty.
     */
    public static void setForceRemoveFlagToBundle (Bundle bundle, boolean force) {
        bundle.putBoolean (EXTRA_FORCE_REMOVE_FLAG, force);
    }
    
    @Override
    public void performSync (Context ctx, Account acc, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Log.d (LOG_TAG, "Do sync");
        // A manually requested sync skips the Wi-Fi check; automatic syncs run only on Wi-Fi.
        boolean manual = extras != null && extras.containsKey (ContentResolver.SYNC_EXTRAS_MANUAL);
        if (!manual && !isSyncAllowed (ctx)) {
            Log.d (LOG_TAG, "Syncing is not allowed at this moment");
            return;
        }
        // Missing extras or a missing key fall back to mode 0, the dirty-only pass.
        int syncMode = 0;
        if (extras != null)
            syncMode = extras.getInt (EXTRA_SYNC_MODE, 0);

        boolean force = extras != null && extras.getBoolean (EXTRA_FORCE_REMOVE_FLAG, false);

        DownloadContentProviderClient cp = null;

        try {
            cp = new DownloadContentProviderClient (ctx);

            switch (syncMode) {
            case 0:
                // sync dirty records only
                String authToken = ensureUser (ctx, acc);
                if (authToken == null) {
                    Log.v (LOG_TAG, "User is not authenticated, cannot sync");
                    return;
                }
                try {
                    // A stored timestamp of 0 or less marks the pass as initial, for example
                    // before any full sync has finished or after logout resets it to 0. In that
                    // case the dirty pass sends nothing and deletes nothing.
                    performSyncDirty (ctx, cp, PreferencesHelper.getInstance (ctx).getBookmarksSyncTimestamp () <= 0, force,
                            authToken);
                }
                catch (RemoteBookmarkRequestHelper.RemoteBookmarkException e) {
                    // Only code 9 leads to a retry. Every other code is rethrown, caught by the
                    // outer catch and logged.
                    if (e.getErrorCode () != 9)
                        throw e;
                    else {
                        // The rejected token is invalidated before a new one is requested, and the
                        // retry happens only once. If the retry also throws, the exception reaches
                        // the outer catch.
                        authToken = ensureUser (ctx, acc, authToken);
                        if (authToken != null) 
                            performSyncDirty (ctx, cp,
                                    PreferencesHelper.getInstance (ctx).getBookmarksSyncTimestamp () <= 0, force, authToken);
                        else {
                            // Passes the manual flag, unlike the full-sync branch below, which
                            // always passes false.
                            ClientActionService.notifyBookmarkAuthorizationError (ctx, manual);
                            Log.v (LOG_TAG, "User is not authenticated, cannot sync");
                        }
                    }
                }
                break;
            case 1:
                // full sync
                authToken = ensureUser (ctx, acc);
                if (authToken != null) 
                    try {
                        performSyncAll (ctx, cp, authToken);
                    }
                    catch (RemoteBookmarkRequestHelper.RemoteBookmarkException e) {
                        if (e.getErrorCode () != 9)
                            throw e;
                        else {
                            authToken = ensureUser (ctx, acc, authToken);
                            if (authToken != null) 
                                performSyncAll (ctx, cp, authToken);
                            else {
                                Log.v (LOG_TAG, "User is not authenticated, cannot sync");
                                ClientActionService.notifyBookmarkAuthorizationError (ctx, false);
                                // Observers of the bookmark URI get a change notification even
                                // though the full sync ended without a token.
                                notifySyncCompleted (ctx, false);
                            }
                        }
                    }

                else {
                    Log.v (LOG_TAG, "User is not authenticated, cannot sync");
                    notifySyncCompleted (ctx, false);
                }
                break;
            case 2:
                // logout
                performLogout (ctx, cp);
                break;
            }

            Log.d (LOG_TAG, "Bookmarks sync completed");
        }
        catch (Exception e) {
            Log.e (LOG_TAG, e);
            // Only full sync sends a completion notification on failure; dirty and logout passes
            // just log the error.
            if (syncMode == 1)
                notifySyncCompleted (ctx, false);
        }
        finally {
            // cp is still null if the constructor threw, so release is guarded.
            if (cp != null)
                cp.release ();
        }
    }

    @Override
    public void cancel () {
        mCanceled.set (true);
    }

    /**
     * Converts every local bookmark into its remote JSON form and sends all of them in one create
     * request. For each compact bookmark in a successful response, the local content URI is
     * rebuilt from its UUID and language, the dirty flag on that row is cleared, and the remote id
     * and version are written to the remote-link table. Returns false without any request when the
     * input is empty, and also when the response is not OK or yields no list. Rows not confirmed
     * keep their dirty flag.
     */
    private boolean executeSave (Context ctx, DownloadContentProviderClient cp, Collection<IBookmark> bookmarksList,
            String authToken) throws RemoteException, RemoteBookmarkRequestHelper.RemoteBookmarkException {
        List<IDataRoot> remoteList = new LinkedList<IDataRoot> ();
        for (IBookmark localBookmark : bookmarksList) {
            IDataRoot remoteBookmark = getRemoteBookmark (localBookmark);
            remoteList.add (remoteBookmark);
        }

        if (!remoteList.isEmpty ()) {
            Response r = RemoteBookmarkRequestHelper.createRemoteBookmarks (ctx, remoteList, authToken);
            if (r.isOk ()) {
                Model1_2 mtgModel = Models.mInstance.getModel (Model1_2.class);
                List<IRemoteCompactBookmark> bookmarkObjects = RemoteBookmarkRequestHelper.getCompactBookmarkObjects (r);
                if (bookmarkObjects != null) {
                    for (IRemoteCompactBookmark b : bookmarkObjects) {
                        // The URI must be rebuilt exactly as local rows store it, since it is the
                        // value written into the row and link updates.
                        String uri = UrisModel1_2.getContentUri (mtgModel.getScheme (), "izi.travel", b.getMTGObjectUUID (),
                                b.getLanguage ()).toString ();
                        ContentValues cv = new ContentValues ();
                        cv.put ("uri", uri);
                        cv.put ("dirty", Boolean.FALSE);
                        cp.update (UrisModelBookmark.getBookmarkUri (), cv);

                        cv = new ContentValues ();
                        cv.put ("record_uri", uri);
                        cv.put ("remoteId", b.getRemoteID ());
                        cv.put ("version", b.getVersion ());
                        cp.update (UrisModelBookmark.getBookmarkRemoteUri (), cv);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps one local bookmark to the remote JSON shape. The content URI gives UUID and language,
     * the parent URI gives only the parent UUID, and the image URI is split into a
     * content-provider UUID and an image UUID. Missing parent, image or location leave those
     * fields null or unset. The millisecond time is formatted as a UTC date string.
     */
    private IDataRoot getRemoteBookmark (IBookmark localBookmark) {
        Uri uri = Uri.parse (localBookmark.getUri ());
        Pair<String, String> uriPair = UrisModel1_2.extractMtgObjectUuidAndContentLanguage (uri);
        String parentUri = localBookmark.getParentUri ();
        String parentUuid = null;
        if (parentUri != null)
            parentUuid = UrisModel1_2.extractMtgObjectUuidAndContentLanguage (Uri.parse (parentUri)).first;
        String imageUri = localBookmark.getImageUri ();
        String cpUuidAndImageUuid[] = null;
        if (imageUri != null)
            cpUuidAndImageUuid = UrisModel1_2.extractCpUuidAndImageUuid (Uri.parse (imageUri));
        long time = localBookmark.getTime ();
        String cpuuid = cpUuidAndImageUuid != null ? cpUuidAndImageUuid[0] : null;
        String imageUUID = cpUuidAndImageUuid != null ? cpUuidAndImageUuid[1] : null;
        ILocation location = localBookmark.getLocation ();
        JsonRemoteBookmark.Builder builder = new JsonRemoteBookmark.Builder (
                uriPair.first, uriPair.second, localBookmark.getTitle (), localBookmark.getType (),
                ValueFormat.dateToString (new Date (time), "UTC"));
        builder.setParentUUID (parentUuid).setContentProviderUUID (cpuuid).setImageUUID (imageUUID);
        if (location != null) {
            builder.setLocation (JsonGeoPoint.createGeoPoint (location.getLatitude (), location.getLongitude (), Models.mInstance
                    .getModel (ModelIziPrivate.class)));
        }
        return builder.build ();
    }

    /**
     * Sends (remoteId, version) pairs in one remove request. Any compact bookmarks in the response
     * are only logged as not removed, so an OK response returns true even when some removals
     * failed, and the caller then deletes every corresponding local row.
     */
    private boolean executeRemove (Context ctx, List<Pair<String, Integer>> removeList, String authToken)
            throws RemoteBookmarkRequestHelper.RemoteBookmarkException {
        Response r = RemoteBookmarkRequestHelper.removeRemoteBookmarks (ctx, removeList, authToken);
        if (r.isOk ()) {
            List<IRemoteCompactBookmark> bookmarkObjects = RemoteBookmarkRequestHelper.getCompactBookmarkObjects (r);
            for (IRemoteCompactBookmark b : bookmarkObjects) {
                Log.e (LOG_TAG, "bookmark has not been removed " + b.toString ());
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the dirty rows and sorts the valid ones into added and removed lists. Added rows are
     * pushed with executeSave; removed rows are deleted remotely and then locally. On an initial
     * sync both steps are skipped, so the rows stay dirty until the next pass that is not initial.
     */
    private void performSyncDirty (Context ctx, DownloadContentProviderClient cp, boolean initialSync, boolean force, String authToken)
            throws RemoteException, IOException, RemoteBookmarkRequestHelper.RemoteBookmarkException {
        IDataRoot dirtyBookmarks = cp.query (UrisModelBookmark.getBookmarkUri (), "dirty", null);
        List<IBookmark> bookmarksList = new LinkedList<IBookmark> ();
        List<IBookmark> removeDataList = new LinkedList<IBookmark> ();

        if (dirtyBookmarks != null && dirtyBookmarks.getListSize () > 0) {
            Iterator<JsonElement> iter = dirtyBookmarks.getIterator (JsonElement.class);
            while (iter.hasNext ()) {
                // Cancelling only stops collecting rows; rows already collected are still saved or
                // removed below.
                if (mCanceled.get ()) {
                    Log.d (LOG_TAG, "The task is canceled");
                    break;
                }
                IBookmark b = new JsonBookmark (iter.next ());

                String uri = b.getUri ();
                if (uri == null) {
                    Log.e (LOG_TAG, "Bookmark URI not extracted from the table row");
                    continue;
                }
                Pair<String, String> uriPair = UrisModel1_2.extractMtgObjectUuidAndContentLanguage (Uri.parse (uri));

                String uuid = uriPair.first;
                String lang = uriPair.second;
                String title = b.getTitle ();
                long time = b.getTime ();
                // Rows without a parsable UUID or language, without a title, or with a time of 0
                // or less are skipped and remain dirty. A dirty row that is neither added nor
                // removed is also ignored.
                if (uuid == null || lang == null || title == null || time <= 0) {
                    Log.e (LOG_TAG, "One of the parameters incorrect uuid=%s language=%s title=%s time=%d", uuid, lang, title, time);
                    continue;
                }
                if (b.isAdded ())
                    bookmarksList.add (b);
                else if (b.isRemoved ())
                    removeDataList.add (b);
            }

            if (!bookmarksList.isEmpty () && !initialSync) {
                // The result is ignored; rows that failed to save are not marked clean and show up
                // again on the next pass.
                executeSave (ctx, cp, bookmarksList, authToken);
            }
            if (!removeDataList.isEmpty ()) {
                // result starts false on an initial sync, so removed rows are neither sent nor
                // deleted locally.
                boolean result = !initialSync;
                if (result) {
                    List<Pair<String, Integer>> removeList = new LinkedList<Pair<String, Integer>> ();
                    for (IBookmark b : removeDataList) {
                        List<IBookmark.IRemoteObject> remoteObjects = b.getRemoteObjects ();
                        if (remoteObjects != null && remoteObjects.size () > 0)
                            for (IBookmark.IRemoteObject ro : remoteObjects) {
                                // One pair is made per remote object. Removed rows with no remote
                                // objects add nothing. If no pair is made at all, result stays
                                // true and the rows are deleted locally without a request, for
                                // example two removed rows that were never uploaded.
                                removeList.add (new Pair<String, Integer> (ro.getRemoteID (), force ? Integer.MAX_VALUE : ro
                                        .getVersion ()));
                            }
                    }
                    if (!removeList.isEmpty ())
                        result = executeRemove (ctx, removeList, authToken);
                }
                if (result) {
                    for (IBookmark b : removeDataList) {
                        String uri = b.getUri ();
                        Log.d (LOG_TAG, "Bookmark removing success, uri=" + uri);
                        // Local deletion happens only after a successful request, or when there
                        // was nothing to send.
                        cp.delete (UrisModelBookmark.getBookmarkUri (), "uri = ? ",
                                new String[] { uri });
                    }
                }
            }
        }
        else {
            Log.d (LOG_TAG, "Bookmarks list is empty");
        }
    }

    /**
     * Runs the dirty pass first, with force off, so pending local changes reach the server before
     * the remote listing is compared. The timestamp is stored and observers are notified even if
     * the listing request is not OK.
     */
    private void performSyncAll (Context ctx, DownloadContentProviderClient cp, String authToken) throws IOException, RemoteException,
            RemoteBookmarkRequestHelper.RemoteBookmarkException {
        long lastTimestamp = PreferencesHelper.getInstance (ctx).getBookmarksSyncTimestamp ();
        performSyncDirty (ctx, cp, lastTimestamp <= 0, false, authToken);

        if (mCanceled.get ()) {
            Log.d (LOG_TAG, "The task is canceled");
            return;
        }
        Response r = RemoteBookmarkRequestHelper.listRemoteBookmarks (ctx, authToken);
        if (r.isOk ()) {
            // only the locally added records are compared with the remote ones
            String selectionArgs[] = new String[] { "added" };
            Map<String, IRemoteCompactBookmark> remoteList = RemoteBookmarkRequestHelper
                    .getCompactBookmarkObjectsMap (r);
            // localBookmarkList is keyed by local URI and localRemoteObjectList by remote id.
            // Entries are removed from both as they are resolved, so what remains at the end needs
            // uploading.
            Map<String, IBookmark> localBookmarkList = getLocalBookmarksMap (cp, "status = ?", selectionArgs);
            Map<String, IBookmark.IRemoteObject> localRemoteObjectList = getLocalRemoteObject (localBookmarkList.values ());
            // filter
            Iterator<IRemoteCompactBookmark> iterRemote = remoteList.values ().iterator ();
            while (iterRemote.hasNext ()) {
                IRemoteCompactBookmark remoteBookmark = iterRemote.next ();
                IBookmark.IRemoteObject roLocal = localRemoteObjectList.get (remoteBookmark.getRemoteID ());
                // A matched remote id is resolved on the local side. Equal versions also drop the
                // remote entry, so nothing is fetched. Different versions keep it for fetching:
                // local version 3 and remote version 4 means the bookmark is fetched again and
                // re-inserted.
                if (roLocal != null) {
                    localRemoteObjectList.remove (roLocal.getRemoteID ());
                    localBookmarkList.remove (roLocal.getUri ());
                    if (roLocal.getVersion () == remoteBookmark.getVersion ()) {
                        // remove remote bookmark from list if version the same
                        iterRemote.remove ();
                    }
                }
            }
            // Local remote objects left unmatched are treated as removed remotely. Their local
            // rows are deleted and they are dropped from the upload candidates.
            Iterator<IBookmark.IRemoteObject> iterList = localRemoteObjectList.values ().iterator ();
            while (iterList.hasNext ()) {
                IBookmark.IRemoteObject ro = iterList.next ();
                if (!remoteList.containsKey (ro.getRemoteID ())) {
                    cp.delete (UrisModelBookmark.getBookmarkUri (), "uri = ? ",
                            new String[] { ro.getUri () });
                    iterList.remove ();
                    localBookmarkList.remove (ro.getUri ());
                }
            }
            // fetch remaining
            Collection<IRemoteCompactBookmark> fetchList = remoteList.values ();
            if (!fetchList.isEmpty ()) {
                /*
                 * Get remote full objects
                 */
                r = RemoteBookmarkRequestHelper.fetchRemoteBookmarks (ctx, fetchList, authToken);
                if (r.isOk ()) {
                    Model1_2 model = Models.ensureModelDefault (Model1_2.class);
                    for (IRemoteBookmark remoteBookmark : RemoteBookmarkRequestHelper.getBookmarkObjects (r)) {
                        Uri uri = UrisModel1_2.getContentUri (model.getScheme (), "izi.travel", remoteBookmark
                                .getMTGObjectUUID (), remoteBookmark.getLanguage ());
                        insertRemoteBookmark (cp, remoteBookmark);
                        // Fetched bookmarks are taken out of the upload candidates so they are not
                        // sent back to the server.
                        localBookmarkList.remove (uri.toString ());
                    }
                }
            }

            // What remains are added rows with no matching remote object; these are uploaded.
            if (!localBookmarkList.isEmpty ()) {
                executeSave (ctx, cp, localBookmarkList.values (), authToken);
            }
        }
        // Once set, later dirty passes are no longer treated as initial.
        PreferencesHelper.getInstance (ctx).setBookmarksSyncTimestamp (System.currentTimeMillis ());
        notifySyncCompleted (ctx, true);
    }

    /**
     * Rebuilds the local row from a full remote bookmark. Content and parent URIs share the
     * bookmark's language, and the image URI uses fixed 480 by 360 JPEG parameters. The row is
     * stored with status "added" and dirty false. If no bookmarked-at string is present, the time
     * defaults to now. The remote-link row is written only when the insert returns a non-null
     * result. The remote id stored here comes from getUUID.
     */
    private boolean insertRemoteBookmark (DownloadContentProviderClient cp, IRemoteBookmark b) throws RemoteException {
        Model1_2 mtgModel = Models.ensureModelDefault (Model1_2.class);
        ModelBookmark bookmarksModel = Models.mInstance.getModel (ModelBookmark.class);
        Uri uri = UrisModel1_2.getContentUri (mtgModel.getScheme (), "izi.travel", b.getMTGObjectUUID (),
                b.getLanguage ());
        Uri parentUri = null;
        String parentUuid = b.getParentUUID ();
        if (parentUuid != null) {
            parentUri = UrisModel1_2.getContentUri (mtgModel.getScheme (), "izi.travel", parentUuid, b.getLanguage ());
        }
        Uri imageUri = null;
        String imageUuid = b.getImageUUID ();
        if (imageUuid != null) {
            imageUri = UrisModel1_2.getImageUri (mtgModel.getScheme (), "izi.travel", b.getContentProviderUUID (),
                    imageUuid, 480, 360, 0, ".jpg", false);
        }
        String type = b.getType ();
        ILocation loc = null;
        IGeoPoint location = b.getLocation ();
        if (location != null) {
            loc = convertGeoPointToLocation (mtgModel, location);
        }
        String created = b.getBookmarkedAt ();
        long timestamp = 0;
        if (created != null) {
            timestamp = ValueFormat.stringToDate (created).getTime ();
        }
        else {
            timestamp = System.currentTimeMillis ();
        }

        JsonObject root = bookmarksModel.createJsonRoot (uri.toString (), parentUri != null ? parentUri.toString () : null, b.getTitle (),
                type, loc, imageUri != null ? imageUri.toString () : null, "added", timestamp,
                Boolean.FALSE, null);
        JsonRoot data = new JsonRoot (root, bookmarksModel);
        if (cp.insert (UrisModelBookmark.getBookmarkUri (), data) != null) {
            ContentValues cv = new ContentValues ();
            cv.put ("record_uri", uri.toString ());
            cv.put ("remoteId", b.getUUID ());
            cv.put ("version", b.getVersion ());
            cp.update (UrisModelBookmark.getBookmarkRemoteUri (), cv);
            return true;
        }
        return false;
    }

    /**
     * Builds a map from each row's URI to the row for the given selection. If two rows share a
     * URI, the later one wins.
     */
    private Map<String, IBookmark> getLocalBookmarksMap (DownloadContentProviderClient cp, String selection, String[] selectionArgs)
            throws RemoteException, IOException {
        IDataRoot data = cp.query (UrisModelBookmark.getBookmarkUri (), selection, selectionArgs);
        Map<String, IBookmark> map = new HashMap<String, IBookmark> ();
        Iterator<JsonElement> iter = data.getIterator (JsonElement.class);
        while (iter.hasNext ()) {
            JsonBookmark bookmark = new JsonBookmark (iter.next ());
            map.put (bookmark.getUri (), bookmark);
        }
        return map;
    }

    /**
     * Flattens the remote objects of all given bookmarks into one map keyed by remote id. A
     * repeated remote id keeps the last one seen.
     */
    private HashMap<String, IBookmark.IRemoteObject> getLocalRemoteObject (Collection<IBookmark> locals) {
        HashMap<String, IBookmark.IRemoteObject> result = new HashMap<String, IBookmark.IRemoteObject> ();
        Iterator<IBookmark> i = locals.iterator ();
        while (i.hasNext ()) {
            IBookmark b = i.next ();
            Iterator<IBookmark.IRemoteObject> remoteObjects = b.getRemoteObjects ().iterator ();
            while (remoteObjects.hasNext ()) {
                IBookmark.IRemoteObject ro = remoteObjects.next ();
                result.put (ro.getRemoteID (), ro);
            }
        }
        return result;
    }

    /**
     * The order sets up the next login: the timestamp goes to 0 so the next dirty pass counts as
     * initial, every row is marked dirty, and all remote links are deleted. Local bookmarks
     * survive logout and are matched or uploaded again by the next full sync.
     */
    private void performLogout (Context ctx, DownloadContentProviderClient cp) throws RemoteException {
        PreferencesHelper.getInstance (ctx).setBookmarksSyncTimestamp (0);
        ContentValues cv = new ContentValues ();
        cv.put ("dirty", Boolean.TRUE);
        cp.update (UrisModelBookmark.getBookmarkUri (), cv);
        cp.delete (UrisModelBookmark.getBookmarkRemoteUri (), null, null);
    }

    private boolean isSyncAllowed (Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo ();
        // The network must be connected or connecting and its type must be Wi-Fi, so an active
        // mobile-data connection returns false.
        boolean isConnected = active != null && active.isConnectedOrConnecting ();
        boolean isWiFi = active != null && active.getType () == ConnectivityManager.TYPE_WIFI;
        return isConnected && isWiFi;
    }

    private String ensureUser (Context ctx, Account acc) {
        // Blocks until the provider answers. Null means no token could be obtained, and callers
        // treat that as not authenticated.
        return AuthTokenProvider.blockingGetAuthTokenForAccount (ctx, acc, 1, false);
    }

    private String ensureUser (Context ctx, Account acc, String invalidToken) {
        // Invalidates the given token before asking for a new one with the same arguments as the
        // plain ensureUser.
        AuthTokenProvider.invalidateAuthToken (ctx, invalidToken);
        return AuthTokenProvider.blockingGetAuthTokenForAccount (ctx, acc, 1, false);
    }

    private void notifySyncCompleted (Context ctx, boolean success) {
        // Only a content change on the bookmark URI is sent, with no observer excluded.
        ctx.getContentResolver ().notifyChange (UrisModelBookmark.getBookmarkUri (), null);
    }

    /**
     * Wraps the geo point's coordinates in a JSON object with longitude and latitude properties,
     * read through the given model.
     */
    private static ILocation convertGeoPointToLocation (IModel mtgModel, IGeoPoint geo) {
        JsonObject loc = new JsonObject ();
        loc.addProperty ("longitude", geo.getLongitude ());
        loc.addProperty ("latitude", geo.getLatitude ());
        return new JsonLocation (loc, mtgModel);
    }

}
