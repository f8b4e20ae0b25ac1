/*
 * Reads one quest segment from its JSON object: a route string, a number, the item uuids under
 * items, and two optional conditions under open_segment_when and end_quest_when. Each condition is
 * wrapped as a JsonQuestSegmentCondition that shares this model. contains scans items for one uuid
 * without returning the list.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.IQuestSegmentCondition;

public class JsonQuestSegment extends JsonRoot implements IQuestSegment {

    public JsonQuestSegment(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public String getRoute() {
        String route = null;
        final JsonElement rElement = getData(JsonElement.class).getAsJsonObject().get("route");
        if (rElement != null && rElement != JsonNull.INSTANCE) {
            route = rElement.getAsString();
        }
        return route;
    }

    @Override
    public int getNumber() {
        // 0 is returned when number is missing or null.
        int number = 0;
        final JsonElement nElement = getData(JsonElement.class).getAsJsonObject().get("number");
        if (nElement != null && nElement != JsonNull.INSTANCE) {
            number = nElement.getAsInt();
        }
        return number;
    }

    @Override
    public String[] getItems() {
        String[] items = null;
        final JsonElement iElement = getData(JsonElement.class).getAsJsonObject().get("items");
        if (iElement != null && iElement != JsonNull.INSTANCE) {
            final JsonArray arr = iElement.getAsJsonArray();
            // An empty items array gives a zero-length array; a missing key gives null.
            items = new String[arr.size()];
            int i = 0;
            for (JsonElement elem : arr) {
                items[i++] = elem.getAsString();
            }
        }
        return items;
    }

    @Override
    public boolean contains(String uuid) {
        final JsonElement iElement = getData(JsonElement.class).getAsJsonObject().get("items");
        if (iElement != null && iElement != JsonNull.INSTANCE) {
            final JsonArray arr = iElement.getAsJsonArray();
            String[] items = new String[arr.size()];
            int i = 0;
            for (JsonElement elem : arr) {
                items[i] = elem.getAsString();
                if (uuid.equals(items[i])) {
                    return true;
                }
                i++;
            }
        }
        return false;
    }

    @Override
    public IQuestSegmentCondition getOpenCondition() {
        JsonQuestSegmentCondition condition = null;
        final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("open_segment_when");
        // A new condition wrapper is built on each call, and null is returned when
        // open_segment_when is missing or null.
        if (cElement != null && cElement != JsonNull.INSTANCE) {
            condition = new JsonQuestSegmentCondition(cElement, getModel());
        }
        return condition;
    }

    @Override
    public IQuestSegmentCondition getQuestCompleteCondition() {
        JsonQuestSegmentCondition condition = null;
        // end_quest_when follows the same rule, so a segment without it returns null.
        final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("end_quest_when");
        if (cElement != null && cElement != JsonNull.INSTANCE) {
            condition = new JsonQuestSegmentCondition(cElement, getModel());
        }
        return condition;
    }
}
