/*
 * Serves stored downloads of the 1.2 model through a content-provider-style interface: each URI is
 * matched against Model1_2.sUriMatcher and routed to a reader, writer, deleter or file lookup.
 * Database work follows one pattern: a ContentProviderContext is built over the shared
 * DbHelperModel1_2, a reader or visitor is passed to the "mtgobject" node's visit, and any
 * operations it queued are then drained and committed or rolled back. Query results are JSON
 * documents wrapped in JsonRoot and returned as a cursor with scheme and json columns. Media and
 * map files live under a per-scheme downloads directory, and reads search removable, internal and
 * private storage in turn. init must run first, because it sets the context, model, schemes and
 * helper that the reading, writing and file methods use, and it also migrates a legacy "opas.db"
 * database.
 */
package travel.opas.client.model.v1_2.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonContent;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.FileUtils;
import org.tellevik.framework.utils.JsonUtils;
import org.tellevik.framework.utils.UriUtils;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.cp.operations.file.MoveFileOperation;
import travel.opas.client.download.cp.operations.insert.RowUpdateOperation;
import travel.opas.client.download.cp.operations.select.RowSelectOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.model.v1_2.download.db.AModelReader1_2;
import travel.opas.client.model.v1_2.download.db.ModelDeleter1_2;
import travel.opas.client.model.v1_2.download.db.ModelLegacyWriter1_2;
import travel.opas.client.model.v1_2.download.db.ModelWriter1_2;
import travel.opas.client.model.v1_2.download.db.MtgObjectReader1_2;
import travel.opas.client.model.v1_2.download.db.MtgObjectUpdateChecker1_2;
import travel.opas.client.model.v1_2.download.db.PrimitiveModelReader;
import travel.opas.client.model.v1_2.download.deprecated.db.DbAdapter;
import travel.opas.client.model.v1_2.download.deprecated.db.MtgDatabase;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Content;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.MTGObject;
import travel.opas.client.model.v1_2.download.service.ops.EstimateMediaOperation;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Download provider for the model 1.2
 */
public class ModelDownloadProvider1_2 implements IModelDownloadContentProvider {
    static private final String LOG_TAG = ModelDownloadProvider1_2.class.getSimpleName();
    /**
     * Local broadcast action sent once per legacy content item during migration of the old
     * database. The two extras carry the zero-based index of the item about to be converted and
     * the total item count.
     */
    public static final String ACTION_DATABASE_MIGRATION = ModelDownloadProvider1_2.class.getName() + ".ACTION_DATABASE_MIGRATION";
    public static final String EXTRA_DATABASE_MIGRATION_TOTAL = ModelDownloadProvider1_2.class.getSimpleName() + ".EXTRA_DATABASE_MIGRATION_TOTAL";
    public static final String EXTRA_DATABASE_MIGRATION_CURRENT = ModelDownloadProvider1_2.class.getSimpleName() + ".EXTRA_DATABASE_MIGRATION_CURRENT";

    private Context mContext;
    private Model1_2 mModel;
    /**
     * Holds the model's own scheme followed by "mtg". It is filled in init and returned as the
     * supported schemes.
     */
    private String mSchemes[];
    /**
     * Shared by every ContentProviderContext this class creates, so all reads and writes go to the
     * one model database.
     */
    private DbHelperModel1_2 mDbHelper;
    final String mAuthority;

    /**
     * Stores only the authority. No model or database work happens until init.
     */
    public ModelDownloadProvider1_2(String authority) {
        mAuthority = authority;
    }

    /**
     * Also used as the value of the scheme column in every JSON cursor built here.
     */
    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    /**
     * Returns the array built in init, or null if init has not run.
     */
    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    // Lifecycle methods
    @Override
    public void init(Context context) {
        // ensureInitialized must come before getModel so the registry can hand out Model1_2. Every
        // later method depends on mModel being set here.
        mContext = context;
        Models instance = Models.mInstance;
        instance.ensureInitialized();
        mModel = instance.getModel(Model1_2.class);
        mSchemes = new String[]{mModel.getScheme(), "mtg"};

        // The helper is created and its writable database opened before the migration below,
        // because convertOldDataBase writes through mDbHelper.
        mDbHelper = new DbHelperModel1_2(context, mModel);
        mDbHelper.getWritableDatabase();

        // Check if old database exists and convert its content
        File oldDatabase = context.getDatabasePath("opas.db");
        // Migration is attempted only when the legacy file can be both read and written. The file
        // is deleted afterwards even if some items failed, since per-item failures inside
        // convertOldDataBase are logged and rolled back rather than thrown.
        if (oldDatabase.exists() && oldDatabase.canWrite() && oldDatabase.canRead()) {
            Log.d(LOG_TAG, "Convert old database");
            convertOldDataBase(context, oldDatabase);
            if (!context.deleteDatabase("opas.db")) {
                Log.w(LOG_TAG, "Old database not deleted");
            }
        }
    }

    /**
     * Old database should exists to use this method
     * 
     * @param context
     * @param oldDatabase
     */
    private void convertOldDataBase(Context context, File oldDatabase) {
        // The legacy database is opened through MtgDatabase and read via DbAdapter. The same
        // adapter is also handed to each ModelLegacyWriter1_2.
        MtgDatabase mtgDatabase = new MtgDatabase(context);
        SQLiteDatabase db = mtgDatabase.getReadableDatabase();
        DbAdapter adapter = new DbAdapter(db);

        List<MTGObject> downloads = adapter.fetchDownloads();
        if (downloads != null && !downloads.isEmpty()) {
            // Content URIs for migrated rows use the authority currently configured for requests,
            // not mAuthority.
            String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();

            // The total is counted up front so progress broadcasts can report it; objects with a
            // null content list add zero. For example, two objects with 2 and 3 contents give a
            // total of 5 and broadcasts with current values 0 through 4.
            int totalContents = 0;
            for (MTGObject download : downloads) {
                totalContents += (download.getContents() != null ? download.getContents().size() : 0);
            }
            int currentContent = 0;
            for (MTGObject download : downloads) {
                if (download.getContents() == null)
                    continue;

                for (Content content : download.getContents()) {
                    // Progress is broadcast before the item is converted, so current is the
                    // zero-based index of the item now being processed.
                    sendDatabaseMigrationBroadCast(context, currentContent, totalContents);
                    // Each content item gets its own context and transaction. A failure therefore
                    // rolls back only that item, and the loop continues with the next one.
                    CancellationSignal cancellationSignal = new CancellationSignal();
                    ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
                    try {
                        cpContext.beginTransaction();
                        String mtgUuid = download.getUuid();
                        String language = content.getLanguage();
                        Uri uri = UrisModel1_2.getContentUri(mModel.getScheme(), authority, mtgUuid, language);
                        // Migrated media use a fixed internal-then-removable priority with
                        // external storage allowed, rather than the stored preference that
                        // insertMtgObject reads.
                        File baseDir = getDownloadsDir(false, FileUtils.ExternalStoragePriorities.INTERNAL_THEN_REMOVABLE);
                        ModelLegacyWriter1_2 legacyWriter = new ModelLegacyWriter1_2(context, cpContext, baseDir, mModel, authority, adapter, download, uri.toString(), language);
                        // Visiting the model tree from the "mtgobject" node lets the legacy writer
                        // queue operations for this object and language in cpContext. The loop
                        // below then drains and executes them.
                        mModel.findNodeByPath("mtgobject").visit(legacyWriter);

                        // Operations run one at a time until the queue is empty or the context
                        // reports cancellation. The signal here is created locally and is not
                        // cancelled in this method.
                        while (!cpContext.isCanceled()) {
                            IContentProviderOperation op = cpContext.dequeue();
                            if (op == null) {
                                break;
                            }
                            cpContext.execute(op, true);
                        }

                        // All tasks finished successfully
                        cpContext.finishAllOperations();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e);
                        // A rollback failure is logged on its own, so migration still moves on to
                        // the next item.
                        try {
                            cpContext.rollbackAllOperations();
                        } catch (Exception e1) {
                            Log.e(LOG_TAG, e1);
                        }
                    }

                    // Advanced for failed items too, so the next broadcast's index stays in step
                    // with the total.
                    currentContent++;
                }
            }

            // Delete all old media files
            File oldMediaDir = ModelLegacyWriter1_2.getOldMediaDir(context);
            // Legacy media are deleted once, after all items, whether or not each item migrated.
            FileUtils.deleteDir(oldMediaDir);
        }

        // Reached also when there were no downloads, so the legacy helper is closed before init
        // deletes the file.
        mtgDatabase.close();
    }

    /**
     * The intent goes through LocalBroadcastManager, so only receivers registered within this
     * app's process see it.
     */
    public void sendDatabaseMigrationBroadCast(Context context, int current, int total) {
        Log.d(LOG_TAG, "Send database migration intent current=%d, total=%d", current, total);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(ACTION_DATABASE_MIGRATION);
        intent.putExtra(EXTRA_DATABASE_MIGRATION_CURRENT, current);
        intent.putExtra(EXTRA_DATABASE_MIGRATION_TOTAL, total);
        lbm.sendBroadcast(intent);
    }

    /**
     * Lists stored root objects as URIs, reading only the uuid and content-language paths needed
     * to build them. All three type groups are switched on, as in searchMtgObjects without a type
     * filter. The caller's selection and arguments go to the reader, and any failure is logged and
     * rethrown as IllegalArgumentException.
     */
    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        ContentProviderContext cpContext = new ContentProviderContext(new CancellationSignal(), mDbHelper);

        Set<String> paths = new HashSet<>(4);
        paths.add("mtgobject");
        paths.add("mtgobject.uuid");
        paths.add("mtgobject.content");
        paths.add("mtgobject.content.language");

        AModelReader1_2 rootItemsReader;
        try {
            rootItemsReader = MtgObjectReader1_2.createRootOkItemsReader(cpContext, mModel, true, true, true, paths, null, selection, selectionArgs);
            mModel.findNodeByPath("mtgobject").visit(rootItemsReader);
            return rootItemsReader.getResultAsUriList();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Got exception while reading root items exception %s", e.getMessage());
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Performs the same read as getRootOkUris, but with no selection and the predefined
     * uuid/content-language path set, and returns the JSON array. deleteAll relies on it to find
     * every stored object and language.
     */
    public JsonArray getRootOkObjects() {
        ContentProviderContext cpContext = new ContentProviderContext(new CancellationSignal(), mDbHelper);
        AModelReader1_2 rootItemsReader;
        try {
            rootItemsReader = MtgObjectReader1_2.createRootOkItemsReader(cpContext, mModel, true, true, true, PredefinedPaths1_2.SET_MTGOBJECT_UUID_CONTENT_LANGUAGE, null, null, null);
            mModel.findNodeByPath("mtgobject").visit(rootItemsReader);
            return rootItemsReader.getResultAsJsonArray();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Got exception while reading root items exception %s", e.getMessage());
            throw new IllegalArgumentException(e);
        }
    }

    // Reading methods
    @Override
    public Cursor query(Uri uri, Uri authorityUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // The match code selects the handler. Projection, selection, selection arguments and sort
        // order are not used by any branch. An unmatched URI yields null rather than an exception.
        int uriId = Model1_2.sUriMatcher.match(uri);
        Cursor result;
        switch (uriId) {
            case 0:
                result = searchMtgObjects(uri, cancellationSignal);
                break;
            case 10:
            case 11:
            case 13:
                result = getMtgObjects(uri, authorityUri, cancellationSignal);
                break;
            case 16:
                result = getMtgObjectChildren(uri, authorityUri, cancellationSignal);
                break;
            case 21:
                result = getMtgObjectParents(uri, cancellationSignal);
                break;
            case 3:
                result = getImage(uri, cancellationSignal);
                break;
            case 4:
                result = getAudio(uri, cancellationSignal);
                break;
            case 5:
                result = getVideo(uri, cancellationSignal);
                break;
            case 14:
                result = getEmptyVideoMedia(uri, cancellationSignal);
                break;
            case 6:
                result = getMap(uri, cancellationSignal);
                break;
            case 7:
                result = getMapTile(uri);
                break;
            case 8:
                result = getMapMetadata(uri);
                break;
            case 9:
                result = getMapMetadataZoomLevel(uri);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Reads objects for dispatch codes 10, 11 and 13. Codes 11 and 13 address one object and add a
     * has-children flag to it. The remaining case reads a list filtered by uuid query values and
     * adds paging metadata. If nothing matches the requested languages and the list holds "any",
     * the read is repeated once without a language filter; otherwise null is returned.
     */
    private Cursor getMtgObjects(Uri uri, Uri authorityUri, CancellationSignal cancellationSignal) {
        UriMatcher uriMatcher = Model1_2.sUriMatcher;
        String[] mtgUuids;
        String[] languages;
        boolean recursive;
        // Code 11 takes the uuid from the URI and the languages from a comma-separated query
        // value. For example, "en,de" gives two languages, while a missing parameter leads to the
        // exception below.
        if (uriMatcher.match(uri) == 11) {
            mtgUuids = new String[]{UrisModel1_2.extractMtgObjectUuid(uri)};
            String allowedLanguagesString = uri.getQueryParameter("mtgobject.content.language");
            if (allowedLanguagesString != null) {
                languages = allowedLanguagesString.split(",");
            } else {
                languages = null;
            }
            recursive = false;
        } else if (uriMatcher.match(uri) == 13) {
            Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
            mtgUuids = new String[]{uuidAndLanguage.first};
            languages = new String[]{uuidAndLanguage.second};
            recursive = false;
        } else {
            // The uuid filter comes from the first query parameter met whose model node is named
            // "uuid", with its value split on commas. Languages here come from every value of the
            // repeated language parameter.
            Set<String> names = uri.getQueryParameterNames();
            // Get uuids field
            mtgUuids = null;
            for (String name : names) {
                IModel.IModelNode node = mModel.findNodeByPath(name);
                if (node != null && node.getName().equals("uuid")) {
                    String objects = uri.getQueryParameter(name);
                    mtgUuids = StringUtils.split(objects, ',');
                    break;
                }
            }
            List<String> langs = uri.getQueryParameters("mtgobject.content.language");
            languages = langs.toArray(new String[langs.size()]);
            recursive = true;
        }

        // Every route must supply at least one language, and an empty list is treated like none.
        if (languages == null || languages.length == 0) {
            throw new IllegalArgumentException(String.format("Can't find languages in the uri %s", uri));
        }

        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        // Include paths default to the model's full path set when absent, even if exclude paths
        // were given. The children and search reads apply this default only when both are absent.
        Set<String> includePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_include"), true);
        Set<String> excludePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_exclude"), false);
        if (includePaths == null) {
            includePaths = mModel.getAllPaths(true);
        }

        boolean useAnyLanguage = false;
        // Runs at most twice: first with the requested languages, then, if that finds nothing and
        // "any" was requested, with no language filter.
        while (true) {
            AModelReader1_2 mtgReader = MtgObjectReader1_2.createMtgObjectsReader(cpContext, mModel, includePaths, excludePaths, mtgUuids, useAnyLanguage ? null : languages);
            mModel.findNodeByPath("mtgobject").visit(mtgReader);
            JsonArray mtgObjectsArray = mtgReader.getResultAsJsonArray();
            if (mtgObjectsArray.size() > 0) {
                JsonRoot rootObject;
                // A single-object read keeps only the first element. The has-children flag is
                // computed for its first content entry, in that entry's language, using a fresh
                // context, and is written into that entry.
                if (!recursive) {
                    JsonObject singleMtgObject = mtgObjectsArray.get(0).getAsJsonObject();
                    rootObject = new JsonRoot(singleMtgObject, mModel);
                    // Add hasChildren quiz for the single MTG object requests
                    JsonElement mtgContent = mModel.getMTGObjectContentArray(singleMtgObject);
                    if (mtgContent != null && mtgContent != JsonNull.INSTANCE) {
                        String language = mModel.getContentLanguage(mtgContent.getAsJsonArray().get(0));

                        MtgObjectReader1_2 hasChildrenQuizReader = MtgObjectReader1_2.createHasChildrenQuizReader(new ContentProviderContext(cancellationSignal, mDbHelper),
                                mModel,
                                mtgUuids[0],
                                language);
                        mModel.findNodeByPath("mtgobject").visit(hasChildrenQuizReader);
                        boolean hasChildren = hasChildrenQuizReader.getResultAsBoolean();
                        JsonObject contentJson = mtgContent.getAsJsonArray().get(0).getAsJsonObject();

                        JsonContent.addHasChildrenQuiz(contentJson, hasChildren);
                    }
                } else {
                    // With offset and limit both 0, the paging metadata records offset "0" and the
                    // list size but no previous or next page URL.
                    rootObject = new JsonRoot(mtgObjectsArray, mModel);
                    addPagingMetadata(uri, rootObject, 0, 0, "offset");
                }
                return putIntoCursor(rootObject);
            } else {
                // An empty result on the unfiltered retry ends the search.
                if (useAnyLanguage) {
                    return null;
                }
                // mtg objects does not exists in selected language..
                boolean anyAlreadySelected = false;
                for (String language : languages) {
                    if (language.equals("any")) {
                        anyAlreadySelected = true;
                        break;
                    }
                }
                // Without "any" among the languages, an empty result is final and the method falls
                // through to return null.
                if (!anyAlreadySelected) {
                    break;
                }
                Log.d(LOG_TAG, "Try to read MTG object with the the 'any' language value on");
                useAnyLanguage = true;
            }
        }

        return null;
    }

    /**
     * Returns children of a parent object. This is either a paged list filtered by type or, when
     * the URI lists child uuids, exactly those children in the listed order. The parent's language
     * comes from the URI path or else from the first value of the language query parameter, and
     * all children are read in that one language.
     */
    private Cursor getMtgObjectChildren(Uri uri, Uri authorityUri, CancellationSignal cancellationSignal) {
        Pair<String, String> parentUuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
        if (parentUuidAndLanguage.second == null) {
            List<String> languages = uri.getQueryParameters("mtgobject.content.language");
            if (languages == null || languages.size() == 0) {
                throw new IllegalArgumentException(String.format("Can't find languages in the uri %s", uri));
            }
            parentUuidAndLanguage = new Pair<>(parentUuidAndLanguage.first, languages.get(0));
        }

        // A null list means a plain children request, while a non-null list switches to the
        // listed-children branch.
        String[] childUuids = UrisModel1_2.extractUuidsList(uri);
        // Type filter
        String[] types = null;
        // Type filter values come from a query parameter whose model node is named "type". Because
        // the loop does not break, a later matching parameter replaces an earlier one.
        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            IModel.IModelNode node = mModel.findNodeByPath(name);
            if (node != null && node.getName().equals("type")) {
                String objects = uri.getQueryParameter(name);
                types = StringUtils.split(objects, ',');
            }
        }

        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        Set<String> includePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_include"), true);
        Set<String> excludePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_exclude"), false);
        if (includePaths == null && excludePaths == null) {
            includePaths = mModel.getAllPaths(true);
        }

        // When the URI has no limit and offset, zeros are passed both to the reader and to the
        // paging metadata, so no page URLs are produced.
        Pair<Integer, Integer> limitAndOffset = UrisModel1_2.extractLimitAndOffset(uri);
        JsonArray mtgObjectsArray;
        if (childUuids == null) {
            // Children are requested
            AModelReader1_2 mtgReader = MtgObjectReader1_2.createChildrenReader(cpContext,
                    mModel,
                    types,
                    parentUuidAndLanguage.first,
                    parentUuidAndLanguage.second,
                    includePaths,
                    excludePaths,
                    limitAndOffset != null ? limitAndOffset.first : 0,
                    limitAndOffset != null ? limitAndOffset.second : 0,
                    null);
            mModel.findNodeByPath("mtgobject").visit(mtgReader);
            mtgObjectsArray = mtgReader.getResultAsJsonArray();
        } else {
            // Child objects are requested
            AModelReader1_2 mtgReader = MtgObjectReader1_2.createMtgObjectsReader(cpContext,
                    mModel,
                    PredefinedPaths1_2.SET_MTGOBJECT_UUID_CONTENT_LANGUAGE,
                    null,
                    new String[]{parentUuidAndLanguage.first},
                    new String[]{parentUuidAndLanguage.second});
            mModel.findObject("mtgobject").visit(mtgReader);

            mtgObjectsArray = mtgReader.getResultAsJsonArray();
            // The listed children are read only when the parent is stored in the requested
            // language; otherwise the method returns null.
            if (mtgObjectsArray.size() > 0) {
                // The listed children are read with the parent's language as the only language,
                // using the caller's include and exclude paths.
                mtgReader = MtgObjectReader1_2.createMtgObjectsReader(cpContext, mModel, includePaths, excludePaths, childUuids, new String[]{parentUuidAndLanguage.second});
                mModel.findNodeByPath("mtgobject").visit(mtgReader);
                mtgObjectsArray = mtgReader.getResultAsJsonArray();
            } else {
                mtgObjectsArray = null;
            }
        }

        if (mtgObjectsArray != null) {
            if (childUuids != null) {
                // Required to return the objects in the correct order
                mtgObjectsArray = JsonUtils.sortByStringProperty(mtgObjectsArray, "uuid", childUuids);
            }
            JsonRoot rootObject = new JsonRoot(mtgObjectsArray, mModel);
            // The pair holds limit first and offset second, which is why the arguments are swapped
            // here. For limit 10 and offset 20 with 10 children returned, the previous page URL
            // uses offset 10 and the next uses offset 30.
            addPagingMetadata(uri, rootObject, limitAndOffset != null ? limitAndOffset.second : 0, limitAndOffset != null ? limitAndOffset.first : 0, "offset");
            return putIntoCursor(rootObject);
        } else {
            return null;
        }
    }

    /**
     * Reads the parents of one object as a paged list. Limit and offset are mandatory and go to
     * the reader, but the paging metadata is built with zeros and so carries no page URLs. Returns
     * null when nothing is found.
     */
    private Cursor getMtgObjectParents(Uri uri, CancellationSignal cancellationSignal) {
        Set<String> includePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_include"), true);
        Set<String> excludePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_exclude"), false);
        if (includePaths == null) {
            includePaths = mModel.getAllPaths(true);
        }
        Pair<String, String> mtgUuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
        // The language fallback works as in getMtgObjectChildren: the first language query value
        // is used when the URI path has none.
        if (mtgUuidAndLanguage.second == null) {
            List<String> languages = uri.getQueryParameters("mtgobject.content.language");
            if (languages == null || languages.size() == 0) {
                throw new IllegalArgumentException(String.format("Can't find languages in the uri %s", uri));
            }
            mtgUuidAndLanguage = new Pair<>(mtgUuidAndLanguage.first, languages.get(0));
        }
        Pair<Integer, Integer> limitAndOffset = UrisModel1_2.extractLimitAndOffset(uri);
        if (limitAndOffset == null) {
            throw new IllegalArgumentException("Limit and offset must be provided");
        }

        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        AModelReader1_2 mtgReader = MtgObjectReader1_2.createParentsReader(cpContext,
                mModel,
                mtgUuidAndLanguage.first,
                mtgUuidAndLanguage.second,
                includePaths,
                excludePaths,
                limitAndOffset.first,
                limitAndOffset.second);
        mModel.findNodeByPath("mtgobject").visit(mtgReader);

        JsonArray mtgObjectsArray = mtgReader.getResultAsJsonArray();
        if (mtgObjectsArray != null && mtgObjectsArray.size() > 0) {
            JsonRoot rootObject = new JsonRoot(mtgObjectsArray, mModel);
            addPagingMetadata(uri, rootObject, 0, 0, "offset");
            return putIntoCursor(rootObject);
        } else {
            return null;
        }
    }

    /**
     * Builds the result from the reader's empty-video media array for one object and language. A
     * null array is logged and returned as null.
     */
    private Cursor getEmptyVideoMedia(Uri uri, CancellationSignal cancellationSignal) {
        Pair<String, String> parentUuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
        MtgObjectReader1_2 emptyVideoReader = MtgObjectReader1_2.createEmptyVideoReader(new ContentProviderContext(cancellationSignal, mDbHelper),
                mModel,
                parentUuidAndLanguage.first,
                parentUuidAndLanguage.second);
        mModel.findNodeByPath("mtgobject").visit(emptyVideoReader);

        JsonArray array = emptyVideoReader.getResultEmptyVideoMedia();
        if (array != null) {
            JsonRoot rootObject = new JsonRoot(array, mModel);
            return putIntoCursor(rootObject);
        } else {
            Log.w(LOG_TAG, "MTG object with empty video not found, uuid=%s language=%s", parentUuidAndLanguage.first, parentUuidAndLanguage.second);
            return null;
        }
    }

    /**
     * Packs the JSON document into a cursor with scheme and json columns. The first row holds the
     * data and an optional second row the metadata, both tagged with the model scheme. json is
     * assigned only after both serialising calls succeed, so any failure is logged and yields an
     * empty cursor, not null.
     */
    private Cursor putIntoCursor(JsonRoot rootObject) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"scheme", "json"}, 1);
        String json = null;
        String metadataJson = null;
        try {
            String data = rootObject.getData(String.class);
            metadataJson = rootObject.getMetadataAsString();
            json = data;
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
        }

        if (json != null) {
            cursor.newRow().add(getModelScheme()).add(json);
            if (metadataJson != null) {
                cursor.newRow().add(getModelScheme()).add(metadataJson);
            }
        }

        return cursor;
    }

    /**
     * Fetches one tile image from the object's map file. The tileX, tileY and tileZ query values
     * bind to tile_column, tile_row and zoom_level, and the map table is joined with images on
     * tile_id to reach tile_data. The file is opened read-only per call and closed in finally.
     * Returns null when no readable file is found or no row matches.
     */
    private Cursor getMapTile(Uri uri) {
        String mtgObjectUuid = UrisModel1_2.extractMapUuid(uri);
        String tile_column = uri.getQueryParameter("tileX");
        String tile_row = uri.getQueryParameter("tileY");
        String zoom_level = uri.getQueryParameter("tileZ");
        String[] selectionArgs = {tile_column, tile_row, zoom_level};

        File mapDb = getReadableFile("map", mtgObjectUuid + getMediaFileExtension("mtgobject.map"));
        Cursor tilesCursor = null;
        MatrixCursor result = null;
        SQLiteDatabase database = null;

        if (mapDb != null) {
            try {
                // open db
                int flags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                database = SQLiteDatabase.openDatabase(mapDb.getAbsolutePath(), null, flags);
                // get tile
                tilesCursor = database.query("map LEFT OUTER JOIN images ON map.tile_id=images.tile_id", new String[]{"tile_data"},
                        "tile_column = ? AND tile_row = ? AND zoom_level = ?", selectionArgs, null, null, null);
                // Only the first matching row is used. A map row without an images row yields a
                // null blob through the outer join.
                if (tilesCursor != null && tilesCursor.moveToFirst()) {
                    byte[] data = tilesCursor.getBlob(0);
                    result = new MatrixCursor(new String[]{"blob"}, 1);
                    result.newRow().add(data);
                }
            } finally {
                if (tilesCursor != null) {
                    tilesCursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
        } else {
            Log.e(LOG_TAG, "The map tiles file doesn't exist or readable");
        }
        return result;
    }

    /**
     * Copies every name/value row of the map file's metadata table into a new cursor. An empty
     * table gives null rather than an empty cursor.
     */
    private Cursor getMapMetadata(Uri uri) {
        String mtgObjectUuid = UrisModel1_2.extractMapUuid(uri);

        File mapDb = getReadableFile("map", mtgObjectUuid + getMediaFileExtension("mtgobject.map"));
        Cursor metadataCursor = null;
        MatrixCursor result = null;
        SQLiteDatabase database = null;

        if (mapDb != null) {
            try {
                // open db
                int flags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                database = SQLiteDatabase.openDatabase(mapDb.getAbsolutePath(), null, flags);
                // get metadata
                metadataCursor = database.query("metadata", new String[]{"name", "value"}, null, null, null, null, null);
                if (metadataCursor != null && metadataCursor.moveToFirst()) {
                    result = new MatrixCursor(new String[]{"name", "value"}, 1);
                    do {
                        String name = metadataCursor.getString(metadataCursor.getColumnIndex("name"));
                        String value = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                        result.newRow().add(name).add(value);
                    } while (metadataCursor.moveToNext());
                }
            } finally {
                if (metadataCursor != null) {
                    metadataCursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
        } else {
            Log.e(LOG_TAG, "The map metadata file doesn't exist or readable");
        }
        return result;
    }

    /**
     * Returns a single zoom_level row holding the highest zoom level in the map table, opening the
     * file read-only as the tile lookup does.
     */
    private Cursor getMapMetadataZoomLevel(Uri uri) {
        String mtgObjectUuid = UrisModel1_2.extractMapUuid(uri);

        File mapDb = getReadableFile("map", mtgObjectUuid + getMediaFileExtension("mtgobject.map"));
        Cursor cursor = null;
        MatrixCursor result = null;
        SQLiteDatabase database = null;

        if (mapDb != null) {
            try {
                // open db
                int flags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                database = SQLiteDatabase.openDatabase(mapDb.getAbsolutePath(), null, flags);
                String sql = "SELECT MAX( zoom_level) FROM map";
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    long zoomLevel = cursor.getLong(0);
                    result = new MatrixCursor(new String[]{"zoom_level"}, 1);
                    result.newRow().add(zoomLevel);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
        } else {
            Log.e(LOG_TAG, "The map metadata file doesn't exist or readable");
        }
        return result;
    }

    /**
     * Images are identified by the second extracted uuid, while audio and video use the first
     * element of their pair. All three read the media row the same way through getMedia.
     */
    private Cursor getImage(Uri uri, CancellationSignal cancellationSignal) {
        String[] uuids = UrisModel1_2.extractCpUuidAndImageUuid(uri);
        return getMedia(uuids[1]);
    }

    private Cursor getAudio(Uri uri, CancellationSignal cancellationSignal) {
        Pair<String, String> uuids = UrisModel1_2.extractAudioUuidAndCpUuid(uri);
        return getMedia(uuids.first);
    }

    private Cursor getVideo(Uri uri, CancellationSignal cancellationSignal) {
        Pair<String, String> uuids = UrisModel1_2.extractVideoUuidAndCpUuid(uri);
        return getMedia(uuids.first);
    }

    /**
     * Looks up the media row by its uuid column, in the table derived from the model's "media"
     * object. A found row with null json gives an empty cursor, while no row gives null. The
     * database cursor is closed on every path.
     */
    private Cursor getMedia(String uuid) {
        Cursor cursor = null;
        try {
            Model1_2 model = Models.mInstance.getModel(Model1_2.class);
            IModel.IModelObject node = model.findObject("media");
            String tableName = AModelDbHelper.getTableName(node);
            cursor = mDbHelper.getReadableDatabase().query(tableName,
                    null,
                    SqlHelper.format("%s=?", "uuid"),
                    new String[]{uuid},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                MatrixCursor result = new MatrixCursor(new String[]{"scheme", "json"}, 1);
                String json = cursor.getString(cursor.getColumnIndex("json"));
                if (json != null) {
                    result.newRow().add(getModelScheme()).add(json);
                }
                return result;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Media row not found
        return null;
    }

    /**
     * Reads only the uuid and map paths of one object, without a language filter, and returns the
     * map object alone. Returns null when the object or its map is missing.
     */
    private Cursor getMap(Uri uri, CancellationSignal cancellationSignal) {
        String uuid = UrisModel1_2.extractMapUuid(uri);
        Set<String> includes = new HashSet<>();
        includes.add("mtgobject");
        includes.add("mtgobject.uuid");
        includes.add("mtgobject.map");
        includes.add("mtgobject.map.bounds");
        includes.add("mtgobject.map.route");
        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        AModelReader1_2 mtgReader = MtgObjectReader1_2.createMtgObjectsReader(cpContext, mModel, includes, null, new String[]{uuid}, null);
        mModel.findNodeByPath("mtgobject").visit(mtgReader);
        JsonArray mtgObjectsArray = mtgReader.getResultAsJsonArray();

        if (mtgObjectsArray.size() > 0) {
            JsonObject mtgObject = mtgObjectsArray.get(0).getAsJsonObject();
            JsonObject map = mModel.getMap(mtgObject);
            if (map != null) {
                JsonRoot result = new JsonRoot(map, mModel);
                return putIntoCursor(result);
            }
        }
        return null;
    }

    /**
     * Lists stored root objects with a total count, narrowed by the optional type and
     * tours_categories query values. Without a type parameter all four groups are included. With
     * one, only the named groups are included and unknown names are ignored, so "type=museum,tour"
     * enables museums and tours only.
     */
    private Cursor searchMtgObjects(Uri uri, CancellationSignal cancellationSignal) {
        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        Set<String> includePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_include"), true);
        Set<String> excludePaths = UriUtils.getPathsFromString(uri.getQueryParameter("path_exclude"), false);
        if (includePaths == null && excludePaths == null) {
            includePaths = mModel.getAllPaths(true);
        }
        try {
            Set<String> typeNames = uri.getQueryParameterNames();
            boolean tours = true;
            boolean quests = true;
            boolean museums = true;
            boolean collections = true;
            if (typeNames.contains("type")) {
                tours = false;
                quests = false;
                museums = false;
                collections = false;
                String typesString = uri.getQueryParameter("type");
                String[] types = StringUtils.split(typesString, ',');
                for (String type : types) {
                    if (type.equals("museum")) {
                        museums = true;
                    } else if (type.equals("tour")) {
                        tours = true;
                    } else if (type.equals("collection")) {
                        collections = true;
                    } else if (type.equals("quest")) {
                        quests = true;
                    }
                }
            }

            // Tours and quests are read together under one flag, so the count and the list may
            // include the unrequested kind. That kind is removed below and the count is lowered to
            // match; for example, type=quest reads tours too and then drops them.
            PrimitiveModelReader itemsCountReader = PrimitiveModelReader.createRootOkItemsCountReader(cpContext, mModel, (tours || quests), museums, collections);
            mModel.findNodeByPath("mtgobject").visit(itemsCountReader);
            int totalCount = itemsCountReader.getResultAsInt();

            AModelReader1_2 rootItemsReader = MtgObjectReader1_2.createRootOkItemsReader(cpContext, mModel, (tours || quests), museums, collections, includePaths, null, null, null);
            mModel.findNodeByPath("mtgobject").visit(rootItemsReader);
            JsonArray mtgObjectsArray = rootItemsReader.getResultAsJsonArray();
            // A positive count with no array still produces an empty array, so the total can be
            // reported.
            if (mtgObjectsArray == null && totalCount > 0) {
                mtgObjectsArray = new JsonArray();
            }

            // Runs when either tours or quests is off. Each removed object also lowers totalCount
            // by one.
            if (mtgObjectsArray != null && !(tours & quests)) {
                // Remove the tours or quests which were not requested
                Iterator<JsonElement> iterator = mtgObjectsArray.iterator();
                while (iterator.hasNext()) {
                    JsonElement element = iterator.next();
                    JsonMTGObject mtgObject = new JsonMTGObject(element, mModel);
                    if ((!tours && mtgObject.isTour()) || (!quests && mtgObject.isQuest())) {
                        iterator.remove();
                        totalCount -= 1;
                        continue;
                    }
                }
            }

            // The category filter touches tours only, and other objects stay. A missing
            // tours_categories value splits to null and leaves the list unchanged. A tour whose
            // category is not listed is removed and uncounted.
            if (mtgObjectsArray != null && tours) {
                String categoriesString = uri.getQueryParameter("tours_categories");
                String[] explicitCategories = StringUtils.split(categoriesString, ',');
                if (explicitCategories != null) {
                    HashSet<String> explicitCategoriesSet = new HashSet<>(Arrays.asList(explicitCategories));
                    Iterator<JsonElement> iterator = mtgObjectsArray.iterator();
                    while (iterator.hasNext()) {
                        JsonElement element = iterator.next();
                        JsonMTGObject mtgObject = new JsonMTGObject(element, mModel);
                        if (!mtgObject.isTour()) {
                            continue;
                        }
                        String mtgObjectCategory = mtgObject.getCategory();
                        if (!explicitCategoriesSet.contains(mtgObjectCategory)) {
                            iterator.remove();
                            totalCount -= 1;
                        }
                    }
                }
            }

            // Nothing stored and nothing counted gives null, as for a single object, so the server answers.
            if (mtgObjectsArray != null && (mtgObjectsArray.size() > 0 || totalCount > 0)) {
                JsonRoot rootObject = new JsonRoot(mtgObjectsArray, mModel);
                addPagingMetadata(uri, rootObject, 0, 0, "offset");
                // The total reflects the filtering above rather than the stored count.
                rootObject.addTotalCountMetadata(totalCount);
                return putIntoCursor(rootObject);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Got exception while reading root items exception %s", e.getMessage());
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    // Write methods
    @Override
    public Uri insert(Uri uri, CancellationSignal cancellationSignal) {
        // Only code 13, a single object in one language, can be inserted, and other codes return
        // null. After onImport the downloader context must no longer report a new download, or the
        // method throws before anything is written.
        int uriId = Model1_2.sUriMatcher.match(uri);
        Uri result;
        switch (uriId) {
            case 13:
                ModelDownloaderContext1_2 downloadContext = new ModelDownloaderContext1_2(mContext, uri);
                downloadContext.onImport();
                // Download tasks must be finished by this time
                if (downloadContext.isNewDownload()) {
                    throw new RuntimeException("Download context reported it's new, uri=" + uri);
                }
                // First we have to check if full data or video only import required
                if (downloadContext.getData()) {
                    result = insertMtgObject(uri, downloadContext, cancellationSignal);
                } else {
                    result = insertMtgObjectVideoOnly(uri, downloadContext, cancellationSignal);
                }
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Inserting from an in-memory data root is not handled here and always returns null.
     */
    @Override
    public Uri insert(Uri uri, IDataRoot rootObject) {
        return null;
    }

    /**
     * Writes one object and language inside a transaction. ModelWriter1_2 queues operations while
     * visiting the model, and the loop executes them. Cancellation returns null after rollback. A
     * runtime exception is rolled back and rethrown, and success returns the input URI.
     */
    private Uri insertMtgObject(Uri uri, ModelDownloaderContext1_2 downloadContext, CancellationSignal cancellationSignal) {
        Pair<String, String> parts = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        try {
            cpContext.beginTransaction();
            // Storage follows the download context's external-off flag and the user's stored
            // storage priorities.
            File baseDir = getDownloadsDir(downloadContext.isExternalDirsOff(), PreferencesHelper.getInstance(mContext).getDownloadStoragePriotities());
            ModelWriter1_2 modelWriter = new ModelWriter1_2(cpContext, downloadContext, baseDir, uri.getAuthority(), mModel, parts.first, parts.second, UrisModel1_2.getContentUri(uri.getScheme(), uri.getAuthority(), parts.first, parts.second).toString());
            mModel.findNodeByPath("mtgobject").visit(modelWriter);

            while (!cpContext.isCanceled()) {
                IContentProviderOperation op = cpContext.dequeue();
                if (op == null) {
                    break;
                }
                cpContext.execute(op, true);
            }

            // Checked again after the loop, because the loop also exits on cancellation and leaves
            // queued operations unexecuted.
            if (cpContext.isCanceled()) {
                Log.w(LOG_TAG, "Insert mtg operation was cancelled for %s", uri);
                cpContext.rollbackAllOperations();
                return null;
            }
            // All tasks finished successfully
            cpContext.finishAllOperations();

            Log.d(LOG_TAG, "Insert mtg operation finished successfully for %s", uri);
            return uri;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Got exception while writing data for %s, exception %s", uri, e.getMessage());
            cpContext.rollbackAllOperations();
            throw e;
        }
    }

    /**
     * Handles a video-only import. Each downloaded video file is moved into the video folder, then
     * its media row's fileUri, etag and json are updated from the matching estimate file. Missing
     * estimate files, etags or json are logged and skipped, while a failed move, a missing row or
     * a failed update throws. The result is null on every path.
     */
    private Uri insertMtgObjectVideoOnly(Uri uri, ModelDownloaderContext1_2 downloadContext, CancellationSignal cancellationSignal) {
        ContentProviderContext cpContext = new ContentProviderContext(cancellationSignal, mDbHelper);
        // All video files in the download dir will be move to the download
        // folder as files
        // And database rows will be updated with the file uris and etags
        String[] downloadFiles = downloadContext.getFullDownloadDir().list();
        // Video files are recognised by a postfix built from the download timestamp, and the uuid
        // is the part of the name before it. A name made of a uuid followed by the postfix
        // therefore yields that uuid.
        String postfixVideo = ModelDownloaderContext.getDownloadVideoFilePostfix(downloadContext.getTimestamp());
        // The media object's primary key column is used to select and update the row by uuid.
        String primaryKeyMediaName = ((IModel.IModelObject) mModel.findNodeByPath("media")).getPrimaryKey().getName();
        for (String fileName : downloadFiles) {
            if (fileName.endsWith(postfixVideo)) {
                // First the video file has to be moved to the downloads folder
                String uuid = fileName.substring(0, fileName.indexOf(postfixVideo));
                File baseDir = getDownloadsDir(downloadContext.isExternalDirsOff(), PreferencesHelper.getInstance(downloadContext.getContext()).getDownloadStoragePriotities());
                // The file is renamed to its uuid plus ".mp4" in the video folder, the same name
                // openVideoFile looks for.
                MoveFileOperation moveFileOp = new MoveFileOperation(downloadContext.getFullDownloadDir(),
                        ModelDownloaderContext.getDownloadVideoFile(uuid, downloadContext.getTimestamp()),
                        new File(baseDir, "video"),
                        uuid + getMediaFileExtension("mtgobject.content.video"),
                        true,
                        false);
                if (!cpContext.execute(moveFileOp, true)) {
                    throw new RuntimeException("Move video file operation failed, video uuid=" + uuid);
                }

                // Next retrieve the etag from the estimation file as the video
                // file already moved
                File videoEstimateFile = new File(downloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateVideoFile(uuid, downloadContext.getTimestamp()));
                // The etag is read from the estimate file because the downloaded file has already
                // been moved. Read errors leave eTag null and are only logged.
                if (videoEstimateFile.exists()) {
                    String eTag = null;
                    try {
                        eTag = EstimateMediaOperation.readFile(videoEstimateFile).mEtag;
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, e);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, e);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e);
                    }

                    if (eTag != null) {
                        RowSelectOperation selectOp = new RowSelectOperation(cpContext.getReadableDatabase(),
                                mModel.findNodeByPath("media"),
                                primaryKeyMediaName + " = ?",
                                new String[]{uuid});
                        cpContext.execute(selectOp, false);
                        List<ContentValues> selectOpResult = selectOp.getResult();
                        if (!selectOpResult.isEmpty()) {
                            String json = selectOpResult.get(0).getAsString("json");
                            if (json != null) {
                                // Update row with the new values
                                String fileUri = Uri.fromFile(new File(moveFileOp.get())).toString();
                                JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
                                jsonObject.add("etag", new JsonPrimitive(eTag));
                                jsonObject.add("fileUri", new JsonPrimitive(fileUri));
                                JsonObject plainObject = JsonUtils.getPlainObject(jsonObject.getAsJsonObject(), mModel.findObject("media"));
                                json = plainObject.toString();

                                ContentValues contentValues = new ContentValues();
                                contentValues.put("fileUri", fileUri);
                                contentValues.put("etag", eTag);
                                contentValues.put("json", json);

                                RowUpdateOperation updateOp = new RowUpdateOperation(cpContext.getReadableDatabase(),
                                        mModel.findNodeByPath("media"),
                                        contentValues,
                                        primaryKeyMediaName + " = ?",
                                        new String[]{uuid});
                                if (!cpContext.execute(updateOp, true)) {
                                    throw new RuntimeException("Existing row cannot be deleted, video uuid=" + uuid);
                                }
                            } else {
                                Log.e(LOG_TAG, "JSON value not found in the %s", selectOpResult);
                            }
                        } else {
                            throw new RuntimeException("Cannot find the video row, video uuid=" + uuid);
                        }
                    } else {
                        Log.e(LOG_TAG, "Etag value not found in the estimation file %s", videoEstimateFile);
                    }
                } else {
                    Log.e(LOG_TAG, "Estimate file not found for the video %s", uuid);
                }

                // Cancellation is checked after each video. Returning here skips
                // finishAllOperations for the work already done.
                if (cpContext.isCanceled()) {
                    return null;
                }
            }
        }

        // All tasks finished successfully
        cpContext.finishAllOperations();

        // Return null in all cases
        return null;
    }

    /**
     * Code 10 deletes every stored object, and code 13 deletes a single object and language. Other
     * URIs are logged and count as zero.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriId = Model1_2.sUriMatcher.match(uri);
        int result;
        switch (uriId) {
            case 10:
                result = deleteAll(selection, selectionArgs);
                break;
            case 13:
                result = deleteOne(uri);
                break;
            default:
                Log.w(LOG_TAG, "Unexpected delete URI %s", uri.toString());
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Enumerates every stored root object and deletes each of its content languages through
     * deleteOne, using the current request authority, then drops all tables through the helper.
     * Objects without a uuid or contents without a language are logged and skipped. An exception
     * from deleteOne stops the loop before the tables are dropped.
     */
    private int deleteAll(String selection, String[] selectionArgs) {
        JsonArray rootOkObjects = getRootOkObjects();
        int totalCount = rootOkObjects.size();
        if (rootOkObjects.size() > 0) {
            String authority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();
            for (JsonElement rootOkElement : rootOkObjects) {
                String rootOkUuid = mModel.getMTGObjectUuid(rootOkElement);
                if (rootOkUuid != null) {
                    JsonArray contentArray = mModel.getMTGObjectContentArray(rootOkElement);
                    if (contentArray != null && contentArray.size() > 0) {
                        for (JsonElement content : contentArray) {
                            String language = mModel.getContentLanguage(content);
                            if (language != null) {
                                int count = deleteOne(UrisModel1_2.getContentUri(mModel.getScheme(), authority, rootOkUuid, language));
                                totalCount += count;
                            } else {
                                Log.e(LOG_TAG, "Delete failed since the content language not found in the JSON");
                            }
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Delete failed since object UUID not found in the JSON");
                }
            }
        }

        mDbHelper.dropAllTables();

        return totalCount;
    }

    /**
     * Deletes one object and language: ModelDeleter1_2 queues operations during a model visit, and
     * they are then executed. The context is built without a cancellation signal. Returns 1 when
     * the queue is drained and committed and 0 if the context reports cancellation. Any exception
     * is rolled back and wrapped in IllegalArgumentException.
     */
    private int deleteOne(Uri uri) {
        Pair<String, String> parts = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
        ContentProviderContext cpContext = new ContentProviderContext(null, mDbHelper);
        try {
            ModelDeleter1_2 modelDeleter = new ModelDeleter1_2(cpContext, mModel, parts.first, parts.second, null, false, UrisModel1_2.getContentUri(uri.getScheme(), uri.getAuthority(), parts.first, parts.second).toString());
            mModel.findNodeByPath("mtgobject").visit(modelDeleter);

            // TODO Consider to use update/bulk operations !
            while (!cpContext.isCanceled()) {
                IContentProviderOperation op = cpContext.dequeue();
                if (op == null) {
                    break;
                }
                cpContext.execute(op, true);
            }

            if (cpContext.isCanceled()) {
                Log.w(LOG_TAG, "Delete mtg operation was cancelled for %s", uri);
                cpContext.rollbackAllOperations();
                return 0;
            }
            // All tasks finished successfully
            cpContext.finishAllOperations();

            Log.v(LOG_TAG, "Delete mtg operation finished successfully for %s", uri);
            return 1;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Got exception while deleting root items exception %s", e.getMessage());
            cpContext.rollbackAllOperations();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only code 13 is handled, through updateMtgObject. Other URIs are logged and give 0.
     */
    @Override
    public int update(Uri uri, ContentValues values) {
        int result;
        switch (Model1_2.sUriMatcher.match(uri)) {
            case 13:
                result = updateMtgObject(uri, values);
                break;
            default:
                Log.w(LOG_TAG, "Unexpected update URI %s", uri.toString());
                result = 0;
                break;
        }

        return result;
    }

    /**
     * The selection-based update is not supported and always throws UnsupportedOperationException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires a "hash" value; without it nothing runs and 0 is returned.
     * MtgObjectUpdateChecker1_2 is given that hash while visiting the model, its queued operations
     * are executed and committed, and its boolean result becomes 1 or 0. Cancellation returns 0
     * after rollback, and failures are rolled back and rethrown as IllegalArgumentException.
     */
    public int updateMtgObject(Uri uri, ContentValues values) {
        Log.d(LOG_TAG, "Update uri=%s values=%s", uri, values);
        String currentHash = values.getAsString("hash");
        if (currentHash != null) {
            Pair<String, String> parts = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);

            ContentProviderContext cpContext = new ContentProviderContext(null, mDbHelper);
            try {
                MtgObjectUpdateChecker1_2 modelUpdateChecker = new MtgObjectUpdateChecker1_2(cpContext, mModel, parts.first, parts.second, currentHash);
                mModel.findNodeByPath("mtgobject").visit(modelUpdateChecker);

                // TODO Consider to use bulk delete operations !
                while (!cpContext.isCanceled()) {
                    IContentProviderOperation op = cpContext.dequeue();
                    if (op == null) {
                        break;
                    }
                    cpContext.execute(op, true);
                }

                if (cpContext.isCanceled()) {
                    Log.w(LOG_TAG, "Delete mtg operation was cancelled for %s", uri);
                    cpContext.rollbackAllOperations();
                    return 0;
                }
                cpContext.finishAllOperations();

                Log.v(LOG_TAG, "Delete mtg operation finished successfully for %s", uri);
                boolean result = modelUpdateChecker.getResult();
                return result ? 1 : 0;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Got exception while deleting root items exception %s", e.getMessage());
                cpContext.rollbackAllOperations();
                throw new IllegalArgumentException(e);
            }
        } else {
            Log.e(LOG_TAG, "Update values don't contain the current hash value, %s", values);
            return 0;
        }
    }

    // Other methods
    @Override
    public File openFile(Uri uri, String mode) {
        // Returns the stored file for image, audio or video URIs, codes 3, 4 and 5, and null for
        // any other code. The mode argument is not consulted.
        int uriId = Model1_2.sUriMatcher.match(uri);
        File result;
        switch (uriId) {
            case 3:
                result = openImageFile(uri);
                break;
            case 4:
                result = openAudioFile(uri);
                break;
            case 5:
                result = openVideoFile(uri);
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Looks for a content image as ".jpg" first and then a publisher image as ".png", both in the
     * images folder. A null image uuid gives null.
     */
    private File openImageFile(Uri uri) {
        String[] uuids = UrisModel1_2.extractCpUuidAndImageUuid(uri);
        String imageUuid = uuids[1]; // Content image
        if (imageUuid != null) {
            File file = getReadableFile("images", imageUuid + getMediaFileExtension("mtgobject.content.images"));
            if (file == null) {
                // Trying to find publisher image
                file = getReadableFile("images", imageUuid + getMediaFileExtension("publisher.images"));
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * Audio files are looked up as the uuid plus ".m4a" in the audio folder.
     */
    private File openAudioFile(Uri uri) {
        String audioUuid = UrisModel1_2.extractAudioUuidAndCpUuid(uri).first;
        if (audioUuid != null) {
            return getReadableFile("audio", audioUuid + getMediaFileExtension("mtgobject.content.audio"));
        } else {
            return null;
        }
    }

    /**
     * Video files are looked up as the uuid plus ".mp4" in the video folder.
     */
    private File openVideoFile(Uri uri) {
        String videoUuid = UrisModel1_2.extractVideoUuidAndCpUuid(uri).first;
        if (videoUuid != null) {
            return getReadableFile("video", videoUuid + getMediaFileExtension("mtgobject.content.video"));
        } else {
            return null;
        }
    }

    /**
     * Appends the model scheme to the base directory: a base directory D and scheme s give D/s.
     * The type folders such as images, audio, video and map sit under it.
     */
    private File getDownloadsDir(boolean externalDirOff, FileUtils.ExternalStoragePriorities priorities) {
        File baseDir = getBaseDir(externalDirOff, priorities);
        if (baseDir != null) {
            return new File(baseDir.getAbsolutePath() + File.separator + mModel.getScheme());
        } else {
            return null;
        }
    }

    // Others
    public static String getMediaFileExtension(String type) {
        // Maps a model link path to the file extension used on disk: content and
        // mtgobject_reference images get ".jpg", publisher and sponsor images ".png", audio
        // ".m4a", video ".mp4" and maps ".mbtiles". Any other path throws
        // IllegalArgumentException, so callers must pass one of these exact strings.
        String result;
        if ("mtgobject.content.images".equals(type) || "mtgobject_reference.content.images".equals(type)) {
            result = ".jpg";
        } else if ("publisher.images".equals(type)) {
            result = ".png";
        } else if ("sponsors.images".equals(type)) {
            result = ".png";
        } else if ("mtgobject.content.audio".equals(type)) {
            result = ".m4a";
        } else if ("mtgobject.content.video".equals(type)) {
            result = ".mp4";
        } else if ("mtgobject.map".equals(type)) {
            result = ".mbtiles";
        } else {
            throw new IllegalArgumentException(String.format("Cannot identify link type %s", type));
        }
        return result;
    }

    /**
     * Uses the Downloads folder of the external files area chosen by the given priorities, unless
     * external storage is switched off. When it is off, or the lookup returns null, the app's
     * private files directory is used.
     */
    private File getBaseDir(boolean externalDirOff, FileUtils.ExternalStoragePriorities priorities) {
        File baseDir = null;
        if (!externalDirOff) {
            baseDir = FileUtils.getExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, priorities);
        }
        if (baseDir == null) {
            baseDir = mContext.getFilesDir();
        }
        return baseDir;
    }

    /**
     * Adds the offset, the list size and previous and next page URLs to the root. URLs are built
     * only when offset is non-negative and limit is positive. Each is made by copying every query
     * parameter except the offset one and appending a new offset. A previous URL exists only when
     * offset is above 0, and for offset 5 with limit 10 its offset is clamped to 0.
     */
    private void addPagingMetadata(Uri input, JsonRoot rootObject, int offset, int limit, String offsetConst) {
        String previousPageUrl = null;
        String nextPageUrl = null;

        if (offset >= 0 && limit > 0) {
            // Compute next page
            // Compute previous page
            Set<String> queryParameterNames = input.getQueryParameterNames();
            List<String> filteredNames = new ArrayList<>(queryParameterNames.size());
            for (String name : queryParameterNames) {
                if (!name.equals(offsetConst))
                    filteredNames.add(name);
            }

            Uri.Builder prevBuilder = input.buildUpon().query("");
            for (String name : filteredNames) {
                String value = input.getQueryParameter(name);
                prevBuilder.appendQueryParameter(name, value);
            }

            if (offset > 0) {
                int previousOffset = offset - limit;
                previousOffset = previousOffset < 0 ? 0 : previousOffset;
                Uri uri = prevBuilder.appendQueryParameter(offsetConst, Integer.toString(previousOffset)).build();
                previousPageUrl = uri.toString();
            }

            // Now next uriString
            int count = rootObject.getListSize();
            // A next page is offered only when the list has more than one item and its size is a
            // multiple of limit. For example, 10 items with limit 10 and offset 20 give a next
            // offset of 30, while a shorter page gets no next URL.
            if (count > 1 && count % limit == 0) {
                Uri.Builder nextBuilder = input.buildUpon().query("");
                for (String name : filteredNames) {
                    String value = input.getQueryParameter(name);
                    nextBuilder.appendQueryParameter(name, value);
                }
                Uri uri = nextBuilder.appendQueryParameter(offsetConst, Integer.toString(offset + limit)).build();

                nextPageUrl = uri.toString();
            }
        }
        rootObject.addPagingMetadata(Integer.toString(offset), rootObject.getListSize(), previousPageUrl, nextPageUrl);
    }

    /**
     * Searches three locations in order and returns the first file that exists and is readable, or
     * null. Pass 0 uses removable external storage, pass 1 the external files area with internal
     * priority, and pass 2 the private files directory through the external-off flag. Each
     * location is the downloads directory plus the type folder.
     */
    private File getReadableFile(String type, String fileName) {
        for (int i = 0; i < 3; i++) {
            boolean internalOnly = i > 0;
            FileUtils.ExternalStoragePriorities priority = internalOnly ? FileUtils.ExternalStoragePriorities.INTERNAL_ONLY : FileUtils.ExternalStoragePriorities.REMOVABLE_ONLY;
            boolean isExternalDirOff = i == 2;
            File baseDir = getDownloadsDir(isExternalDirOff, priority);
            File typeDir = new File(baseDir + File.separator + type);
            File targetFile = new File(typeDir, fileName);
            boolean exists = targetFile.exists();
            boolean readable = targetFile.canRead();
            if (!exists || !readable) {
                Log.v(LOG_TAG, "The file %s does not exist or readable in %s storage, exists = %b, readable = %b", fileName, isExternalDirOff ? "internal" : "external", exists,
                        readable);
            } else {
                return targetFile;
            }
        }
        return null;
    }
}
