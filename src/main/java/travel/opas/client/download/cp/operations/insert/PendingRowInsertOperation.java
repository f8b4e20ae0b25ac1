package travel.opas.client.download.cp.operations.insert;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import travel.opas.client.download.cp.operations.IFutureResult;

/**
 * Class for inserting a new row into content provider table thats references row in another table
 * via the referenced column.
 * The <code>mContentValues</code> here should have a null value at referenced column {@link
 * #mPendingColumn}. The value of this column will be provided by the referenced inserted
 * operation result {@link PendingRowInsertOperation#mResult}
 */
public abstract class PendingRowInsertOperation<T> extends RowInsertOperation {


    private IFutureResult<T> mResult;
    private String mPendingColumn;
    private boolean mSkipIfExists;

    public PendingRowInsertOperation(SQLiteDatabase database) {
        super(database);
    }

    /**
     * The pending column is the column in the <code>mContentValues</code> that has not defined
     * value yet but it is needed to issue the insert operation
     *
     * @param column Pending column name
     * @param result Reference to the future result of previously done operation
     */
    public void setPendingColumn(String column, IFutureResult<T> result) {
        mPendingColumn = column;
        mResult = result;
    }

    /**
     * Only sets a flag. The values to compare are taken in execute, after the pending column has
     * been filled.
     */
    public void setSkipIfExist() {
        mSkipIfExists = true;
    }

    @Override
    public boolean execute() {
        // The referenced operation must already have executed, because its result is read now
        // rather than when it was set. setPendingColumn must be called before this.
        putContentValue(mContentValues, mPendingColumn, mResult.get());
        // The whole content values become the skip criteria, so an existing row counts as a
        // duplicate only if every non-null value matches.
        if (mSkipIfExists) {
            setSkipIfExist(mContentValues);
        }
        mInsertedRowId = insertForRowId(mTableName, mContentValues);
        return true;
    }

    protected abstract void putContentValue(ContentValues contentValues, String key, T value);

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
