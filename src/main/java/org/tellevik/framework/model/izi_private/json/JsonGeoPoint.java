/*
 * Wraps a JSON object with lat and lon fields as an IGeoPoint, and creates such objects from two
 * doubles. JsonInstallation and JsonRemoteBookmark nest the underlying element built here.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.izi_private.IGeoPoint;

public class JsonGeoPoint extends JsonRoot implements IGeoPoint {

    @Override
    public double getLatitude() {
        JsonObject obj = getData(JsonElement.class).getAsJsonObject();
        JsonElement lat = obj.get("lat");
        // A missing or JSON null coordinate reads as 0, so a point with no data cannot be told
        // apart from one at latitude 0.
        if ((lat == null) || (lat == JsonNull.INSTANCE)) {
            return 0;
        } else {
            // The value is read as a float and widened to double, so only float precision (about
            // seven significant digits) is kept.
            return lat.getAsFloat();
        }
    }


    @Override
    public double getLongitude() {
        JsonObject obj = getData(JsonElement.class).getAsJsonObject();
        JsonElement lon = obj.get("lon");
        if ((lon == null) || (lon == JsonNull.INSTANCE)) {
            return 0;
        } else {
            return lon.getAsFloat();
        }
    }

    public static JsonGeoPoint createGeoPoint(final double latitude, final double longitude, IModel model) {
        JsonObject obj = new JsonObject();
        obj.addProperty("lat", latitude);
        obj.addProperty("lon", longitude);
        return new JsonGeoPoint(obj, model);
    }

    public JsonGeoPoint(JsonElement data, IModel model) {
        super(data, model);
    }

}
