/*
 * Wraps a Gson JSON object as a bookmark record tied to the bookmark model. The nested Builder
 * writes the properties one key at a time and hands the finished object to the constructor. The
 * getters read the same keys back, so each key string must stay identical on both sides. Missing
 * optional data yields null, zero or an empty list. Location and remote object entries are
 * rewrapped in their own JSON types each time they are read.
 */
package org.tellevik.framework.model.bookmark.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonLocation;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.IBookmark;
import org.tellevik.framework.model.bookmark.ModelBookmark;

public class JsonBookmark extends JsonRoot implements IBookmark {

    /**
     * Collects the properties in one JsonObject. The constructor writes the four properties every
     * bookmark gets. Each optional setter skips null, so the key stays absent rather than being
     * set to JSON null, and it returns this so calls can be chained before build.
     */
    public static class Builder {

        private JsonObject mObject;

        /**
         * The time is stored as a JSON number, which getTime later reads with getAsLong.
         */
        public Builder(String uri, String title, String type, long time) {

            mObject = new JsonObject();
            mObject.addProperty("uri", uri);
            mObject.addProperty("title", title);
            mObject.addProperty("type", type);
            mObject.addProperty("time", time);
        }

        public Builder setImageUri(String imageUri) {
            if (imageUri != null) {
                mObject.addProperty("imageUri", imageUri);
            }
            return this;
        }

        public Builder setParentUri(String parantUri) {
            if (parantUri != null) {
                mObject.addProperty("parentUri", parantUri);
            }
            return this;
        }

        public Builder setStatus(String status) {
            if (status != null) {
                mObject.addProperty("status", status);
            }
            return this;
        }

        /**
         * A boxed Boolean, so null can mean "leave the key unset" rather than false.
         */
        public Builder setDirty(Boolean isDirty) {
            if (isDirty != null) {
                mObject.addProperty("dirty", isDirty);
            }
            return this;
        }

        /**
         * Stores the location's own JSON element under "location"; getLocation wraps that element
         * again when it is read.
         */
        public Builder setLocation(JsonLocation location) {
            if (location != null) {
                mObject.add("location", location.getData(JsonElement.class));
            }
            return this;
        }

        /**
         * Each remote object contributes its underlying JSON element, in list order, to one array.
         */
        public Builder setRemoteObjects(List<JsonBookmarkRemoteObject> remoteObjects) {
            JsonArray array = new JsonArray();
            JsonElement element;

            for (JsonBookmarkRemoteObject remoteObject : remoteObjects) {

                element = remoteObject.getData(JsonElement.class);
                array.add(element);
            }

            // An empty list writes no key at all, and getRemoteObjects returns an empty list for a
            // missing key, so both cases read back the same.
            if (array.size() > 0) {
                mObject.add("remote_object", array);
            }
            return this;
        }

        /**
         * Passes mObject to a new JsonBookmark bound to the bookmark model.
         */
        public JsonBookmark build() {
            return new JsonBookmark(mObject);
        }
    }

    /**
     * Looks up the bookmark model in the shared Models instance, so that model must be obtainable
     * there whenever a bookmark is built or wrapped.
     */
    public JsonBookmark(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelBookmark.class));
    }

    @Override
    public String getImageUri() {
        return getStringProperty("imageUri");
    }

    @Override
    public String getUri() {
        return getStringProperty("uri");
    }

    @Override
    public String getParentUri() {
        return getStringProperty("parentUri");
    }

    @Override
    public String getTitle() {
        return getStringProperty("title");
    }

    @Override
    public long getTime() {
        // A missing or JSON-null "time" reads as 0, so a bookmark without a time looks like one
        // stamped at zero.
        JsonElement timeElement = getData(JsonElement.class).getAsJsonObject().get("time");
        return (timeElement != null && timeElement != JsonNull.INSTANCE) ? timeElement.getAsLong() : 0;
    }

    @Override
    public ILocation getLocation() {
        ILocation out;

        // Returns null when "location" is absent or JSON null.
        JsonElement data = getData(JsonElement.class).getAsJsonObject().get("location");
        if (data != null && data != JsonNull.INSTANCE) {

            // The location is bound to Model1_2 rather than the bookmark model, because
            // JsonLocation is constructed from that model.
            Model1_2 m12 = Models.mInstance.getModel(Model1_2.class);
            out = new JsonLocation(data, m12);
        } else {

            out = null;
        }
        return out;
    }

    @Override
    public String getType() {
        return getStringProperty("type");
    }

    public String getStatus() {
        return getStringProperty("status");
    }

    /**
     * This is true only for the exact, case-sensitive status "added". A missing status gives
     * false, so the boxed result is never null.
     */
    @Override
    public Boolean isAdded() {
        String status = getStatus();
        return status != null && status.equals("added");
    }

    @Override
    public Boolean isRemoved() {
        String status = getStatus();
        return status != null && status.equals("removed");
    }

    /**
     * Every call builds a new list and new wrappers around the stored elements. getAsJsonArray
     * throws IllegalStateException if "remote_object" holds something other than an array.
     */
    @Override
    public List<IRemoteObject> getRemoteObjects() {

        List<IRemoteObject> out = new LinkedList<>();

        JsonElement remJsonArray = getData(JsonElement.class).getAsJsonObject().get("remote_object");
        if (remJsonArray != null && remJsonArray != JsonNull.INSTANCE) {

            JsonArray array = remJsonArray.getAsJsonArray();
            for (JsonElement element : array) {

                JsonBookmarkRemoteObject remObj = new JsonBookmarkRemoteObject(element);
                out.add(remObj);
            }
        }
        return out;
    }
}
