/*
 * Exposes a playback description held in a JSON object. The type string marks it as a quest
 * (exactly "quest") or a free walk (exactly "fwm"), order becomes an array of strings, and
 * segments wraps each array entry in a JsonQuestSegment that shares this object's model. A missing
 * or null key gives null rather than an empty result.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.IQuestSegment;

public class JsonPlayback extends JsonRoot implements IPlayback {

    public JsonPlayback(JsonElement data, IModel model) {
        super(data, model);
    }

    public String getType() {
        String type = null;
        final JsonElement typeElement = getData(JsonElement.class).getAsJsonObject().get("type");
        if (typeElement != null && typeElement != JsonNull.INSTANCE) {
            type = typeElement.getAsString();
        }
        return type;
    }

    @Override
    public String[] getOrder() {
        String[] order = null;
        final JsonElement oElement = getData(JsonElement.class).getAsJsonObject().get("order");
        if (oElement != null && oElement != JsonNull.INSTANCE) {
            // Each element is read with getAsString, so ["a","b"] gives {"a","b"}; an empty array
            // gives a zero-length array, not null.
            final JsonArray arr = oElement.getAsJsonArray();
            order = new String[arr.size()];
            int i = 0;
            for (JsonElement elem : arr) {
                order[i++] = elem.getAsString();
            }
        }
        return order;
    }

    @Override
    public boolean isQuest() {
        // The check is case-sensitive, and a null type gives false for both isQuest and
        // isFreeWalk.
        return "quest".equals(getType());
    }

    @Override
    public boolean isFreeWalk() {
        return "fwm".equals(getType());
    }

    @Override
    public List<IQuestSegment> getSegments() {
        final JsonElement sElement = getData(JsonElement.class).getAsJsonObject().get("segments");
        List<IQuestSegment> segments = null;
        if (sElement != null && sElement != JsonNull.INSTANCE) {
            final JsonArray arr = sElement.getAsJsonArray();
            // New wrapper objects are built on every call, one per array element and in array
            // order.
            segments = new ArrayList<>(arr.size());
            for (JsonElement elem : arr) {
                segments.add(new JsonQuestSegment(elem, getModel()));
            }
        }
        return segments;
    }


}
