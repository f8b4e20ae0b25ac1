/*
 * Creates and migrates the SQLite schema of the local "opas.db" database, which holds downloaded
 * objects, their per-language content, media, purchases, trigger zones, quizzes, contacts and
 * schedules. onCreate builds every table at schema version 20. onUpgrade starts at the stored
 * version and runs each migration step from there up to version 20 in order. If the stored version
 * matches no step, it drops every table and rebuilds the empty schema with onCreate. Child tables
 * point at parents through foreign keys with ON DELETE CASCADE.
 */
package travel.opas.client.model.v1_2.download.deprecated.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import travel.opas.client.util.Log;

public class MtgDatabase extends SQLiteOpenHelper {
	private static final String LOG_TAG = MtgDatabase.class.getSimpleName();
	/**
	 * Passing a null factory uses the default cursor factory. SQLiteOpenHelper calls onCreate when
	 * the file has no schema yet and onUpgrade when the stored version is below 20. Raising this
	 * number needs a matching case in onUpgrade, the same change in onCreate, and an update to the
	 * value 20 that onUpgrade assigns and tests.
	 */
	public MtgDatabase(final Context context) {
		super(context, "opas.db", null, 20);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.v(LOG_TAG, "onCreate() called");
		// SQLite does not check REFERENCES targets when a table is created, so bounds can name map
		// before map exists. The cascades apply only while foreign key enforcement is on for the
		// connection.
		db.execSQL("CREATE TABLE bounds (_id INTEGER PRIMARY KEY AUTOINCREMENT,min_latitude REAL NOT NULL,min_longitude REAL NOT NULL,max_latitude REAL NOT NULL,max_longitude REAL NOT NULL, map_id INTEGER NOT NULL REFERENCES map(_id) ON DELETE CASCADE)");
		// ON CONFLICT REPLACE means a second row with the same uuid deletes the first one and is
		// stored in its place with a new _id.
		db.execSQL("CREATE TABLE consumer (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,email TEXT NOT NULL,username TEXT,mobile TEXT,UNIQUE (uuid) ON CONFLICT REPLACE)");
		// Only one content row can exist per object and language. A later insert for the same pair
		// is silently skipped and the first row stays. mtgobject_id holds the object's uuid, not
		// its _id.
		db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,summary TEXT NOT NULL,description TEXT NOT NULL,language TEXT NOT NULL,map_downloaded INTEGER,mtgobject_id TEXT NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE,UNIQUE (mtgobject_id, language) ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE content_compact_mtgobject (_id INTEGER PRIMARY KEY AUTOINCREMENT,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE,compact_mtgobject_id INTEGER NOT NULL REFERENCES compact_mtgobject(_id) ON DELETE CASCADE,UNIQUE (content_id, compact_mtgobject_id) ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE content_provider (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,name TEXT NOT NULL,copyright TEXT,UNIQUE (uuid) ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE publisher (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,cp_uuid TEXT NOT NULL,name TEXT NOT NULL,language TEXT,logo_uuid TEXT,cover_uuid TEXT,summary TEXT,UNIQUE (uuid) ON CONFLICT IGNORE)");
		// Each content has at most one download per type. Inserting the same content_id and type
		// again replaces the earlier row.
		db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,url TEXT NOT NULL,size INTEGER NOT NULL,md5 TEXT NOT NULL,updated_at TEXT NOT NULL,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE,UNIQUE (content_id,type) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT,latitude REAL,longitude REAL,altitude REAL,number TEXT,ip TEXT, mtgobject_id TEXT REFERENCES mtgobject(uuid) ON DELETE CASCADE,compact_mtgobject_id INTEGER REFERENCES compact_mtgobject(_id) ON DELETE CASCADE,city_uuid TEXT,country_code TEXT,country_uuid TEXT)");
		db.execSQL("CREATE TABLE map (_id INTEGER PRIMARY KEY AUTOINCREMENT,route TEXT, mtgobject_id TEXT NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE image (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,type TEXT NOT NULL,_order INTEGER NOT NULL,url TEXT,title TEXT,content_id INTEGER REFERENCES content(_id) ON DELETE CASCADE,compact_mtgobject_id INTEGER REFERENCES compact_mtgobject(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,type TEXT NOT NULL,_order INTEGER NOT NULL,duration INTEGER NOT NULL,url TEXT,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,type TEXT NOT NULL,_order INTEGER NOT NULL,duration INTEGER NOT NULL,url TEXT,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE mtgobject (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,parent_uuid TEXT,type TEXT NOT NULL,category TEXT,status TEXT NOT NULL,languages TEXT NOT NULL,content_provider_id TEXT NOT NULL REFERENCES content_provider(uuid),publisher_id TEXT REFERENCES publisher(uuid),duration INTEGER,distance INTEGER,placement TEXT,hidden INTEGER,UNIQUE (uuid) ON CONFLICT IGNORE)");
		// The same object may appear once for each combination of language and link_type. For
		// example, one uuid in "en" with link types 1 and 2 gives two rows.
		db.execSQL("CREATE TABLE compact_mtgobject (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,type TEXT NOT NULL,status TEXT NOT NULL,duration INTEGER,distance INTEGER,title TEXT NOT NULL,summary TEXT NOT NULL,language TEXT NOT NULL,placement TEXT,hidden INTEGER,children_count INTEGER,link_type INTEGER NOT NULL,content_provider_id TEXT NOT NULL REFERENCES content_provider(uuid),publisher_id TEXT REFERENCES publisher(uuid),route TEXT,UNIQUE (uuid, language, link_type) ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE playback (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT, _order TEXT, content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT,price REAL NOT NULL,currency TEXT NOT NULL,mtgobject_id TEXT REFERENCES mtgobject(uuid) ON DELETE CASCADE,compact_mtgobject_id INTEGER REFERENCES compact_mtgobject(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE trigger_zone (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,polygon_corners TEXT,circle_latitude REAL,circle_longitude REAL,circle_altitude REAL,circle_radius REAL,mtgobject_id TEXT REFERENCES mtgobject(uuid) ON DELETE CASCADE,compact_mtgobject_id INTEGER REFERENCES compact_mtgobject(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE quiz (_id INTEGER PRIMARY KEY AUTOINCREMENT,question TEXT NOT NULL,comment TEXT,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE quiz_answer (_id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT NOT NULL,correct INTEGER NOT NULL,quiz_id INTEGER NOT NULL REFERENCES quiz(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,web_site TEXT,country TEXT,city TEXT,address TEXT,state TEXT,postcode TEXT,facebook TEXT,googleplus TEXT,instagram TEXT,twitter TEXT,mtgobject_id INTEGER NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE)");
		// Each object has one schedule row per day, and a newer insert for that day replaces the
		// older row.
		db.execSQL("CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT,day TEXT NOT NULL,start_time TEXT NOT NULL,end_time TEXT NOT NULL,mtgobject_id INTEGER NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE,UNIQUE (day, mtgobject_id) ON CONFLICT REPLACE)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() from "+oldVersion+" to "+newVersion);

		// The cases have no break, so execution falls through. A database at version 17 runs cases
		// 17, 18 and 19 and ends with oldVersion set to 20. A database at version 9 falls to
		// default, keeps the value 9, and is wiped below.
		switch (oldVersion) {
		// The table is renamed, recreated, refilled and dropped so that it takes the full new
		// definition while keeping its rows. SQLite's ALTER TABLE can only rename a table or add
		// columns.
		case 10:
			db.execSQL("ALTER TABLE purchase RENAME TO purchase_old;");
			db.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT,price REAL NOT NULL,currency TEXT NOT NULL,mtgobject_id TEXT REFERENCES mtgobject(uuid) ON DELETE CASCADE,compact_mtgobject_id INTEGER REFERENCES compact_mtgobject(_id) ON DELETE CASCADE)");
			// The same joined list, "price,currency,mtgobject_id,compact_mtgobject_id", serves as
			// both the INSERT and SELECT column lists, so the columns pair up by position. _id is
			// left out, so the copied rows are numbered afresh.
			String[] copyColumns = new String[] {"price", "currency", "mtgobject_id", "compact_mtgobject_id"};
			String columns = TextUtils.join(",", copyColumns);
			db.execSQL("INSERT INTO purchase(" + columns + ") SELECT " + columns + " FROM purchase_old;");
			db.execSQL("DROP TABLE purchase_old;");
		case 11:
			db.execSQL("CREATE TABLE quiz (_id INTEGER PRIMARY KEY AUTOINCREMENT,question TEXT NOT NULL,comment TEXT,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE quiz_answer (_id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT NOT NULL,correct INTEGER NOT NULL,quiz_id INTEGER NOT NULL REFERENCES quiz(_id) ON DELETE CASCADE)");
		case 12:
			db.execSQL("ALTER TABLE content ADD COLUMN map_downloaded");
		case 13:
			// The table starts with only the phone and web columns. Cases 17 and 18 add the
			// address and social columns, so an upgraded table ends up with the same column set as
			// onCreate's, in a different order. Code that names its columns is not affected by the
			// order.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,web_site TEXT,mtgobject_id INTEGER NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT,day TEXT NOT NULL,start_time TEXT NOT NULL,end_time TEXT NOT NULL,mtgobject_id INTEGER NOT NULL REFERENCES mtgobject(uuid) ON DELETE CASCADE,UNIQUE (day, mtgobject_id) ON CONFLICT REPLACE)");
		case 14:
			// Existing rows default to link type 1; collections get link type 2
			db.execSQL("ALTER TABLE compact_mtgobject ADD COLUMN link_type INTEGER NOT NULL DEFAULT " + String.valueOf(1));
			// The new column gave every existing row link type 1. This pass reads each row's _id
			// and type and sets link type 2 on rows whose type is "collection". For example, a row
			// with _id 5 and type "collection" becomes 2, and a row with any other type stays 1.
			// On an empty table moveToFirst is false, and the cursor is still closed afterwards.
			Cursor c = db.query("compact_mtgobject", new String[] {"_id", "type"}, null, null, null, null, null);
			if(c.moveToFirst()) {
				int idIndex = c.getColumnIndex("_id");
				int typeIndex = c.getColumnIndex("type");
				do {
					int id = c.getInt(idIndex);
					String type = c.getString(typeIndex);
					if("collection".equals(type)) {
						db.execSQL("UPDATE compact_mtgobject SET link_type = " + String.valueOf(2) + " WHERE _id = " + String.valueOf(id));
					}
				} while(c.moveToNext());
			}
			c.close();
			
		case 15:
			db.execSQL("ALTER TABLE compact_mtgobject ADD COLUMN route TEXT");
			
		case 16:
			// This uses the same rebuild-and-copy pattern as the purchase table, here over six
			// columns. Because the new table has UNIQUE (content_id, type) ON CONFLICT REPLACE, a
			// copied row replaces an earlier copied row that has the same pair.
			db.execSQL("ALTER TABLE download RENAME TO download_old;");
			db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,url TEXT NOT NULL,size INTEGER NOT NULL,md5 TEXT NOT NULL,updated_at TEXT NOT NULL,content_id INTEGER NOT NULL REFERENCES content(_id) ON DELETE CASCADE,UNIQUE (content_id,type) ON CONFLICT REPLACE)");
			copyColumns = new String[] {"type", "url", "size", "md5", "updated_at", "content_id"};
			columns = TextUtils.join(",", copyColumns);
			db.execSQL("INSERT INTO download(" + columns + ") SELECT " + columns + " FROM download_old;");
			db.execSQL("DROP TABLE download_old;");
		case 17:
			// Add new columns to contact table
			db.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN city TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN address TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN postcode TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN state TEXT");
		case 18:
			// Add publisher and social columns, and the publisher table
			db.execSQL("ALTER TABLE compact_mtgobject ADD COLUMN publisher_id TEXT");
			// These columns are added without the REFERENCES clause that onCreate gives them. The
			// publisher table they name is created at the end of this case.
			db.execSQL("ALTER TABLE mtgobject ADD COLUMN publisher_id TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN facebook TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN googleplus TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN instagram TEXT");
			db.execSQL("ALTER TABLE contacts ADD COLUMN twitter TEXT");
			db.execSQL("CREATE TABLE publisher (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,cp_uuid TEXT NOT NULL,name TEXT NOT NULL,language TEXT,logo_uuid TEXT,cover_uuid TEXT,summary TEXT,UNIQUE (uuid) ON CONFLICT IGNORE)");
		case 19:
			// Add new columns to location table
			db.execSQL("ALTER TABLE location ADD COLUMN city_uuid TEXT");
			db.execSQL("ALTER TABLE location ADD COLUMN country_code TEXT");
			db.execSQL("ALTER TABLE location ADD COLUMN country_uuid TEXT");
			// This is the only assignment of 20. Reaching it means the whole chain has run, and
			// that is what prevents the wipe below.
			oldVersion = 20;
		// Any start version outside 10 to 19 lands here with oldVersion unchanged.
		default: break;
		}

		// At this point oldVersion is 20 if the migration chain ran, or else the version the
		// database was opened with.
		Log.d(LOG_TAG, "After upgrade logic, at version "+oldVersion);
		if (oldVersion != 20) {
			Log.w(LOG_TAG, "Destroying old data during upgrade");
			// The list drops every one of the 21 tables that onCreate makes. IF EXISTS lets it run
			// on older schemas that never had later tables such as publisher or quiz.
			db.execSQL("DROP TABLE IF EXISTS bounds");
			db.execSQL("DROP TABLE IF EXISTS consumer");
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS content_compact_mtgobject");
			db.execSQL("DROP TABLE IF EXISTS content_provider");
			db.execSQL("DROP TABLE IF EXISTS download");
			db.execSQL("DROP TABLE IF EXISTS location");
			db.execSQL("DROP TABLE IF EXISTS map");
			db.execSQL("DROP TABLE IF EXISTS image");
			db.execSQL("DROP TABLE IF EXISTS audio");
			db.execSQL("DROP TABLE IF EXISTS video");
			db.execSQL("DROP TABLE IF EXISTS mtgobject");
			db.execSQL("DROP TABLE IF EXISTS compact_mtgobject");
			db.execSQL("DROP TABLE IF EXISTS playback");
			db.execSQL("DROP TABLE IF EXISTS purchase");
			db.execSQL("DROP TABLE IF EXISTS trigger_zone");
			db.execSQL("DROP TABLE IF EXISTS quiz");
			db.execSQL("DROP TABLE IF EXISTS quiz_answer");
			db.execSQL("DROP TABLE IF EXISTS contacts");
			db.execSQL("DROP TABLE IF EXISTS schedule");
			db.execSQL("DROP TABLE IF EXISTS publisher");
			// Rebuilding gives the current empty schema, so all previously downloaded data is lost
			// on this path.
			onCreate(db);
		}
	}

}
