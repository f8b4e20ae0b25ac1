package travel.opas.client.download.cp.operations.insert;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Class for inserting a new row into content provider that needs Long value in referenced column
 * that  is not known beforehand
 */
public class PendingLongValInsertOperation extends PendingRowInsertOperation<Long> {

    public PendingLongValInsertOperation(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Stores the row id produced by the referenced operation; a null Long is stored as SQL NULL.
     */
    @Override
    protected void putContentValue(ContentValues contentValues, String key, Long value) {
        contentValues.put(key, value);
    }
}
