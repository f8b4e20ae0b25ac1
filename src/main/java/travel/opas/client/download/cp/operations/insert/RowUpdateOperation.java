/*
 * Applies one fixed update to the rows of a single table that match a where clause, with
 * everything set once in the constructor. execute reports success only when at least one row
 * changed.
 */
package travel.opas.client.download.cp.operations.insert;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;

/**
 * Class for updating rows in <code>mTableName</code>
 */
public class RowUpdateOperation implements IContentProviderOperation {
    /**
     * Number of rows the last execute changed; zero means the where clause matched nothing.
     */
    private int mRowsUpdated;

    private SQLiteDatabase mDatabase;
    private String mTableName;
    private ContentValues mContentValues;
    private String mWhere;
    private String[] mArgs;

    public RowUpdateOperation(SQLiteDatabase database, IModel.IModelNode table, ContentValues contentValues,
            String where, String[] args) {
        mDatabase = database;
        // The table name comes from the model node, so callers pass the node rather than a raw
        // name.
        mTableName = AModelDbHelper.getTableName(table);
        mContentValues = contentValues;
        mWhere = where;
        mArgs = args;
    }

    @Override
    public boolean execute() {
        mRowsUpdated = SqlHelper.update(mDatabase, mTableName, mContentValues, mWhere, mArgs);
        // If no row matches, execute returns false, and nothing is undone later because rollback
        // is empty.
        return mRowsUpdated > 0;
    }

    /**
     * Update operation is not rolled back
     */
    @Override
    public void rollback() {

    }


    @Override
    public void finish() {

    }
}
