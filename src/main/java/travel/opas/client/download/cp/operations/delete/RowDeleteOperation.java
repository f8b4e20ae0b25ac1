/*
 * Deletes rows from the database table mapped from one model node. The rows are chosen by a where
 * clause and arguments, given directly or built by the factory as a single column equality.
 * execute() runs the delete and reports whether any row was removed. rollback() and finish() do
 * nothing.
 */
package travel.opas.client.download.cp.operations.delete;

import android.database.sqlite.SQLiteDatabase;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

/**
 * Операция для удаления строк с возможностью задания where и where args
 * 
 */
public class RowDeleteOperation implements IContentProviderOperation {
    private final static String LOG_TAG = "RowDeleteOperation";

    private final SQLiteDatabase mDatabase;
    private final String mTable;
    private String mWhere;
    private String[] mArgs;

    private int mRowsDeleted;
    
    public RowDeleteOperation(SQLiteDatabase db, IModel.IModelNode table, String where, String[] whereArgs) {
        mDatabase = db;
        mTable = AModelDbHelper.getTableName(table);
        mWhere = where;
        mArgs = whereArgs;
        Log.d(LOG_TAG, "Creating RowDeleteOperation from %s", mTable);
    }
    
    /**
     * Builds the equality where clause. For example, column "id" and value "5" give the clause
     * "id=?" with arguments {"5"}.
     */
    public static RowDeleteOperation createWhereColumnEqualsOperation(SQLiteDatabase db, IModel.IModelNode table, String column, String value) {
        String where = SqlHelper.format("%s=?", column);
        String[] whereArgs = new String[] {value};
        return new RowDeleteOperation(db, table, where, whereArgs);
    }

    @Override
    public boolean execute() {
        // The removed row count is kept in a field; with a null where, SQLiteDatabase.delete
        // removes every row.
        mRowsDeleted = mDatabase.delete(mTable, mWhere, mArgs);
        // A delete that matched no rows counts as failure.
        return (mRowsDeleted > 0);
    }

    @Override
    public void rollback() {
    }

    @Override
    public void finish() {
    }
    
    @Override
    public String toString() {
        return super.toString() + " for table " + mTable;
    }
}
