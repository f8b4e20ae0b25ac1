/*
 * Helpers over ContentResolver and DocumentsContract: reading one typed column value from the
 * first row of a content query, and checking or extracting identifiers of document URIs.
 */
package org.tellevik.framework.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import travel.opas.client.util.Log;

public final class ContentUtils {
	
	private static final String LOG_TAG = ContentUtils.class.getName();

	/**
	 * Returns null without querying when context is null or columnName empty, and also when no row
	 * matches, the value is SQL NULL, or any exception occurs, which is logged. INTEGER becomes
	 * Integer only when resultClass is Integer, else Long; FLOAT becomes Float, so a mismatched
	 * resultClass makes cast throw and yields null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getContentResolverValue(Context context, Uri contentUri, String columnName, String whereCondition, String[] whereArgs, Class<T> resultClass) {
		T result = null;
		
		if (context != null && !TextUtils.isEmpty(columnName)) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(contentUri, new String[] {columnName}, whereCondition, whereArgs, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(columnName);
					int type = cursor.getType(columnIndex);
					
					Object value = null;
					switch (type) {
					case Cursor.FIELD_TYPE_NULL : value = null; break;
					case Cursor.FIELD_TYPE_INTEGER : value = Integer.class.equals(resultClass) ? (Object) cursor.getInt(columnIndex) : (Object) cursor.getLong(columnIndex); break;
					case Cursor.FIELD_TYPE_FLOAT : value = cursor.getFloat(columnIndex); break;
					case Cursor.FIELD_TYPE_STRING : value = cursor.getString(columnIndex); break;
					case Cursor.FIELD_TYPE_BLOB : value = cursor.getBlob(columnIndex); break;
					}
					
					if (value != null) {
						result = resultClass.cast(value);
					}
				}
				
			} catch (Exception ex) {
				Log.e(LOG_TAG, ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
	}
	
	public static boolean isMediaDocumentUri(Uri uri) {
        // True only for URIs whose authority is the Android media documents provider; a null
        // authority gives false.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	public static String getDocumentId(Uri uri) {
        return DocumentsContract.getDocumentId(uri);
	}
	
}
