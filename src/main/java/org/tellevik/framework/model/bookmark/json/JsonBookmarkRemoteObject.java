/*
 * Represents one remote reference of a bookmark as a JSON object holding a remote id, a record URI
 * and a version. It is bound to the bookmark model and is read through that model's property
 * helpers.
 */
package org.tellevik.framework.model.bookmark.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.IBookmark;
import org.tellevik.framework.model.bookmark.ModelBookmark;

public class JsonBookmarkRemoteObject extends JsonRoot implements IBookmark.IRemoteObject {

    /**
     * The URI is written under "record_uri", not "uri". getUri reads that same key, so the two
     * must change together.
     */
    public static JsonBookmarkRemoteObject createJsonRemoteBookmark(String remId, String uri, int version) {

        JsonObject object = new JsonObject();
        object.addProperty("remoteId", remId);
        object.addProperty("record_uri", uri);
        object.addProperty("version", version);

        return new JsonBookmarkRemoteObject(object);
    }

    public JsonBookmarkRemoteObject(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelBookmark.class));
    }

    @Override
    public String getRemoteID() {
        return getStringProperty("remoteId");
    }

    @Override
    public String getUri() {
        return getStringProperty("record_uri");
    }

    @Override
    public int getVersion() {
        return getIntProperty("version");
    }
}
