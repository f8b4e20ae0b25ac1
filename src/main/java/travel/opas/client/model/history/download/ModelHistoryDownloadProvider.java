/*
 * Serves the history model through a content-provider interface. Query, insert and delete act only
 * on URIs that the model's matcher maps to code 3; updates return 0, and the other inserts, root
 * lookups and file opens return null. init must run before any other call, because it resolves the
 * model, the scheme list and the database helper. Insert stores one record stamped with the
 * current time and then trims the oldest records beyond 250. Query returns all matching records,
 * newest first, serialized as one JSON array in a single cursor row.
 */
package travel.opas.client.model.history.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.CancellationSignal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.history.ModelHistory;
import org.tellevik.framework.model.history.UrisModelHistory;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.util.Log;

public class ModelHistoryDownloadProvider implements IModelDownloadContentProvider {
	private static final String LOG_TAG = ModelHistoryDownloadProvider.class.getSimpleName();

	private ModelHistory mModel;
	private String[] mSchemes;
	private DbHelperModelHistory mDbHelper;

	@Override
	public String getModelScheme() {
		return mModel.getScheme();
	}

	@Override
	public String[] getSchemesSupported() {
		return mSchemes;
	}

	@Override
	public void init(Context context) {
		Models.mInstance.ensureInitialized();
		mModel = Models.mInstance.getModel(ModelHistory.class);
		mSchemes = new String[] {mModel.getScheme()};

		mDbHelper = new DbHelperModelHistory(context, mModel);
		// Opening the writable database here makes table creation or any upgrade happen during
		// init rather than on the first request.
		mDbHelper.getWritableDatabase();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = 0;
		int match = ModelHistory.sUriMatcher.match(uri);
		switch (match) {
			case 3:
				// Returns the number of deleted rows; any URI that does not match code 3 is logged
				// and gives 0.
				rows = mDbHelper.getWritableDatabase().delete("record", selection, selectionArgs);
				break;
			default:
				Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
				break;
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates are not supported, so both overloads report 0 rows changed.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, Uri rootUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancelationSignal) {
		Cursor retVal = null;

		int match = ModelHistory.sUriMatcher.match(uri);
		switch (match) {
			case 3:
				Cursor c = null;
				try {
					SQLiteDatabase db = mDbHelper.getReadableDatabase();

					// The selection arguments apply to the record table's columns: uri, parentUri,
					// title, imageUri and time.
					c = db.query(
							AModelDbHelper.getTableName(Models.mInstance.getModel(ModelHistory.class).findObject("record")),
							null,
							selection,
							selectionArgs,
							null,
							null,
							"time" + " DESC");

					JsonArray ja = new JsonArray();
					if ((c != null) && c.moveToFirst()) {
						int uriIdx = c.getColumnIndex("uri");
						int parentUriIdx = c.getColumnIndex("parentUri");
						int titleIdx = c.getColumnIndex("title");
						int imageUriIdx = c.getColumnIndex("imageUri");
						int timeIdx = c.getColumnIndex("time");
						do {
							String uriStr = c.getString(uriIdx);
							String parentUriStr = c.getString(parentUriIdx);
							String title = c.getString(titleIdx);
							String imageUriStr = c.getString(imageUriIdx);
							long time = c.getLong(timeIdx);

							ja.add(Models.mInstance.getModel(ModelHistory.class).createJsonRoot(uriStr, parentUriStr, title, imageUriStr, time));
						} while (c.moveToNext());
					}
					// When no rows match, the root is still built around an empty array.
					JsonRoot root = new JsonRoot(ja, Models.mInstance.getModel(ModelHistory.class));

					// The result has two columns, scheme and json, and holds at most one row.
					MatrixCursor cursor = new MatrixCursor(
							new String[]{
									"scheme",
									"json"
							}, 1);

					String json;
					try {
						json = root.getData(String.class);
					} catch (Exception e) {
						// A serialization failure is logged and returns a cursor with no rows
						// instead of throwing.
						Log.e(LOG_TAG, e);
						json = null;
					}
					if (json != null) {
						cursor.newRow()
								.add(getModelScheme())
								.add(json);
					}
					retVal = cursor;
				} finally {
					if (c != null)
						c.close();
				}
				break;
			default:
				Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
				break;
		}
		// Stays null for URIs that do not match, so the caller gets no cursor at all.
		return retVal;
	}

	@Override
	public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, CancellationSignal cancelationSignal) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, IDataRoot data) {
		// On a matching URI the input URI is returned unchanged, whatever the database insert
		// reports.
		Uri retVal = uri;
		int match = ModelHistory.sUriMatcher.match(uri);
		switch (match) {
			case 3:
				ModelHistory model = Models.mInstance.getModel(ModelHistory.class);
				JsonElement json = data.getData(JsonElement.class);

				final String uriStr = model.getUri(json);
				String parentUriStr = model.getParentUri(json);
				String parentUriNoQuery = parentUriStr;
				String imageUriStr = model.getImageUri(json);
				String imageUriNoQuery = imageUriStr;

				ContentValues cv = new ContentValues();
				cv.put("uri", uriStr);
				cv.put("title", model.getTitle(json));
				if (parentUriStr != null) {
					// A query is cut only when '?' appears after position 0, so "a/b?x=1" becomes
					// "a/b". This way the same parent with different query parameters is stored as
					// one value.
					if (parentUriStr.indexOf('?') > 0) {
						parentUriNoQuery = parentUriStr.substring(0, parentUriStr.indexOf('?'));
					}
					cv.put("parentUri", parentUriNoQuery);
				}
				if (imageUriStr != null) {
					if (imageUriStr.indexOf('?') > 0) {
						imageUriNoQuery = imageUriStr.substring(0, imageUriStr.indexOf('?'));
					}
					cv.put("imageUri", imageUriNoQuery);
				}
				// Because uri is unique with replace, inserting a stored uri again moves it to the
				// newest time.
				cv.put("time", System.currentTimeMillis());

				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				db.insert(
						AModelDbHelper.getTableName(Models.mInstance.getModel(ModelHistory.class).findObject("record")),
						null,
						cv);
				// Trimming after every insert keeps the table close to 250 records.
				checkLimit(db);
				break;
			default:
				Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
				retVal = null;
				break;
		}
		return retVal;
	}

	/**
	 * Rows are read oldest first, and the counter starts at the total. Each pass deletes one uri
	 * through delete(), which needs the history URI to match code 3. With 252 rows the two oldest
	 * are deleted (252 to 251 to 250), and the third pass stops. If a delete removes nothing, the
	 * loop stops so it cannot run past the rows. Only SQLiteException is caught.
	 */
	private void checkLimit(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.query(
					AModelDbHelper.getTableName(Models.mInstance.getModel(ModelHistory.class).findObject("record")),
					new String[]{ "uri" },
					null,
					null,
					null,
					null,
					"time" + " ASC");

			if ((c != null) && c.moveToFirst()) {
				int records = c.getCount();
				int uriIdx = c.getColumnIndex("uri");
				do {
					if (records > 250) {
						String uri = c.getString(uriIdx);
						int deleted = delete(
									UrisModelHistory.getHistoryUri(),
								"uri" + " = ?",
								new String[]{ uri });
						if (deleted > 0) {
							records -= deleted;
						} else {
							Log.e(LOG_TAG, "Cannot delete extra rows");
							break;
						}
					} else {
						break;
					}
				} while (c.moveToNext());
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, e);
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public File openFile(Uri uri, String mode) {
		// File access is not supported and always yields null.
		return null;
	}
}
