/*
 * Creates and upgrades the SQLite tables for the history model, and adds a uri uniqueness rule to
 * every table it builds, so that a row with an already stored uri replaces the old one. It builds
 * on AModelDbHelper: it overrides table creation, gives tables no parent columns and always
 * answers yes to foreign keys. An upgrade from schema version 5 first creates the new tables. It
 * then copies each row of the legacy mtgrecords table into the record table, rebuilding content,
 * parent and image URIs from the stored ids, and finally drops the legacy table.
 */
package travel.opas.client.model.history.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.history.ModelHistory;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

public class DbHelperModelHistory extends AModelDbHelper {
	private static final String LOG_TAG = DbHelperModelHistory.class.getSimpleName();

	public DbHelperModelHistory(Context context, ModelHistory history) {
		super(context, history, false);
	}

	@Override
	protected void onCreateTable(SQLiteDatabase db, String tableName, List<String> columns, IModel.IModelNode node, IModel.IModelNode parent) {
		// The flag keeps a separator from going before the first column, so columns [a, b] in
		// table t give "CREATE TABLE t(a, b, UNIQUE(uri) ON CONFLICT REPLACE)". The list must be
		// non-empty and must contain a column named uri for the statement to run.
		boolean first = true;

		StringBuilder sBuilder = new StringBuilder();

		// Table name
		sBuilder.append("CREATE TABLE");
		sBuilder.append(" ");
		sBuilder.append(tableName);

		// Columns
		sBuilder.append("(");
		for (String column: columns) {
			if (!first) {
				sBuilder.append(", ");
			}
			sBuilder.append(column);
			if (first)
				first = false;
		}

		// Table ending
		sBuilder.append(", UNIQUE(");
		sBuilder.append("uri");
		sBuilder.append(") ON CONFLICT REPLACE");
		sBuilder.append(")");

		db.execSQL(sBuilder.toString());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The superclass upgrade runs first. Only an upgrade starting at exactly version 5 also
		// converts, and onCreate must come before convertOldData so the record table exists to
		// receive rows.
		super.onUpgrade(db, oldVersion, newVersion);
		if (oldVersion == 5) {
			onCreate(db);
			convertOldData(db);
		}
	}

	@Override
	protected List<String> constructParentTableColumns(IModel.IModelNode node) {
		// An empty list means no parent reference columns are added to any table this helper
		// creates.
		return new LinkedList<String>(); // We don't want parents in the table
	}

	private void convertOldData(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.query(
					"mtgrecords",
					null,
					null,
					null,
					null,
					null,
					"time" + " DESC");

			if ((c != null) && c.moveToFirst()) {
				int uuidIdx = c.getColumnIndex("uuid");
				int langIdx = c.getColumnIndex("language");
				int parentUuidIdx = c.getColumnIndex("parent_uuid");
				int titleIdx = c.getColumnIndex("title");
				int cpUuidIdx = c.getColumnIndex("cp_uuid");
				int imageUuidIdx = c.getColumnIndex("image_uuid");
				int timeIdx = c.getColumnIndex("time");

				// The 1.2 model supplies the scheme used to rebuild the legacy ids as URIs.
				Model1_2 izi_1_2 = Models.ensureModelDefault(Model1_2.class);

				do {
					String uuid = c.getString(uuidIdx);
					String lang = c.getString(langIdx);
					String parentUuid = c.getString(parentUuidIdx);
					String imageUuid = c.getString(imageUuidIdx);
					String cpUuid = c.getString(cpUuidIdx);
					String title = c.getString(titleIdx);
					long time = c.getLong(timeIdx);

					// The row's language is used for both the content URI and the parent URI. The
					// image URI is built from the content-provider id plus fixed size and format
					// arguments.
					Uri uri = UrisModel1_2.getContentUri(izi_1_2.getScheme(), "izi.travel", uuid, lang);
					Uri parentUri = null;
					if (parentUuid != null) {
						parentUri = UrisModel1_2.getContentUri(izi_1_2.getScheme(), "izi.travel", parentUuid, lang);
					}
					Uri imageUri = null;
					if (imageUuid != null) {
						imageUri = UrisModel1_2.getImageUri(izi_1_2.getScheme(), "izi.travel", cpUuid, imageUuid, 360, 480, 0, ".jpg", false);
					}

					ContentValues cv = new ContentValues();
					cv.put("uri", uri.toString());
					cv.put("title", title);
					// Null parent or image values leave those columns unset, which keeps them NULL
					// in the new row.
					if (parentUri != null)
						cv.put("parentUri", parentUri.toString());
					if (imageUri != null)
						cv.put("imageUri", imageUri.toString());
					cv.put("time", time);

					db.insert(
							AModelDbHelper.getTableName(Models.mInstance.getModel(ModelHistory.class).findObject("record")),
							null,
							cv
					);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// An exception ends the copy. Rows already inserted stay, because no transaction wraps
			// the loop.
			Log.e(LOG_TAG, e);
		} finally {
			// The legacy table is dropped whether or not every row was copied, so the conversion
			// cannot run a second time.
			if (db!=null)
				db.execSQL("DROP TABLE IF EXISTS mtgrecords");
			if (c != null)
				c.close();
		}
	}

	@Override
	protected boolean addForeignKey(IModel.IModelNode node, IModel.IModelNode parent) {
		// Foreign keys are requested for every node and parent pair.
		return true;
	}
}
