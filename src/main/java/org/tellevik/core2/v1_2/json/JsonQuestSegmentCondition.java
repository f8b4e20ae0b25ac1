/*
 * Reads a segment condition made of alternatives under the or key. Each alternative becomes a quiz
 * condition or a trigger-zone condition depending on which key it carries, and is wrapped in
 * JsonQuizCondition (type 0) or JsonZoneCondition (type 1). Both nested classes read the
 * referenced item uuid from the item key.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IQuestSegmentCondition;

public class JsonQuestSegmentCondition extends JsonRoot implements IQuestSegmentCondition {

    public JsonQuestSegmentCondition(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public List<ICondition> getOrConditions() {
        // Null when or is missing or null; otherwise one condition per array element, in array
        // order.
        List<ICondition> orConditions = null;
        final JsonElement oElement = getData(JsonElement.class).getAsJsonObject().get("or");
        if (oElement != null && oElement != JsonNull.INSTANCE) {
            final JsonArray arr = oElement.getAsJsonArray();
            orConditions = new ArrayList<>(arr.size());
            for (JsonElement elem : arr) {
                final JsonObject condition = elem.getAsJsonObject();
                ICondition orCondition;
                JsonElement conditionElement = condition.get("quiz_condition");
                // An entry that has quiz_condition is read as a quiz condition; every other entry
                // is read from trigger_zone_condition.
                if (conditionElement != null) {
                    // A condition may be wrapped in an array; only the first entry is used
                    if (conditionElement.isJsonArray()) {
                        conditionElement = conditionElement.getAsJsonArray().get(0);
                    }
                    orCondition = new JsonQuizCondition(conditionElement, getModel());
                } else {
                    conditionElement = condition.get("trigger_zone_condition");
                    if (conditionElement.isJsonArray()) {
                        conditionElement = conditionElement.getAsJsonArray().get(0);
                    }
                    orCondition = new JsonZoneCondition(conditionElement, getModel());
                }
                orConditions.add(orCondition);
            }
        }
        return orConditions;
    }

    /**
     * A quiz condition that names an item and whether it must have been answered correctly.
     */
    public static class JsonQuizCondition extends JsonRoot implements IQuizCondition {

        public JsonQuizCondition(JsonElement data, IModel model) {
            super(data, model);
        }

        @Override
        public String getUuid() {
            String uuid = null;
            final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("item");
            if (uElement != null && uElement != JsonNull.INSTANCE) {
                uuid = uElement.getAsString();
            }
            return uuid;
        }

        @Override
        public boolean isCorrect() {
            // isCorrect returns true when correct_answered is missing or null.
            boolean correct = true;
            final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("correct_answered");
            if (cElement != null && cElement != JsonNull.INSTANCE) {
                correct = cElement.getAsBoolean();
            }
            return correct;
        }

        @Override
        public int getType() {
            // 0 marks a quiz condition and 1 a zone condition, matching the branch in
            // getOrConditions that created the object.
            return 0;
        }
    }

    /**
     * A trigger-zone condition that carries only the uuid of its item.
     */
    public static class JsonZoneCondition extends JsonRoot implements IZoneCondition {

        public JsonZoneCondition(JsonElement data, IModel model) {
            super(data, model);
        }

        @Override
        public String getUuid() {
            String uuid = null;
            final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("item");
            if (uElement != null && uElement != JsonNull.INSTANCE) {
                uuid = uElement.getAsString();
            }
            return uuid;
        }

        @Override
        public int getType() {
            return 1;
        }
    }
}
