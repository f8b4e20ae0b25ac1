/*
 * Static helpers that pass queries, deletes and updates to SQLiteDatabase with a table name, a
 * where clause and arguments. They also build SQL text: rawQuery builds a statement from clause
 * parts, and makePlaceholders builds "?" lists for IN clauses.
 */
package travel.opas.client.download.cp.operations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Locale;

public class SqlHelper {
	/**
	 * The text begins with table, then WHERE, then the where items joined by AND, then orderBy and
	 * limit when they are non-null. Each of those parts is passed as written, so it must already
	 * hold its keyword.
	 */
	public static Cursor rawQuery(final SQLiteDatabase db, final String table, final List<String> where,
			String[] selectionArgs, final String orderBy, final String limit) {
		final StringBuilder sb = new StringBuilder(table);
		sb.append(" ").append("WHERE ");
		for (final String item : where) {
			// Every item that is not equal to the first one gets an AND in front of it.
			if (!where.get(0).equals(item)) {
				sb.append(" AND ");
			}
			sb.append(item);
		}

		if (orderBy != null) {
			sb.append(" ").append(orderBy);
		}

		if (limit != null) {
			sb.append(" ").append(limit);
		}

		return db.rawQuery(sb.toString(), selectionArgs);
	}

	public static Cursor query(final SQLiteDatabase db, final String table, final String where, final String[] selectionArgs) {
		return db.query(table, null, where, selectionArgs, null, null, null);
	}

	public static int delete(final SQLiteDatabase db, final String table, final String whereClause, final String[] selectionArgs) {
		return db.delete(table, whereClause, selectionArgs);
	}

	public static int update(final SQLiteDatabase db, final String table, final ContentValues values, final String whereClause,
			final String[] selectionArgs) {
		return db.update(table, values, whereClause, selectionArgs);
	}

	/**
	 * Builds len placeholders separated by commas; len 3 gives "?,?,?", which is 5 characters, or
	 * len*2-1. A len below 1 throws.
	 */
	public static String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("Can't make placeholders for less than 1 args");
		}
		StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	public static String format(final String sql, final Object... args) {
		// Locale.US keeps numbers formatted the same on every device locale.
		return String.format(Locale.US, sql, args);
	}
}
