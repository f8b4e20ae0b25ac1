/*
 * Builds the user story data model by having Gson fill this class from a JSON description held in
 * the code, then runs onLoadComplete on the filled model. A URI matcher turns record paths into
 * codes, and two converters turn Gson JSON elements into the classes callers ask for. The
 * single-element converter also gives JSON text when the target is String.
 */
package org.tellevik.framework.model.userstory;

import android.content.UriMatcher;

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
 * Model for the user's stories kept on the device: a "story" with its single "audio" and its
 * "image" list, and the "publisher" the stories are published under.
 */
public class ModelUserStory extends AModel {
    private static final String LOG_TAG = ModelUserStory.class.getSimpleName();

    /**
     * The codes of the URIs that UrisModelUserStory builds, on any authority: 1 the stories, 2 and
     * 3 a story's images and audio, 4 one story, 5 and 6 one image and one audio of a story, 7 the
     * publishers and 8 one publisher.
     */
    public static final UriMatcher sUserStoryModelMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Here "*" matches any text within one path segment. A uuid that holds a slash therefore
        // adds a segment, and its URI falls through to NO_MATCH (-1).
        sUserStoryModelMatcher.addURI("*", "story", 1);
        sUserStoryModelMatcher.addURI("*", "story/*/image", 2);
        sUserStoryModelMatcher.addURI("*", "story/*/audio", 3);
        sUserStoryModelMatcher.addURI("*", "story/*", 4);
        sUserStoryModelMatcher.addURI("*", "story/*/image/*", 5);
        sUserStoryModelMatcher.addURI("*", "story/*/audio/*", 6);
        sUserStoryModelMatcher.addURI("*", "publisher", 7);
        sUserStoryModelMatcher.addURI("*", "publisher/*", 8);
    }

    /**
     * No file is read: the model comes from the JSON text in readRawTextFile. onLoadComplete then
     * runs on the parsed instance, with null as its argument, before the model is returned.
     */
    public static ModelUserStory loadFromAssetFile() {
        ModelUserStory model = readRawTextFile();
        model.onLoadComplete(null);
        Log.d(LOG_TAG, "Model loading finished");
        return model;
    }

    /**
     * Describes scheme "userstory", version 1, and two top-level objects, story and publisher,
     * each keyed by a primary uuid with the other properties as typed columns. Audio and image are
     * nested under story, and image is the only object marked as an array. Created and
     * last_updated are INTEGER columns.
     */
    private static ModelUserStory readRawTextFile() {
        Gson gson = new GsonBuilder().create();
        String json =
                "{\n" +
                "  \"scheme\": \"userstory\",\n" +
                "  \"version\": 1,\n" +
                "  \"objects\": [\n" +
                "    {\n" +
                "      \"name\": \"story\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"desc\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"status\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"language\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"latitude\", \"type\": \"DOUBLE\", \"column\": true},\n" +
                "        {\"name\": \"longitude\", \"type\": \"DOUBLE\", \"column\": true},\n" +
                "        {\"name\": \"place\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"created\", \"type\": \"INTEGER\", \"column\": true},\n" +
                "        {\"name\": \"last_updated\", \"type\": \"INTEGER\", \"column\": true},\n" +
                "        {\"name\": \"published_uuid\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"published_status\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"publishing_error_code\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"processing_errors\", \"type\": \"STRING\", \"column\": true}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"audio\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "            {\"name\": \"file_name\", \"type\": \"STRING\", \"column\": true},\n" +
                "            {\"name\": \"display_name\", \"type\": \"STRING\", \"column\": true},\n" +
                "            {\"name\": \"url\", \"type\": \"STRING\", \"column\": true}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"image\",\n" +
                "          \"array\": true,\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "            {\"name\": \"file_name\", \"type\": \"STRING\", \"column\": true},\n" +
                "            {\"name\": \"image_order\", \"type\": \"INTEGER\", \"column\": true},\n" +
                "            {\"name\": \"url\", \"type\": \"STRING\", \"column\": true}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"publisher\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"content\", \"type\": \"STRING\", \"column\": true}\n" +
                "      ]\n" +
                "    }\n" +
                "  ]\n" +
                "}"
;
        // Gson creates the instance and fills it from the text. A syntax error in the text would
        // throw JsonSyntaxException out of loadFromAssetFile.
        return gson.fromJson(json, ModelUserStory.class);
    }

    /**
     * Returns false for every root, constraint and position.
     */
    @Override
    public boolean filter(IDataRoot root, CharSequence constraint, int position) {
        return false;
    }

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
        // The class must be exactly JsonArray, not a subclass. A null source fails at getClass.
        if (source.getClass() != JsonArray.class) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        // Sized to the array, and one element is added per array entry in order. An empty array
        // gives an empty list.
        List<To> result = new ArrayList<To>(((JsonArray) source).size());
        for (JsonElement element : (JsonArray) source) {
            // Unlike convertData, a String target gets no special handling here: each element goes
            // through fromJson.
            result.add(gson.fromJson(element, intoClass));
        }
        return result;
    }
}
