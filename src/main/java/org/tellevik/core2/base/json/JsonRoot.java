/*
 * Holds JSON payload data together with a metadata object inside one wrapper object, and exposes
 * both through the IDataRoot and IMetadata views (getMetadata returns the instance itself).
 * Requests for JsonElement or Object hand back raw Gson elements, and any other type is delegated
 * to the model's conversion methods. The add* methods write paging, content-length, total-count
 * and custom entries into _metadata. The metadata getters map a missing or JSON null entry to a
 * sentinel (-1, 0 or null). Static helpers stamp _path, _scheme and _path_original onto individual
 * objects inside the data.
 */
package org.tellevik.core2.base.json;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.JsonUtils;

public class JsonRoot
    implements IDataRoot, IDataRoot.IMetadata {

    /**
     * These match the names written by addObjectMetadata and addOriginalPathMetadata (_scheme is
     * not listed). They suit a filter's reservedField check, so those fields survive path
     * filtering.
     */
    public static final String[] RESERVED_FIELDS = new String[] {"_path", "_path_original"};

    private final IModel mModel;

    /**
     * Layout is {"_data": payload, "_metadata": {...}}. Every accessor reads through these two
     * keys rather than separate fields, so toString captures the whole state.
     */
    private final JsonObject mRoot;

    public JsonRoot(JsonElement data, IModel model) {
        mRoot = new JsonObject();
        mRoot.add("_data", data);
        mRoot.add("_metadata", new JsonObject());
        mModel = model;
    }

    /**
     * The metadata object is stored as given, not copied, so later add* calls also change the
     * caller's object.
     */
    public JsonRoot(JsonElement data, JsonObject metadata, IModel model) {
        mRoot = new JsonObject();
        mRoot.add("_data", data);
        mRoot.add("_metadata", metadata);
        mModel = model;
    }

    public JsonRoot(Parcel in) {
        // The parcel must carry two strings in this order: the model scheme, then the serialized
        // root JSON including both _data and _metadata.
        String scheme = in.readString();
        String rootJson = in.readString();

        mModel = Models.mInstance.findModel(scheme);
        // Without a registered model the root could not convert data, so construction fails
        // outright instead of leaving mModel null.
        if (mModel == null) {
            throw new RuntimeException("Model for the scheme not found, scheme=" + scheme);
        }
        mRoot = new JsonParser().parse(rootJson).getAsJsonObject();
    }

    /**
     * Returns the model belonging to the data.
     *
     * @return model
     */
    public IModel getModel() {
        return mModel;
    }

    /**
     * Returns the root JSON as object.
     *
     * @return the root JSON
     */
    protected JsonObject getRoot() {
        return mRoot;
    }

    /**
     * Checks if the data of the root is a list.
     *
     * @return true if the <code>_data</code> of the root is a list
     */
    @Override
    public boolean isList() {
        return mRoot.get("_data").isJsonArray();
    }

    /**
     * Returns the object as represented by the class. If data is not JSON format, conversion is made.
     *
     * @param classOfT class represents the data
     * @return the data as object, represented by the class
     */
    public <T> T getData(Class<T> classOfT) throws IllegalArgumentException {
        if (JsonElement.class == classOfT || Object.class == classOfT) {
            // JsonElement is expected
            return (T) mRoot.get("_data");
        } else if (JsonArray.class == classOfT && mRoot.get("_data").isJsonArray()) {
            // Special case for JsonArray
            return (T) mRoot.get("_data").getAsJsonArray();
        } else {
            // Reached for every other type, including JsonArray when _data is not an array; the
            // conversion rules belong to the model.
            return mModel.convertData(mRoot.get("_data"), classOfT);
        }
    }

    public String getMetadataAsString() {
        JsonObject metadata = mRoot.getAsJsonObject("_metadata");
        Gson gson = new GsonBuilder().create();
        return gson.toJson(metadata);
    }

    public JsonObject getMetadataAsJson() {
        return mRoot.getAsJsonObject("_metadata");
    }

    public <T> List<T> getDataAsList(Class<T> classOfT)
        throws IllegalArgumentException {

        // Non-list data raises RuntimeException, not the declared IllegalArgumentException.
        if (!isList()) {
            throw new RuntimeException("Data is not a list");
        }

        if (JsonElement.class == classOfT) {
            JsonArray array = mRoot.get("_data").getAsJsonArray();
            // The returned ArrayList is new, but it holds the same JsonElement instances as _data.
            // Editing an element therefore changes the root, while adding or removing list entries
            // does not.
            List<T> list = new ArrayList<T>(array.size());
            for (JsonElement elem : array) {
                list.add((T) elem);
            }
            return list;
        } else if (Object.class == classOfT) {
            JsonArray array = mRoot.get("_data").getAsJsonArray();
            List<T> list = new ArrayList<T>(array.size());
            for (JsonElement elem : array) {
                list.add((T) elem);
            }
            return list;
        } else {
            return mModel.convertDataList(mRoot.get("_data").getAsJsonArray(), classOfT);
        }
    }

    /**
     * Returns the iterator of the list. Now only JsonElement class is supported by the parameter.
     *
     * @param classOfT expected to be JsonElement
     * @return JSON elements
     */
    public <T> Iterator<T> getIterator(Class<T> classOfT)
        throws RuntimeException {

        // Array shape is checked before the class, so a non-array root reports that error even
        // when the class is also wrong.
        if (!mRoot.get("_data").isJsonArray()) {
            throw new RuntimeException("The internal data is not an array");
        }
        if (classOfT != JsonElement.class) {
            throw new RuntimeException("JsonElement class is supported only");
        }

        return (Iterator<T>) mRoot.get("_data").getAsJsonArray().iterator();
    }

    public void removeListItem(int position)
        throws IllegalArgumentException {

        // A non-list root ignores the call silently. For an array, the position goes straight to
        // JsonArray.remove without a bounds check.
        if (!mRoot.get("_data").isJsonArray()) {
            return;
        }

        mRoot.get("_data").getAsJsonArray().remove(position);
    }

    /**
     * Returns the number of elements in the list, or -1, if data is not list.
     *
     * @return number of elements in the list
     */
    public int getListSize() {
        JsonElement je = mRoot.get("_data");
        // Unlike the other accessors, this one tolerates a missing _data key and returns -1.
        if (je == null || !je.isJsonArray()) {
            return -1;
        }
        return mRoot.get("_data").getAsJsonArray().size();
    }

    public static void addObjectMetadata(JsonObject jsonObject, String path, String scheme) {
        // Both properties overwrite any existing value of the same name on the given object, which
        // need not be the root.
        jsonObject.addProperty("_path", path);
        jsonObject.addProperty("_scheme", scheme);
    }

    /**
     * Adds metadata which is not in the new format: the total count is stored directly,
     * every other property goes to the <code>_custom</code> object.
     *
     * @param element metadata not in the new format
     */
    public void addMetadata(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return;
        }

        JsonObject metadata = element.getAsJsonObject();
        // If _custom is present it must be a JSON object, since getAsJsonObject fails on any other
        // shape.
        JsonObject custom = metadata.getAsJsonObject("_custom");

        // Check total count in root or _custom object
        if (metadata.has("total_count")) {
            addTotalCountMetadata(metadata.getAsJsonPrimitive("total_count").getAsInt());
        } else if (custom != null && custom.has("total_count")) {
            addTotalCountMetadata(custom.getAsJsonPrimitive("total_count").getAsInt());
        }

        // Add all properties except total_count and _custom itself to _custom
        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            String key = entry.getKey();
            JsonElement val = entry.getValue();
            if (key.equals("total_count") || key.equals("_custom")) {
                continue;
            }
            if (custom == null) {
                custom = new JsonObject();
            }
            custom.add(key, val);
        }
        // When there is neither a _custom object nor any extra key, no _custom entry is written.
        if (custom != null) {
            addCustomMetadata(custom);
        }
    }

    /**
     * Adds the given original path to the object.
     *
     * @param jsonObject enriched with the metadata
     * @param originalPath original path
     */
    public static void addOriginalPathMetadata(JsonObject jsonObject, String originalPath) {
        jsonObject.addProperty("_path_original", originalPath);
    }

    public void addPagingMetadata(String offset, int lastPageSize, String previousPageUri, String nextPageUri) {
        // Offset is always written, as a string. A null offset is stored as JSON null, which
        // getPagingOffset reads back as -1.
        mRoot.getAsJsonObject("_metadata").addProperty("offset", offset);
        // Null URIs are not written, so a URI from an earlier call stays in place.
        if (previousPageUri != null) {
            mRoot.getAsJsonObject("_metadata").addProperty("previous_page", previousPageUri);
        }
        if (nextPageUri != null) {
            mRoot.getAsJsonObject("_metadata").addProperty("next_page", nextPageUri);
        }
        // Zero or negative sizes are left out, and getLastPageSize then reports 0.
        if (lastPageSize > 0) {
            mRoot.getAsJsonObject("_metadata").addProperty("last_page_size", lastPageSize);
        }
    }

    public void addContentLengthMetadata(long contentLength) {
        mRoot.getAsJsonObject("_metadata").addProperty("content_length", contentLength);
    }

    public void addTotalCountMetadata(int totalCount) {
        mRoot.getAsJsonObject("_metadata").addProperty("total_count", totalCount);
    }

    public void addCustomMetadata(JsonObject customMetadata) {
        mRoot.getAsJsonObject("_metadata").add("_custom", customMetadata);
    }

    public static String getObjectPath(JsonObject jsonObject) {
        return jsonObject.getAsJsonPrimitive("_path").getAsString();
    }

    public static String getObjectOriginalPath(JsonObject jsonObject) {
        JsonElement origin = jsonObject.get("_path_original");
        return origin != null && origin != JsonNull.INSTANCE ? origin.getAsString() : null;
    }

    public <T> T getListElement(Class<T> classOfT, int index) {
        // Assumes _data is an array, since getAsJsonArray fails otherwise. An out-of-range index
        // is passed straight to JsonArray.get.
        JsonElement elem = mRoot.get("_data").getAsJsonArray().get(index);
        if (JsonElement.class == classOfT || Object.class == classOfT) {
            return (T) elem;
        }
        return mModel.convertData(elem, classOfT);
    }

    public IDataRoot copy() {
        // Data and metadata go through JsonUtils.deepCopy, and a new root with its own wrapper
        // object is built around them with the same model.
        JsonElement data = JsonUtils.deepCopy(mRoot.get("_data"), JsonElement.class);
        JsonObject metadata = JsonUtils.deepCopy(mRoot.getAsJsonObject("_metadata"), JsonObject.class);
        return new JsonRoot(data, metadata, mModel);
    }

    public int getPagingOffset() {
        JsonElement pagingOffset = mRoot.getAsJsonObject("_metadata").get("offset");
        // addPagingMetadata stores the offset as a string, and getAsInt parses it: "20" yields 20,
        // while a non-numeric value throws NumberFormatException.
        return pagingOffset != null && pagingOffset != JsonNull.INSTANCE ? pagingOffset.getAsInt() : -1;
    }

    public String getPreviosPageUri() {
        JsonElement previousPageUri = mRoot.getAsJsonObject("_metadata").get("previous_page");
        return previousPageUri != null && previousPageUri != JsonNull.INSTANCE ? previousPageUri.getAsString() : null;
    }

    public String getNextPageUri() {
        JsonElement nextPageUri = mRoot.getAsJsonObject("_metadata").get("next_page");
        return nextPageUri != null && nextPageUri != JsonNull.INSTANCE ? nextPageUri.getAsString() : null;
    }

    public int getLastPageSize() {
        JsonElement lastPageSize = mRoot.getAsJsonObject("_metadata").get("last_page_size");
        // Absence maps to 0 here but to -1 in the other numeric getters.
        return lastPageSize != null && lastPageSize != JsonNull.INSTANCE ? lastPageSize.getAsInt() : 0;
    }

    @Override
    public long getContentLength() {
        JsonElement contentLength = mRoot.getAsJsonObject("_metadata").get("content_length");
        return contentLength != null && contentLength != JsonNull.INSTANCE ? contentLength.getAsLong() : -1;
    }

    @Override
    public String getCustomPropertyAsString(String key) {
        // _custom, when present, must be an object; non-primitive values such as objects or arrays
        // give null.
        JsonElement customProperty = mRoot.getAsJsonObject("_metadata").get("_custom");
        if (customProperty == null || customProperty == JsonNull.INSTANCE) {
            return null;
        }

        customProperty = customProperty.getAsJsonObject().get(key);

        if (customProperty == null || customProperty == JsonNull.INSTANCE || !customProperty.isJsonPrimitive()) {
            return null;
        }

        JsonPrimitive primitive = customProperty.getAsJsonPrimitive();
        // Primitives are rendered as text: a stored true becomes "true", and a string comes back
        // unchanged.
        if (primitive.isString()) {
            return primitive.getAsString();
        } else if (primitive.isBoolean()) {
            return Boolean.toString(primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
            return primitive.getAsNumber().toString();
        }
        return null;
    }

    @Override
    public int getTotalCount() {
        JsonElement totalCount = mRoot.getAsJsonObject("_metadata").get("total_count");
        return totalCount != null && totalCount != JsonNull.INSTANCE ? totalCount.getAsInt() : -1;
    }

    @Override
    public String toString() {
        return mRoot.toString();
    }

    protected String getStringProperty(String propertyName) {
        // Requires _data to be a JSON object, since getAsJsonObject fails on arrays and
        // primitives.
        JsonObject data = getData(JsonElement.class).getAsJsonObject();
        JsonElement je = data.get(propertyName);
        return je != null && je != JsonNull.INSTANCE ? je.getAsString() : null;
    }

    protected int getIntProperty(String propertyName) {
        JsonObject data = getData(JsonElement.class).getAsJsonObject();
        JsonElement je = data.get(propertyName);
        // A missing or null property returns 0, which cannot be told apart from a stored 0.
        return je != null && je != JsonNull.INSTANCE ? je.getAsInt() : 0;
    }

    @Override
    public IMetadata getMetadata() {
        return this;
    }

}
