/*
 * Serves purchase records through a content-provider interface backed by a SQLite table managed by
 * DbHelperModelPurchase. init must run first: it sets the model, supported schemes and database
 * helper that every other method reads, creates the database, and moves rows from a legacy
 * purchases database into it before deleting the legacy file. query packs every selected row into
 * one JSON array returned as a single-row cursor of scheme and JSON. insert maps one JSON record
 * to table columns, and delete passes the caller's selection to SQLite. Only URIs that the model's
 * matcher maps to code 3 are handled; the other operations return null or 0.
 */
package travel.opas.client.model.purchase.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CancellationSignal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.purchase.ModelPurchase;
import org.tellevik.framework.model.purchase.UrisModelPurchase;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.util.Log;

/**
 * Download content provider for model Purchase.
 */

public class ModelPurchaseDownloadProvider implements IModelDownloadContentProvider {

    private static final String LOG_TAG = ModelPurchaseDownloadProvider.class.getSimpleName();

    /**
     * These three fields stay null until init runs.
     */
    private ModelPurchase mModel;
    private String[] mSchemes;
    private DbHelperModelPurchase mDbHelper;

    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    @Override
    public void init(Context context) {
        // The model registry is initialized before a model is requested from it.
        Models.mInstance.ensureInitialized();
        mModel = Models.mInstance.getModel(ModelPurchase.class);
        mSchemes = new String[] {
                mModel.getScheme(),
        };
        mDbHelper = new DbHelperModelPurchase(context, mModel);

        // Try to convert old database
        mDbHelper.getWritableDatabase();    // Open database for create it.
        // Conversion runs only when the legacy database file exists and is both readable and
        // writable.
        File datebasePath = context.getDatabasePath(PurchaseSQLiteOpenHelper.DATABASE_NAME);
        if (datebasePath.exists() && datebasePath.canWrite() && datebasePath.canRead()) {
            Log.d(LOG_TAG, "Convert old database");
            PurchaseSQLiteOpenHelper oldsdb = new PurchaseSQLiteOpenHelper(context);
            // readOldData returns an empty list when the legacy table has no rows and null on any
            // failure, so nothing is inserted in either case.
            List<IDataRoot> oldData = oldsdb.readOldData();
            if (oldData != null && oldData.size() > 0) {
                for (IDataRoot jsonRoot : oldData) {
                    // Each converted record goes through insert with the purchase URI, so the uri
                    // uniqueness rule collapses repeats into one row.
                    insert(UrisModelPurchase.getPurchaseUri(), jsonRoot);
                }
            }
            // The legacy file is deleted whether or not rows were converted. Once it is gone,
            // later init calls skip conversion.
            if (!context.deleteDatabase(PurchaseSQLiteOpenHelper.DATABASE_NAME)) {
                Log.w(LOG_TAG, "Old database not deleted");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, CancellationSignal signal) {
        // Inserting without a data root is not supported here and always yields null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, Uri originalUri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, CancellationSignal signal) {
        final int match = ModelPurchase.sUriMatcher.match(uri);
        MatrixCursor result = null;
        switch (match) {
            case 3 : {
                Cursor cursor = null;
                try {
                    // Reads the record table using the caller's selection. The projection and sort
                    // order are ignored, so all columns are returned in default order.
                    cursor = mDbHelper.getReadableDatabase().query(
                            AModelDbHelper.getTableName(Models.mInstance.getModel(ModelPurchase.class)
                                    .findObject("record")),
                            null, selection, selectionArgs, null, null, null);

                    JsonArray array = new JsonArray();
                    // An empty result still reaches the code below, which yields one row holding
                    // an empty JSON array.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int uriIndex = cursor.getColumnIndex("uri");
                        final int languageIndex = cursor.getColumnIndex("language");
                        final int titleIndex = cursor.getColumnIndex("title");
                        final int imageUriIndex = cursor.getColumnIndex("imageUri");
                        final int pendingIndex = cursor.getColumnIndex("pending");
                        do {
                            final String urivalue = cursor.getString(uriIndex);
                            final String langvalue = cursor.getString(languageIndex);
                            final String titlevalue = cursor.getString(titleIndex);
                            final String imageuri = cursor.getString(imageUriIndex);
                            // pending is stored as an integer, and any value above 0 counts as
                            // true.
                            final boolean pending = cursor.getInt(pendingIndex) > 0;
                            array.add(Models.mInstance.getModel(ModelPurchase.class).createJsonRoot(
                                    urivalue, langvalue, titlevalue, imageuri, pending));
                        } while (cursor.moveToNext());
                    }
                    IDataRoot root = new JsonRoot(array, Models.mInstance.getModel(ModelPurchase.class));
                    // The result has one row when serialization succeeds and no rows when it
                    // fails; the 1 is only the initial capacity.
                    result = new MatrixCursor(
                            new String[] {
                                    "scheme",
                                    "json",
                            },
                            1
                    );
                    String json = null;
                    try {
                        // A serialization failure is logged, and the caller gets an empty cursor
                        // rather than an exception.
                        json = root.getData(String.class);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e);
                    }
                    if (json != null) {
                        result.newRow().add(getModelScheme()).add(json);
                    }
                } finally {
                    // The database cursor is closed on every path, but the returned MatrixCursor
                    // holds its own copy of the data.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
                break;
        }
        // null is returned for any URI the matcher does not map to code 3.
        return result;
    }

    @Override
    public File openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, IDataRoot jsonRoot) {
        int match = ModelPurchase.sUriMatcher.match(uri);
        if (match == 3) {
            ModelPurchase model = Models.mInstance.getModel(ModelPurchase.class);
            // Fields are read from the record's JSON and copied into the table's columns of the
            // same names.
            JsonElement e = jsonRoot.getData(JsonElement.class);
            ContentValues contentValues = new ContentValues();
            contentValues.put("uri", model.getUri(e));
            contentValues.put("title", model.getTitle(e));
            contentValues.put("pending", model.isPending(e));
            String language = model.getLanguage(e);
            // A null language or image URI leaves its column out, so the column keeps its default.
            if (language != null) {
                contentValues.put("language", language);
            }
            String imageUri = model.getImageUri(e);
            if (imageUri != null) {
                // Any query part is cut from the image URI, so "a/b.jpg?size=1" is stored as
                // "a/b.jpg". A '?' at index 0 is left in place because the check needs an index
                // above 0.
                if (imageUri.indexOf('?') > 0) {
                    imageUri = imageUri.substring(0, imageUri.indexOf('?'));
                }
                contentValues.put("imageUri", imageUri);
            }

            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            // The table's UNIQUE(uri) ON CONFLICT REPLACE rule makes this an insert-or-replace
            // keyed on uri. The row id returned by SQLite is not used; the method returns the URI
            // it was given.
            database.insert(
                    AModelDbHelper.getTableName(Models.mInstance.getModel(ModelPurchase.class)
                            .findObject("record")),
                    null,
                    contentValues
            );
        }  else {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            // Returning null tells the caller that an unmatched URI was not stored.
            uri = null;
        }
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int match = ModelPurchase.sUriMatcher.match(uri);
        if (match == 3) {
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            // Returns the number of rows removed. Under SQLite rules, a null selection deletes
            // every row in the table.
            count = database.delete(
                    AModelDbHelper.getTableName(Models.mInstance.getModel(ModelPurchase.class)
                            .findObject("record")),
                    selection,
                    selectionArgs
            );
        }  else {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return count;
    }

    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        // No root URIs are reported for this model.
        return null;
    }

    /**
     * Old database helper. For converting database only.
     */
    @Deprecated
    static class PurchaseSQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * Opens the legacy purchases database at version 1; init uses it only to read the rows it
         * converts.
         */
        private static final String LOG_TAG = PurchaseSQLiteOpenHelper.class.getSimpleName();

        /**
         * init also uses this name to locate the legacy file and to delete it after conversion.
         */
        private static final String DATABASE_NAME = "purchases.db";

        /**
         * Database version.
         */
        private static final int DATABASE_VERSION = 1;

        public PurchaseSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Creates the legacy schema. Because init checks that the file exists first,
            // conversion normally opens an existing database instead.
            Log.d(LOG_TAG, "onCreate() called");
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE purchases (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("uuid TEXT NOT NULL,");
            sb.append("type TEXT NOT NULL,");
            sb.append("language TEXT NOT NULL,");
            sb.append("title TEXT NOT NULL,");
            sb.append("cp_uuid TEXT NOT NULL,");
            sb.append("image_uuid TEXT,");
            sb.append("UNIQUE (uuid) ON CONFLICT REPLACE");
            sb.append(")");

            database.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "onUpgrade() called, old version=%s, new version=%s", oldVersion, newVersion);
            // Any version change drops the legacy table and creates it again empty.
            database.execSQL("DROP TABLE IF EXISTS purchases");
            onCreate(database);
        }

        /**
         * Converts every legacy row into a record of the current model. It returns an empty list
         * when there are no rows and null when anything throws, and it closes the cursor and
         * database on all paths.
         */
        public List<IDataRoot> readOldData() {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            List<IDataRoot> result = new LinkedList<>();
            try {
                database = getReadableDatabase();
                cursor = database.query("purchases", null, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int iuuid = cursor.getColumnIndex("uuid");
                    final int ilanguage = cursor.getColumnIndex("language");
                    final int ititle = cursor.getColumnIndex("title");
                    final int icp_uuid = cursor.getColumnIndex("cp_uuid");
                    final int iimage_uuid = cursor.getColumnIndex("image_uuid");

                    // The legacy model provides the scheme used to rebuild URIs, and the current
                    // model builds the JSON records.
                    Model1_2 oldModel = Models.ensureModelDefault(Model1_2.class);
                    ModelPurchase newModel = Models.mInstance.getModel(ModelPurchase.class);

                    do {
                        final String uuid = cursor.getString(iuuid);
                        final String language = cursor.getString(ilanguage);
                        final String image_uuid = cursor.getString(iimage_uuid);
                        final String cp_uuid = cursor.getString(icp_uuid);
                        final String title = cursor.getString(ititle);

                        // Legacy rows store only uuids, so object and image URIs are rebuilt
                        // against the production authority.
                        Uri uri = UrisModel1_2.getMtgObjectUri(oldModel.getScheme(), "izi.travel", uuid);
                        Uri imageUri = null;
                        // An image URI is built only when the row has an image uuid, using the
                        // fixed size and format arguments given here; otherwise the record gets a
                        // null image URI.
                        if (image_uuid != null) {
                            imageUri = UrisModel1_2.getImageUri(oldModel.getScheme(), "izi.travel", cp_uuid, image_uuid, 360, 480, 0, ".jpg", false);
                        }
                        JsonObject jo = newModel.createJsonRoot(
                                uri.toString(),
                                language,
                                title,
                                imageUri == null ? null : imageUri.toString(),
                                false
                        );
                        IDataRoot jrNew = new JsonRoot(jo, newModel);
                        result.add(jrNew);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
                // Any failure discards the rows collected so far, so init inserts nothing.
                result = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
            return result;
        }
    }
}
