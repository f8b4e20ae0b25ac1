package travel.opas.client.download.cp.operations.insert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.IFutureResult;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

/**
 * Class for inserting a new row into content provider
 */
public class RowInsertOperation implements IContentProviderOperation, IFutureResult<Long> {

    private static final String LOG_TAG = RowInsertOperation.class.getSimpleName();

    protected SQLiteDatabase mDatabase;
    protected ContentValues mContentValues;
    protected String mTableName;
    /**
     * Stays -1 until execute runs, and also when the new row cannot be identified.
     */
    protected long mInsertedRowId = -1;
    private ContentValues mSkipValues;
    private boolean mSkipIfExists;

    public RowInsertOperation(SQLiteDatabase database) {
        mDatabase = database;
    }

    public void setTableName(IModel.IModelNode table) {
        mTableName = AModelDbHelper.getTableName(table);
    }

    public void setContentValues(ContentValues contentValues) {
        mContentValues = contentValues;
    }

    /**
     * Set values that need to be compared with existing rows. If same row exists,
     * inserting the same will be skipped
     */
    public void setSkipIfExist(ContentValues contentValues) {
        // Null or empty values leave skipping disabled.
        if (contentValues != null && contentValues.size() > 0) {
            mSkipIfExists = true;
            mSkipValues = contentValues;
        }
    }


    public ContentValues getContentValues() {
        return mContentValues;
    }

    @Override
    public boolean execute() {
        mInsertedRowId = insertForRowId(mTableName, mContentValues);
        return true;
    }

    @Override
    public Long get() {
        return mInsertedRowId;
    }

    /**
     * Inserts the values into the table and identifies the new row by comparing the IDs of the
     * matching rows before and after the insertion. If {@link #mSkipValues} is set and a matching
     * row exists, the insert is skipped and the ID of the existing row is returned.
     *
     * @param table  Table for insert
     * @param values values for insert
     * @return inserted row id, or -1 if it could not be found.
     */
    protected int insertForRowId(String table, ContentValues values) {
        Cursor c = null;
        boolean skipped = false;
        try {
            if (mSkipIfExists) {
                StringBuilder stringBuilder = new StringBuilder();
                List<String> selectionArgs = new ArrayList<String>(mSkipValues.size());
                // Only non-null values join the WHERE clause, because "col=?" never matches a NULL
                // column in SQL.
                for (String key : mSkipValues.keySet()) {
                    if (mSkipValues.getAsString(key) != null) {
                        if (stringBuilder.length() != 0) {
                            stringBuilder.append(" AND ");
                        }
                        stringBuilder.append(SqlHelper.format("%s=?", key));
                        selectionArgs.add(mSkipValues.getAsString(key));
                    }
                }
                c = SqlHelper.query(mDatabase,
                        table, stringBuilder.toString(), selectionArgs.toArray(new String[]{}));
                // Any matching row makes the insert be skipped.
                skipped = c.moveToFirst();
            }
            if (skipped) {
                // The id comes from the first row matched by getRowIds. That query leaves out
                // "json", so it can match more rows than the skip query.
                int[] skipIds = getRowIds(table, mSkipValues);
                return skipIds != null ? skipIds[0] : -1;
            }
            // Ids matching the values are captured before the insert so the new row can be told
            // apart from identical older rows. Example: {3, 7} before and {3, 7, 12} after gives
            // 12.
            int[] ids = getRowIds(table, values);
            try {
                // insertOrThrow makes constraint failures surface as SQLException. They are logged
                // with the table and values and then rethrown.
                mDatabase.insertOrThrow(table, null, values);
            } catch (SQLException e) {
                String dataMsg =
                        "[" + "database=" + mDatabase + " " + "table=" + mTableName + " " + "values="
                                + values + "]";
                Log.e(LOG_TAG, "Exception occured, msg=%s data=%s", e.getMessage(), dataMsg);
                throw e;
            }
            int[] newIds = getRowIds(table, values);
            int result = -1;
            // null means no row matches, or the table has no "id" column.
            if (newIds == null) {
                return result;
            } else if (newIds.length == 1) {
                // A single match is taken to be the row just inserted.
                result = newIds[0];
            } else {
                Log.d(LOG_TAG, "More that one record found, indentify the new one");
                // With several matches, the first id that was not present before the insert is
                // returned.
                if (ids != null) {
                    for (int newid : newIds) {
                        boolean exists = false;
                        for (int oldid : ids) {
                            if (newid == oldid) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            result = newid;
                            Log.d(LOG_TAG, "New ID identified, ID=%s", Integer.toString(result));
                            return result;
                        }
                    }
                } else {
                    throw new RuntimeException(
                            "New ID cannot be identified for a record since the found record number is %s but the IDs array before insert is null or empty"
                                    + Integer.toString(newIds.length));
                }
                // Reached when every matching row already existed before the insert.
                throw new RuntimeException("New ID cannot be identified");
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Get row ids of the rows in the given table matching the given values.
     *
     * @param table  Table name for query
     * @param values values for the query
     * @return int array of row ids found. Null if no row found or "id" column not found.
     */
    protected int[] getRowIds(String table, ContentValues values) {
        int[] result = null;
        String whereClause = null;
        String[] selectionArgs = null;
        Cursor cursor = null;
        StringBuilder stringBuilder = new StringBuilder();
        List<String> selectionArgsList = new ArrayList<String>(values.size());
        for (String key : values.keySet()) {
            // The "json" column is left out of matching. Null values are skipped because "=?"
            // never matches NULL.
            if (!key.equals("json") && values.getAsString(key) != null) {
                if (stringBuilder.length() != 0) {
                    stringBuilder.append(" AND ");
                }
                stringBuilder.append(SqlHelper.format("%s=?", key));
                selectionArgsList.add(values.getAsString(key));
            }
        }
        // With no usable values, whereClause and selectionArgs stay null when passed to the query.
        if (stringBuilder.length() > 0) {
            whereClause = stringBuilder.toString();
            selectionArgs = selectionArgsList.toArray(new String[]{ });
        }
        try {
            cursor = SqlHelper.query(mDatabase, table, whereClause, selectionArgs);
            int rowCount = cursor.getCount();
            if (rowCount == 0) {
                return result;
            }
            // Without a column named "id", null is returned just as when nothing matches.
            int idIndex = cursor.getColumnIndex("id");
            if (idIndex == -1) {
                return result;
            }
            // Sized from getCount, so the array holds exactly one id per matching row.
            result = new int[rowCount];
            int index = 0;
            if (cursor.moveToFirst()) {
                do {
                    result[index++] = cursor.getInt(idIndex);
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Insert operation does not need to roll back
     */
    @Override
    public void rollback() {
    }

    @Override
    public void finish() {
    }
}
