/*
 * Model for the "bookmark" scheme, built by parsing an embedded JSON schema with Gson and then
 * finishing setup through AModel. The schema defines a "record" object keyed by uri, with a nested
 * "remote_object" child that is deleted along with its record. Records are plain Gson
 * JsonElements: createJsonRoot builds one, and the getters each read a single field back, treating
 * a missing key and JSON null alike. filter matches records against a search string, and
 * convertData and convertDataList turn JsonElement sources into strings or typed objects.
 * getLocation looks up Model1_2 in Models, so that registry must already be initialized.
 */
package org.tellevik.framework.model.bookmark;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonLocation;
import org.tellevik.framework.model.Models;

import travel.opas.client.util.Log;

public class ModelBookmark extends AModel {
    private static final String LOG_TAG = "ModelBookmark";

    /**
     * Parses the schema, then calls onLoadComplete(null) on it; the Models loader thread calls
     * this during startup.
     */
    static public ModelBookmark loadFromAssetFile()
    {
        ModelBookmark ret = readRawTextFile();
        ret.onLoadComplete(null);
        Log.d(LOG_TAG, "Model loading finished");
        return ret;
    }

    static private ModelBookmark readRawTextFile()
    {

        Gson gson = new GsonBuilder()
                .create();

        // Schema version 5: record properties are stored as columns, status is limited to "added"
        // or "removed", and remote_object has primary key remoteId plus a version column.
        final String json = "{\n" +
                "    \"scheme\": \"bookmark\",\n" +
                "    \"version\": 5,\n" +
                "    \"objects\": [\n" +
                "        {\n" +
                "            \"name\": \"record\",\n" +
                "            \"properties\": [\n" +
                "                { \n" +
                "                    \"name\": \"uri\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"primary\": true\n" +
                "                },\n" +
                "                { \n" +
                "                    \"name\": \"parentUri\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                { \n" +
                "                    \"name\": \"title\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"imageUri\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"time\",\n" +
                "                    \"type\": \"INTEGER\",\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"dirty\",\n" +
                "                    \"type\": \"BOOLEAN\",\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"status\",\n" +
                "                    \"enum\": [ \"added\", \"removed\"],\n" +
                "                    \"column\" : true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"location\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\": true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"type\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\": true\n" +
                "                },\n" +
                "                {\n" +
                "                    \"name\": \"remoteId\",\n" +
                "                    \"type\": \"STRING\",\n" +
                "                    \"column\": true\n" +
                "                }\n" +
                "            ],\n" +
                "            \"objects\": [\n" +
                "                {\n" +
                "                    \"name\": \"remote_object\",\n" +
                "                    \"cascade_delete\": true,\n" +
                "                    \"properties\": [\n" +
                "                           {\n" +
                "                            \"name\": \"remoteId\",\n" +
                "                            \"type\": \"STRING\",\n" +
                "                            \"primary\": true \n" +
                "                           },\n" +
                "                           {\n" +
                "                            \"name\": \"version\",\n" +
                "                            \"type\": \"INTEGER\",\n" +
                "                            \"column\": true\n" +
                "                           }\n" +
                "                      ]\n" +
                "                }\n" +
                "           ]" +
                "        }\n" +
                "    ]\n" +
                "}" ;

        // Gson fills the new instance's fields, inherited ones included, from the matching JSON
        // keys.
        return gson.fromJson(json, ModelBookmark.class);
    }


    @Override
    public boolean filter(IDataRoot root, CharSequence filterStr, int position) {
        JsonElement o = root.getListElement(JsonElement.class, position);

        String title = getTitle(o);
        title = title.toLowerCase(Locale.US);

        String f = filterStr.toString().toLowerCase(Locale.US);

        return  title.contains(f);
    }

    @Override
    public <From, To> To convertData(From source, Class<To> intoClass) throws IllegalArgumentException {
        Log.d(LOG_TAG, "Converting data from %s to %s", source.getClass().getName(), intoClass.getName());

        To retData = null;
        if (source instanceof JsonElement) {
            Gson gson = new Gson();

            if (intoClass == String.class)
                retData = (To) gson.toJson((JsonElement) source);
            else
                retData = gson.fromJson((JsonElement) source, intoClass);
        }
        else
            throw new IllegalArgumentException("from class is not supported");

        Log.d(LOG_TAG, "Converting completed");
        return retData;
    }

    @Override
    public <From, To> List<To> convertDataList(From source, Class<To> intoClass) throws RuntimeException {
        Log.d(LOG_TAG, "Converting data from %s to %s list", source.getClass().getName(), intoClass.getName());

        List<To> retData = null;
        // Compares the exact runtime class, so only a JsonArray source is accepted; anything else
        // throws.
        if (source.getClass() == JsonArray.class) {
            retData = fromJsonArray((JsonArray) source, intoClass);
        } else
            throw new IllegalArgumentException("from class is not supported");

        Log.d(LOG_TAG, "Converting completed");

        return retData;
    }

    /**
     * Deserializes each element into intoClass in array order; an empty array gives an empty list
     * without creating a Gson.
     */
    private <To> List<To> fromJsonArray(JsonArray source, Class<To> intoClass) throws JsonSyntaxException {
        if (source.size() == 0)
            return  new ArrayList<To>(0);

        Gson gson = new Gson();
        List<To> ret = new ArrayList<To>(source.size());
        for (JsonElement el : source) {
            ret.add(gson.<To>fromJson(el, intoClass));
        }

        return ret;
    }

    /**
     * Builds a record object tagged with "record" and this model's scheme. Both uri and name are
     * required, or it throws IllegalArgumentException. The name is stored under "title" and time
     * is always written, even 0; every other field is added only when non-null.
     */
    public  JsonObject createJsonRoot(String uri, String parentUri, String name, String type,
            ILocation location, String imageUri, String status, long time, Boolean dirty, String remoteId) {
        JsonObject json = new JsonObject();
        JsonRoot.addObjectMetadata(json, "record", getScheme());
        if (uri != null && name != null) {
            json.add("uri", new JsonPrimitive(uri));

            if (parentUri != null)
                json.add("parentUri", new JsonPrimitive(parentUri));

            json.add("title", new JsonPrimitive(name));
            json.add("time", new JsonPrimitive(time));

            if (type !=  null)
                json.add("type", new JsonPrimitive(type));
            if (imageUri !=  null)
                json.add("imageUri", new JsonPrimitive(imageUri));
            if (dirty !=  null)
                json.add("dirty", new JsonPrimitive(dirty));
            if (status != null)
                json.add("status", new JsonPrimitive(status));
            if (remoteId != null)
                json.add("remoteId", new JsonPrimitive(remoteId));
            // Only a JsonLocation has its underlying JsonElement embedded; any other ILocation is
            // left out of the record.
            if (location !=  null && location instanceof JsonLocation)
                json.add("location", location.getData(JsonElement.class) );

        }
        else
            throw new IllegalArgumentException();

        return json;
    }

    /**
     * Like the other string getters below, it returns null when the key is absent or JSON null;
     * getAsJsonObject throws IllegalStateException if root is not an object.
     */
    public String getUri(JsonElement root) throws IllegalStateException, ClassCastException {

        JsonElement el = root.getAsJsonObject().get("uri");
        if (el == null || el == JsonNull.INSTANCE)
            return null;
        return el.getAsString();
    }

    public String getParentUri(JsonElement root) throws IllegalStateException, ClassCastException {

        JsonElement el = root.getAsJsonObject().get("parentUri");
        if (el == null || el == JsonNull.INSTANCE)
            return null;
        return el.getAsString();
    }

    public String getImageUri(JsonElement root) throws IllegalStateException, ClassCastException {

        JsonElement el = root.getAsJsonObject().get("imageUri");
        if (el == null || el == JsonNull.INSTANCE)
            return null;
        return el.getAsString();
    }

    public String getTitle(JsonElement root) throws IllegalStateException, ClassCastException {

        JsonElement el = root.getAsJsonObject().get("title");
        if (el == null || el == JsonNull.INSTANCE)
            return null;
        return el.getAsString();
    }

    /**
     * A missing or null time reads as 0, matching createJsonRoot, which always writes the value it
     * is given.
     */
    public long getTime(JsonElement root) throws IllegalStateException, ClassCastException {

        JsonElement el = root.getAsJsonObject().get("time");
        if (el == null || el == JsonNull.INSTANCE)
            return 0;
        return el.getAsLong();
    }

    /**
     * Wraps the stored location element with Model1_2 taken from Models, which throws if the
     * registry was never initialized.
     */
    public ILocation getLocation(JsonElement root) {
        JsonElement el = root.getAsJsonObject().get("location");
        if (el == null || el == JsonNull.INSTANCE)
            return null;

        return new JsonLocation(el, Models.mInstance.getModel(Model1_2.class));
    }

    public String getType(JsonElement root) {
        JsonElement el = root.getAsJsonObject().get("type");
        if (el == null || el == JsonNull.INSTANCE)
            return null;
        return el.getAsString();
    }

    /**
     * Returns a Boolean so that an unset flag (null) stays distinct from false.
     */
    public Boolean getIsDirty(JsonElement root) {
        JsonElement el = root.getAsJsonObject().get("dirty");
        if (el == null || el == JsonNull.INSTANCE)
            return  null;

        return el.getAsBoolean();
    }

    /**
     * Shared matcher instance for the record and record/remote_object URI patterns.
     */
    public static final UriMatcherModelBookmark sUriMatcher = new UriMatcherModelBookmark();
}
