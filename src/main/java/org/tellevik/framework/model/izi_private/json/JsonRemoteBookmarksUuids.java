/*
 * Builds a JSON object of the form {"uuids": [...]} listing remote bookmark uuids, gathered
 * through a chained Builder and wrapped with the ModelIziPrivate model.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonRemoteBookmarksUuids extends JsonRoot {

    public static class Builder {
        private JsonArray mArray;

        public Builder() {
            mArray = new JsonArray();
        }

        /**
         * Ids are appended in call order with no duplicate check, so adding the same uuid twice
         * lists it twice.
         */
        public Builder addUUID(final String remoteID) {
            mArray.add(remoteID);
            return this;
        }

        public JsonRemoteBookmarksUuids build() {
            JsonObject obj = new JsonObject();
            obj.add("uuids", mArray);
            return new JsonRemoteBookmarksUuids(obj, Models.mInstance.getModel(ModelIziPrivate.class));
        }
    }

    public JsonRemoteBookmarksUuids(JsonElement data, IModel model) {
        super(data, model);
    }
}
