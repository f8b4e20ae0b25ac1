/*
 * Defines the schema of the on-device review store as an inline JSON string with one "review"
 * kind, parses it with Gson and completes loading with no API object. A static UriMatcher maps
 * review URIs to code 3. convertData and convertDataList turn JSON trees into text or typed
 * objects, and filter lets nothing through. The per-field readers take one review's JSON and read
 * a missing or null field as null, 0 or false.
 */
package org.tellevik.framework.model.review;

import android.content.UriMatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;

import travel.opas.client.util.Log;

/**
 * Model for the user's own reviews, kept on the device until they are posted. A "review" holds
 * the reviewed content's "uri" and its parent object's "parent_uri", the rating, text, reviewer
 * name and hash, the id the server gave it, and whether it still has to be posted ("dirty").
 */
public class ModelReview extends AModel {
    /**
     * Tag for the log line written once loading is done.
     */
    private static final String LOG_TAG = ModelReview.class.getSimpleName();

    /**
     * Code 3 is the review records, on any authority (UrisModelReview builds them).
     */
    public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The path must be exactly "review"; a path such as review/abc does not match and gives
        // NO_MATCH.
        sUriMatcher.addURI("*", "review", 3);
    }

    public static ModelReview loadFromAssetFile() {
        ModelReview model = readRawTextFile();
        // Loading is completed with no API object passed.
        model.onLoadComplete(null);
        Log.d(LOG_TAG, "Model loading finished");
        return model;
    }

    private static ModelReview readRawTextFile() {
        Gson gson = new GsonBuilder().create();
        // uri is marked primary, and parent_uri, id and dirty are marked column; the other fields
        // are only named and typed. local_time is declared INTEGER but read as a long.
        String json =
                "{\n" +
                "  \"scheme\": \"review\",\n" +
                "  \"version\": 1,\n" +
                "  \"objects\": [\n" +
                "    {\n" +
                "      \"name\": \"review\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"parent_uri\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"id\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"dirty\", \"type\": \"BOOLEAN\", \"column\": true},\n" +
                "        {\"name\": \"hash\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"rating\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"review\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"reviewer_name\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"local_time\", \"type\": \"INTEGER\"}\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}"
;
        // Gson fills the model's fields by matching names with the JSON keys and skips keys that
        // have no matching field.
        return gson.fromJson(json, ModelReview.class);
    }

    /**
     * No review passes: the answer is false for every root, constraint and position.
     */
    @Override
    public boolean filter(IDataRoot root, CharSequence constraint, int position) {
        return false;
    }

    /**
     * Only JsonElement sources, null included in the rejection; String.class gives the JSON text
     * and any other class is mapped by Gson.
     */
    @Override
    public <From, To> To convertData(From source, Class<To> intoClass) throws IllegalArgumentException {
        if (!(source instanceof JsonElement)) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        return intoClass == String.class ? (To) gson.toJson((JsonElement) source) : gson.fromJson((JsonElement) source, intoClass);
    }

    @Override
    public <From, To> List<To> convertDataList(From source, Class<To> intoClass) throws RuntimeException {
        // The source must be exactly a JsonArray; a null source fails at getClass with a
        // NullPointerException.
        if (source.getClass() != JsonArray.class) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        List<To> result = new ArrayList<To>(((JsonArray) source).size());
        for (JsonElement element : (JsonArray) source) {
            result.add(gson.fromJson(element, intoClass));
        }
        return result;
    }

    /**
     * The review must be a JSON object, or getAsJsonObject throws; an absent key and a JSON null
     * both come back as null.
     */
    private static JsonElement get(JsonElement review, String key) {
        JsonElement element = review.getAsJsonObject().get(key);
        return element != null && element != JsonNull.INSTANCE ? element : null;
    }

    public String getUri(JsonElement review) {
        JsonElement element = get(review, "uri");
        return element != null ? element.getAsString() : null;
    }

    public String getHash(JsonElement review) {
        JsonElement element = get(review, "hash");
        return element != null ? element.getAsString() : null;
    }

    public String getName(JsonElement review) {
        JsonElement element = get(review, "reviewer_name");
        return element != null ? element.getAsString() : null;
    }

    public String getText(JsonElement review) {
        JsonElement element = get(review, "review");
        return element != null ? element.getAsString() : null;
    }

    /**
     * The cast selects the JsonElement overload; without it this call would pick itself again and
     * recurse until the stack overflows.
     */
    public String getText(JsonObject review) {
        return getText((JsonElement) review);
    }

    /**
     * 0 when the review has no rating.
     */
    public int getRating(JsonElement review) {
        // A review stored with "rating": 4 gives 4; one with no rating or a null rating gives 0.
        JsonElement element = get(review, "rating");
        return element != null ? element.getAsInt() : 0;
    }

    public int getRating(JsonObject review) {
        return getRating((JsonElement) review);
    }

    /**
     * When the review was written on the device, in milliseconds; 0 when unknown.
     */
    public long getLocalTime(JsonElement review) {
        // getAsLong reads the INTEGER field as a long, so values past the int range are kept.
        JsonElement element = get(review, "local_time");
        return element != null ? element.getAsLong() : 0;
    }

    public long getLocalTime(JsonObject review) {
        return getLocalTime((JsonElement) review);
    }

    /**
     * An absent or null flag reads as false, the same as a review that needs no posting.
     */
    public boolean getDirtyFlag(JsonElement review) {
        JsonElement element = get(review, "dirty");
        return element != null && element.getAsBoolean();
    }
}
