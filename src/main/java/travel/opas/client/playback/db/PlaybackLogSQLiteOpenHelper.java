/*
 * Opens playback_log.db at schema version 3 and defines the single log table that
 * PlaybackLogManager uses. A fresh database gets the full table in onCreate; an older one gets the
 * missing columns from onUpgrade; drop() replaces the table with an empty one.
 */
package travel.opas.client.playback.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import travel.opas.client.util.Log;

public class PlaybackLogSQLiteOpenHelper extends SQLiteOpenHelper {
	private final static String LOG_TAG = PlaybackLogSQLiteOpenHelper.class.getSimpleName();

	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "playback_log.db";
	
	public PlaybackLogSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "onCreate() called");
		createTable(db);
	}
	
	private void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,hash TEXT,language TEXT NOT NULL,owner INTEGER NOT NULL,type INTEGER NOT NULL,custom1 TEXT,custom2 TEXT,updated_at INTEGER)");
	}

	/**
	 * Example: from version 1 both ALTER statements run, adding hash and then updated_at; from
	 * version 2 only updated_at is added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called, old version=%s, new version=%s", oldVersion, newVersion);
		// cases fall through so that every later upgrade step is applied as well
		switch(oldVersion) {
		case 1:
			db.execSQL("ALTER TABLE log ADD COLUMN hash TEXT");
		case 2:
			db.execSQL("ALTER TABLE log ADD COLUMN updated_at INTEGER");
		default:
			break;
		}
	}
	
	/**
	 * Recreates the table through onCreate on the same writable database, so the new table has the
	 * current schema while the stored version number stays unchanged.
	 */
	public void drop() throws SQLiteException {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS log");
		onCreate(db);
	}
}
