/*
 * Reads one review from a JSON object: the date as a raw string, a numeric rating, the text under
 * the review key and the reviewer name. A missing or null key gives null, or 0 for the rating.
 * addUri writes a uri key into a JSON object being built. Unlike the other wrappers here, this
 * class implements no model interface.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;

public class JsonReview extends JsonRoot {

    public JsonReview(JsonElement data, IModel model) {
        super(data, model);
    }

    /**
     * A null Uri leaves the object untouched; otherwise uri is set to the Uri's string form.
     */
    public static void addUri(final JsonObject object, final Uri value) {
        if (value != null) {
            object.add("uri", new JsonPrimitive(value.toString()));
        }
    }

    public String getDate() {
        final JsonElement dElement = getData(JsonElement.class).getAsJsonObject().get("date");
        // The date is returned unparsed, in whatever format the JSON holds.
        String date = null;
        if (dElement != null && dElement != JsonNull.INSTANCE) {
            date = dElement.getAsString();
        }
        return date;
    }

    public int getRating() {
        final JsonElement rElement = getData(JsonElement.class).getAsJsonObject().get("rating");
        int rat = 0;
        if (rElement != null && rElement != JsonNull.INSTANCE) {
            rat = rElement.getAsInt();
        }
        return rat;
    }

    public String getText() {
        // The text is read from the review key.
        final JsonElement rElement = getData(JsonElement.class).getAsJsonObject().get("review");
        String text = null;
        if (rElement != null && rElement != JsonNull.INSTANCE) {
            text = rElement.getAsString();
        }
        return text;
    }

    public String getReviewerName() {
        final JsonElement rElement = getData(JsonElement.class).getAsJsonObject().get("reviewer_name");
        String name = null;
        if (rElement != null && rElement != JsonNull.INSTANCE) {
            name = rElement.getAsString();
        }
        return name;
    }
}
