/*
 * Streams JSON from a Gson JsonReader into Gson element trees. A model-aware reader filters object
 * members by dotted paths, re-roots paths when the model marks a key as a link, and attaches
 * object metadata to kept members. readDataAndMetadata sends "data" through that reader, and
 * "metadata" and "paging" through the unfiltered reader via readMetadata. Each reader checks the
 * CancellationSignal and returns null once it is set, leaving the JsonReader partway through its
 * input. The remaining helpers work on finished trees: they strip model children, reorder an array
 * by a property and copy through a Gson round-trip.
 */
package org.tellevik.framework.utils;

import android.os.CancellationSignal;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Set;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;

import travel.opas.client.util.Log;

public class JsonUtils {
    private static final String LOG_TAG = JsonUtils.class.getSimpleName();

    /**
     * Reads the envelope object. "data" goes through the model-aware reader, "metadata" goes into
     * meta, "paging" goes into meta._custom, and other keys are skipped. Returns null if cancelled
     * before starting or while reading. data stays null when its key is absent. Throws
     * IllegalArgumentException unless the reader is at an object start.
     */
    public static Pair<JsonElement, JsonElement> readDataAndMetadata(JsonReader reader, StringBuilder pathBuffer, IModel model,
            Set<String> fields, Set<String> excludeFields, CancellationSignal cancellationSignal, boolean fillLinkRefs)
            throws IOException, IllegalArgumentException {
        JsonElement data = null;
        JsonObject meta = new JsonObject();
        // Created lazily so "_custom" appears only when a paging key was present.
        JsonObject customMeta = null;

        // Checked before the reader is touched, so a call cancelled up front consumes no input.
        if (cancellationSignal.isCanceled())
            return null;

        if (reader.peek() != JsonToken.BEGIN_OBJECT)
            throw new IllegalArgumentException("Json object is expected");
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            // A repeated "data" key replaces the earlier value, while repeated "metadata" or
            // "paging" keys merge into the same object, with later member names replacing earlier
            // ones.
            if (name.equals("data"))
                data = readElement(reader, pathBuffer, model, fields, excludeFields, cancellationSignal, fillLinkRefs);
            else if (name.equals("metadata"))
                readMetadata(reader, meta, cancellationSignal);
            else if (name.equals("paging")) {
                // Переложим пэйджинг из нода paging в нод metadata._custom.
                if (customMeta == null)
                    customMeta = new JsonObject();
                readMetadata(reader, customMeta, cancellationSignal);
            } else {
                Log.w(LOG_TAG, "Skip value=%s", name);
                reader.skipValue();
            }
            // Checked after every value, so a read cut short by cancellation becomes a null result
            // instead of a partial pair.
            if (cancellationSignal.isCanceled())
                return null;
        }

        reader.endObject();

        // Added after all keys are read, so it replaces any "_custom" member that arrived inside
        // metadata.
        if (customMeta != null)
            meta.add("_custom", customMeta);

        return new Pair<JsonElement, JsonElement>(data, meta);
    }

    /**
     * Copies each member into payload through the unfiltered reader. On cancellation it returns
     * without endObject, leaving the reader inside the object, and the caller checks the signal
     * next.
     */
    private static void readMetadata(JsonReader reader, JsonObject payload, CancellationSignal cancellationSignal) throws IOException,
            IllegalArgumentException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled");
                return;
            }
            String name = reader.nextName();
            JsonElement value = readElement(reader, cancellationSignal);
            // The unfiltered reader returns null for an empty object as well as on cancellation,
            // so a member like "x": {} is dropped; a JSON null arrives as JsonNull and is kept.
            if (name != null && value != null) {
                payload.add(name, value);
            }
        }

        if (cancellationSignal.isCanceled()) {
            Log.d(LOG_TAG, "Canceled");
            return;
        }
        reader.endObject();
    }

    /**
     * On entry pathBuffer holds the parent's dotted path. Each key is appended to form the member
     * path and truncated afterwards, so the buffer leaves in the state it came in. An object that
     * is empty, or whose keys are all filtered out, yields null rather than an empty JsonObject.
     * END tokens or end of input reach the default case and throw IllegalArgumentException.
     */
    public static JsonElement readElement(JsonReader reader, StringBuilder pathBuffer, IModel model, Set<String> fields, Set<String> excludeFields,
            CancellationSignal cancellationSignal, boolean fillLinkRefs) throws IOException, IllegalArgumentException {
        if (cancellationSignal.isCanceled()) {
            return null;
        }
        JsonElement value;
        JsonToken token = reader.peek();
        switch (token) {
        case STRING:
            String s = reader.nextString();
            value = new JsonPrimitive(s);
            break;
        case NUMBER:
            // Kept as text in LazilyParsedNumber so large or precise numbers lose no digits.
            s = reader.nextString();
            value = new JsonPrimitive(new LazilyParsedNumber(s));
            break;
        case BOOLEAN:
            value = new JsonPrimitive(reader.nextBoolean());
            break;
        case NULL:
            reader.nextNull();
            value = JsonNull.INSTANCE;
            break;
        case BEGIN_ARRAY:
            JsonArray ja = new JsonArray();
            reader.beginArray();
            while (reader.hasNext()) {
                // Elements share the array's path and no index is appended, so a filter on
                // "items.name" applies to every element.
                JsonElement je = readElement(reader, pathBuffer, model, fields, excludeFields, cancellationSignal, fillLinkRefs);
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled");
                    return null;
                }
                if (je != null)
                    ja.add(je);
            }
            reader.endArray();
            value = ja;
            break;
        case BEGIN_OBJECT:
            JsonObject jo = null;
            // Snapshot of this object's own path, taken before the member keys modify the buffer.
            String copyPathBuffer = pathBuffer.toString(); // Use for adding
                                                          // metadata
            reader.beginObject();
            while (reader.hasNext()) {
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled");
                    return null;
                }

                String path;
                int offset = pathBuffer.length();
                String name = reader.nextName();
                // At the root no dot is added: key "title" gives path "title", while under
                // "content" it gives "content.title".
                if (offset > 0) {
                    pathBuffer.append('.');
                    pathBuffer.append(name);
                    path = pathBuffer.toString();
                } else {
                    pathBuffer.append(name);
                    path = pathBuffer.toString();
                }

                // A null fields keeps every path and a null excludeFields removes none; exclusion
                // wins whenever a path is in both sets.
                boolean pick = fields != null ? fields.contains(path) : true;

                boolean expulse = excludeFields != null ? excludeFields.contains(path) : false;

                // With fillLinkRefs, any path starting with compact_mtgobject is kept even if
                // fields lacks it, though excludeFields can still drop it.
                if (!pick && fillLinkRefs && path.startsWith("compact_mtgobject")) {
                    pick = true;
                }

                if (pick && !expulse) {
                    if (jo == null)
                        jo = new JsonObject();
                    // For a link node the value is read in a fresh buffer that holds the path
                    // returned for the link's relation and target field, so nested keys are
                    // matched against that path instead of the parent's.
                    IModel.IModelNode node = model.findNodeByPath(path);
                    if (node != null && node.isLink()) {
                        IModel.IModelLink linkNode = (IModel.IModelLink) node;
                        String refName = linkNode.getRef();
                        String nodeName = linkNode.getTargetField();
                        String ref = model.findRel(refName).getRef(nodeName);
                        StringBuilder buffer;
                        if (fillLinkRefs) {
                            // These two relations use the fixed compact_mtgobject prefix, which
                            // the fillLinkRefs rule above always picks.
                            if (refName.equals("rel_content_to_children"))
                                buffer = new StringBuilder().append("compact_mtgobject");
                            else if (refName.equals("rel_content_to_references"))
                                buffer = new StringBuilder().append("compact_mtgobject");
                            else
                                buffer = new StringBuilder().append(ref);
                        } else
                            buffer = new StringBuilder().append(ref);
                        JsonElement je = readElement(reader, buffer, model, fields, excludeFields, cancellationSignal, fillLinkRefs);
                        if (cancellationSignal.isCanceled()) {
                            Log.d(LOG_TAG, "Canceled");
                            return null;
                        }
                        // Called for each kept member with the path this object had on entry, not
                        // the member's own path.
                        JsonRoot.addObjectMetadata(jo, copyPathBuffer, model.getScheme());
                        jo.add(name, je);
                    } else {
                        JsonElement je = readElement(reader, pathBuffer, model, fields, excludeFields, cancellationSignal, fillLinkRefs);
                        if (cancellationSignal.isCanceled()) {
                            Log.d(LOG_TAG, "Canceled");
                            return null;
                        }
                        JsonRoot.addObjectMetadata(jo, copyPathBuffer, model.getScheme());
                        jo.add(name, je);
                    }
                } else {
                    // Skipping consumes the whole value, nested content included, so the reader
                    // stays aligned on the next key.
                    reader.skipValue();
                }

                // Cuts back to offset, removing ".name" or "name" whatever the branch appended.
                pathBuffer.delete(offset, pathBuffer.length());
            }
            reader.endObject();
            value = jo;
            break;
        default:
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Reads any value without path tracking or filtering. Gson's JsonObject.add turns a null child
     * into JsonNull, so {"a":{}} reads as {"a":null}, while a top-level {} reads as null.
     */
    public static JsonElement readElement(JsonReader reader, CancellationSignal cancellationSignal) throws IOException, IllegalArgumentException {
        if (cancellationSignal.isCanceled()) {
            return null;
        }
        JsonElement value;
        JsonToken token = reader.peek();
        switch (token) {
        case STRING:
            String s = reader.nextString();
            value = new JsonPrimitive(s);
            break;
        case NUMBER:
            s = reader.nextString();
            value = new JsonPrimitive(new LazilyParsedNumber(s));
            break;
        case BOOLEAN:
            value = new JsonPrimitive(reader.nextBoolean());
            break;
        case NULL:
            reader.nextNull();
            value = JsonNull.INSTANCE;
            break;
        case BEGIN_ARRAY:
            JsonArray ja = new JsonArray();
            reader.beginArray();
            while (reader.hasNext()) {
                JsonElement je = readElement(reader, cancellationSignal);
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled");
                    return null;
                }
                if (je != null)
                    ja.add(je);
            }
            reader.endArray();
            value = ja;
            break;
        case BEGIN_OBJECT:
            JsonObject jo = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled");
                    return null;
                }
                if (jo == null)
                    jo = new JsonObject();
                jo.add(reader.nextName(), readElement(reader, cancellationSignal));
            }
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled");
                return null;
            }
            reader.endObject();
            value = jo;
            break;
        default:
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Round-trips through a JSON string so the result does not share members with o. It then
     * removes every member named by the model object's child objects and links, leaving o
     * unchanged.
     */
    public static JsonObject getPlainObject(JsonObject o, IModel.IModelObject modelObjectNode) {
        Gson gson = new Gson();
        JsonObject plainObject = gson.fromJson(o.toString(), JsonObject.class);

        for (IModel.IModelObject objectNode : modelObjectNode.getObjects()) {
            plainObject.remove(objectNode.getName());
        }

        for (IModel.IModelLink linkNode : modelObjectNode.getLinks()) {
            plainObject.remove(linkNode.getName());
        }

        return plainObject;
    }

    /**
     * For each value in order, moves the first object whose propName string equals it into the
     * result and removes it from origArray, so origArray is mutated and ends up holding only the
     * unmatched elements. For example, with propValue ["b","a"] and origArray [{p:a},{p:b},{p:c}],
     * the result is [b-object, a-object] and origArray keeps [c-object]. Values with no match are
     * skipped, and a repeated value takes the next equal object.
     */
    public static JsonArray sortByStringProperty(JsonArray origArray, String propName, String[] propValue) {
        JsonArray array = new JsonArray();

        for (String value : propValue) {
            for (JsonElement element : origArray) {
                // Logged once for every value in propValue, because the scan restarts for each
                // one.
                if (!element.isJsonObject()) {
                    Log.e(LOG_TAG, "sortByStringProperty(): The array contains an element which is not a JsonObject");
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                String objectValue = object.getAsJsonPrimitive(propName).getAsString();
                if (value.equals(objectValue)) {
                    array.add(object);
                    origArray.remove(object);
                    // Stopping right after the removal means the iterator is not advanced over the
                    // modified array.
                    break;
                }
            }
        }

        return array;
    }

    /**
     * Serializes object as clazz and parses it back. Only what Gson serializes survives, so
     * transient fields are not copied, and any exception prints its trace and yields null.
     */
    public static <T> T deepCopy(T object, Class<T> clazz) {
        T copy = null;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(object, clazz);
            copy = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return copy;
    }
}
