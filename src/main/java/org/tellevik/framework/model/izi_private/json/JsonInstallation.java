/*
 * Builds the JSON body describing an app installation on a device: traveller, device and app
 * identity, push token, locale, time zone, preferred languages, last launch time and an optional
 * last known location. The factory fills a Gson object field by field and wraps it in a
 * JsonInstallation bound to the caller's model; the class has no readers of its own.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;

public class JsonInstallation extends JsonRoot {

    /**
     * Most string fields are added whatever their value, while device_token and time_zone are left
     * out entirely when null.
     */
    public static JsonInstallation createInstallation(final String traveller_id,
                                                      final String device_id,
                                                      final String app_id,
                                                      final String app_name,
                                                      final String app_version,
                                                      final String device_token,
                                                      final String device_type,
                                                      final String locale,
                                                      final String time_zone,
                                                      final String[] preferred_languages,
                                                      final String recently_launched_at,
                                                      final Double latitude,
                                                      final Double longitude,
                                                      IModel model) {
        JsonObject obj = new JsonObject();
        obj.addProperty("traveller_id", traveller_id);
        obj.addProperty("device_id", device_id);
        obj.addProperty("app_id", app_id);
        obj.addProperty("app_name", app_name);
        obj.addProperty("app_version", app_version);
        if (device_token != null) {
            obj.addProperty("device_token", device_token);
        }
        obj.addProperty("device_type", device_type);
        obj.addProperty("locale", locale);
        if (time_zone != null) {
            obj.addProperty("time_zone", time_zone);
        }
        // preferred_languages must be non-null because the loop walks it directly; an empty array
        // still yields an empty JSON array under the key.
        JsonArray array = new JsonArray();
        for (String it : preferred_languages) {
            array.add(it);
        }
        obj.add("preferred_languages", array);
        obj.addProperty("recently_launched_at", recently_launched_at);
        //location
        if (latitude != null && longitude != null) {
            JsonGeoPoint geo = JsonGeoPoint.createGeoPoint(latitude, longitude, model);
            obj.add("last_known_location", geo.getData(JsonElement.class));
        }
        return new JsonInstallation(obj, model);
    }

    public JsonInstallation(JsonElement data, IModel model) {
        super(data, model);
    }
}
