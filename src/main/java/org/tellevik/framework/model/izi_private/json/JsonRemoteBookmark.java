/*
 * Represents a full bookmark record as JSON, with getters for its uuids, language, title, type,
 * location, timestamp and version read through JsonRoot properties. A nested Builder assembles a
 * new record: its constructor sets the five required fields, optional setters add keys only for
 * non-null values, and build wraps the object with the ModelIziPrivate model. Records from
 * elsewhere are wrapped directly through the public constructor.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IGeoPoint;
import org.tellevik.framework.model.izi_private.IRemoteBookmark;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonRemoteBookmark extends JsonRoot implements IRemoteBookmark {

    @Override
    public String getUUID() {
        return getStringProperty("uuid");
    }

    @Override
    public String getMTGObjectUUID() {
        return getStringProperty("mtg_object_uuid");
    }

    @Override
    public String getContentProviderUUID() {
        return getStringProperty("content_provider_uuid");
    }

    @Override
    public String getImageUUID() {
        return getStringProperty("image_uuid");
    }

    @Override
    public String getParentUUID() {
        return getStringProperty("parent_uuid");
    }

    @Override
    public String getLanguage() {
        return getStringProperty("language");
    }

    @Override
    public String getTitle() {
        return getStringProperty("title");
    }

    @Override
    public String getType() {
        return getStringProperty("type");
    }

    @Override
    public IGeoPoint getLocation() {
        JsonObject obj = getData(JsonElement.class).getAsJsonObject();
        JsonElement el = obj.get("location");
        // An absent or JSON null location yields null rather than a point at 0,0; otherwise the
        // sub-object is wrapped as a JsonGeoPoint sharing this record's model.
        if ((el == null) || (el == JsonNull.INSTANCE)) {
            return null;
        } else {
            return new JsonGeoPoint(el, getModel());
        }
    }

    @Override
    public String getBookmarkedAt() {
        return getStringProperty("bookmarked_at");
    }

    @Override
    public int getVersion() {
        return getIntProperty("version");
    }

    /**
     * Builder gathers fields in one JsonObject that build hands to the new bookmark; uuid and
     * version are never set by it, so a built record has no uuid or version keys.
     */
    public static class Builder {
        private JsonObject mObject;

        public Builder(final String mtg_object_uuid,
                       final String language,
                       final String title,
                       final String type,
                       final String bookmarked_at) {
            mObject = new JsonObject();
            mObject.addProperty("mtg_object_uuid", mtg_object_uuid);
            mObject.addProperty("language", language);
            mObject.addProperty("title", title);
            mObject.addProperty("type", type);
            mObject.addProperty("bookmarked_at", bookmarked_at);
        }

        /**
         * A null argument returns without writing, leaving any earlier value for the key as it
         * was; a non-null value replaces it. The image and parent setters follow the same rule.
         */
        public Builder setContentProviderUUID(final String content_provider_uuid) {
            if (content_provider_uuid != null) {
                mObject.addProperty("content_provider_uuid", content_provider_uuid);
            }
            return this;
        }

        public Builder setImageUUID(final String image_uuid) {
            if (image_uuid != null) {
                mObject.addProperty("image_uuid", image_uuid);
            }
            return this;
        }

        public Builder setParentUUID(final String parent_uuid) {
            if (parent_uuid != null) {
                mObject.addProperty("parent_uuid", parent_uuid);
            }
            return this;
        }

        /**
         * Only the geo point's underlying element is nested, under the location key that
         * getLocation reads back.
         */
        public Builder setLocation(final JsonGeoPoint location) {
            if (location != null) {
                mObject.add("location", location.getData(JsonElement.class));
            }
            return this;
        }

        public JsonRemoteBookmark build() {
            return new JsonRemoteBookmark(mObject, Models.mInstance.getModel(ModelIziPrivate.class));
        }
    }

    public JsonRemoteBookmark(JsonElement data, IModel model) {
        super(data, model);
    }

}
