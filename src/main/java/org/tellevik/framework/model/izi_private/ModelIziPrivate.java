/*
 * Defines the schema of the private client API as an inline JSON string, which Gson parses into
 * this model. That schema has scheme "private", version 1 and five object kinds, each marked not
 * downloadable. Once parsed, the model is bound to IziPrivateApi1_0. Data arrives as Gson JSON
 * trees: convertData and convertDataList turn them into JSON text or typed objects, and filter
 * lets no record through.
 */
package org.tellevik.framework.model.izi_private;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;

import travel.opas.client.util.Log;

/**
 * Model of the private client API: installations, remote bookmarks, the user's content provider
 * and the stories published through it. Nothing of it is stored on the device; its paths are the
 * fields read from the API's answers.
 */
public class ModelIziPrivate extends AModel {
    /**
     * Tag for the log line written once loading is done.
     */
    private static final String LOG_TAG = ModelIziPrivate.class.getSimpleName();

    /**
     * One matcher shared by every user of the class, created when the class loads.
     */
    public static final UriMatcherModelIziPrivate sUriMatcher = new UriMatcherModelIziPrivate();

    /**
     * The loaded model is bound to IziPrivateApi1_0, which turns its URIs into API requests.
     */
    public static ModelIziPrivate loadFromAssetFile() {
        // The schema is parsed first, so the model's fields are filled before onLoadComplete binds
        // the API.
        ModelIziPrivate model = readRawTextFile();
        model.onLoadComplete(new IziPrivateApi1_0());
        Log.d(LOG_TAG, "Model loading finished");
        return model;
    }

    /**
     * Builds the model from the JSON string below rather than from a file.
     */
    private static ModelIziPrivate readRawTextFile() {
        Gson gson = new GsonBuilder().create();
        // Each entry under "objects" names a kind, lists its typed properties and may nest further
        // objects: a bookmark holds a location with lat and lon doubles, an app content provider
        // holds contacts, and a story creation status holds an error with a code.
        String json =
                "{\n" +
                "  \"scheme\": \"private\",\n" +
                "  \"version\": 1,\n" +
                "  \"objects\": [\n" +
                "    {\n" +
                "      \"name\": \"compact_bookmark\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"mtg_object_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"version\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"uuids\", \"type\": \"STRING_ARRAY\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"bookmark\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"mtg_object_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"language\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"version\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"bookmarked_at\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"content_provider_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"image_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"parent_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"location\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"lat\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"lon\", \"type\": \"DOUBLE\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"app_content_provider\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"content_provider_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"publisher_uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"contacts\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"facebook\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"twitter\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"created_story\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"status\", \"type\": \"STRING\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"story_creation_status\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"status\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"error\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"code\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}"
;
        // Gson fills the model's fields by matching names with the JSON keys and skips keys that
        // have no matching field.
        return gson.fromJson(json, ModelIziPrivate.class);
    }

    /**
     * No record passes: the answer is false for every root, constraint and position.
     */
    @Override
    public boolean filter(IDataRoot root, CharSequence constraint, int position) {
        return false;
    }

    /**
     * Only JsonElement sources are accepted; String.class gives the JSON text and any other class
     * is mapped by Gson. For example, the primitive string a becomes the text "a" with its quotes
     * kept.
     */
    @Override
    public <From, To> To convertData(From source, Class<To> intoClass) throws IllegalArgumentException {
        // A null source also fails this instanceof test, so it throws IllegalArgumentException
        // too.
        if (!(source instanceof JsonElement)) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        return intoClass == String.class ? (To) gson.toJson((JsonElement) source) : gson.fromJson((JsonElement) source, intoClass);
    }

    /**
     * The source must be exactly a JsonArray; a null source fails at getClass with a
     * NullPointerException rather than IllegalArgumentException.
     */
    @Override
    public <From, To> List<To> convertDataList(From source, Class<To> intoClass) throws RuntimeException {
        if (source.getClass() != JsonArray.class) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        // The list is sized to the array, and each element is mapped in order with the same Gson
        // instance.
        List<To> result = new ArrayList<To>(((JsonArray) source).size());
        for (JsonElement element : (JsonArray) source) {
            result.add(gson.fromJson(element, intoClass));
        }
        return result;
    }
}
