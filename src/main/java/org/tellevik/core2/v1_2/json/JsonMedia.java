/*
 * Reads a media entry's fields from its wrapped JSON object, one key per getter, and returns a
 * default (null, -1 or false) when the key is absent or JSON null. The type string drives isStory,
 * isMap and isYoutube, and offline availability depends only on whether a fileUri key exists.
 * addUri is a static helper that writes the uri key into a JSON object being built. The Parcelable
 * members carry the entry between processes as the model scheme followed by the root JSON text.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMedia;

public class JsonMedia extends JsonRoot implements IMedia {

    public JsonMedia(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public String getUuid() {
        String uuid = null;
        final JsonElement uuidElement = getData(JsonElement.class).getAsJsonObject().get("uuid");
        // Gson returns null for a missing key and JsonNull.INSTANCE for an explicit null, and both
        // map to a null uuid; any other value is read with getAsString.
        if (uuidElement != null && uuidElement != JsonNull.INSTANCE) {
            uuid = uuidElement.getAsString();
        }
        return uuid;
    }

    @Override
    public String getType() {
        String type = null;
        final JsonElement typeElement = getData(JsonElement.class).getAsJsonObject().get("type");
        if (typeElement != null && typeElement != JsonNull.INSTANCE) {
            type = typeElement.getAsString();
        }
        return type;
    }

    @Override
    public int getOrder() {
        // -1 marks a missing or null order; a value of 3 or "3" reads as 3 through getAsInt, while
        // a non-numeric string makes it throw NumberFormatException.
        int order = -1;
        final JsonElement orderElement = getData(JsonElement.class).getAsJsonObject().get("order");
        if (orderElement != null && orderElement != JsonNull.INSTANCE) {
            order = orderElement.getAsInt();
        }
        return order;
    }

    @Override
    public int getDuration() {
        // Same -1 default as getOrder when duration is missing or null.
        int duration = -1;
        final JsonElement dElement = getData(JsonElement.class).getAsJsonObject().get("duration");
        if (dElement != null && dElement != JsonNull.INSTANCE) {
            duration = dElement.getAsInt();
        }
        return duration;
    }

    @Override
    public String getUrl() {
        String url = null;
        final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("url");
        if (uElement != null && uElement != JsonNull.INSTANCE) {
            url = uElement.getAsString();
        }
        return url;
    }

    @Override
    public String getTitle() {
        String title = null;
        final JsonElement tElement = getData(JsonElement.class).getAsJsonObject().get("title");
        if (tElement != null && tElement != JsonNull.INSTANCE) {
            title = tElement.getAsString();
        }
        return title;
    }

    @Override
    public String getUri() {
        String uri = null;
        final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("uri");
        if (uElement != null && uElement != JsonNull.INSTANCE) {
            uri = uElement.getAsString();
        }
        return uri;
    }

    /**
     * Stores the Uri's string form under uri and replaces any earlier value; a null Uri leaves the
     * object unchanged.
     */
    public static void addUri(JsonObject object, Uri value) {
        if (value != null) {
            object.add("uri", new JsonPrimitive(value.toString()));
        }
    }

    @Override
    public boolean isOfflineAvailable() {
        boolean available = false;

        // Only the presence of fileUri counts; its value, even an empty string, is never read.
        final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("fileUri");
        if (uElement != null && uElement != JsonNull.INSTANCE) {
            available = true;
        }
        return available;
    }

    @Override
    public boolean isStory() {
        String type = getType();
        // The comparison ignores case, so "Story" and "STORY" both match; a missing type makes
        // this and the other two type checks return false.
        return type != null ? type.equalsIgnoreCase("story") : false;
    }

    @Override
    public boolean isMap() {
        String type = getType();
        return type != null ? type.equalsIgnoreCase("map") : false;
    }

    @Override
    public boolean isYoutube() {
        String type = getType();
        return type != null ? type.equalsIgnoreCase("youtube") : false;
    }

    /**
     * Android rebuilds instances from a parcel through this public static field named CREATOR,
     * which calls the Parcel constructor for each one.
     */
    public static final Parcelable.Creator<JsonMedia> CREATOR = new Parcelable.Creator<JsonMedia>() {
        public JsonMedia createFromParcel(Parcel in) {
            return new JsonMedia(in);
        }

        public JsonMedia[] newArray(int size) {
            return new JsonMedia[size];
        }
    };

    public JsonMedia(Parcel source) {
        super(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String json = null;
        try {
            final JsonObject root = getRoot();
            json = new Gson().toJson(root);
        } catch (Exception e) {
        }

        if (json != null) {
            // The scheme is written before the JSON text, so reading must take the two strings in
            // that same order.
            dest.writeString(getModel().getScheme());
            dest.writeString(json);
        }
    }
}
