/*
 * Reads whole rows of one table through SqlHelper.query with a where clause that grows by AND as
 * conditions are appended. Each row is copied into ContentValues with its SQLite storage type kept
 * by SelectOperation.putValue. execute replaces the previous result each time and returns whether
 * any row was found; finish and rollback do nothing since nothing is written.
 */
package travel.opas.client.download.cp.operations.select;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;

/**
 * Selects the whole rows of one table by a where clause and its arguments.
 */
public class RowSelectOperation implements IContentProviderOperation {

    private final SQLiteDatabase mDatabase;
    private final String mTable;
    private String mWhere;
    private final List<String> mArgs = new ArrayList<>();
    /**
     * Empty until execute has run; replaced, not appended to, on each execute.
     */
    private List<ContentValues> mResult = new ArrayList<>();

    public RowSelectOperation(SQLiteDatabase db, IModel.IModelNode table, String where, String[] whereArgs) {
        mDatabase = db;
        mTable = AModelDbHelper.getTableName(table);
        mWhere = where;
        // A null whereArgs leaves the list empty; arguments appended later follow the given ones
        // in order.
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                mArgs.add(arg);
            }
        }
    }

    /**
     * Every column of the values must equal its value; a null value matches NULL.
     */
    public static RowSelectOperation createWhereColumnsEqualOperation(SQLiteDatabase db, IModel.IModelNode table, ContentValues values) {
        RowSelectOperation result = new RowSelectOperation(db, table, null, null);
        // Clause and argument are added together for each column, so placeholders and values stay
        // aligned whatever order keySet gives; e.g. {uri="u1", hash=null} gives "(uri=?) AND hash
        // IS NULL" with args ["u1"].
        for (String column : values.keySet()) {
            String value = values.getAsString(column);
            // getAsString gives null for a null value, and "=?" could never match NULL in SQL, so
            // IS NULL is used instead.
            if (value == null) {
                result.appendWhere(SqlHelper.format("%s IS NULL", column));
            } else {
                result.appendWhere(SqlHelper.format("%s=?", column));
                result.mArgs.add(value);
            }
        }
        return result;
    }

    public void extendSelectWithColumnNotEqual(String column, String value) {
        // Rows whose column is NULL are not returned, since NULL != value is not true in SQL.
        appendWhere(SqlHelper.format("%s!=?", column));
        mArgs.add(value);
    }

    private void appendWhere(String condition) {
        // Wrapping the earlier clause keeps an OR in it from binding to the new condition: "a=1 OR
        // b=2" plus "c!=?" becomes "(a=1 OR b=2) AND c!=?".
        mWhere = mWhere == null ? condition : "(" + mWhere + ") AND " + condition;
    }

    /**
     * True when at least one row was found.
     */
    @Override
    public boolean execute() {
        List<ContentValues> result = new ArrayList<>();
        Cursor cursor = SqlHelper.query(mDatabase, mTable, mWhere, mArgs.toArray(new String[mArgs.size()]));
        try {
            // Column names are read once from the cursor, so every row carries all selected
            // columns, null ones included.
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    SelectOperation.putValue(row, columns[i], cursor, i);
                }
                result.add(row);
            }
        } finally {
            cursor.close();
        }
        // Assigned only after the cursor is read, so a failing query leaves the previous result in
        // place.
        mResult = result;
        return !result.isEmpty();
    }

    public List<ContentValues> getResult() {
        return mResult;
    }

    @Override
    public void finish() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public String toString() {
        return super.toString() + " for table " + mTable;
    }
}
