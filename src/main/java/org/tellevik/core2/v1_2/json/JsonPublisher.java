/*
 * Reads publisher details from a JSON object: its uuid, a name taken from the title key, the uuid
 * nested under content_provider, and a logo uuid found by scanning the images array. Each getter
 * returns null when any key on its path is missing or JSON null. addUri writes a uri key into a
 * JSON object under construction.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IPublisher;

public class JsonPublisher extends JsonRoot implements IPublisher {

    public JsonPublisher(JsonElement data, IModel model) {
        super(data, model);
    }

    /**
     * A null Uri leaves the object unchanged; otherwise uri is set to the Uri's string form.
     */
    public static void addUri(JsonObject parent, Uri value) {
        if (value != null) {
            parent.add("uri", new JsonPrimitive(value.toString()));
        }
    }

    @Override
    public String getUuid() {
        final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("uuid");
        String uuid = null;
        if (uElement != null && uElement != JsonNull.INSTANCE) {
            uuid = uElement.getAsString();
        }
        return uuid;
    }

    @Override
    public String getCpUuid() {
        final JsonElement cpElement = getData(JsonElement.class).getAsJsonObject().get("content_provider");
        JsonElement cpUuidElement = null;
        // content_provider must be an object when present, and its own uuid key is read from it; a
        // missing provider and a missing uuid both give null.
        if (cpElement != null && cpElement != JsonNull.INSTANCE) {
            cpUuidElement = cpElement.getAsJsonObject().get("uuid");
        }

        String cpUuid = null;
        if (cpUuidElement != null && cpUuidElement != JsonNull.INSTANCE) {
            cpUuid = cpUuidElement.getAsString();
        }
        return cpUuid;
    }

    @Override
    public String getName() {
        // The name is read from the title key, not from a name key.
        final JsonElement tElement = getData(JsonElement.class).getAsJsonObject().get("title");
        String title = null;
        if (tElement != null && tElement != JsonNull.INSTANCE) {
            title = tElement.getAsString();
        }
        return title;
    }

    @Override
    public String getLogo() {
        final JsonElement imgsElement = getData(JsonElement.class).getAsJsonObject().get("images");
        JsonElement logoElement = null;
        if (imgsElement != null && imgsElement != JsonNull.INSTANCE) {
            final JsonArray arr = imgsElement.getAsJsonArray();
            // The first image whose type equals brand_logo exactly wins; for images
            // [{type:"cover",uuid:"a"},{type:"brand_logo",uuid:"b"}] the result is "b". Images
            // without a type key are skipped.
            for (int i = 0, size = arr.size(); i < size; ++i) {
                final JsonObject img = arr.get(i).getAsJsonObject();
                final JsonElement typeElement = img.get("type");
                if (typeElement != null && typeElement.getAsString().equals("brand_logo")) {
                    logoElement = img.get("uuid");
                    break;
                }
            }
        }

        String logoUuid = null;
        // A brand_logo image without a uuid still ends the scan and gives null, even when a later
        // brand_logo image has one.
        if (logoElement != null && logoElement != JsonNull.INSTANCE) {
            logoUuid = logoElement.getAsString();
        }
        return logoUuid;
    }
}
