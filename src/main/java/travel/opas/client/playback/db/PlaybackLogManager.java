/*
 * Stores playback log events in one SQLite table and reads them back, through a single
 * process-wide instance built around PlaybackLogSQLiteOpenHelper, which creates or upgrades the
 * table. addRecords writes a batch for one uuid, language and hash. loadRecords reads one owner's
 * rows back into concrete event objects. clearRecords deletes by uuid and language, and reset
 * drops and recreates the whole table. The owner column carries event.mOwner on write and chooses
 * the event class on read: 0 tour, 1 quest, 2 free walking.
 */
package travel.opas.client.playback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.LinkedList;
import java.util.List;

import travel.opas.client.util.Log;

public class PlaybackLogManager {
	private static final String LOG_TAG = PlaybackLogManager.class.getSimpleName();
	
	private static PlaybackLogManager sInstance;
	private PlaybackLogSQLiteOpenHelper mHelper;

	private PlaybackLogManager(Context context) {
		mHelper = new PlaybackLogSQLiteOpenHelper(context);
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build two instances; the application context
	 * is kept so the singleton does not hold on to an Activity.
	 */
	public synchronized static PlaybackLogManager getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new PlaybackLogManager(context.getApplicationContext());
		}
		
		return sInstance;
	}
	
	/**
	 * Each row takes uuid, hash and language from the arguments and the remaining columns from the
	 * event. An empty list returns without opening the database. If insertOrThrow throws,
	 * setTransactionSuccessful is skipped, so endTransaction rolls back every row of the batch.
	 */
	public void addRecords(String uuid, String language, String hash, List<APlaybackLogEvent> events) throws SQLiteException {
		Log.d(LOG_TAG, "Add records called (uuid=%s, language=%s), number of events=%d", uuid, language, events.size());
		if(!events.isEmpty()) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for(APlaybackLogEvent event : events) {
					ContentValues values = new ContentValues();
					values.put("uuid", uuid);
					values.put("hash", hash);
					values.put("language", language);
					values.put("owner", event.mOwner);
					values.put("type", event.mType);
					values.put("custom1", event.mCustom1);
					values.put("custom2", event.mCustom2);
					values.put("updated_at", event.mTimestamp);
					db.insertOrThrow("log", null, values);
				}
	
				db.setTransactionSuccessful();
				Log.v(LOG_TAG, "records added successfully");
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Filters on uuid, language and owner only; the hash argument appears just in the log line. An
	 * owner other than 0, 1 or 2 matches rows but adds nothing, so it yields an empty list.
	 */
	public LinkedList<APlaybackLogEvent> loadRecords(String uuid, String language, String hash, int owner) throws SQLiteException {
		Log.d(LOG_TAG, "Load records called (uuid=%s, language=%s hash=%s)", uuid, language, hash);
		LinkedList<APlaybackLogEvent> results = new LinkedList<APlaybackLogEvent>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String whereClause = "uuid = ? AND language = ? AND owner = ?";
		String[] whereArgs = new String[] {
				uuid,
				language,
				Integer.toString(owner)
		};
		
		Cursor sqldata = db.query("log", 
				null, 
				whereClause, 
				whereArgs, 
				null, 
				null, 
				null);
		
		if(sqldata != null && sqldata.moveToFirst()) {
			int typeIdx = sqldata.getColumnIndex("type");
			int hashIdx = sqldata.getColumnIndex("hash");
			int custom1Idx = sqldata.getColumnIndex("custom1");
			int custom2Idx = sqldata.getColumnIndex("custom2");
			int updatedIdx = sqldata.getColumnIndex("updated_at");
			do {
				int type = sqldata.getInt(typeIdx);
				long updated = sqldata.getLong(updatedIdx);
				sqldata.getString(hashIdx);
				String custom1 = sqldata.getString(custom1Idx);
				String custom2 = sqldata.getString(custom2Idx);
				// Only free-walking events get updated_at; tour and quest events are rebuilt
				// without it, and their constructors set timestamp 0.
				switch(owner) {
				case 2:
					results.add(new FreeWalkingLogEvent(type, custom1, custom2, updated));
					break;
				case 0:
					results.add(new TourPlaybackLogEvent(type, custom1, custom2));
					break;
				case 1:
					results.add(new QuestPlaybackLogEvent(type, custom1, custom2));
					break;
				default:
					break;
				}
				
			} while (sqldata.moveToNext());
		}
		
		if(sqldata != null && !sqldata.isClosed()) {
			sqldata.close();
		}

		return results;		
	}
	
	/**
	 * Removes rows of every owner for this uuid and language pair.
	 */
	public void clearRecords(String uuid, String language) throws SQLiteException {
		Log.d(LOG_TAG, "Clear records called (uuid=%s, language=%s)", uuid, language);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String whereClause = "uuid = ? AND language = ?";
		String[] whereArgs = new String[] { uuid, language };
		db.delete("log", whereClause, whereArgs);
	}
	
	/**
	 * Affects every uuid and language, not one session.
	 */
	public void reset() throws SQLiteException {
		Log.w(LOG_TAG, "Drop the database");
		mHelper.drop();
	}
}
