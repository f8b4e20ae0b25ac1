/*
 * Stores bookmarks for the bookmark model in a local SQLite database and serves them through the
 * model-download content provider interface. Each query, insert, update and delete branches on
 * ModelBookmark.sUriMatcher: match 3 works on the bookmark table and match 4 on the table of
 * remote objects linked to bookmarks. init must run first, because it loads the model, fills the
 * scheme list and opens the database helper, and every other method reads these through shared
 * fields. Queries turn bookmark rows and their remote objects into one JSON array, returned as a
 * single row of a two-column cursor. Inserts flatten a JSON bookmark back into columns, and init
 * uses the same insert path to move rows from a legacy bookmark database read by the nested
 * helper.
 */
package travel.opas.client.model.bookmark.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonLocation;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;
import org.tellevik.framework.model.bookmark.json.JsonBookmark;
import org.tellevik.framework.model.bookmark.json.JsonBookmarkRemoteObject;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.util.Log;

public class ModelBookmarkDownloadProvider implements IModelDownloadContentProvider {

    private static final String LOG_TAG = ModelBookmarkDownloadProvider.class.getSimpleName();
    /**
     * Only init sets these three fields. Until it runs they are null, and any method that reads
     * them fails with a NullPointerException.
     */
    private DbHelperModelBookmark mDbHelper;
    /**
     * Holds the single scheme of mModel. getSchemesSupported returns this same array, not a copy.
     */
    private String[] mSchemes;
    private ModelBookmark mModel;

    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        return null;
    }

    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    @Override
    public void init(Context context) {
        // initialize core framework
        Models.mInstance.ensureInitialized();

        // getModel reads from Models.mInstance, so it depends on the initialization call just
        // above having run.
        mModel = getModel();
        // list of supported schemes
        mSchemes = new String[]{mModel.getScheme()};
        // get helper
        mDbHelper = new DbHelperModelBookmark(context, mModel);
        // Opening a writable database here creates or upgrades the new bookmark tables now, before
        // the migration below inserts into them.
        mDbHelper.getWritableDatabase();
        // convert old bookmarks, if any
        File oldBookmarksDbFile = context.getDatabasePath(MTGRecordsSQLiteOpenHelper.DATABASE_NAME);
        // check if file exists
        if (oldBookmarksDbFile.exists() && oldBookmarksDbFile.canWrite() && oldBookmarksDbFile.canRead()) {
            // All three checks must pass. A missing, unreadable or unwritable legacy file skips
            // migration, and init ends without touching it.
            Log.d(LOG_TAG, "Convert old database");
            // read all old bookmarks
            List<IDataRoot> oldBookmarks = new MTGRecordsSQLiteOpenHelper(context).readOldData();
            // A null list means the legacy read threw. Nothing is inserted then, and the legacy
            // file is kept.
            if (oldBookmarks != null && oldBookmarks.size() > 0) {
                // Each legacy bookmark goes through the normal insert path with the bookmark URI,
                // so it is stored with status "added" and with its own time and dirty values. An
                // empty list inserts nothing but still lets the legacy file be deleted below.
                for (IDataRoot oneBookmark : oldBookmarks) {
                    insert(UrisModelBookmark.getBookmarkUri(), oneBookmark);
                }
            }
            // we don't need old bookmarks
            if (oldBookmarks == null) {
                return;
            }
            // Reached for an empty list or after every row was inserted. A failed delete is only
            // logged, so the legacy file is found and read again on the next init.
            boolean oldBookmarksDeleted = context.deleteDatabase(MTGRecordsSQLiteOpenHelper.DATABASE_NAME);
            if (!oldBookmarksDeleted) {
                Log.w(LOG_TAG, "Old database not deleted");
            }
        }
    }

    /**
     * For match 3, reads the bookmark rows that match selection, newest time first, and returns a
     * MatrixCursor with columns scheme and json. Its one row holds the model scheme and a JSON
     * root wrapping an array of the bookmarks. With no matching rows the array is empty, but the
     * row is still added. Match 4 throws, and any other URI logs a warning and returns null.
     * projection, resultUri, sortOrder and the cancellation signal are not used.
     */
    @Override
    public Cursor query(Uri uri, Uri resultUri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                        CancellationSignal cancellationSignal) {
        Cursor result = null;
        switch (ModelBookmark.sUriMatcher.match(uri)) {
            case 3:
                // execute a query over db
                Cursor cursorDb = null;
                try {
                    // Null columns read every column. The fixed "time DESC" order sets the array
                    // order, so the first element is the most recently saved bookmark.
                    cursorDb = mDbHelper.getReadableDatabase().query(getBookmarkTableName(), null, selection, selectionArgs, null, null, "time DESC");
                    // create array to be returned
                    JsonArray bookmarkArray = new JsonArray();
                    // iterate and add bookmarks
                    if (cursorDb != null && cursorDb.moveToFirst()) {
                        // get column indexes
                        int uriIndex = cursorDb.getColumnIndex("uri");
                        int typeIndex = cursorDb.getColumnIndex("type");
                        int parentUriIndex = cursorDb.getColumnIndex("parentUri");
                        int titleIndex = cursorDb.getColumnIndex("title");
                        int imageUriIndex = cursorDb.getColumnIndex("imageUri");
                        int timeIndex = cursorDb.getColumnIndex("time");
                        int statusIndex = cursorDb.getColumnIndex("status");
                        int locationIndex = cursorDb.getColumnIndex("location");
                        // loop all rows
                        do {
                            // strings
                            String appUri = cursorDb.getString(uriIndex);
                            String type = cursorDb.getString(typeIndex);
                            String parentUri = cursorDb.getString(parentUriIndex);
                            String title = cursorDb.getString(titleIndex);
                            String imageUri = cursorDb.getString(imageUriIndex);
                            String status = cursorDb.getString(statusIndex);
                            // time is long
                            long time = cursorDb.getLong(timeIndex);
                            // location
                            String locationJson = cursorDb.getString(locationIndex);
                            // The location column holds JSON text written by insert. It is parsed
                            // back into a tree and wrapped with the Model1_2 instance.
                            Model1_2 origModel = Models.mInstance.getModel(Model1_2.class);
                            JsonLocation location = new JsonLocation(new Gson().fromJson(locationJson, JsonElement.class), origModel);
                            // build a bookmark instance
                            JsonBookmark.Builder bookmarkBuilder = new JsonBookmark.Builder(appUri, title, type, time);
                            // Every bookmark built here is marked dirty, whatever the stored dirty
                            // column holds, because that column is not read in this loop.
                            bookmarkBuilder.setParentUri(parentUri)
                                    .setImageUri(imageUri)
                                    .setStatus(status)
                                    .setLocation(location)
                                    .setDirty(true);
                            // read remote objects
                            List<JsonBookmarkRemoteObject> remoteObjects = getRemoteObjects(appUri);
                            // add it to builder
                            bookmarkBuilder.setRemoteObjects(remoteObjects);
                            // add a json element to array
                            bookmarkArray.add(bookmarkBuilder.build().getData(JsonElement.class));
                        } while (cursorDb.moveToNext());
                    }
                    // build json root object from array and stored model object
                    JsonRoot localRoot = new JsonRoot(bookmarkArray, mModel);
                    // create cursor with json field to store data
                    result = new MatrixCursor(new String[]{"scheme", "json"}, 1);
                    // If serializing the root throws, the error is logged and json stays null. The
                    // cursor is then returned with its two columns but no rows.
                    String json = null;
                    try {
                        json = localRoot.getData(String.class);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e);
                    }
                    if (json != null)
                        ((MatrixCursor) result).newRow()
                                .add(getModelScheme())
                                .add(json);
                } finally {
                    // The database cursor is closed even when parsing or building throws, and the
                    // exception still leaves the method.
                    if (cursorDb != null) {
                        cursorDb.close();
                    }
                }
                break;
            case 4:
                throw new UnsupportedOperationException("unable to query remote objects directly");
            default:
                // An unmatched URI only logs, so result stays null and null is returned.
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return result;
    }

    /**
     * Looked up on each call from the shared Models instance. This lets static helpers and the
     * nested legacy helper use it without a provider instance.
     */
    private static ModelBookmark getModel() {
        return Models.mInstance.getModel(ModelBookmark.class);
    }

    /**
     * Collects each remote-object row whose record_uri equals the given bookmark URI, in the
     * database's own order. Each row becomes a remote-object JSON value built from remoteId, the
     * bookmark URI and version. A bookmark with no such rows yields an empty list, never null, and
     * the cursor is closed in finally even if conversion throws.
     */
    private List<JsonBookmarkRemoteObject> getRemoteObjects(String bookmarkUri) {
        // result object
        List<JsonBookmarkRemoteObject> remoteObjects = new LinkedList<>();
        // run query to read all remote objects for bookmark
        SQLiteDatabase dbInstance = mDbHelper.getWritableDatabase();

        Cursor cursorDb = null;
        String[] args = {bookmarkUri};

        try {
            cursorDb = dbInstance.query(getRemoteTableName(), null, "record_uri = ?", args, null, null, null);

            if (cursorDb != null && cursorDb.moveToFirst()) {
                // get column indexes
                int remoteIdIndex = cursorDb.getColumnIndex("remoteId");
                int versionIndex = cursorDb.getColumnIndex("version");

                // loop all rows
                do {
                    // convert
                    JsonBookmarkRemoteObject remoteObject = JsonBookmarkRemoteObject.createJsonRemoteBookmark(
                            cursorDb.getString(remoteIdIndex), bookmarkUri, cursorDb.getInt(versionIndex));
                    remoteObjects.add(remoteObject);
                } while (cursorDb.moveToNext());
            }
        } finally {
            if (cursorDb != null) {
                cursorDb.close();
            }
        }
        // return results
        return remoteObjects;
    }

    /**
     * Table names are resolved through the model on each call. The remote table comes from the
     * remote_object child of the record object, and the bookmark table from record itself.
     */
    private static String getRemoteTableName() {
        return AModelDbHelper.getTableName(getModel().findObject("record").findChild("remote_object"));
    }

    private static String getBookmarkTableName() {
        return AModelDbHelper.getTableName(getModel().findObject("record"));
    }

    /**
     * For match 3, flattens a bookmark JSON into one new row of the bookmark table and returns the
     * passed URI. Match 4 throws, and any other URI logs a warning and returns null.
     */
    @Override
    public Uri insert(Uri uri, IDataRoot data) {
        Uri resultUri = null;
        switch (ModelBookmark.sUriMatcher.match(uri)) {
            case 3:
                // store row in the main database
                // get data in own format
                JsonElement bookmarkData = data.getData(JsonElement.class);
                // prepare values to be inserted
                ContentValues values = new ContentValues();
                // string and integer
                values.put("uri", mModel.getUri(bookmarkData));
                values.put("title", mModel.getTitle(bookmarkData));
                // parentUri: clean it from query
                String parentUri = mModel.getParentUri(bookmarkData);
                if (parentUri != null) {
                    if (parentUri.indexOf('?') > 0) {
                        parentUri = parentUri.substring(0, parentUri.indexOf('?'));
                    }
                    values.put("parentUri", parentUri);
                }
                // imageUri: clean it from query
                String imageUri = mModel.getImageUri(bookmarkData);
                // Same query stripping as for parentUri, with the same null handling.
                if (imageUri != null) {
                    if (imageUri.indexOf('?') > 0) {
                        imageUri = imageUri.substring(0, imageUri.indexOf('?'));
                    }
                    values.put("imageUri", imageUri);
                }
                Boolean isBookmarkDirty = mModel.getIsDirty(bookmarkData);
                long bookmarkTime = mModel.getTime(bookmarkData);
                IDataRoot locationData = mModel.getLocation(bookmarkData);
                // the location is json object, not simply string
                if (locationData != null) {
                    // Stored as JSON text, which query parses back with Gson. A missing location
                    // leaves the column unset.
                    values.put("location", new Gson().toJson(locationData.getData(JsonElement.class)));
                }
                // the type is a string
                values.put("type", mModel.getType(bookmarkData));
                // A time of 0 counts as unset and is replaced by the current epoch milliseconds.
                // Any other value, including a negative one, is stored as given.
                values.put("time", bookmarkTime != 0 ? bookmarkTime : System.currentTimeMillis());
                // A missing dirty flag defaults to true.
                values.put("dirty", isBookmarkDirty != null ? isBookmarkDirty : true);
                // Status is fixed to "added" for every insert, whatever the source data holds.
                values.put("status", "added");
                mDbHelper.getWritableDatabase().insert(getBookmarkTableName(), null, values);
                resultUri = uri;
                break;
            case 4:
                throw new UnsupportedOperationException("can't insert remote object directly");
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return resultUri;
    }

    @Override
    public Uri insert(Uri uri, CancellationSignal cancellationSignal) {
        return null;
    }

    @Override
    public File openFile(Uri uri, String modeStr) {
        return null;
    }

    /**
     * Deletes rows matching selection from the bookmark table (match 3) or the remote-object table
     * (match 4) and returns the count. A null selection removes every row of that table. Other
     * URIs log a warning and return 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        switch (ModelBookmark.sUriMatcher.match(uri)) {
            case 3:
                rowsDeleted += mDbHelper.getWritableDatabase().delete(getBookmarkTableName(), selection, selectionArgs);
                break;
            case 4:
                SQLiteDatabase dbInstance = mDbHelper.getWritableDatabase();
                rowsDeleted += dbInstance.delete(getRemoteTableName(), selection, selectionArgs);
                break;
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return rowsDeleted;
    }

    /**
     * For match 3, updates bookmark rows with values. When values carries a uri, only rows with
     * that uri change. Without one, the same values go to every bookmark, so {dirty=false} alone
     * clears the flag on all rows. For match 4, values are inserted as a new remote-object row and
     * 1 is returned. Other URIs return 0.
     */
    @Override
    public int update(Uri uri, ContentValues values) {
        int rowsUpdated = 0;
        switch (ModelBookmark.sUriMatcher.match(uri)) {
            case 3:
                // store row in the main database
                SQLiteDatabase dbInstance = mDbHelper.getWritableDatabase();
                // data that we will use
                String bookmarkUri = values.getAsString("uri");
                // The uri in values is both the match key and a written column, so matching rows
                // get the same uri written back.
                if (bookmarkUri != null) {
                    // update existing one
                    rowsUpdated = dbInstance.update(getBookmarkTableName(), values, "uri = ?", new String[]{bookmarkUri});
                    Log.d(LOG_TAG, "Bookmark records updated, count=%d", rowsUpdated);
                } else {
                    // not found
                    rowsUpdated = dbInstance.update(getBookmarkTableName(), values, null, null);
                    Log.d(LOG_TAG, "Object URI not found, uri=%s, updated count = %d", uri, rowsUpdated);
                }
                break;
            case 4:
                SQLiteDatabase dbInstance2 = mDbHelper.getWritableDatabase();
                dbInstance2.insert(getRemoteTableName(), null, values);
                rowsUpdated = 1;
                break;
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return rowsUpdated;
    }

    /**
     * Selection-based update of the bookmark table or the remote-object table that returns the
     * affected row count. A null selection updates every row, and an unmatched URI logs a warning
     * and returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        switch (ModelBookmark.sUriMatcher.match(uri)) {
            case 3:
                rowsUpdated += mDbHelper.getWritableDatabase().update(getBookmarkTableName(), contentValues, selection, selectionArgs);
                break;
            case 4:
                SQLiteDatabase dbInstance = mDbHelper.getWritableDatabase();
                rowsUpdated = dbInstance.update(getRemoteTableName(), contentValues, selection, selectionArgs);
                break;
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return rowsUpdated;
    }

    /**
     * Opens the legacy bookmarks.db file that init migrates from. Its part in this file is reading
     * the old rows out as bookmark JSON roots through readOldData.
     */
    @Deprecated
    static class MTGRecordsSQLiteOpenHelper extends SQLiteOpenHelper {
        static final String TABLE_NAME = "mtgrecords";
        static final String DATABASE_NAME = "bookmarks.db";
        /**
         * If an existing legacy file has a lower version, opening it runs onUpgrade, which drops
         * and recreates the table before readOldData reads it.
         */
        static final int DATABASE_VERSION = 5;

        private static final String LOG_TAG = MTGRecordsSQLiteOpenHelper.class.getSimpleName();


        /**
         * Column names of the legacy mtgrecords table, shared by onCreate and readOldData.
         */
        public static class MTGRecordColumns {
            static String ID = "_id";
            static String TYPE = "type";
            static String UUID = "uuid";
            static String LANGUAGE = "language";
            static String PARENT_UUID = "parent_uuid";
            static String TITLE = "title";
            static String CP_UUID = "cp_uuid";
            static String IMAGE_UUID = "image_uuid";
            static String TIME = "time";
        }

        public MTGRecordsSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A record is unique per uuid and language pair. Inserting the same pair again
            // replaces the older row instead of failing.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + MTGRecordColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + MTGRecordColumns.TYPE + " TEXT NOT NULL,"
                    + MTGRecordColumns.UUID + " TEXT NOT NULL,"
                    + MTGRecordColumns.LANGUAGE + " TEXT NOT NULL,"
                    + MTGRecordColumns.PARENT_UUID + " TEXT,"
                    + MTGRecordColumns.TITLE + " TEXT,"
                    + MTGRecordColumns.CP_UUID + " TEXT NOT NULL,"
                    + MTGRecordColumns.IMAGE_UUID + " TEXT,"
                    + MTGRecordColumns.TIME + " INTEGER,UNIQUE(" + MTGRecordColumns.UUID + "," + MTGRecordColumns.LANGUAGE + ") ON CONFLICT REPLACE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all legacy rows, and nothing is carried over to the new
            // table.
            Log.d(LOG_TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
            // Kills the table and existing data
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            // Recreates the database with a new version
            onCreate(db);
        }

        /**
         * Reads every legacy row, newest first, and turns each into a bookmark JSON root whose
         * content and image URIs UrisModel1_2 builds from the stored ids and language. Returns an
         * empty list when the table has no rows and null when anything throws, and init then keeps
         * the legacy file. The cursor and the database are both closed before returning.
         */
        public List<IDataRoot> readOldData() {
            SQLiteDatabase db = null; // Database connection
            Cursor cursor = null;
            List<IDataRoot> result = new LinkedList<>();
            try {
                db = this.getReadableDatabase();
                // query all
                cursor = db.query(TABLE_NAME, null, null, null, null, null, MTGRecordColumns.TIME + " DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    // get column indexes
                    int uuidIndex = cursor.getColumnIndex(MTGRecordColumns.UUID);
                    int languageIndex = cursor.getColumnIndex(MTGRecordColumns.LANGUAGE);
                    int typeIndex = cursor.getColumnIndex(MTGRecordColumns.TYPE);
                    int parentUuidIndex = cursor.getColumnIndex(MTGRecordColumns.PARENT_UUID);
                    int titleIndex = cursor.getColumnIndex(MTGRecordColumns.TITLE);
                    int cpUuidIndex = cursor.getColumnIndex(MTGRecordColumns.CP_UUID);
                    int imageUuidIndex = cursor.getColumnIndex(MTGRecordColumns.IMAGE_UUID);
                    int timeIndex = cursor.getColumnIndex(MTGRecordColumns.TIME);
                    // select m1 object
                    AModel m1Root = Models.ensureModelDefault(Model1_2.class);
                    // select bookmarks model
                    ModelBookmark bookmarksModel = ModelBookmarkDownloadProvider.getModel();
                    // loop over all rows
                    do {
                        // process strings
                        String uuid = cursor.getString(uuidIndex);
                        String language = cursor.getString(languageIndex);
                        String type = cursor.getString(typeIndex);
                        String parentUuid = cursor.getString(parentUuidIndex);
                        String imageUuid = cursor.getString(imageUuidIndex);
                        String cpUuid = cursor.getString(cpUuidIndex);
                        String title = cursor.getString(titleIndex);
                        // for time
                        long timeLong = cursor.getLong(timeIndex);
                        // form appUri, parentUri and imageUri
                        Uri appUri = UrisModel1_2.getContentUri(m1Root.getScheme(), "izi.travel", uuid, language);
                        Uri appParentUri = null;
                        if (parentUuid != null) {
                            appParentUri = UrisModel1_2.getContentUri(m1Root.getScheme(), "izi.travel", parentUuid, language);
                        }
                        Uri appImageUri = null;
                        // An image URI is built only when image_uuid is present, and it takes
                        // cp_uuid together with image_uuid.
                        if (imageUuid != null) {
                            appImageUri = UrisModel1_2.getImageUri(m1Root.getScheme(), "izi.travel", cpUuid, imageUuid, 480, 360, 0, ".jpg", false);
                        }
                        // create bookmark
                        JsonObject newBookmark = bookmarksModel.createJsonRoot(
                                appUri.toString(),
                                appParentUri != null ? appParentUri.toString() : null,
                                title,
                                type,
                                null,
                                appImageUri != null ? appImageUri.toString() : null,
                                "added",
                                timeLong,
                                true,
                                null);
                        // create root element, attach a model
                        IDataRoot bookmarkRoot = new JsonRoot(newBookmark, bookmarksModel);
                        // add it
                        result.add(bookmarkRoot);
                    } while (cursor.moveToNext());
                }
                // Returned from inside try, so the finally block still closes the cursor and the
                // database.
                return result;
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
                // Any failure, even one partway through the rows, discards the rows already
                // converted and returns null instead of a partial list.
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
