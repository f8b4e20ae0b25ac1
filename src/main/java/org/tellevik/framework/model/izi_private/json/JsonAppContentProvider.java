/*
 * Wraps a Gson JSON tree describing a content provider, reading its UUID and publisher UUID as
 * string properties through JsonRoot. A factory builds a fresh object from a title and optional
 * social contacts, and every instance binds to the ModelIziPrivate model taken from the shared
 * Models instance.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IAppContentProvider;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonAppContentProvider extends JsonRoot implements IAppContentProvider {
    public static JsonAppContentProvider createAppContentProvider(final String title, final String facebook, final String twitter) {
        JsonObject obj = new JsonObject();
        obj.addProperty("title", title);
        // The contacts object is added only when at least one handle is non-null, so with both
        // null the result has no contacts key; the title is added unconditionally.
        if (facebook != null || twitter != null) {
            JsonObject contacts = new JsonObject();
            if (facebook != null) {
                contacts.addProperty("facebook", facebook);
            }
            if (twitter != null) {
                contacts.addProperty("twitter", twitter);
            }
            obj.add("contacts", contacts);
        }
        return new JsonAppContentProvider(obj);
    }

    @Override
    public String getUUID() {
        return getStringProperty("content_provider_uuid");
    }

    @Override
    public String getPublisherUUID() {
        return getStringProperty("publisher_uuid");
    }

    /**
     * The model is looked up on each construction, so Models.mInstance must already be set before
     * any instance is made.
     */
    public JsonAppContentProvider(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelIziPrivate.class));
    }
}
