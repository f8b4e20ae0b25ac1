/*
 * Builds a SELECT over a base table and LEFT OUTER JOINs, runs it in execute, and splits each
 * cursor row back into per-alias ContentValues. Factories start from the base table with one
 * condition; appendLeftOuterJoin adds tables under unique aliases, the extend methods add
 * conditions joined by AND, and appendOrderBy and appendLimit each keep only their last call.
 * Conditions render through Condition.toSql at execute time, which is when pending futures are
 * read, so their values must be ready before execute runs. get hands the rows to later users of
 * this result.
 */
package travel.opas.client.download.cp.operations.select;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.operations.FutureResultString;
import travel.opas.client.download.cp.operations.FutureResultStringArray;
import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.IFutureResult;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;

/**
 * Select over a table and the tables left outer joined to it. Each table is named by an alias (the
 * base table's alias is its table name); a result row maps every alias to the values of its
 * selected columns (all null when the join found no row). Values are bound as arguments; a pending
 * value is taken from its future when the operation executes.
 */
public class SelectOperation implements IContentProviderOperation, IFutureResult<List<Map<String, ContentValues>>> {

    private final SQLiteDatabase mDatabase;
    private final String mBaseAlias;
    /** alias to its columns, null meaning all the table's columns */
    private final Map<String, List<String>> mColumns = new LinkedHashMap<>();
    /**
     * Alias to real table name, with the base alias mapped to itself; it keeps aliases unique and
     * resolves the table for the FROM clause and for null column lists.
     */
    private final Map<String, String> mTables = new HashMap<>();
    /**
     * Joins are emitted in call order, so a join's parent alias must already be the base or an
     * earlier join.
     */
    private final StringBuilder mJoins = new StringBuilder();
    /**
     * Conditions render in insertion order; setFutureVal relies on the pending condition being the
     * first.
     */
    private final List<Condition> mConditions = new LinkedList<>();
    private String mOrderBy;
    private String mLimit;
    private List<Map<String, ContentValues>> mResult = new ArrayList<>();

    /**
     * A null columns list means all the table's columns, looked up when execute runs.
     */
    private SelectOperation(SQLiteDatabase db, IModel.IModelNode table, List<String> columns) {
        mDatabase = db;
        mBaseAlias = AModelDbHelper.getTableName(table);
        mTables.put(mBaseAlias, mBaseAlias);
        mColumns.put(mBaseAlias, columns);
    }

    public static SelectOperation createWhereInOperation(SQLiteDatabase db, IModel.IModelNode table, String column, String[] values, List<String> columns) {
        SelectOperation result = new SelectOperation(db, table, columns);
        result.extendSelectionWithColumnIn(result.mBaseAlias, column, values);
        return result;
    }

    public static SelectOperation createWhereEqualsOperation(SQLiteDatabase db, IModel.IModelNode table, String column, String value, List<String> columns) {
        SelectOperation result = new SelectOperation(db, table, columns);
        result.extendSelectionWithColumnEquals(result.mBaseAlias, column, value);
        return result;
    }

    public static SelectOperation createWhereNotNullOperation(SQLiteDatabase db, IModel.IModelNode table, String column, List<String> columns) {
        SelectOperation result = new SelectOperation(db, table, columns);
        result.extendSelectionWithColumnNotNull(result.mBaseAlias, column);
        return result;
    }

    /**
     * The values of the IN list are taken from the future when the operation executes.
     */
    public static SelectOperation createPendingWhereInOperation(SQLiteDatabase db, IModel.IModelNode table, String column, FutureResultStringArray values, List<String> columns) {
        SelectOperation result = new SelectOperation(db, table, columns);
        Condition condition = new Condition(result.mBaseAlias, column, Condition.IN);
        condition.mFutureValues = values;
        result.mConditions.add(condition);
        return result;
    }

    /**
     * The compared value is taken from the future when the operation executes; setFutureVal
     * replaces the future.
     */
    public static SelectOperation createPendingWhereEqualsOperation(SQLiteDatabase db, IModel.IModelNode table, String column, FutureResultString value, List<String> columns) {
        SelectOperation result = new SelectOperation(db, table, columns);
        Condition condition = new Condition(result.mBaseAlias, column, Condition.EQUALS);
        condition.mFutureValue = value;
        result.mConditions.add(condition);
        return result;
    }

    public void setFutureVal(FutureResultString value) {
        // Sets the future of the first condition, which toSql then prefers over its other values;
        // with no conditions get(0) throws IndexOutOfBoundsException.
        mConditions.get(0).mFutureValue = value;
    }

    /**
     * Joins the table on table.column = parentAlias.parentColumn and returns the alias of the
     * joined table.
     */
    public String appendLeftOuterJoin(String table, String column, String parentAlias, String parentColumn, List<String> columns) {
        String alias = table;
        // Numbers repeats of a table: joining "media" when "media" and "media_1" are taken gives
        // the alias "media_2".
        for (int i = 1; mTables.containsKey(alias); i++) {
            alias = table + "_" + i;
        }
        mTables.put(alias, table);
        // The caller's list is copied, so changing it later does not change this select.
        mColumns.put(alias, columns == null ? null : new ArrayList<>(columns));
        // For table t on column pid under parent alias p with column id, a second join of t
        // renders LEFT OUTER JOIN t AS t_1 ON t_1.pid=p.id.
        mJoins.append(SqlHelper.format(" LEFT OUTER JOIN %s AS %s ON %s.%s=%s.%s", table, alias, alias, column, parentAlias, parentColumn));
        return alias;
    }

    public void extendSelectionWithColumnEquals(String alias, String column, String value) {
        Condition condition = new Condition(alias, column, Condition.EQUALS);
        condition.mValues = new String[]{value};
        mConditions.add(condition);
    }

    public void extendSelectionWithColumnIn(String alias, String column, String[] values) {
        Condition condition = new Condition(alias, column, Condition.IN);
        condition.mValues = values;
        mConditions.add(condition);
    }

    public void extendSelectionWithColumnNotNull(String alias, String column) {
        mConditions.add(new Condition(alias, column, Condition.NOT_NULL));
    }

    public void extendSelectionWithColumnIsNull(String alias, String column) {
        mConditions.add(new Condition(alias, column, Condition.IS_NULL));
    }

    public void appendLimit(int limit, int offset) {
        // Offset counts rows to skip: limit 20 with offset 40 returns rows 41 to 60 of the ordered
        // result.
        mLimit = SqlHelper.format(" LIMIT %d OFFSET %d", limit, offset);
    }

    public void appendOrderBy(String alias, String column, boolean descending) {
        // A later call replaces the earlier ordering, so only one sort column is applied.
        mOrderBy = SqlHelper.format(" ORDER BY %s.%s %s", alias, column, descending ? "DESC" : "ASC");
    }

    /**
     * True once the select has run, also when it found no row.
     */
    @Override
    public boolean execute() {
        List<String[]> selected = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        // LinkedHashMap iterates the base alias first, then joins in order, so cursor column i is
        // exactly selected.get(i) when the row is split below.
        for (Map.Entry<String, List<String>> entry : mColumns.entrySet()) {
            String alias = entry.getKey();
            List<String> columns = entry.getValue();
            if (columns == null) {
                // Resolved at each execute with a zero-row query on the real table.
                columns = getTableColumns(mTables.get(alias));
            }
            for (String column : columns) {
                // A comma goes before every column but the first across all aliases.
                if (!selected.isEmpty()) {
                    sql.append(',');
                }
                sql.append(alias).append('.').append(column);
                selected.add(new String[]{alias, column});
            }
        }
        // The base table is aliased to its own name, so its columns can be qualified the same way
        // as joined ones.
        sql.append(" FROM ").append(mTables.get(mBaseAlias)).append(" AS ").append(mBaseAlias).append(mJoins);
        List<String> args = new ArrayList<>();
        // Each condition adds its arguments as it renders, so arguments follow the placeholder
        // order of the WHERE clause.
        for (int i = 0; i < mConditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(mConditions.get(i).toSql(args));
        }
        if (mOrderBy != null) {
            sql.append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(mLimit);
        }
        List<Map<String, ContentValues>> result = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                Map<String, ContentValues> row = new HashMap<>();
                // Every alias gets a ContentValues even when it has no columns, so row.get below
                // never returns null; a join with no matching row reports each of its columns as
                // null.
                for (String alias : mColumns.keySet()) {
                    row.put(alias, new ContentValues());
                }
                for (int i = 0; i < selected.size(); i++) {
                    putValue(row.get(selected.get(i)[0]), selected.get(i)[1], cursor, i);
                }
                result.add(row);
            }
        } finally {
            cursor.close();
        }
        mResult = result;
        return true;
    }

    private List<String> getTableColumns(String table) {
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names.
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return Arrays.asList(cursor.getColumnNames());
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the value's SQLite storage type: INTEGER as Long, REAL as Double, BLOB as byte[], and
     * text through the default branch.
     */
    static void putValue(ContentValues values, String column, Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                values.putNull(column);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(column, cursor.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                values.put(column, cursor.getDouble(index));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                values.put(column, cursor.getBlob(index));
                break;
            default:
                values.put(column, cursor.getString(index));
        }
    }

    /**
     * The rows of the last execution, empty before it.
     */
    @Override
    public List<Map<String, ContentValues>> get() {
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
        return super.toString() + " for table " + mBaseAlias;
    }

    /**
     * One condition of the WHERE clause; a null or empty value list matches no row.
     */
    static class Condition {
        static final int EQUALS = 0;
        static final int IN = 1;
        static final int NOT_NULL = 2;
        static final int IS_NULL = 3;

        final String mColumn;
        final int mType;
        String[] mValues;
        FutureResultString mFutureValue;
        FutureResultStringArray mFutureValues;

        Condition(String alias, String column, int type) {
            // A null alias leaves the column unqualified; every caller in this class passes an
            // alias.
            mColumn = alias == null ? column : alias + "." + column;
            mType = type;
        }

        String toSql(List<String> args) {
            if (mType == NOT_NULL) {
                return mColumn + " IS NOT NULL";
            } else if (mType == IS_NULL) {
                return mColumn + " IS NULL";
            }
            // A single future value wins over a future list, which wins over fixed values.
            String[] values = mValues;
            if (mFutureValue != null) {
                values = new String[]{mFutureValue.get()};
            } else if (mFutureValues != null) {
                values = mFutureValues.get();
            }
            List<String> bound = new ArrayList<>();
            if (values != null) {
                for (String value : values) {
                    // Null entries are dropped, since IN never matches NULL anyway.
                    if (value != null) {
                        bound.add(value);
                    }
                }
            }
            // The term "0" is false in SQLite, so no row matches: an IN with {null} or an empty
            // list selects nothing and counts 0.
            if (bound.isEmpty()) {
                return "0";
            }
            args.addAll(bound);
            // EQUALS renders the same way, as IN with one placeholder, e.g. alias.col IN (?) with
            // its one bound value.
            return SqlHelper.format("%s IN (%s)", mColumn, SqlHelper.makePlaceholders(bound.size()));
        }
    }
}
