/*
 * Keeps recently chosen regions in a private SQLite table and serves them through the content
 * provider methods below. The static insert flattens a region into one row and sends it through
 * the content resolver to this provider's insert, which replaces any earlier row with the same
 * uuid. getQueryUri builds the uri that query reads, and a "query" parameter on it becomes a title
 * filter. The database helper is created in onCreate, which the other provider methods rely on
 * having run.
 */
package travel.opas.client.data.region.search.recent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.utils.LocationUtils;

/**
 * The regions the user chose in explore, one row a region (by uuid), with the time it was last
 * chosen. RegionRecentSearchLoader reads them through getQueryUri, with the columns it names.
 */
public class RegionRecentSearchProvider extends ContentProvider {

    // Declared in the manifest under the class name
    private static final String AUTHORITY = RegionRecentSearchProvider.class.getName();
    /**
     * No method here reads the uri's path; query only reads its "query" parameter, so any uri of
     * this authority reaches the same table.
     */
    private static final Uri REGIONS_URI = Uri.parse("content://" + AUTHORITY + "/regions");
    private static final String QUERY = "query";
    private static final String TABLE = "regions";

    private SQLiteOpenHelper mHelper;

    /**
     * The uri of the recent regions whose title contains the query; all of them for a null or empty query.
     */
    public static Uri getQueryUri(Context context, String query) {
        return TextUtils.isEmpty(query) ? REGIONS_URI : REGIONS_URI.buildUpon().appendQueryParameter(QUERY, query).build();
    }

    /**
     * Stores the region as the most recent one; a region chosen before moves to the top.
     */
    public static void insert(FragmentActivity activity, RegionData region) {
        ContentValues values = new ContentValues();
        values.put("type", region.getType());
        values.put("uuid", region.getUuid());
        values.put("title", region.getTitle());
        values.put("code", region.getCode());
        values.put("bound_center", LocationUtils.LocationToString(region.getCenter()));
        values.put("bound_radius", region.getRadius());
        values.put("bound_sw", LocationUtils.LocationToString(region.getBoundSouthWest()));
        values.put("bound_ne", LocationUtils.LocationToString(region.getBoundNorthEast()));
        values.put("parent1_title", region.getParent1Title());
        values.put("parent1_code", region.getParent1Code());
        values.put("parent1_uuid", region.getParent1Uuid());
        values.put("parent2_title", region.getParent2Title());
        values.put("parent2_code", region.getParent2Code());
        values.put("parent2_uuid", region.getParent2Uuid());
        // Milliseconds since the epoch at the moment of choice; a region chosen again gets a newer
        // date because its row is replaced.
        values.put("date", System.currentTimeMillis());
        activity.getContentResolver().insert(REGIONS_URI, values);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        mHelper = new SQLiteOpenHelper(getContext(), "region_recent_search.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE uuid is what makes the CONFLICT_REPLACE insert drop the earlier row
                // of the same region instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, uuid TEXT UNIQUE, "
                        + "title TEXT, code TEXT, bound_center TEXT, bound_radius INTEGER, bound_sw TEXT, bound_ne TEXT, "
                        + "parent1_title TEXT, parent1_code TEXT, parent1_uuid TEXT, "
                        + "parent2_title TEXT, parent2_code TEXT, parent2_uuid TEXT, date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = uri.getQueryParameter(QUERY);
        // A non-empty query overrides the caller's selection and arguments; the % on both sides
        // matches the text anywhere in the title, so "ber" matches "Berlin" (SQLite LIKE ignores
        // ASCII case), and a % or _ typed in the query acts as a wildcard too.
        if (!TextUtils.isEmpty(query)) {
            selection = "title LIKE ?";
            selectionArgs = new String[]{"%" + query + "%"};
        }
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // On a uuid clash the old row is deleted and a new one inserted, so the region gets a new
        // _id; a failed insert gives -1, which ends up in the returned uri.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(REGIONS_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The uri is not read, so the selection alone picks the rows; a null selection deletes
        // every row.
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in delete, the uri is not read and a null selection updates every row.
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
