/*
 * Defines the quiz results data model: an inline JSON schema deserialized by Gson, plus helpers
 * that build and read quiz result trees. In the schema a quizresult owns a nested list of context
 * objects, each linked through rel_context_to_quiz to a separate quiz object. createJsonRoot
 * produces a root holding the quizresult and, when a context uri is given, the linked quiz.
 * getUri, getContexts and getContextAnswer read that shape back. List and string conversion follow
 * the same rules as the purchase model, and filter rejects every item.
 */
package org.tellevik.framework.model.quizresults;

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

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.base.json.JsonRoot;

import travel.opas.client.util.Log;

public class ModelQuizResults extends AModel {
    private static final String LOG_TAG = ModelQuizResults.class.getSimpleName();
    /**
     * Created once in the static block and shared through this static final field; it matches the
     * quizresult path that UrisModelQuizResults builds.
     */
    public static final UriMatcherModelQuizResults sUriMatcher;

    static {
        sUriMatcher = new UriMatcherModelQuizResults();
    }

    /**
     * The schema comes from text built in code, and onLoadComplete runs with a null argument
     * before the model is handed out.
     */
    public static ModelQuizResults loadFromAssetFile() {
        ModelQuizResults model = readRawTextFile();
        model.onLoadComplete(null);
        Log.d(LOG_TAG, "Loading from a file complete");
        return model;
    }

    /**
     * Gson maps this text onto inherited fields, so keys and nesting must keep this layout.
     * quizresult has uri as primary and object_uri as a column. Its nested context has context_uri
     * as a column and answer, with no primary property. quiz has uri as primary plus title,
     * imageUri and children_count. The rels entry sets $ref1 to quizresult.context and $ref2 to
     * quiz, the names the link's source and target refer to.
     */
    private static ModelQuizResults readRawTextFile() {
        Gson gson = new GsonBuilder().create();
        String jsonCollectionScheme =
                "{\n" +
                        "  \"scheme\": \"quizresults\",\n" +
                        "  \"version\": 1,\n" +
                        "  \"objects\": [\n" +
                        "      {\n" +
                        "          \"name\": \"quizresult\",\n" +
                        "          \"properties\": [\n" +
                        "              {\n" +
                        "                  \"name\": \"uri\",\n" +
                        "                  \"type\": \"STRING\",\n" +
                        "                  \"primary\": true\n" +
                        "              },\n" +
                        "              {\n" +
                        "                  \"name\": \"object_uri\",\n" +
                        "                  \"type\": \"STRING\",\n" +
                        "                  \"column\": true\n" +
                        "              },\n" +
                        "              {\n" +
                        "                  \"name\": \"object_title\",\n" +
                        "                  \"type\": \"STRING\"\n" +
                        "              },\n" +
                        "              {\n" +
                        "                  \"name\": \"object_image_uri\",\n" +
                        "                  \"type\": \"STRING\"\n" +
                        "              }\n" +
                        "          ],\n" +
                        "          \"objects\": [\n" +
                        "              {\n" +
                        "                  \"name\": \"context\",\n" +
                        "                  \"properties\": [\n" +
                        "                      {\n" +
                        "                          \"name\": \"context_uri\",\n" +
                        "                          \"type\": \"STRING\",\n" +
                        "                          \"column\": true\n" +
                        "                      },\n" +
                        "                      {\n" +
                        "                          \"name\": \"answer\",\n" +
                        "                          \"type\": \"STRING\"\n" +
                        "                      }\n" +
                        "                  ],\n" +
                        "                  \"links\": [\n" +
                        "                      {\n" +
                        "                          \"name\": \"quiz\",\n" +
                        "                          \"$ref\": \"rel_context_to_quiz\",\n" +
                        "                          \"source\": \"$ref1\",\n" +
                        "                          \"target\": \"$ref2\"\n" +
                        "                      }\n" +
                        "                  ]\n" +
                        "              }\n" +
                        "          ]\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"name\": \"quiz\",\n" +
                        "        \"properties\": [\n" +
                        "            {\n" +
                        "                \"name\": \"uri\",\n" +
                        "                \"type\": \"STRING\",\n" +
                        "                \"primary\": true\n" +
                        "            },\n" +
                        "            {\n" +
                        "                \"name\": \"title\",\n" +
                        "                \"type\": \"STRING\"\n" +
                        "            },\n" +
                        "            {\n" +
                        "                \"name\": \"imageUri\",\n" +
                        "                \"type\": \"STRING\"\n" +
                        "            },\n" +
                        "            {\n" +
                        "                \"name\": \"children_count\",\n" +
                        "                \"type\": \"INTEGER\"\n" +
                        "            }\n" +
                        "        ]\n" +
                        "    }\n" +
                        "  ],\n" +
                        "\n" +
                        "  \"rels\": [\n" +
                        "    {\n" +
                        "        \"name\": \"rel_context_to_quiz\",\n" +
                        "        \"$ref1\": \"quizresult.context\",\n" +
                        "        \"$ref2\": \"quiz\"\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
        return gson.fromJson(jsonCollectionScheme, ModelQuizResults.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <From, To> To convertData(From from, Class<To> toClass) throws RuntimeException{
        Log.d(LOG_TAG, "Converting data from %s to %s", from.getClass().getName(), toClass.getName());
        To result = null;
        if(from instanceof JsonElement){
            Gson gson = new Gson();
            if(toClass == String.class) {
                result = (To) gson.toJson((JsonElement) from);
            }else{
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
        if(from.getClass() == JsonArray.class) {
            result = fromJsonArray((JsonArray) from, toClass);
        }else{
            throw new IllegalArgumentException("from class is not supported");
        }
        Log.d(LOG_TAG, "Converting completed");

        return result;
    }

    /**
     * An empty array yields a fresh empty list. Otherwise entries keep array order, and the first
     * element Gson cannot map aborts the conversion.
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
     * Returns null for a missing or JSON null uri; a non-object argument makes getAsJsonObject
     * throw IllegalStateException.
     */
    public String getUri(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("uri");
        return value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
    }

    /**
     * Reads the context list of a quizresult object, or null when the key is missing or JSON null.
     * A non-array value makes getAsJsonArray throw IllegalStateException. Its elements are what
     * getContextAnswer expects.
     */
    public JsonArray getContexts(JsonElement data){
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("context");
        return value != null && value != JsonNull.INSTANCE ? value.getAsJsonArray() : null;
    }

    /**
     * Takes one element of the context array, not the quizresult itself, because answer lives on
     * the context.
     */
    public String getContextAnswer(JsonElement data) throws IllegalStateException, ClassCastException {
        JsonObject json = data.getAsJsonObject();
        JsonElement value = json.get("answer");
        return value != null && value != JsonNull.INSTANCE ? value.getAsString() : null;
    }

    /**
     * quizUri, objectUri and answer must be non-empty, while objectTitle only has to be non-null,
     * so an empty title passes. For example, quizUri q, objectUri o, objectTitle t, answer a and
     * contextUri null give a root with only a quizresult key. Its context array holds one entry
     * with context_uri nocontext and answer a.
     */
    public JsonObject createJsonRoot(String quizUri, String objectUri, String objectTitle, String objectImageUri, String answer,
            String contextUri, String contextTitle, String contextImageUri, int childrenCount)
    {
        if( quizUri == null || quizUri.isEmpty() ){
            throw new IllegalArgumentException("quizUri=" + quizUri);
        }

        if( objectUri == null || objectUri.isEmpty() ){
            throw new IllegalArgumentException("objectUri=" + objectUri);
        }

        if( objectTitle == null ){
            throw new IllegalArgumentException("objectTitle is null");
        }

        if( answer == null || answer.isEmpty() ){
            throw new IllegalArgumentException("answer=" + answer);
        }


        // The root holds quizresult and, optionally, quiz as sibling keys, not nested inside each
        // other.
        JsonObject root = new JsonObject();

        JsonObject objectResult = new JsonObject();
        // Each object is tagged with its type name and this model's scheme before its properties
        // are added.
        JsonRoot.addObjectMetadata(objectResult, "quizresult", this.getScheme());
        objectResult.add("uri", new JsonPrimitive(quizUri));
        objectResult.add("object_uri", new JsonPrimitive(objectUri));
        objectResult.add("object_title", new JsonPrimitive(objectTitle));
        // An empty or null image uri leaves the key out instead of storing an empty string.
        if( objectImageUri != null && !objectImageUri.isEmpty() ){
            objectResult.add("object_image_uri", new JsonPrimitive(objectImageUri));
        }
        root.add("quizresult", objectResult);

        // a result without a context is stored under a placeholder context uri
        String resultContextUri = contextUri == null ? "nocontext" : contextUri;

        JsonObject quiz = null;
        JsonObject quizResultContext = new JsonObject();
        // The context type is named by its path, quizresult.context, the same path the schema's
        // rels entry uses.
        JsonRoot.addObjectMetadata(quizResultContext, "quizresult.context", this.getScheme());
        quizResultContext.add("context_uri", new JsonPrimitive(resultContextUri));
        quizResultContext.add("answer", new JsonPrimitive(answer));

        // The array always holds exactly one context per call, already checked to have a non-empty
        // answer.
        JsonArray quizResultContextJsonArr = new JsonArray();
        quizResultContextJsonArr.add(quizResultContext);

        objectResult.add("context", quizResultContextJsonArr);

        // A quiz object is added only when contextUri is non-null. With the nocontext placeholder,
        // contextTitle, contextImageUri and childrenCount are ignored and the root has no quiz
        // key. An empty string is not null, so it still takes this branch.
        if( contextUri != null ){
            // contextTitle is checked only on this path, after the quizresult part is built;
            // throwing here still discards everything, since nothing has been returned yet.
            if( contextTitle == null || contextTitle.isEmpty() ){
                throw new IllegalArgumentException("contextTitle=" + contextTitle);
            }

            quiz = new JsonObject();
            JsonRoot.addObjectMetadata(quiz, "quiz", this.getScheme());
            quiz.add("uri", new JsonPrimitive(contextUri));
            quiz.add("title", new JsonPrimitive(contextTitle));
            if( contextImageUri != null && !contextImageUri.isEmpty() ){
                quiz.add("imageUri", new JsonPrimitive(contextImageUri));
            }
            // childrenCount is stored as given, zero or negative included, and only when a quiz
            // object exists.
            quiz.add("children_count", new JsonPrimitive(childrenCount));

            root.add("quiz", quiz);
        }

        return root;
    }

    /**
     * Returns false for any data and any constraint, so filtering with this model hides every quiz
     * result.
     */
    @Override
    public boolean filter(IDataRoot data, CharSequence constraint, int objectIndex){
        return false;
    }
}
