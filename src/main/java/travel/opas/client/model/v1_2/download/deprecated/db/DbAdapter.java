/*
 * Rebuilds downloaded guide objects from a local SQLite database into entity trees. The public
 * fetches load object rows through one joined query, then run many small follow-up queries per row
 * for trigger zones, contacts, schedule, publisher and contents, and per content for media,
 * downloads, quiz answers and linked compact objects. The database handle is the only shared
 * state. Each helper opens its own cursor and closes it after reading, so the methods need no
 * particular call order. Content selection goes through a DbContentFilter that extends the content
 * WHERE clause, and objects left without contents are dropped.
 */
package travel.opas.client.model.v1_2.download.deprecated.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import travel.opas.client.model.v1_2.download.deprecated.db.entity.CompactMTGObject;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Contacts;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Content;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.ContentProvider;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Download;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Location;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.MTGObject;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Map;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Media;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Playback;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Publisher;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Purchase;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Quiz;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.Schedule;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.TriggerZone;

/**
 * Read-only mapper over one SQLiteDatabase: it only runs queries and never closes the database, so
 * the caller owns the handle and must keep it open while any fetch runs.
 */
@Deprecated
public class DbAdapter {

    private final SQLiteDatabase mDatabase;

    /**
     * Stores the handle as given and runs no query, so a null database only fails at the first
     * fetch, with a NullPointerException.
     */
    public DbAdapter(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Builds a comma-separated list of len bind markers for an IN clause, e.g. len 3 gives "?,?,?"
     * and len 1 gives "?"; a len of zero or less gives an empty string.
     */
    private static String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder();
        if (len > 0) {
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the single language in a one-element array for DbContentFilter; the object is returned
     * only if fetchMTGObjects finds contents that pass that filter.
     */
    public MTGObject fetchMTGObjectByUuidAndLanguage(String uuid, String language) {
        DbContentFilter contentFilter = new DbContentFilter(new String[]{language});
        return fetchMTGObjectByUuid(uuid, contentFilter);
    }

    /**
     * Returns the first row's object or null; an object that exists but has no contents passing
     * the filter also yields null, because fetchMTGObjects drops it.
     */
    public MTGObject fetchMTGObjectByUuid(String uuid, DbContentFilter contentFilter) {
        List<MTGObject> list = fetchMTGObjects("mtgobject.uuid = ?", new String[]{uuid}, contentFilter);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Uses "= ?" for one type and an IN list otherwise, e.g. {"museum","tour","collection"} gives
     * "mtgobject.type IN (?,?,?)"; the types array doubles as the bind arguments, so their order
     * matches the markers.
     */
    List<MTGObject> fetchMTGObjectsByTypes(String[] types, DbContentFilter contentFilter) {
        return fetchMTGObjects(
                "mtgobject.type" + (types.length == 1 ? " = ?" : " IN (" + makePlaceholders(types.length) + ")"),
                types,
                contentFilter);
    }

    /**
     * The where text is appended verbatim after WHERE, with its values bound from whereArgs, so it
     * should use table-qualified columns: several joined tables share names such as uuid. Each
     * result row then triggers follow-up queries before it is kept or dropped.
     */
    List<MTGObject> fetchMTGObjects(String where, String[] whereArgs, DbContentFilter contentFilter) {
        List<MTGObject> objects = new LinkedList<>();
        // Every fragment ends in ", " except country_uuid, so the concatenation forms a valid
        // column list; this order fixes the cursor indexes read below: 0-10 mtgobject, 11 route,
        // 12-15 bounds, 16-18 content provider, 19-20 purchase, 21-28 location.
        String uuid = String.format("%s.%s, ", "mtgobject", "uuid");
        String parent_uuid = String.format("%s.%s, ", "mtgobject", "parent_uuid");
        String type = String.format("%s.%s, ", "mtgobject", "type");
        String category = String.format("%s.%s, ", "mtgobject", "category");
        String status = String.format("%s.%s, ", "mtgobject", "status");
        String languages = String.format("%s.%s, ", "mtgobject", "languages");
        String duration = String.format("%s.%s, ", "mtgobject", "duration");
        String distance = String.format("%s.%s, ", "mtgobject", "distance");
        String placement = String.format("%s.%s, ", "mtgobject", "placement");
        String hidden = String.format("%s.%s, ", "mtgobject", "hidden");
        String publisherId = String.format("%s.%s, ", "mtgobject", "publisher_id");
        String mapRoute = String.format("%s.%s, ", "map", "route");
        String boundsMaxLatitude = String.format("%s.%s, ", "bounds", "max_latitude");
        String boundsMaxLongitude = String.format("%s.%s, ", "bounds", "max_longitude");
        String boundsMinLatitude = String.format("%s.%s, ", "bounds", "min_latitude");
        String boundsMinLongitude = String.format("%s.%s, ", "bounds", "min_longitude");
        String cpCopyright = String.format("%s.%s, ", "content_provider", "copyright");
        String cpName = String.format("%s.%s, ", "content_provider", "name");
        String cpUuid = String.format("%s.%s, ", "content_provider", "uuid");
        String pCurrency = String.format("%s.%s, ", "purchase", "currency");
        String pPrice = String.format("%s.%s, ", "purchase", "price");
        String lAltitude = String.format("%s.%s, ", "location", "altitude");
        String lIp = String.format("%s.%s, ", "location", "ip");
        String lLatitude = String.format("%s.%s, ", "location", "latitude");
        String lLongitude = String.format("%s.%s, ", "location", "longitude");
        String lNumber = String.format("%s.%s, ", "location", "number");
        String lCityUuid = String.format("%s.%s, ", "location", "city_uuid");
        String lCountryCode = String.format("%s.%s, ", "location", "country_code");
        String lCountryUuid = String.format("%s.%s ", "location", "country_uuid");
        // LEFT OUTER JOINs keep objects that have no location, provider, purchase or map; those
        // columns come back NULL, and the isNull checks below turn that into absent sub-entities.
        // Bounds join on map._id, so they can only appear together with a map row.
        String sql = "SELECT " +
                uuid + parent_uuid +
                type + category + status + languages +
                duration + distance + placement + hidden + publisherId +
                mapRoute +
                boundsMaxLatitude + boundsMaxLongitude + boundsMinLatitude + boundsMinLongitude +
                cpCopyright + cpName + cpUuid +
                pCurrency + pPrice +
                lAltitude + lIp + lLatitude + lLongitude + lNumber + lCityUuid + lCountryCode + lCountryUuid +
                " FROM mtgobject " +
                "LEFT OUTER JOIN location ON mtgobject.uuid=location.mtgobject_id " +
                "LEFT OUTER JOIN content_provider ON mtgobject.content_provider_id=content_provider.uuid " +
                "LEFT OUTER JOIN purchase ON mtgobject.uuid=purchase.mtgobject_id " +
                "LEFT OUTER JOIN map ON mtgobject.uuid=map.mtgobject_id " +
                "LEFT OUTER JOIN bounds ON map._id=bounds.map_id " +
                "WHERE " + where;

        // Values are bound through whereArgs rather than placed in the SQL text; their count must
        // equal the markers in where.
        Cursor cursor = mDatabase.rawQuery(sql, whereArgs);
        // moveToFirst returns false on an empty result, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) do {
            MTGObject object = new MTGObject();
            object.setUuid(cursor.getString(0));
            object.setParentUuid(cursor.getString(1));
            object.setType(cursor.getString(2));
            object.setCategory(cursor.getString(3));
            object.setStatus(cursor.getString(4));
            // Languages are stored as one comma-joined string, e.g. "en,de" becomes {"en","de"}.
            object.setLanguages(StringUtils.split(cursor.getString(5), ","));
            object.setDuration(cursor.getInt(6));
            object.setDistance(cursor.getInt(7));
            object.setPlacement(cursor.getString(8));
            // Only the stored value 1 counts as hidden; any other integer reads as not hidden.
            object.setHidden(cursor.getInt(9) == 1);

            // A Map is attached to every object, even without a map row; it then carries no route
            // or bounds.
            Map map = new Map();
            // Bounds are read only when a route is present, and their presence is judged by column
            // 12 alone.
            if (!cursor.isNull(11)) {
                map.setRoute(cursor.getString(11));
                if (!cursor.isNull(12)) {
                    String[] values = new String[4];
                    values[0] = Float.toString(cursor.getFloat(12));
                    values[1] = Float.toString(cursor.getFloat(13));
                    values[2] = Float.toString(cursor.getFloat(14));
                    values[3] = Float.toString(cursor.getFloat(15));
                    // Bounds are flattened to "maxLat,maxLon,minLat,minLon" in that order, e.g.
                    // 50.5, 30.6, 50.4, 30.4 becomes "50.5,30.6,50.4,30.4".
                    map.setBounds(StringUtils.join(values, ","));
                }
            }
            object.setMap(map);

            if (!cursor.isNull(18)) {
                ContentProvider cp = new ContentProvider();
                cp.setCopyright(cursor.getString(16));
                cp.setName(cursor.getString(17));
                cp.setUuid(cursor.getString(18));
                object.setContentProvider(cp);
            }

            // A purchase exists when currency is non-NULL; the price comes from column 20 as a
            // float.
            if (!cursor.isNull(19)) {
                Purchase purchase = new Purchase();
                purchase.setCurrency(cursor.getString(19));
                purchase.setPrice(cursor.getFloat(20));
                object.setPurchase(purchase);
            }

            // A Location is created when altitude, ip, latitude, longitude or number is non-NULL.
            // City and country columns alone do not create one, but they are copied whenever a
            // Location is made.
            if (!cursor.isNull(21) || !cursor.isNull(22) || !cursor.isNull(23) || !cursor.isNull(24) || !cursor.isNull(25)) {
                Location location = new Location();
                location.setAltitude(cursor.getFloat(21));
                location.setIp(cursor.getString(22));
                location.setLatitude(cursor.getFloat(23));
                location.setLongitude(cursor.getFloat(24));
                location.setNumber(cursor.getString(25));
                location.setCityUuid(cursor.getString(26));
                location.setCountryCode(cursor.getString(27));
                location.setCountryUuid(cursor.getString(28));
                object.setLocation(location);
            }

            // These queries are keyed by the object's uuid and run for every result row, before
            // the content check below decides whether the object is kept.
            object.setTriggerZones(fetchTriggerZonesByMtgObject(object.getUuid()));
            object.setContacts(fetchContacts(object.getUuid()));
            object.setSchedule(fetchSchedule(object.getUuid()));

            // Column 10 holds the publisher uuid; fetchPublisher still returns null when no
            // publisher row has that uuid.
            if (!cursor.isNull(10)) {
                object.setPublisher(fetchPublisher(cursor.getString(10)));
            }

            // objects without matching contents are skipped
            List<Content> contents = fetchContents(object.getUuid(), contentFilter);
            if (!contents.isEmpty()) {
                object.setContents(contents);
                objects.add(object);
            }
        } while (cursor.moveToNext());
        // The outer cursor is closed only after every nested query for every row has finished with
        // its own cursor.
        cursor.close();
        return objects;
    }

    /**
     * Starts the clause with the object id, then lets the filter append its own conditions to the
     * same builder and argument list, so the markers and their values stay aligned. Each joined
     * row becomes one Content, filled with playback, quiz, media, downloads and linked compact
     * objects.
     */
    private List<Content> fetchContents(String mtgObjectId, DbContentFilter contentFilter) {
        List<Content> contents = new LinkedList<>();

        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new LinkedList<>();
        whereClause.append("mtgobject_id = ?");
        whereArgs.add(mtgObjectId);
        contentFilter.addFilterToContentWhereClause(whereClause, whereArgs);

        String where = whereClause.toString();
        // The argument list is turned into an array only after the filter has added its values,
        // which keeps their order matched to the markers.
        String[] selArgs = whereArgs.toArray(new String[whereArgs.size()]);

        String id = String.format("%s.%s, ", "content", "_id");
        String title = String.format("%s.%s, ", "content", "title");
        String summary = String.format("%s.%s, ", "content", "summary");
        String description = String.format("%s.%s, ", "content", "description");
        String language = String.format("%s.%s, ", "content", "language");
        String pType = String.format("%s.%s, ", "playback", "type");
        String pOrder = String.format("%s.%s, ", "playback", "_order");
        String qId = String.format("%s.%s, ", "quiz", "_id");
        String qQuestion = String.format("%s.%s, ", "quiz", "question");
        String qComment = String.format("%s.%s ", "quiz", "comment");
        String sql = "SELECT " +
                id + title + summary + description + language +
                pType + pOrder +
                qId + qQuestion + qComment +
                " FROM content " +
                "LEFT OUTER JOIN playback ON content._id=playback.content_id " +
                "LEFT OUTER JOIN quiz ON content._id=quiz.content_id " +
                "WHERE " + where;

        // Column order: 0 content._id, 1-4 content text, 5-6 playback, 7-9 quiz. content._id
        // serves only as the key for the child queries and is not stored on the Content.
        Cursor cursor = mDatabase.rawQuery(sql, selArgs);
        if (cursor.moveToFirst()) do {
            Content content = new Content();
            long contentId = cursor.getLong(0);
            content.setTitle(cursor.getString(1));
            content.setSummary(cursor.getString(2));
            content.setDescription(cursor.getString(3));
            content.setLanguage(cursor.getString(4));

            // A NULL playback type means no playback row joined; the order is a comma-joined list,
            // e.g. "a,b" gives {"a","b"}.
            if (!cursor.isNull(5)) {
                Playback playback = new Playback();
                playback.setType(cursor.getString(5));

                playback.setOrder(StringUtils.split(cursor.getString(6), ","));
                content.setPlayback(playback);
            }

            // quiz._id in column 7 both shows that a quiz row joined and keys the answer lookup.
            if (!cursor.isNull(7)) {
                Quiz quiz = new Quiz();
                quiz.setQuestion(cursor.getString(8));
                quiz.setComment(cursor.getString(9));
                quiz.setAnswers(fetchQuizAnswers(cursor.getLong(7)));

                content.setQuiz(quiz);
            }
            // The child lookups below all key on content._id and open their own cursors while this
            // cursor stays open on the current row.
            content.setDownloads(fetchDownlods(contentId));
            content.setImages(fetchImagesByContent(contentId));
            content.setAudio(fetchAudio(contentId));
            content.setVideo(fetchVideo(contentId));
            // link types: 1 - children, 2 - collections, 3 - references
            content.setChildren(fetchCompactMTGObjectsByContent(contentId, 1));
            content.setCollections(fetchCompactMTGObjectsByContent(contentId, 2));
            content.setReferences(fetchCompactMTGObjectsByContent(contentId, 3));
            contents.add(content);
        } while (cursor.moveToNext());
        cursor.close();


        return contents;
    }

    /**
     * Images belong either to a content or to a compact object; this wrapper and the next pick the
     * foreign key column and pass the id as a string bind argument.
     */
    private List<Media> fetchImagesByContent(long contentId) {
        return fetchImages("content_id = ?",
                new String[]{String.valueOf(contentId)});
    }

    private List<Media> fetchImagesByCompactMtgObject(long compactMtgObjectId) {
        return fetchImages("compact_mtgobject_id = ?",
                new String[]{String.valueOf(compactMtgObjectId)});
    }

    /**
     * Selects every image column and resolves the indexes by name once, before the loop; an empty
     * result gives an empty list, never null.
     */
    private List<Media> fetchImages(String where, String[] whereArgs) {
        List<Media> array = new ArrayList<>();
        Cursor cursor = mDatabase.query("image", null, where, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int uuidId = cursor.getColumnIndex("uuid");
            int typeId = cursor.getColumnIndex("type");
            int orderId = cursor.getColumnIndex("_order");
            int urlId = cursor.getColumnIndex("url");
            int titleId = cursor.getColumnIndex("title");
            do {
                Media image = new Media();
                image.setUuid(cursor.getString(uuidId));
                image.setType(cursor.getString(typeId));
                image.setOrder(cursor.getInt(orderId));
                image.setUrl(cursor.getString(urlId));
                image.setTitle(cursor.getString(titleId));
                array.add(image);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }

    /**
     * Reads the audio rows of one content; unlike images, audio and video rows carry a duration
     * and no title.
     */
    private List<Media> fetchAudio(long contentId) {
        List<Media> result = new ArrayList<>();
        String where = "content_id = ?";
        String[] whereArgs = new String[]{String.valueOf(contentId)};
        Cursor cursor = mDatabase.query("audio", null, where, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int uuidId = cursor.getColumnIndex("uuid");
            int typeId = cursor.getColumnIndex("type");
            int orderId = cursor.getColumnIndex("_order");
            int durationId = cursor.getColumnIndex("duration");
            int urlId = cursor.getColumnIndex("url");
            do {
                Media media = new Media();
                media.setUuid(cursor.getString(uuidId));
                media.setType(cursor.getString(typeId));
                media.setOrder(cursor.getInt(orderId));
                media.setDuration(cursor.getInt(durationId));
                media.setUrl(cursor.getString(urlId));
                result.add(media);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Uses the same column mapping as fetchAudio, read from the video table.
     */
    private List<Media> fetchVideo(long contentId) {
        List<Media> result = new ArrayList<>();
        String where = "content_id = ?";
        String[] whereArgs = new String[]{String.valueOf(contentId)};
        Cursor cursor = mDatabase.query("video", null, where, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int uuidId = cursor.getColumnIndex("uuid");
            int typeId = cursor.getColumnIndex("type");
            int orderId = cursor.getColumnIndex("_order");
            int durationId = cursor.getColumnIndex("duration");
            int urlId = cursor.getColumnIndex("url");
            do {
                Media media = new Media();
                media.setUuid(cursor.getString(uuidId));
                media.setType(cursor.getString(typeId));
                media.setOrder(cursor.getInt(orderId));
                media.setDuration(cursor.getInt(durationId));
                media.setUrl(cursor.getString(urlId));
                result.add(media);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Joins each link row of the given type to its compact object. Every linked object then costs
     * further queries for its provider, location, trigger zones, images, purchase and publisher.
     * An empty link set gives an empty list.
     */
    private List<CompactMTGObject> fetchCompactMTGObjectsByContent(long contentId, int linkType) {
        List<CompactMTGObject> objects = new LinkedList<>();
        String tableContentCompactMtgobject = "content_compact_mtgobject" + "." + "compact_mtgobject_id";
        String tableCompactMtgobjectId = "compact_mtgobject" + "." + "_id";
        String table = "content_compact_mtgobject" + " LEFT OUTER JOIN " + "compact_mtgobject" + " ON " + tableContentCompactMtgobject + "=" +
                tableCompactMtgobjectId;
        String where = "content_id = ? AND link_type = ?";
        String[] whereArgs = new String[]{String.valueOf(contentId), String.valueOf(linkType)};
        // Passing null columns selects every column of both joined tables, and the loop finds them
        // by name through getColumnIndex.
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) do {
            int colCompactMtgobjectId = cursor.getColumnIndex("compact_mtgobject_id");
            int colUuid = cursor.getColumnIndex("uuid");
            int colType = cursor.getColumnIndex("type");
            int colStatus = cursor.getColumnIndex("status");
            int colDuration = cursor.getColumnIndex("duration");
            int colDistance = cursor.getColumnIndex("distance");
            int colCpId = cursor.getColumnIndex("content_provider_id");
            int colTitle = cursor.getColumnIndex("title");
            int colSummary = cursor.getColumnIndex("summary");
            int colLanguage = cursor.getColumnIndex("language");
            int colPlacement = cursor.getColumnIndex("placement");
            int colHidden = cursor.getColumnIndex("hidden");
            int colChildrenCount = cursor.getColumnIndex("children_count");
            int colRoute = cursor.getColumnIndex("route");
            int colPublisherId = cursor.getColumnIndex("publisher_id");

            // The link row's compact_mtgobject_id keys the location, trigger zone, image and
            // purchase lookups below, while uuid is only copied onto the object.
            long id = cursor.getLong(colCompactMtgobjectId);
            CompactMTGObject object = new CompactMTGObject();
            object.setUuid(cursor.getString(colUuid));
            object.setType(cursor.getString(colType));
            object.setStatus(cursor.getString(colStatus));
            object.setTitle(cursor.getString(colTitle));
            object.setSummary(cursor.getString(colSummary));
            object.setLanguage(cursor.getString(colLanguage));
            object.setContentProvider(fetchContentProvider(cursor.getString(colCpId)));
            object.setLocation(fetchLocationByCompactMtgObject(id));
            object.setDuration(cursor.getInt(colDuration));
            object.setDistance(cursor.getInt(colDistance));
            object.setTriggerZones(fetchTriggerZonesByCompactMtgObject(id));
            object.setImages(fetchImagesByCompactMtgObject(id));
            object.setPlacement(cursor.getString(colPlacement));
            // As with full objects, only a stored 1 means hidden.
            object.setHidden(cursor.getInt(colHidden) == 1);
            object.setChildrenCount(cursor.getInt(colChildrenCount));
            object.setPurchase(fetchPurchaseByCompactMtgObject(id));
            object.setRoute(cursor.getString(colRoute));
            if (!cursor.isNull(colPublisherId)) {
                object.setPublisher(fetchPublisher(cursor.getString(colPublisherId)));
            }
            objects.add(object);
        } while (cursor.moveToNext());
        cursor.close();
        return objects;
    }

    private Location fetchLocationByCompactMtgObject(long compactMtgObjectId) {
        return fetchLocation("compact_mtgobject_id = ?", new String[]{String.valueOf(compactMtgObjectId)});
    }

    /**
     * Reads only the first matching row and returns null when none exists, so each caller gets at
     * most one location.
     */
    private Location fetchLocation(String where, String[] args) {
        Cursor cursor = mDatabase.query("location", null, where, args, null, null, null);
        Location location = null;
        if (cursor.moveToFirst()) {
            location = new Location();
            location.setAltitude(cursor.getFloat(cursor.getColumnIndex("altitude")));
            location.setIp(cursor.getString(cursor.getColumnIndex("ip")));
            location.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
            location.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
            location.setNumber(cursor.getString(cursor.getColumnIndex("number")));
            location.setCityUuid(cursor.getString(cursor.getColumnIndex("city_uuid")));
            location.setCountryCode(cursor.getString(cursor.getColumnIndex("country_code")));
            location.setCountryUuid(cursor.getString(cursor.getColumnIndex("country_uuid")));
        }
        cursor.close();
        return location;
    }

    /**
     * Maps each download row of one content; size is read as a long and updated_at is kept as the
     * stored string, unparsed.
     */
    private List<Download> fetchDownlods(long contentId) {
        List<Download> downloads = new LinkedList<>();
        String where = "content_id = ?";
        String[] whereArgs = new String[]{String.valueOf(contentId)};
        Cursor cursor = mDatabase.query("download", null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int colMd5 = cursor.getColumnIndex("md5");
            int colSize = cursor.getColumnIndex("size");
            int colType = cursor.getColumnIndex("type");
            int colUrl = cursor.getColumnIndex("url");
            int colUpdatedAt = cursor.getColumnIndex("updated_at");
            do {
                Download download = new Download();
                download.setMd5(cursor.getString(colMd5));
                download.setSize(cursor.getLong(colSize));
                download.setType(cursor.getString(colType));
                download.setUrl(cursor.getString(colUrl));
                download.setUpdatedAt(cursor.getString(colUpdatedAt));
                downloads.add(download);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return downloads;
    }

    /**
     * Trigger zones hang off a full object, keyed by its uuid string, or off a compact object,
     * keyed by the numeric id in the next wrapper.
     */
    private List<TriggerZone> fetchTriggerZonesByMtgObject(String mtgObjectId) {
        return fetchTriggerZones("mtgobject_id = ?", new String[]{mtgObjectId});
    }

    private List<TriggerZone> fetchTriggerZonesByCompactMtgObject(long compactMtgObjectId) {
        return fetchTriggerZones("compact_mtgobject_id = ?", new String[]{String.valueOf(compactMtgObjectId)});
    }

    /**
     * Every row gets both the polygon and the circle fields, whatever its type; the type string is
     * copied along so a reader can tell which set applies.
     */
    private List<TriggerZone> fetchTriggerZones(String where, String[] whereArgs) {
        List<TriggerZone> triggerZones = new LinkedList<>();
        Cursor cursor = mDatabase.query("trigger_zone", null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int colType = cursor.getColumnIndex("type");
            int colPolygonCorners = cursor.getColumnIndex("polygon_corners");
            int colCircleLatitude = cursor.getColumnIndex("circle_latitude");
            int colCircleLongitude = cursor.getColumnIndex("circle_longitude");
            int colCircleAltitude = cursor.getColumnIndex("circle_altitude");
            int colCircleRadius = cursor.getColumnIndex("circle_radius");
            do {
                TriggerZone tz = new TriggerZone();
                tz.setType(cursor.getString(colType));
                tz.setPolygonCorners(cursor.getString(colPolygonCorners));
                tz.setCircleLatitude(cursor.getFloat(colCircleLatitude));
                tz.setCircleLongitude(cursor.getFloat(colCircleLongitude));
                tz.setCircleAltitude(cursor.getFloat(colCircleAltitude));
                tz.setCircleRadius(cursor.getFloat(colCircleRadius));
                triggerZones.add(tz);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return triggerZones;

    }

    /**
     * Returns the object's first contacts row, or null when it has none.
     */
    private Contacts fetchContacts(String mtgObjectId) {
        String table = "contacts";
        String where = "mtgobject_id = ? ";
        String[] whereArgs = new String[]{mtgObjectId};
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        Contacts contacts = null;
        if (cursor.moveToFirst()) {
            contacts = new Contacts();
            contacts.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
            contacts.setWebSite(cursor.getString(cursor.getColumnIndex("web_site")));
            contacts.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            contacts.setCity(cursor.getString(cursor.getColumnIndex("city")));
            contacts.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            contacts.setState(cursor.getString(cursor.getColumnIndex("state")));
            contacts.setPostCode(cursor.getString(cursor.getColumnIndex("postcode")));
            contacts.setFacebook(cursor.getString(cursor.getColumnIndex("facebook")));
            contacts.setInstagram(cursor.getString(cursor.getColumnIndex("instagram")));
            contacts.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));
            contacts.setGooglePlus(cursor.getString(cursor.getColumnIndex("googleplus")));
        }

        cursor.close();
        return contacts;
    }

    /**
     * A Schedule is created whenever any row exists, even if every row is then skipped, so null
     * means zero rows. A fresh cursor sits before the first row, so the moveToNext loop visits
     * every row starting with the first.
     */
    private Schedule fetchSchedule(String mtgObjectId) {
        String table = "schedule";
        String where = "mtgobject_id = ? ";
        String[] whereArgs = new String[]{mtgObjectId};
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        Schedule schedule = null;
        if (cursor.getCount() > 0) {
            schedule = new Schedule();
            int colDay = cursor.getColumnIndex("day");
            int colStartTime = cursor.getColumnIndex("start_time");
            int colEndTime = cursor.getColumnIndex("end_time");
            while (cursor.moveToNext()) {
                String day = cursor.getString(colDay);
                String startTime = cursor.getString(colStartTime);
                String endTime = cursor.getString(colEndTime);
                // Rows missing a start or an end time are ignored; each kept row goes to setTime
                // under its day value.
                if (startTime != null && endTime != null) schedule.setTime(day, new Schedule.Interval(startTime, endTime));
            }
        }
        cursor.close();
        return schedule;
    }

    /**
     * Uses only the first purchase row for the compact object, and null when there is none.
     */
    private Purchase fetchPurchaseByCompactMtgObject(long compactMtgObjectId) {
        List<Purchase> purchases = fetchPurchases(
                "compact_mtgobject_id = ? ",
                new String[]{String.valueOf(compactMtgObjectId)});
        return purchases.isEmpty() ? null : purchases.get(0);
    }

    /**
     * Returns an empty list rather than null when nothing matches.
     */
    private List<Purchase> fetchPurchases(String where, String[] whereArgs) {
        List<Purchase> purchases = new ArrayList<>();
        Cursor cursor = mDatabase.query("purchase", null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int colCurrency = cursor.getColumnIndex("currency");
            int colPrice = cursor.getColumnIndex("price");
            do {
                Purchase p = new Purchase();
                p.setCurrency(cursor.getString(colCurrency));
                p.setPrice(cursor.getFloat(colPrice));
                purchases.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return purchases;
    }

    /**
     * Looks up one provider by uuid; returns null when no row matches.
     */
    private ContentProvider fetchContentProvider(String uuid) {
        String table = "content_provider";
        String where = "uuid = ?";
        String[] whereArgs = new String[]{uuid};
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        ContentProvider contentProvider = null;
        if (cursor.moveToFirst()) {
            contentProvider = new ContentProvider();
            contentProvider.setCopyright(cursor.getString(cursor.getColumnIndex("copyright")));
            contentProvider.setName(cursor.getString(cursor.getColumnIndex("name")));
            contentProvider.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        }
        cursor.close();
        return contentProvider;
    }

    /**
     * Logo, cover and summary are set only when non-NULL, so otherwise the entity keeps its own
     * defaults; uuid, cp_uuid, name and language are copied as read, NULLs included.
     */
    private Publisher fetchPublisher(String uuid) {
        String table = "publisher";
        String where = "uuid = ?";
        String[] whereArgs = new String[]{uuid};
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        Publisher publisher = null;
        if (cursor.moveToFirst()) {
            publisher = new Publisher();
            publisher.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            publisher.setCpUuid(cursor.getString(cursor.getColumnIndex("cp_uuid")));
            publisher.setName(cursor.getString(cursor.getColumnIndex("name")));
            publisher.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
            int colLogo = cursor.getColumnIndex("logo_uuid");
            if (!cursor.isNull(colLogo)) publisher.setLogo(cursor.getString(colLogo));
            int colCover = cursor.getColumnIndex("cover_uuid");
            if (!cursor.isNull(colCover)) publisher.setCover(cursor.getString(colCover));
            int colSummary = cursor.getColumnIndex("summary");
            if (!cursor.isNull(colSummary)) publisher.setSummary(cursor.getString(colSummary));
        }
        cursor.close();
        return publisher;
    }

    /**
     * Only a stored 1 marks an answer correct; answers keep the cursor's row order.
     */
    private List<Quiz.Answer> fetchQuizAnswers(long quizId) {
        List<Quiz.Answer> answers = new LinkedList<>();
        String table = "quiz_answer";
        String where = "quiz_id = ?";
        String[] whereArgs = new String[]{String.valueOf(quizId)};
        Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int colContent = cursor.getColumnIndex("content");
            int colCorrect = cursor.getColumnIndex("correct");
            do {
                Quiz.Answer answer = new Quiz.Answer();
                answer.setContent(cursor.getString(colContent));
                answer.setCorrect(cursor.getInt(colCorrect) == 1);
                answers.add(answer);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return answers;
    }

    /**
     * Loads every museum, tour and collection through a filter built from a null language array,
     * then removes collection contents that a museum already links in the same language. Museums
     * and tours always pass through; a collection is kept only if it still has a content
     * afterwards.
     */
    public List<MTGObject> fetchDownloads() {
        List<MTGObject> downloads = new LinkedList<>();
        List<MTGObject> objects = fetchMTGObjectsByTypes(new String[]{"museum", "tour", "collection"}, new DbContentFilter(null));
        for (MTGObject object : objects) {
            boolean isCollection = object.hasType("collection");
            // For each content of the collection, every museum's contents are scanned for a
            // collection link whose uuid is this collection and whose language equals this
            // content's. E.g. a collection with en and de contents, linked from a museum in en,
            // keeps only de.
            if (isCollection) {
                // drop collection contents that are already linked from a museum in the same language
                Iterator<Content> it = object.getContents().iterator();
                while (it.hasNext()) {
                    Content content = it.next();
                    // The label lets the first match leave all the inner loops at once and go on
                    // with the next content; removal goes through the iterator, so the loop over
                    // the same list continues without a ConcurrentModificationException.
                    museums:
                    for (int i = 0; i < objects.size(); i++) {
                        MTGObject obj = objects.get(i);
                        if (obj.hasType("museum")) {
                            for (Content c : obj.getContents()) {
                                for (CompactMTGObject compactObj : c.getCollections()) {
                                    if (compactObj.getUuid().equals(object.getUuid())) {
                                        if (content.getLanguage().equals(compactObj.getLanguage())) {
                                            it.remove();
                                            break museums;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A collection whose contents were all removed is skipped; the continue also
                // bypasses the add below.
                if (object.getContents().isEmpty()) continue;
            }
            downloads.add(object);
        }
        return downloads;
    }

}
