/*
 * Stores user-made stories, their images and audio, and publisher records in a local SQLite
 * database, and serves them through a content-provider-style interface keyed by URI scheme and
 * matcher code. Requests in the user story scheme are routed by
 * ModelUserStory.sUserStoryModelMatcher to private insert, query, update and delete helpers, and
 * each public change that affects rows notifies the ContentResolver. Requests in the Model1_2
 * scheme are read-only: a story is rebuilt and converted to an MTG object, and image or audio URIs
 * tagged with the user content provider uuid resolve to stored rows or local files. Adding or
 * removing an image or audio row, and most updates to one, bump the parent story's last_updated,
 * which queryUserStory sorts by, newest first. init must run first, since it sets the model,
 * schemes, context and database helper that every other method reads.
 */
package travel.opas.client.model.userstory.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.userstory.IUserAudio;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserPublisher;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.ModelUserStory;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserAudio;
import org.tellevik.framework.model.userstory.json.JsonUserImage;
import org.tellevik.framework.model.userstory.json.JsonUserPublisher;
import org.tellevik.framework.model.userstory.json.JsonUserStory;

import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.util.Log;

/**
 * insert, delete and update(Uri, ContentValues) first compare the URI scheme with the user story
 * scheme and then switch on the matcher code; an unknown scheme or code leaves their default
 * result (null Uri or zero rows) and runs no statement.
 */
public class ModelUserStoryDownloadProvider implements IModelDownloadContentProvider {

    @Override
    public void init(Context context) {
        // The context is kept for ContentResolver notifications and for converting stories to MTG
        // objects in query.
        mContext = context;

        Models models = Models.mInstance;
        mModel = models.getModel(ModelUserStory.class);
        mModel_12Scheme = models.getModel(Model1_2.class).getScheme();
        // Both schemes are advertised: the user story scheme for reads and writes, the Model1_2
        // scheme for read-only story, image and audio lookups.
        mSchemes = new String[]{mModel.getScheme(), mModel_12Scheme};

        // The helper is built against the user story model, whose nodes (story, its image and
        // audio children, and publisher) are mapped to table names through
        // AModelDbHelper.getTableName everywhere in this class.
        mDbHelper = new DbHelperModelUserStory(context, mModel);
        // Force database open through helper
        mDbHelper.getWritableDatabase();
    }

    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    /**
     * Returns a MatrixCursor with scheme and json columns holding at most one row, whose json is a
     * JSON array of stories or publishers in the user story scheme, or a single MTG object or
     * image descriptor in the Model1_2 scheme; null comes back for any other scheme and whenever a
     * Model1_2 lookup finds nothing.
     */
    @Override
    public Cursor query(Uri uriWithScheme, Uri notifyUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        MatrixCursor cursor = null;

        JsonArray result = null;

        if (uriWithScheme.getScheme().equals(mModel.getScheme())) {
            // Codes 1 and 7 pass the caller's selection straight to SQLite, while 4 and 8 ignore
            // it and select by the uuid taken from the URI path.
            final int matchcode = ModelUserStory.sUserStoryModelMatcher.match(uriWithScheme);
            switch (matchcode) {
                case 1: {
                    result = queryUserStory(selection, selectionArgs);
                    break;
                }
                case 4: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uriWithScheme);
                    result = queryUserStory("uuid = ? ", new String[]{uuid});
                    break;
                }
                case 7: {
                    result = queryUserPublisher(selection, selectionArgs);
                    break;
                }
                case 8: {
                    String uuid = UrisModelUserStory.extractUserPublisherUUID(uriWithScheme);
                    result = queryUserPublisher("uuid = ? ", new String[]{uuid});
                    break;
                }
            }

            // All matched stories or publishers go into one JSON array in one row, so a query
            // matching 20 stories still gives a cursor whose count is 1; if serialising throws,
            // the error is logged and the cursor is returned with no rows.
            JsonRoot rootQuery = new JsonRoot(result, mModel);
            cursor = new MatrixCursor(new String[]{
                            "scheme",
                            "json"},
                    1);

            String resultStr = null;
            try {
                resultStr = rootQuery.getData(String.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }

            if (resultStr != null) {
                // The scheme column carries the user story scheme, matching the model the JsonRoot
                // was built with.
                cursor.newRow().add(getModelScheme()).add(resultStr);
            }
        }else if (uriWithScheme.getScheme().equals(mModel_12Scheme)) {
            final int matchCode = Model1_2.sUriMatcher.match(uriWithScheme);
            switch (matchCode) {
                // Image descriptors are built by getImage(Uri) and returned at once, without the
                // JsonRoot serialisation used for the other codes.
                case 3: {
                    cursor = getImage(uriWithScheme);
                    return cursor;
                }

                // The MTG object uuid from the URI is looked up as a user story uuid, so only
                // stories stored here can answer this code.
                case 11: {
                    String uuid = UrisModel1_2.extractMtgObjectUuid(uriWithScheme);
                    result = queryUserStory("uuid = ? ", new String[]{uuid});

                        // No matching story leaves cursor null rather than empty; if several rows
                        // matched, only the first, the one with the latest last_updated, is
                        // converted.
                        if (result.size() > 0)
                        {
                            JsonUserStory story = new JsonUserStory(result.get(0));
                            JsonElement jsonElement = story.convertToMtgObject(mContext).getData(JsonElement.class);

                            // The root is built with the Model1_2 model, so serialisation follows
                            // that model and the row is labelled with mModel_12Scheme.
                            JsonRoot rootQuery = new JsonRoot(jsonElement, Models.mInstance.getModel(Model1_2.class));
                            cursor = new MatrixCursor(new String[]{
                                            "scheme",
                                            "json"},
                                    1);

                            String resultStr = null;
                            try {
                                resultStr = rootQuery.getData(String.class);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, e);
                            }

                            if (resultStr != null) {
                                cursor.newRow().add(mModel_12Scheme).add(resultStr);
                            }
                        }


                    break;
                }
            }
        }

        return cursor;
    }

    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        return null;
    }

    /**
     * Codes 2 and 3 attach the new image or audio to the story uuid taken from the URI; the child
     * row's URI is notified here, while the parent story URI is notified earlier through
     * refreshLastUpdated when its timestamp changes.
     */
    @Override
    public Uri insert(Uri uri, IDataRoot data) {
        Uri resultUri = null;

        if (uri.getScheme().equals(mModel.getScheme())) {
            final int matchecode = ModelUserStory.sUserStoryModelMatcher.match(uri);
            switch (matchecode) {
                case 1: {
                    // The supplied root is read as a JsonElement and wrapped, so its fields are
                    // taken through JsonUserStory's accessors; a failed insert returns null and
                    // sends no notification.
                    IUserStory storyData = new JsonUserStory(data.getData(JsonElement.class));
                    resultUri = insertUserStory(storyData);
                    break;
                }
                case 2: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    IUserImage imageData = new JsonUserImage(data.getData(JsonElement.class));
                    resultUri = insertUserStoryImage(uuid, imageData);
                    break;
                }
                case 3: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    IUserAudio audioData = new JsonUserAudio(data.getData(JsonElement.class));
                    resultUri = insertUserStoryAudio(uuid, audioData);
                    break;
                }
                case 7: {
                    IUserPublisher publisherData = new JsonUserPublisher(data.getData(JsonElement.class));
                    resultUri = insertUserPublisher(publisherData);
                    break;
                }
            }

            // The notification targets the new row's URI, not the collection URI given in the
            // request.
            if (resultUri != null) {
                mContext.getContentResolver().notifyChange(resultUri, null);
            }
        }

        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affected = 0;

        // Codes 5 and 6 need both the story uuid and the child uuid from the URI; image and audio
        // deletions also notify the story URI through refreshLastUpdated.
        if (uri.getScheme().equals(mModel.getScheme())) {
            final int match = ModelUserStory.sUserStoryModelMatcher.match(uri);
            switch (match) {
                case 1: {
                    affected = deleteUserStories(selection, selectionArgs);
                    break;
                }
                case 4: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    affected = deleteUserStory(uuid);
                    break;
                }
                case 6: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    String audioUuid = UrisModelUserStory.extractAudioUUID(uri);
                    affected = deleteUserStoryAudio(uuid, audioUuid);
                    break;
                }
                case 5: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    String imageUuid = UrisModelUserStory.extractImageUUID(uri);
                    affected = deleteUserStoryImage(uuid, imageUuid);
                    break;
                }
                case 7: {
                    affected = deleteUserPublishers(selection, selectionArgs);
                    break;
                }
                case 8: {
                    String uuid = UrisModelUserStory.extractUserPublisherUUID(uri);
                    affected = deleteUserPublisher(uuid);
                    break;
                }
            }

            // The URI is notified exactly as requested, so a bulk delete with code 1 notifies the
            // stories collection URI rather than each deleted story.
            if (affected > 0) {
                mContext.getContentResolver().notifyChange(uri, null);
            }
        }

        return affected;
    }


    /**
     * Updates one row addressed by the uuid in the URI; for code 4 the caller's ContentValues
     * object is modified in place when last_updated is added.
     */
    @Override
    public int update(Uri uri, ContentValues data) {
        int affected = 0;

        if (uri.getScheme().equals(mModel.getScheme())) {
            final int matchecode = ModelUserStory.sUserStoryModelMatcher.match(uri);
            switch (matchecode) {
                case 4: {
                    String uuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    IModel.IModelObject storyNode = mModel.findObject("story");
                    // Touch the last update time unless the publishing status is set
                    if (!data.containsKey("published_status")) {
                        // last_updated holds epoch milliseconds; for example refreshLastUpdated
                        // passes an empty set, which becomes just last_updated = now, while a set
                        // containing published_status is written as given, so the story keeps its
                        // place in the last_updated DESC order of queryUserStory.
                        data.put("last_updated", System.currentTimeMillis());
                    }
                    affected = db.update(AModelDbHelper.getTableName(storyNode), data, "uuid = ?", new String[]{uuid});
                    break;
                }
                // storyUuid is declared in case 5 at switch scope and only assigned in case 6, so
                // wrapping case 5 in braces would need a fresh declaration in case 6.
                case 5:
                    // Update story of this image as well
                    String storyUuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    String imageUuid = UrisModelUserStory.extractImageUUID(uri);
                    // The story's last_updated is bumped only when the values carry no url key;
                    // see updateUserStoryImage.
                    affected = updateUserStoryImage(storyUuid, imageUuid, data);
                    break;
                case 6:
                    // Update story of this audio as well
                    storyUuid = UrisModelUserStory.extractUserStoryUUID(uri);
                    String audioUuid = UrisModelUserStory.extractAudioUUID(uri);
                    affected = updateUserStoryAudio(storyUuid, audioUuid, data);
                    break;
                // Publisher updates set no timestamp; the row is matched by the publisher's own
                // uuid.
                case 8: {
                    String uuid = UrisModelUserStory.extractUserPublisherUUID(uri);
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    IModel.IModelObject publisherNode = mModel.findObject("publisher");
                    String table = AModelDbHelper.getTableName(publisherNode);
                    affected = db.update(table, data, "uuid = ?", new String[]{uuid});
                    break;
                }

            }

            if (affected > 0) {
                mContext.getContentResolver().notifyChange(uri, null);
            }
        }

        return affected;
    }

    /**
     * Bulk update by an arbitrary selection on the story table (code 1) or the publisher table
     * (code 7); no last_updated is added, so stories changed here keep their current order, and
     * any other code changes nothing.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        IModel.IModelObject node = null;
        final int matchcode = ModelUserStory.sUserStoryModelMatcher.match(uri);
        switch (matchcode) {
            case 1:
                node = mModel.findObject("story");
                break;
            case 7:
                node = mModel.findObject("publisher");
                break;
        }

        int affected = 0;
        if (node != null) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // With a null selection SQLite updates every row of the chosen table.
            affected = db.update(AModelDbHelper.getTableName(node), contentValues, selection, selectionArgs);
        }

        if (affected > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return affected;
    }

    @Override
    public Uri insert(Uri uri, CancellationSignal cancellationSignal) {
        return null;
    }

    /**
     * mode is ignored. Only Model1_2 image and audio URIs that point at locally stored media
     * resolve to a File, and everything else gives null.
     */
    @Override
    public File openFile(Uri uri, String mode) {
        File result = null;
        if (uri.getScheme().equals(mModel_12Scheme)) {
            final int matchCode = Model1_2.sUriMatcher.match(uri);

            // Code 3 is decoded as an image URI and code 4 as an audio URI; the two URI shapes are
            // unpacked differently in getImageFile and getAudioFile.
            switch (matchCode){
                case 3:{
                    result = getImageFile(uri);
                    break;
                }
                case 4:{
                    result = getAudioFile(uri);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes the story fields but no child media and no last_updated; created is always the device
     * clock at insert time, and last_updated holds whatever the table gives an unset column until
     * an update with code 4 writes it.
     */
    private Uri insertUserStory(IUserStory story) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", story.getUUID());
        values.put("title", story.getTitle());
        values.put("desc", story.getDescription());
        values.put("status", story.getStatus());
        values.put("language", story.getLanguage());
        values.put("latitude", story.getLatitude());
        values.put("longitude", story.getLongitude());
        values.put("place", story.getPlace());
        values.put("created", System.currentTimeMillis());
        values.put("published_uuid", story.getPublishedUUID());
        values.put("published_status", story.getPublishedStatus());
        values.put("processing_errors", story.getProcessingErrors());
        values.put("publishing_error_code", story.getPublishingErrorCode());


        IModel.IModelObject node = mModel.findObject("story");
        String table = AModelDbHelper.getTableName(node);
        long row = db.insert(table, null, values);

        // SQLiteDatabase.insert returns -1 when the row cannot be written, for example when it
        // breaks a table constraint, so failure gives null and insert() sends no notification.
        return row > 0 ? UrisModelUserStory.getUserStoryUri(story.getUUID()) : null;
    }

    /**
     * The audio row is tied to its story only by story_uuid; if no story has that uuid the row is
     * still written, and refreshLastUpdated then updates zero rows and sends no story
     * notification.
     */
    private Uri insertUserStoryAudio(String uuidUserStory, IUserAudio audio) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", audio.getUUID());
        values.put("file_name", audio.getFileName());
        values.put("url", audio.getUrl());
        values.put("display_name", audio.getDisplayName());
        values.put("story_uuid", uuidUserStory);

        IModel.IModelNode node = mModel.findObject("story").findChild("audio");
        String table = AModelDbHelper.getTableName(node);
        long row = db.insert(table, null, values);

        if (row > 0) {
            // Bumps the parent story's last_updated and notifies its URI before insert() notifies
            // the audio URI.
            refreshLastUpdated(uuidUserStory);
            return UrisModelUserStory.getUserStoryAudioUri(uuidUserStory, audio.getUUID());
        }

        return null;
    }

    private Uri insertUserStoryImage(String uuidUserStory, IUserImage image) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", image.getUUID());
        values.put("file_name", image.getFileName());
        // image_order drives the sort in getUserStoryImages and getImage, so images come back
        // smallest order first.
        values.put("image_order", image.getOrder());
        values.put("url", image.getUrl());
        values.put("story_uuid", uuidUserStory);


        IModel.IModelNode node = mModel.findObject("story").findChild("image");
        String table = AModelDbHelper.getTableName(node);
        long row = db.insert(table, null, values);

        if (row > 0) {
            refreshLastUpdated(uuidUserStory);
            return UrisModelUserStory.getUserStoryImageUri(uuidUserStory, image.getUUID());
        }

        return null;
    }

    private Uri insertUserPublisher(IUserPublisher publisher) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", publisher.getUUID());
        // content is kept as a raw string; queryUserStory later parses the first publisher's
        // content with Gson as a Model1_2 MTG object to fill the publisher fields of every story.
        values.put("content", publisher.getContent());


        IModel.IModelObject node = mModel.findObject("publisher");
        String table = AModelDbHelper.getTableName(node);
        long row = db.insert(table, null, values);

        return row > 0 ? UrisModelUserStory.getUserPublisherUri(publisher.getUUID()) : null;
    }

    /**
     * A null selection deletes every story row, since SQLiteDatabase.delete removes all rows when
     * the where clause is null; the count of removed rows is returned.
     */
    private int deleteUserStories(String selection, String[] args) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int affected = db
                .delete(AModelDbHelper.getTableName(mModel.findObject("story")), selection, args);
        return affected;
    }

    /**
     * Neither this nor deleteUserStories refreshes a timestamp; delete() itself notifies the
     * requested URI when a row went.
     */
    private int deleteUserStory(String uuid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int affected = db.delete(
                AModelDbHelper.getTableName(mModel.findObject("story")),
                "uuid = ?", new String[]{uuid});
        return affected;
    }

    /**
     * Both uuids must match, so an audio uuid that belongs to another story deletes nothing,
     * returns 0 and refreshes no timestamp.
     */
    private int deleteUserStoryAudio(String uuid, String audioUuid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        IModel.IModelNode audioNode = mModel.findObject("story").findChild("audio");
        int affected = db.delete( AModelDbHelper.getTableName(
                audioNode),
                "story_uuid = ? AND uuid = ? ", new String[]{uuid, audioUuid});

        if (affected > 0) {
            refreshLastUpdated(uuid);
        }
        return affected;
    }

    private int updateUserStoryAudio(String uuid, String audioUuid, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        IModel.IModelNode audioNode = mModel.findObject("story").findChild("audio");
        int affected = db.update(AModelDbHelper.getTableName(
                audioNode),
                values, "story_uuid = ? AND uuid = ? ", new String[]{uuid, audioUuid});

        // A change that includes url leaves the story's last_updated as it is, while any other
        // change bumps it; for example a set with only url keeps the story's position, while a set
        // with only display_name gives it the newest last_updated.
        if (affected > 0 && !values.containsKey("url")) {
            refreshLastUpdated(uuid);
        }
        return affected;
    }

    /**
     * Same null-selection rule as deleteUserStories, applied to the publisher table.
     */
    private int deleteUserPublishers(String selection, String[] args) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int affected = db.delete(AModelDbHelper.getTableName(
                mModel.findObject("publisher")),
                selection, args);

        return affected;
    }

    private int deleteUserPublisher(String uuid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int affected = db.delete(AModelDbHelper.getTableName(
                mModel.findObject("publisher")),
                "uuid = ?", new String[]{uuid});
        return affected;
    }

    /**
     * Mirrors deleteUserStoryAudio for the image table, with the same uuid pairing and the
     * timestamp refresh only when a row was removed.
     */
    private int deleteUserStoryImage(String uuid, String imageUuid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        IModel.IModelNode imageNode = mModel.findObject("story").findChild("image");
        int affected = db.delete(AModelDbHelper.getTableName(
                imageNode),
                "story_uuid = ? AND uuid = ? ", new String[]{uuid, imageUuid});

        if (affected > 0) {
            refreshLastUpdated(uuid);
        }
        return affected;
    }

    /**
     * Mirrors updateUserStoryAudio: the presence of the url key alone decides whether the story
     * timestamp is bumped.
     */
    private int updateUserStoryImage(String uuid, String imageUuid, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        IModel.IModelNode imageNode = mModel.findObject("story").findChild("image");
        int affected = db.update(AModelDbHelper.getTableName(
                imageNode),
                values, "story_uuid = ? AND uuid = ? ", new String[]{uuid, imageUuid});

        if (affected > 0 && !values.containsKey("url")) {
            refreshLastUpdated(uuid);
        }
        return affected;
    }

    /**
     * Only the first matching row becomes the story's audio; the query has no ORDER BY, so if
     * several audio rows share the story uuid, which one is used depends on SQLite's return order.
     * Returns null when the story has no audio.
     */
    private JsonUserAudio getUserStoryAudio(String uuidUserStory) {
        JsonUserAudio audio = null;
        IModel.IModelNode audioNode = mModel.findObject("story").findChild("audio");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(AModelDbHelper.getTableName(audioNode), null, "story_uuid = ? ", new String[]{uuidUserStory}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int columnUuid = cursor.getColumnIndex("uuid");
                int columnFileName = cursor.getColumnIndex("file_name");
                int columnUrl = cursor.getColumnIndex("url");
                int columnDisplayName = cursor.getColumnIndex("display_name");

                audio = new JsonUserAudio.Builder(cursor.getString(columnUuid), cursor.getString(columnDisplayName), cursor.getString(columnFileName))
                        .setUrl(cursor.getString(columnUrl))
                        .create();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return audio;
    }


    /**
     * Returns an empty list, not null, when the story has no images, sorted by image_order
     * ascending, SQLite's default direction.
     */
    private List<JsonUserImage> getUserStoryImages(String uuidUserStory) {
        List<JsonUserImage> images = new LinkedList<>();
        IModel.IModelNode imageNode = mModel.findObject("story").findChild("image");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(AModelDbHelper.getTableName(imageNode), null, "story_uuid = ? ", new String[]{uuidUserStory}, null, null, "image_order");

            if (cursor != null && cursor.moveToFirst()) {
                int columnUuid = cursor.getColumnIndex("uuid");
                int columnFileName = cursor.getColumnIndex("file_name");
                int columnUrl = cursor.getColumnIndex("url");
                int columnOrder = cursor.getColumnIndex("image_order");

                do {
                    JsonUserImage image = new JsonUserImage.Builder(cursor.getString(columnUuid), cursor.getString(columnFileName), cursor.getInt(columnOrder))
                            .setUrl(cursor.getString(columnUrl))
                            .createObject();

                    images.add(image);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return images;
    }

    /**
     * Looks the image up by its own uuid, without the story uuid; if several rows share that uuid,
     * the one with the smallest image_order is taken.
     */
    private JsonUserImage getImage(String uuid) {
        JsonUserImage image = null;
        IModel.IModelNode imageNode = mModel.findObject("story").findChild("image");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(AModelDbHelper.getTableName(imageNode), null, "uuid = ? ", new String[]{uuid}, null, null, "image_order ASC");

            if (cursor != null && cursor.moveToFirst()) {
                int columnUuid = cursor.getColumnIndex("uuid");
                int columnFileName = cursor.getColumnIndex("file_name");
                int columnUrl = cursor.getColumnIndex("url");
                int columnOrder = cursor.getColumnIndex("image_order");

                image = new JsonUserImage.Builder(cursor.getString(columnUuid), cursor.getString(columnFileName), cursor.getInt(columnOrder))
                        .setUrl(cursor.getString(columnUrl))
                        .createObject();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return image;
    }

    /**
     * Audio counterpart of getImage(String), used by getAudioFile; returns null when no row has
     * the uuid.
     */
    private JsonUserAudio getAudio(String uuid) {
        JsonUserAudio audio = null;
        IModel.IModelNode audioNode = mModel.findObject("story").findChild("audio");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(AModelDbHelper.getTableName(audioNode), null, "uuid = ? ", new String[]{uuid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnUuid = cursor.getColumnIndex("uuid");
                int columnFileName = cursor.getColumnIndex("file_name");
                int columnUrl = cursor.getColumnIndex("url");
                int columnDisplayName = cursor.getColumnIndex("display_name");

                audio = new JsonUserAudio.Builder(cursor.getString(columnUuid), cursor.getString(columnDisplayName), cursor.getString(columnFileName)).setUrl(cursor.getString(columnUrl)).create();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return audio;
    }


    /**
     * Builds one JSON story per matching row, each carrying its first audio row, its ordered
     * images and publisher fields that are the same for every story in the result; an empty
     * JsonArray comes back when nothing matches.
     */
    private JsonArray queryUserStory(String selection, String[] selectionArgs) {
        JsonArray data = new JsonArray();
        IModel.IModelObject node = mModel.findObject("story");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Sorted by last_updated DESC; that column is written by update with code 4, which
            // inserts, deletes and most updates of media trigger, so recently changed stories come
            // first.
            cursor = db.query(AModelDbHelper.getTableName(node), null, selection, selectionArgs, null, null, "last_updated DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String publisherUUid = null;
                String publisherContentProviderUuid = null;
                String publisherName = null;
                String publisherLogoUuid = null;
                IMTGObject publisherRich = null;

                // The publisher table is read only when at least one story matched; all publisher
                // rows come back unordered, so which one counts as first depends on SQLite's
                // return order.
                JsonArray arrrayStoryPublisher = queryUserPublisher(null, null);
                if (arrrayStoryPublisher != null && arrrayStoryPublisher.size() > 0) {
                    // Only the first stored publisher is used
                    JsonUserPublisher publisher = new JsonUserPublisher(arrrayStoryPublisher.get(0));
                    if (!TextUtils.isEmpty(publisher.getContent())) {
                        // Parse the stored publisher json as an MTG object
                        JsonElement richContentObject = new GsonBuilder().create().fromJson(publisher.getContent(), JsonElement.class);
                        Model1_2 model1_2 = Models.mInstance.getModel(Model1_2.class);
                        publisherRich = new JsonMTGObject(richContentObject, model1_2);
                    }
                }

                // Each publisher field stays null when its source is absent: no content provider
                // leaves the provider uuid null, no first content leaves name and logo null, and a
                // content without a logo leaves only the logo uuid null.
                if (publisherRich != null) {
                    publisherUUid = publisherRich.getUuid();
                    if (publisherRich.getContentProvider() != null) {
                        publisherContentProviderUuid = publisherRich.getContentProvider().getUuid();
                    }

                    if (publisherRich.getFirstContent() != null) {
                        IContent content = publisherRich.getFirstContent();
                        publisherName = content.getTitle();
                        if (content.getLogo() != null) {
                            publisherLogoUuid = content.getLogo().getUuid();
                        }
                    }
                }

                int columnUuid = cursor.getColumnIndex("uuid");
                int columnTitle = cursor.getColumnIndex("title");
                int columnDesc = cursor.getColumnIndex("desc");
                int columnLanguage = cursor.getColumnIndex("language");
                int columnLatitude = cursor.getColumnIndex("latitude");
                int columnLongitude = cursor.getColumnIndex("longitude");
                int columnStatus = cursor.getColumnIndex("status");
                int columnPlace = cursor.getColumnIndex("place");
                int columnLastUpdated = cursor.getColumnIndex("last_updated");
                int columnUserPublishUuid = cursor.getColumnIndex("published_uuid");
                int columnPublishedStatus = cursor.getColumnIndex("published_status");
                int columnPublishingErrorCode = cursor.getColumnIndex("publishing_error_code");
                int columnProcessingErrors = cursor.getColumnIndex("processing_errors");

                JsonUserStory.Builder builder;
                do {
                    // The content provider uuid is the fixed string user_content_provider_uuid;
                    // getImage(Uri), getImageFile and getAudioFile compare against the same string
                    // to pick out media belonging to these stories.
                    builder = new JsonUserStory.Builder(cursor.getString(columnUuid), cursor.getString(columnLanguage))
                            .setTitle(cursor.getString(columnTitle))
                            .setDescription(cursor.getString(columnDesc))
                            .setLocation(cursor.getDouble(columnLatitude), cursor.getDouble(columnLongitude))
                            .setStatus(cursor.getString(columnStatus))
                            .setContentProviderUUID("user_content_provider_uuid")
                            .setPlace(cursor.getString(columnPlace))
                            .setLastUpdated(cursor.getLong(columnLastUpdated))
                            .setPublishedUUID(cursor.getString(columnUserPublishUuid))
                            .setPublishedStatus(cursor.getString(columnPublishedStatus))
                            .setPublishingError(cursor.getString(columnPublishingErrorCode))
                            .setProcessingErrors(cursor.getString(columnProcessingErrors))
                            .setPublisherUUID(publisherUUid)
                            .setPublisherName(publisherName)
                            .setPublisherLogoUUID(publisherLogoUuid)
                            .setPublisherContentProviderUUID(publisherContentProviderUuid);

                    // Each story row costs two more queries: for example three stories take one
                    // story query, one publisher query and six child queries.
                    JsonUserAudio audio = getUserStoryAudio(cursor.getString(columnUuid));
                    builder.setAudio(audio);

                    List<JsonUserImage> images = getUserStoryImages(cursor.getString(columnUuid));
                    builder.setImages(images);

                    data.add(builder.create().getData(JsonElement.class));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }


    /**
     * The URI decodes to a two-element array with the content provider uuid first and the image
     * uuid second; another provider or an unknown image returns null, which query hands back as a
     * null cursor.
     */
    private MatrixCursor getImage(Uri uriWithScheme) {
        String[] cpUUIDAndImageUUID = UrisModel1_2.extractCpUuidAndImageUuid(uriWithScheme);
        MatrixCursor result = null;

        JsonObject data = null;
        if ("user_content_provider_uuid".equals(cpUUIDAndImageUUID[0])) {
            IUserImage image = getImage(cpUUIDAndImageUUID[1]);
            if (image != null){
                data = new JsonObject();
                data.addProperty("type", "story");
                data.addProperty("uuid", image.getUUID());
                data.addProperty("order", image.getOrder());
                // fileUri is the stored file_name string as it is, not reduced to a path as
                // getImageFile does.
                data.addProperty("fileUri", image.getFileName());
                data.addProperty("etag", "");
            }
        }

        if (data != null){
            result = new MatrixCursor(new String[]{"scheme", "json"}, 1);
            // Gson.toJson on a JsonObject always yields a string, so a row is added whenever an
            // image was found.
            String data_str = new GsonBuilder().create().toJson(data);

            if (data_str != null) {
                result.newRow().add(getModelScheme()).add(data_str);
            }
        }

        return result;
    }

    private File getImageFile(Uri uriWithScheme) {
        String[] cpUUIDAndImageUUID = UrisModel1_2.extractCpUuidAndImageUuid(uriWithScheme);
        File result = null;

        if ("user_content_provider_uuid".equals(cpUUIDAndImageUUID[0])) {
            IUserImage image = getImage(cpUUIDAndImageUUID[1]);

            if (image != null){
                String file = Uri.parse( image.getFileName()).getPath();
                result = new File(file);
            }
        }

        return result;
    }

    private File getAudioFile(Uri uriWithScheme) {
        // The pair is ordered the other way from the image array: first is the audio uuid and
        // second the content provider uuid.
        Pair<String, String> audioAndCpUuids = UrisModel1_2.extractAudioUuidAndCpUuid(uriWithScheme);
        File result = null;

        if ("user_content_provider_uuid".equals(audioAndCpUuids.second)) {
            IUserAudio image = getAudio(audioAndCpUuids.first);

            if (image != null){
                String file = Uri.parse( image.getFileName()).getPath();
                result = new File(file);
            }
        }

        return result;
    }

    /**
     * A null selection returns every publisher row in no defined order; each row becomes one
     * publisher JSON object holding its uuid and the raw content string.
     */
    private JsonArray queryUserPublisher(String selection, String[] selectionArgs) {
        JsonArray data = new JsonArray();
        IModel.IModelObject node = mModel.findObject("publisher");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(AModelDbHelper.getTableName(node), null, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int columnUuid = cursor.getColumnIndex("uuid");
                int columnContent = cursor.getColumnIndex("content");

                do {
                    data.add(new JsonUserPublisher.Builder(cursor.getString(columnUuid))
                            .setContent(cursor.getString(columnContent))
                            .create()
                            .getData(JsonElement.class));

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Sends an empty value set through update(Uri, ContentValues) with the story URI, so it goes
     * through the same matcher as any caller; for the story-by-uuid code the empty set becomes
     * last_updated = now, and the story URI is notified only if the story row exists.
     */
    private void refreshLastUpdated(String uuid) {
        Uri uri = UrisModelUserStory.getUserStoryUri(uuid);
        ContentValues cv = new ContentValues();
        update(uri, cv);
    }

    /**
     * Set by init; every table lookup, database call and scheme check reads these, so calling
     * another method before init throws a NullPointerException.
     */
    private ModelUserStory mModel;
    private DbHelperModelUserStory mDbHelper;
    private Context mContext;

    /**
     * Cached Model1_2 scheme, compared in query and openFile to route the read-only lookups.
     */
    private String mModel_12Scheme;
    private String[] mSchemes;

    private static final String LOG_TAG = "ModelUserStoryDownloadProvider";
}
