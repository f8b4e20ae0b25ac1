/*
 * Reads a rating summary from a JSON object: the average from rating_average as a float and the
 * count from ratings_count as an int, each 0 when its key is missing or null.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IRating;

public class JsonRating extends JsonRoot implements IRating {

    public JsonRating(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public float getRatingAverage() {
        float ra = 0;
        final JsonElement raElement = getData(JsonElement.class).getAsJsonObject().get("rating_average");
        if (raElement != null && raElement != JsonNull.INSTANCE) {
            // getAsFloat also accepts numeric strings, so both 4.5 and "4.5" read as 4.5.
            ra = raElement.getAsFloat();
        }
        return ra;
    }

    @Override
    public int getRatingsCount() {
        int rc = 0;
        final JsonElement rcElement = getData(JsonElement.class).getAsJsonObject().get("ratings_count");
        if (rcElement != null && rcElement != JsonNull.INSTANCE) {
            rc = rcElement.getAsInt();
        }
        return rc;
    }

}
