/*
 * Stores reviews in a local SQLite table created by DbHelperModelReview and exposes them through
 * content-provider-style calls. init must run first, because it loads the review model and creates
 * the helper that every other call uses. insert stores a review's JSON under a language-free
 * parent URI and marks it dirty, and update rewrites rows matched by their "uri" column. query
 * returns all selected rows as a one-row cursor holding a single JSON array, and delete removes
 * rows. After each insert or update, a local in-process broadcast carries the affected URI.
 */
package travel.opas.client.model.review.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.util.Log;

/**
 * Provider class for the reviews model object
 */
public class ModelReviewDownloadProvider implements IModelDownloadContentProvider {

    private static final String LOG_TAG = ModelReviewDownloadProvider.class.getSimpleName();

    /**
     * Action broadcast after an insert. EXTRA_URI carries the parent URI as parsed from the
     * review, not the language-free key that is stored.
     */
    public static final String ACTION_REVIEW_INSERTED = ModelReviewDownloadProvider.class.getName() + ".ACTION_REVIEW_INSERTED";
    /**
     * Action broadcast after an update. EXTRA_URI carries the "uri" value that was used to match
     * rows.
     */
    public static final String ACTION_REVIEW_UPDATED = ModelReviewDownloadProvider.class.getName() + ".ACTION_REVIEW_UPDATED";

    public static final String EXTRA_URI = ModelReviewDownloadProvider.class.getSimpleName() + ".EXTRA_URI";

    /**
     * These fields stay null until init runs, so every other method depends on init having been
     * called first.
     */
    private DbHelperModelReview mDbHelper;
    private ModelReview mModel;
    private String[] mSchemes;
    private Context mContext;

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#getModelScheme()
     */
    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#getSchemesSupported()
     */
    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#init(android.content.Context)
     */
    @Override
    public void init(Context context) {
        Models models = Models.mInstance;
        // The model registry must be initialized before getModel is asked for the review model.
        models.ensureInitialized();
        mContext = context;
        mModel = models.getModel(ModelReview.class);
        mSchemes = new String[] { mModel.getScheme() };
        mDbHelper = new DbHelperModelReview(context, mModel);
        // Requests the writable database during init, so it is opened before the first request
        // arrives.
        mDbHelper.getWritableDatabase();
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#query(android.net.Uri, android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String, android.os.CancellationSignal)
     */
    @Override
    public Cursor query(Uri uri, Uri notifyUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        Cursor cursor = null;
        MatrixCursor result = null;
        // Only code 3 of the review model's URI matcher is served. Any other URI falls to the
        // default branch and returns null.
        int match = ModelReview.sUriMatcher.match(uri);
        switch (match) {
            case 3:
                // get stored reviews
                try {
                    SQLiteDatabase db = mDbHelper.getReadableDatabase();
                    // get table name by object
                    String tableReviews = AModelDbHelper.getTableName(Models.mInstance.getModel(ModelReview.class).findObject("review"));

                    // The caller's selection and arguments are passed straight to SQLite. A null
                    // selection reads every row.
                    cursor = db.query(tableReviews, new String[] { "parent_uri", "json", "dirty" }, selection, selectionArgs, null, null, null);
                    JsonArray array = new JsonArray();
                    // When no rows match, the loop is skipped and an empty JSON array is still
                    // wrapped and returned.
                    if (cursor != null && cursor.moveToFirst()) {
                        int jsonColumnIndex = cursor.getColumnIndex("json");
                        int dirtyColumnIndex = cursor.getColumnIndex("dirty");
                        Gson gson = new Gson();
                        do {
                            // The stored dirty flag is an integer column, and any positive value
                            // counts as true.
                            boolean dirty = cursor.getInt(dirtyColumnIndex) > 0;
                            JsonElement element = gson.fromJson(cursor.getString(jsonColumnIndex), JsonElement.class);
                            // The flag is written into each review object, replacing any "dirty"
                            // key already in the JSON. For example, a row with json {"id":"x"} and
                            // dirty 1 becomes {"id":"x","dirty":true}.
                            element.getAsJsonObject().addProperty("dirty", dirty);
                            array.add(element);
                        } while (cursor.moveToNext());
                    }

                    IDataRoot root = new JsonRoot(array, Models.mInstance.getModel(ModelReview.class));

                    // The result cursor has one row at most, with the scheme and the serialized
                    // array, not one row per review.
                    result = new MatrixCursor(new String[] { "scheme", "json" }, 1);
                    String json = null;
                    try {
                        json = root.getData(String.class);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e);
                    }
                    if (json != null) {
                        result.newRow().add(getModelScheme()).add(json);
                    }
                } finally {
                    // The database cursor is closed on every path, including when JSON parsing
                    // throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return result;
            default:
                Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
                break;
        }
        return result;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#getRootOkUris(java.lang.String, java.lang.String[])
     */
    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        return null;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#insert(android.net.Uri, org.tellevik.core2.IDataRoot)
     */
    @Override
    public Uri insert(Uri uri, IDataRoot root) {
        // Only code 3 is accepted. Other URIs are logged and produce null with nothing written.
        if (ModelReview.sUriMatcher.match(uri) != 3) {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            return null;
        }

        Models models = Models.mInstance;
        ModelReview model = models.getModel(ModelReview.class);
        JsonElement element = root.getData(JsonElement.class);
        Uri parentUri = Uri.parse(model.getUri(element));
        String parentUriString = parentUri.toString();
        // When the parent matches code 13 of the 1.2 model matcher, it is rebuilt from scheme,
        // authority and object id alone. Reviews of the same object in different content languages
        // then share one parent_uri and, through the table's REPLACE rule, overwrite each other.
        if (Model1_2.sUriMatcher.match(parentUri) == 13) {
            // construct parent uri without language
            Pair<String, String> idAndCl = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(parentUri);
            parentUriString = UrisModel1_2.getMtgObjectUri(parentUri.getScheme(), parentUri.getAuthority(), idAndCl.first).toString();
        }

        // build initial values
        ContentValues values = new ContentValues();
        values.put("parent_uri", parentUriString);
        values.put("uri", model.getUri(element));
        // New rows start dirty, and query reports this to readers as a boolean "dirty" property.
        values.put("dirty", true);
        values.put("json", root.getData(String.class));

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String table = AModelDbHelper.getTableName(models.getModel(ModelReview.class).findObject("review"));
        // Because of the UNIQUE rule on parent_uri, this insert replaces any earlier review for
        // the same parent rather than adding a second one.
        db.insert(table, null, values);

        // The broadcast uses the parent URI as parsed, so it can still contain the language part
        // that was removed from the stored key.
        sendInsertBroadcast(parentUri.toString());

        // Returns the request URI unchanged, not a URI for the new row.
        return uri;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#insert(android.net.Uri, android.os.CancellationSignal)
     */
    @Override
    public Uri insert(Uri uri, CancellationSignal cancellationSignal) {
        return null;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#update(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public int update(Uri uri, ContentValues values) {
        int result = 0;
        if (ModelReview.sUriMatcher.match(uri) != 3) {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            return result;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // The target row is found by the "uri" entry inside the values themselves. The same map,
        // including that entry, becomes the update's column set.
        String objectUri = values.getAsString("uri");
        if (objectUri != null) {
            Models models = Models.mInstance;

            String table = AModelDbHelper.getTableName(models.getModel(ModelReview.class).findObject("review"));
            result = db.update(table, values, "uri = ?", new String[] { objectUri });

            // send broadcast about the changed review state, and pass the uri in intent's extra
            sendUpdateBroadcast(objectUri);

            Log.d(LOG_TAG, "Review records updated, count=%d", result);
        } else {
            // Without a "uri" value, nothing is written and 0 is returned.
            Log.e(LOG_TAG, "Object URI not found, uri=%s", uri);
        }

        return result;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#openFile(android.net.Uri, java.lang.String)
     */
    @Override
    public File openFile(Uri uri, String mode) {
        return null;
    }

    /*
     * @see travel.opas.client.download.db.IModelDownloadContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        if (ModelReview.sUriMatcher.match(uri) != 3) {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            return result;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // With a null selection, SQLite deletes every row and returns the count removed.
        result = db.delete("review", selection, selectionArgs);
        return result;
    }

    private void sendInsertBroadcast(String uri) {
        Log.d(LOG_TAG, "Send reviews insert broadcast for the uri=" + uri);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(ACTION_REVIEW_INSERTED);
        // A null URI still sends the broadcast, only without the extra. The same rule holds for
        // updates.
        if (uri != null) {
            intent.putExtra(EXTRA_URI, uri);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendUpdateBroadcast(String uri) {
        Log.d(LOG_TAG, "Send reviews updated broadcast for the uri=" + uri);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(ACTION_REVIEW_UPDATED);
        if (uri != null) {
            intent.putExtra(EXTRA_URI, uri);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
