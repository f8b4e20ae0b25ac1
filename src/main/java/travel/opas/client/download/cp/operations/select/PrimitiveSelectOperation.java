/*
 * Builds and runs a SELECT COUNT(*) over one table whose conditions are joined by AND, reusing
 * SelectOperation.Condition to render each condition and collect its bound values. Each factory
 * adds one first condition; the extend methods add more before execute. execute stores the count
 * for getResultInt, and finish and rollback do nothing since the operation only reads.
 */
package travel.opas.client.download.cp.operations.select;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.db.AModelDbHelper;

/**
 * Counts the rows of one table that match all its conditions; the values are bound as arguments.
 */
public class PrimitiveSelectOperation implements IContentProviderOperation {

    private final SQLiteDatabase mDatabase;
    private final String mTable;
    private final List<SelectOperation.Condition> mConditions = new ArrayList<>();
    /**
     * Zero until execute has run, and kept from the last run otherwise.
     */
    private int mResultInt;

    private PrimitiveSelectOperation(SQLiteDatabase db, IModel.IModelNode table) {
        mDatabase = db;
        // The extend methods qualify the column with the given table's name, and only this table
        // is in the FROM clause, so the table passed there must be this one.
        mTable = AModelDbHelper.getTableName(table);
    }

    public static PrimitiveSelectOperation createCountWhereNotNullOperation(SQLiteDatabase db, IModel.IModelObject table, String column) {
        PrimitiveSelectOperation result = new PrimitiveSelectOperation(db, table);
        result.extendSelectionWithColumnNotNull(table, column);
        return result;
    }

    public static PrimitiveSelectOperation createCountWhereEqualsOperation(SQLiteDatabase db, IModel.IModelObject table, String column, String value) {
        PrimitiveSelectOperation result = new PrimitiveSelectOperation(db, table);
        // Equality is expressed as an IN list with one value, so a null value matches no row
        // rather than NULL.
        result.extendSelectionWithColumnIn(table, column, new String[]{value});
        return result;
    }

    public static PrimitiveSelectOperation createCountWhereInOperation(SQLiteDatabase db, IModel.IModelObject table, String column, String[] values) {
        PrimitiveSelectOperation result = new PrimitiveSelectOperation(db, table);
        result.extendSelectionWithColumnIn(table, column, values);
        return result;
    }

    public void extendSelectionWithColumnNotNull(IModel.IModelObject table, String column) {
        mConditions.add(new SelectOperation.Condition(AModelDbHelper.getTableName(table), column, SelectOperation.Condition.NOT_NULL));
    }

    public void extendSelectionWithColumnIn(IModel.IModelObject table, String column, String[] values) {
        SelectOperation.Condition condition = new SelectOperation.Condition(AModelDbHelper.getTableName(table), column, SelectOperation.Condition.IN);
        condition.mValues = values;
        mConditions.add(condition);
    }

    @Override
    public boolean execute() {
        // For example, a NOT_NULL condition on uri and an IN condition on id with {"a","b"} give
        // SELECT COUNT(*) FROM t WHERE t.uri IS NOT NULL AND t.id IN (...) with a placeholder each
        // for "a" and "b", bound in that order.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(mTable);
        List<String> args = new ArrayList<>();
        for (int i = 0; i < mConditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(mConditions.get(i).toSql(args));
        }
        Cursor cursor = mDatabase.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            // COUNT(*) always yields one row, so the 0 fallback is only a guard; a condition with
            // no values renders as "0" and counts 0.
            mResultInt = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
        // True even for a count of 0; the count itself is read through getResultInt.
        return true;
    }

    public int getResultInt() {
        return mResultInt;
    }

    @Override
    public void finish() {
    }

    @Override
    public void rollback() {
    }
}
