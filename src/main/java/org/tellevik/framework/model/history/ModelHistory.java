/*
 * Describes the history model and handles its records. The static loader parses an embedded JSON
 * description into a ModelHistory with Gson and then signals that loading is complete. Instance
 * helpers build record JSON objects and read their fields back. The convert methods turn JSON into
 * text or Gson-mapped objects, and filter matches titles against a search string regardless of
 * case.
 */
package org.tellevik.framework.model.history;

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

import travel.opas.client.util.Log;

public class ModelHistory extends AModel {

    private static final String LOG_TAG = "ModelHistory";
    /**
     * One shared matcher that every caller uses to recognise history URIs.
     */
    public static final UriMatcherModelHistory sUriMatcher = new UriMatcherModelHistory();

    /**
     * Reads the element at position from root and tests whether its title contains the constraint.
     * Both strings are lowercased with Locale.US, so the result does not depend on the device
     * locale. For example, the title "Old Town" matches the constraint "TOWN".
     */
    @Override
    public boolean filter(IDataRoot root, CharSequence constraint, int position) {

        final JsonElement object = root.getListElement(JsonElement.class, position);
        final String title = this.getTitle(object);
        return title.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US));
    }

    /**
     * Parses the embedded description rather than reading a file, then calls onLoadComplete(null).
     * That call must follow the parse so the model finishes its setup before it is returned.
     */
    public static ModelHistory loadFromAssetFile() {

        final ModelHistory model = ModelHistory.readRawTextFile();
        model.onLoadComplete(null);

        Log.d(LOG_TAG, "Loading from a file complete");

        return model;
    }

    /**
     * The description declares one "record" object with uri as its primary property and four
     * column properties. Gson fills the new instance reflectively, so the JSON keys must match
     * field names in the model classes. The "time" property is typed INTEGER to match the long
     * value that createJsonRoot writes.
     */
    private static ModelHistory readRawTextFile() {

        // descr file
        final String descrText =
                "{\n"
                        + "    \"scheme\": \"history\",\n"
                        + "    \"version\": 6,\n"
                        + "    \"objects\": [\n"
                        + "        {\n"
                        + "            \"name\": \"record\",\n"
                        + "            \"properties\": [\n"
                        + "                { \n"
                        + "                    \"name\": \"uri\",\n"
                        + "                    \"type\": \"STRING\",\n"
                        + "                    \"primary\": true\n"
                        + "                },\n"
                        + "                { \n"
                        + "                    \"name\": \"parentUri\",\n"
                        + "                    \"type\": \"STRING\",\n"
                        + "                    \"column\" : true\n"
                        + "                },\n"
                        + "                { \n"
                        + "                    \"name\": \"title\",\n"
                        + "                    \"type\": \"STRING\",\n"
                        + "                    \"column\" : true\n"
                        + "                },\n"
                        + "                {\n"
                        + "                    \"name\": \"imageUri\",\n"
                        + "                    \"type\": \"STRING\",\n"
                        + "                    \"column\" : true\n"
                        + "                },\n"
                        + "                {\n"
                        + "                    \"name\": \"time\",\n"
                        + "                    \"type\": \"INTEGER\",\n"
                        + "                    \"column\" : true\n"
                        + "                }\n"
                        + "            ]\n"
                        + "        }\n"
                        + "    ]\n"
                        + "}";

        // build
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A builder with no options set gives the same settings as new Gson().
        Gson gson = gsonBuilder.create();

        // parse model
        return gson.fromJson(descrText, ModelHistory.class);
    }

    /**
     * Only JsonElement input is accepted. A String target gets serialized JSON text rather than
     * the primitive's value: a JsonPrimitive holding abc comes back as "abc", quotes included. Any
     * other class is mapped by Gson from the element.
     */
    @Override
    public <From, To> To convertData(From data, Class<To> clazz) throws IllegalArgumentException {
        Log.d(LOG_TAG, "Converting data from %s to %s", data.getClass().getName(), clazz.getName());

        To out;
        if (data instanceof JsonElement == false) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();

        if (clazz == String.class) {
            out = (To) gson.toJson((JsonElement) data);
        } else {
            out = gson.fromJson((JsonElement) data, clazz);
        }


        Log.d(LOG_TAG, "Converting completed");
        return out;
    }

    @Override
    public <From, To> List<To> convertDataList(From data, Class<To> clazz) throws RuntimeException {
        Log.d(LOG_TAG, "Converting data from %s to %s list", data.getClass().getName(), clazz.getName());

        // Only a JsonArray is accepted; anything else raises IllegalArgumentException.
        if (data.getClass() != JsonArray.class) {
            throw new IllegalArgumentException("from class is not supported");
        }

        List<To> out;
        JsonArray simpleEntries = (JsonArray) data;

        out = fromJsonArray(simpleEntries, clazz);

        Log.d(LOG_TAG, "Converting completed");
        return out;
    }

    /**
     * An empty array returns an empty list straight away. Otherwise the list is presized to the
     * element count and each element is mapped on its own. A JsonSyntaxException from any one
     * element ends the whole conversion.
     */
    private <To> List<To> fromJsonArray(JsonArray array, Class<To> clazz) throws JsonSyntaxException {

        int count = array.size();
        if (count == 0) {
            return new ArrayList<>(0);
        }

        List<To> out = new ArrayList<>(count);

        Gson g = new Gson();
        To o;

        for (JsonElement element : array) {
            o = g.fromJson(element, clazz);
            out.add(o);
        }
        return out;
    }

    /**
     * Writes the record metadata first and then requires uri and title, throwing
     * IllegalArgumentException if either is null. parentUri and imageUri are left out when they
     * are null. This variant never writes "time", so getTime reads such a record as 0.
     */
    public JsonObject createJsonRoot(String uri, String parentUri, String title, String imageUri) {

        JsonObject root = new JsonObject();
        JsonRoot.addObjectMetadata(root, "record", getScheme());

        if (uri == null) {
            throw new IllegalArgumentException();
        }
        root.add("uri", new JsonPrimitive(uri));

        if (parentUri != null) {
            root.add("parentUri", new JsonPrimitive(parentUri));
        }

        if (title == null) {
            throw new IllegalArgumentException();
        }
        root.add("title", new JsonPrimitive(title));

        if (imageUri != null) {
            root.add("imageUri", new JsonPrimitive(imageUri));
        }

        return root;
    }

    public JsonObject createJsonRoot(String uri, String parentUri, String title, String imageUri, long timestamp) {

        JsonObject root = new JsonObject();
        JsonRoot.addObjectMetadata(root, "record", getScheme());

        if (uri == null) {
            throw new IllegalArgumentException();
        }
        root.add("uri", new JsonPrimitive(uri));

        if (parentUri != null) {
            root.add("parentUri", new JsonPrimitive(parentUri));
        }

        if (title == null) {
            throw new IllegalArgumentException();
        }
        root.add("title", new JsonPrimitive(title));

        if (imageUri != null) {
            root.add("imageUri", new JsonPrimitive(imageUri));
        }

        // A zero or negative timestamp is not stored. For example, a timestamp of -5 leaves "time"
        // out, and getTime then returns 0.
        if (timestamp > 0) {
            root.add("time", new JsonPrimitive(timestamp));
        }

        return root;
    }

    /**
     * An absent key or JSON null gives null. getAsJsonObject throws IllegalStateException if the
     * element is not a JSON object.
     */
    public String getUri(JsonElement object) throws IllegalStateException, ClassCastException {

        JsonElement o = object.getAsJsonObject().get("uri");
        return (o != null && o != JsonNull.INSTANCE) ? o.getAsString() : null;
    }

    public String getParentUri(JsonElement object) throws IllegalStateException, ClassCastException {

        JsonElement o = object.getAsJsonObject().get("parentUri");
        return (o != null && o != JsonNull.INSTANCE) ? o.getAsString() : null;
    }

    public String getImageUri(JsonElement object) throws IllegalStateException, ClassCastException {

        JsonElement o = object.getAsJsonObject().get("imageUri");
        return (o != null && o != JsonNull.INSTANCE) ? o.getAsString() : null;
    }

    public String getTitle(JsonElement object) throws IllegalStateException, ClassCastException {

        JsonElement o = object.getAsJsonObject().get("title");
        return (o != null && o != JsonNull.INSTANCE) ? o.getAsString() : null;
    }

    /**
     * A missing or JSON-null "time" gives 0, the same value that createJsonRoot leaves out.
     */
    public long getTime(JsonElement object) throws IllegalStateException, ClassCastException {

        JsonElement o = object.getAsJsonObject().get("time");
        return (o != null && o != JsonNull.INSTANCE) ? o.getAsLong() : 0;
    }
}
