/*
 * Inserts a link row whose two id columns are filled from the results of two earlier insert
 * operations. Both setters, and the table and values from the base class, must be set before
 * execute.
 */
package travel.opas.client.download.cp.operations.insert;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import travel.opas.client.download.cp.operations.IFutureResult;

/**
 * Class for inserting reference (relation) between two rows from different tables via two
 * references (id-s) to both tables(rows)
 */
public class RelationInsertOperation extends RowInsertOperation {


    private Pair<String, IFutureResult<Long>> firstRef;
    private Pair<String, IFutureResult<Long>> secondRef;

    public RelationInsertOperation(SQLiteDatabase database) {
        super(database);
    }

    public void setFirstRefColumn(String column, IFutureResult<Long> ref) {
        firstRef = new Pair<String, IFutureResult<Long>>(column, ref);
    }

    public void setSecondRefColumn(String column, IFutureResult<Long> ref) {
        secondRef = new Pair<String, IFutureResult<Long>>(column, ref);
    }

    @Override
    public boolean execute() {
        // Both references are read only now, so their operations must already have run; an
        // unfinished insert gives -1, and an unset reference throws NullPointerException.
        Long value = firstRef.second.get();
        mContentValues.put(firstRef.first, value);
        value = secondRef.second.get();
        mContentValues.put(secondRef.first, value);
        mInsertedRowId = insertForRowId(mTableName, mContentValues);
        return true;
    }
}
