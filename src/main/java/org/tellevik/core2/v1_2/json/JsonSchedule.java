/*
 * Looks up the time interval for one day key in a JSON object and returns it as a pair of strings,
 * built only when the model turns the day's value into a String array of exactly two non-null
 * entries.
 */
package org.tellevik.core2.v1_2.json;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ISchedule;

public class JsonSchedule extends JsonRoot implements ISchedule {

    public JsonSchedule(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public Pair<String, String> getInterval(String day) {
        final JsonElement dElement = getData(JsonElement.class).getAsJsonObject().get(day);
        Pair<String, String> interval = null;
        if (dElement != null && dElement != JsonNull.INSTANCE) {
            // For ["09:00","17:00"] the result is Pair("09:00","17:00"), while an array of one or
            // three entries, or one holding a null, gives null.
            String[] timestamps = getModel().convertData(dElement, String[].class);
            if (timestamps != null && timestamps.length == 2 && timestamps[0] != null && timestamps[1] != null) {
                interval = new Pair<>(timestamps[0], timestamps[1]);
            }
        }
        return interval;
    }
}
