/*
 * Reads a location's coordinates and identifying strings from the wrapped JSON object on each
 * call. Latitude, longitude and altitude fall back to 0 when absent or JSON null, so a missing
 * coordinate cannot be told apart from a real zero. The number, country_code and country_uuid
 * strings fall back to null.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;

public class JsonLocation extends JsonRoot implements ILocation
{
    public JsonLocation(JsonElement element, IModel model)
    {
        super(element, model);
    }

    @Override
    public float getLatitude()
    {
        // getAsFloat also parses numeric strings, so "59.9" and 59.9 give the same value; a
        // non-numeric string throws NumberFormatException.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("latitude");

        return element != null && element != JsonNull.INSTANCE ? element.getAsFloat() : 0;
    }

    @Override
    public float getLongitude()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("longitude");

        return element != null && element != JsonNull.INSTANCE ? element.getAsFloat() : 0;
    }

    @Override
    public float getAltitude()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("altitude");

        return element != null && element != JsonNull.INSTANCE ? element.getAsFloat() : 0;
    }

    @Override
    public String getNumber()
    {
        // Read as a string, so a JSON number such as 12 comes back as "12".
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("number");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getCountryCode()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("country_code");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getCountryUuid()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("country_uuid");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }
}
