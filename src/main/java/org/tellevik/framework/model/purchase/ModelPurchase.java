/*
 * Defines the purchase data model: a schema built from an inline JSON string through Gson, plus
 * helpers that build, read, filter and convert purchase records held as Gson JSON trees.
 * loadFromAssetFile is the entry point. It deserializes the schema into a ModelPurchase and then
 * calls onLoadComplete before handing the model back. createJsonRoot writes a record under the
 * schema's property names and the getters read those same names back, so renaming a property means
 * changing the schema, the writer and the readers together.
 */
package org.tellevik.framework.model.purchase;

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

public class ModelPurchase extends AModel {
    private static final String LOG_TAG = ModelPurchase.class.getSimpleName();
    /**
     * Created once in the static block and shared through this static final field; it matches the
     * record path that UrisModelPurchase builds.
     */
    public static final UriMatcherModelPurchase sUriMatcher;

    static {
        sUriMatcher = new UriMatcherModelPurchase();
    }

    /**
     * The schema text is built in code by readRawTextFile rather than read from a file, and
     * onLoadComplete runs with a null argument before the model is returned.
     */
    public static ModelPurchase loadFromAssetFile() {
        ModelPurchase model = readRawTextFile();
        model.onLoadComplete(null);
        Log.d(LOG_TAG, "Model loading finished");
        return model;
    }

    /**
     * ModelPurchase declares no instance fields of its own, so Gson fills inherited fields from
     * the keys of this text. The keys must keep their names and layout for those values to be set.
     * The schema declares one object type, record, with uri as primary and language, parentUri,
     * title, imageUri and pending flagged as columns.
     */
    private static ModelPurchase readRawTextFile() {
        Gson gson = new GsonBuilder().create();
        String jsonCollectionScheme =
                "{\n" +
                        "    \"scheme\": \"purchase\",\n" +
                        "    \"version\": 2,\n" +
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
                        "                    \"name\": \"language\",\n" +
                        "                    \"type\": \"STRING\",\n" +
                        "                    \"column\" : true\n" +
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
                        "                    \"name\": \"pending\",\n" +
                        "                    \"type\": \"BOOLEAN\",\n" +
                        "                    \"column\" : true\n" +
                        "                }\n" +
                        "            ]\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";
        return gson.fromJson(jsonCollectionScheme, ModelPurchase.class);
    }


    /**
     * Both sides are lowercased under Locale.US, so the match does not depend on the device
     * locale. For example, title Old Town Walk with constraint TOWN becomes old town walk
     * containing town, giving true. An empty constraint matches any record that has a title.
     */
    @Override
    public boolean filter(IDataRoot data, CharSequence constraint, int objectIndex){
        JsonElement object = data.getListElement(JsonElement.class, objectIndex);
        return getTitle(object).toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <From, To> To convertData(From from, Class<To> toClass) throws IllegalArgumentException{
        Log.d(LOG_TAG, "Converting data from %s to %s", from.getClass().getName(), toClass.getName());
        To result = null;
        if(from instanceof JsonElement){
            Gson gson = new Gson();
            if(toClass == String.class){
                result = (To) gson.toJson((JsonElement) from);
            }else {
                result = gson.fromJson((JsonElement) from, toClass);
            }
        }else{
            throw new IllegalArgumentException("from class is not supported");
        }
        Log.d(LOG_TAG, "Converting completed");

        return result;
    }

    @Override
    public <From, To> List<To> convertDataList(From from, Class<To> toClass) throws RuntimeException{
        Log.d(LOG_TAG, "Converting data from %s to %s list", from.getClass().getName(), toClass.getName());
        List<To> result = null;
        if(from.getClass() == JsonArray.class){
            result = fromJsonArray((JsonArray) from, toClass);
        }else{
            throw new IllegalArgumentException("from class is not supported");
        }
        Log.d(LOG_TAG, "Converting completed");

        return result;
    }

    /**
     * An empty array gives a fresh empty list. Otherwise entries keep array order, and one element
     * Gson cannot map aborts the whole conversion.
     */
    private <To> List<To> fromJsonArray(JsonArray array, Class<To> cls) throws JsonSyntaxException{
        List<To> result = null;
        if(array.size() == 0){
            result = new ArrayList<>(0);
        }else{
            Gson gson = new Gson();
            result = new ArrayList<>(array.size());
            for(JsonElement el : array){
                To o = gson.fromJson(el, cls);
                result.add(o);
            }
        }

        return result;
    }

    /**
     * Metadata goes in first, then uri and title, both mandatory and rejected when null. language
     * and imageUri are left out when null, pending is always written, and parentUri is never set
     * here. For example, uri a, title b, other strings null and false give metadata plus uri a,
     * title b, pending false.
     */
    public JsonObject createJsonRoot(String uri, String language, String title, String imageUri, boolean isPending){
        JsonObject root = new JsonObject();

        String type = "record";
        JsonRoot.addObjectMetadata(root, type, this.getScheme());

        if(uri != null){
            root.add("uri", new JsonPrimitive(uri));
        }else{
            throw new IllegalArgumentException();
        }

        if(language != null){
            root.add("language", new JsonPrimitive(language));
        }

        if(title != null){
            root.add("title", new JsonPrimitive(title));
        }else{
            throw new IllegalArgumentException();
        }

        if(imageUri != null){
            root.add("imageUri", new JsonPrimitive(imageUri));
        }

        root.add("pending", new JsonPrimitive(isPending));

        return root;
    }

    /**
     * Each string getter reads one top-level key and maps a missing key or JSON null to null. data
     * must be a JsonObject, otherwise getAsJsonObject throws IllegalStateException.
     */
    public String getUri(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("uri");
        String result = value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
        return result;
    }

    public String getLanguage(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("language");
        String result = value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
        return result;
    }

    public String getImageUri(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("imageUri");
        String result = value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
        return result;
    }

    public String getTitle(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("title");
        String result = value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
        return result;
    }

    /**
     * A missing or JSON null pending value reads as false, so an absent flag and an explicit false
     * look the same.
     */
    public boolean isPending(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("pending");
        boolean result = value != null && value != JsonNull.INSTANCE ? value.getAsBoolean() : false;
        return result;
    }
}
