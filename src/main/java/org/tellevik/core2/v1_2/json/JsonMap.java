/*
 * Wraps a map JSON object: parses its "bounds" string into a Bounds value, exposes its "uri" and
 * "route" strings, and reports offline availability by whether "fileUri" holds a non-null value.
 * Bounds is an immutable holder of the four edges that also computes a center Location, taking
 * boxes that cross the 180° meridian into account.
 */
package org.tellevik.core2.v1_2.json;

import android.location.Location;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMap;

/**
 * Represents a map object.
 */
public class JsonMap extends JsonRoot implements IMap
{
    public JsonMap(JsonElement element, IModel model)
    {
        super(element, model);
    }


    /**
     * Values are kept exactly as given; nothing checks that south is below north.
     */
    public static class Bounds implements IBounds
    {
        private final float mSouth, mWest, mNorth, mEast;

        public Bounds(float south, float west, float north, float east)
        {
            mSouth = south;
            mWest = west;
            mNorth = north;
            mEast = east;
        }

        @Override
        public float getSouthLatitude()
        {
            return mSouth;
        }

        @Override
        public float getWestLongitude()
        {
            return mWest;
        }

        @Override
        public float getNorthLatitude()
        {
            return mNorth;
        }

        @Override
        public float getEastLongitude()
        {
            return mEast;
        }

        @Override
        public Location getCenter()
        {
            // Plain mean of the two latitudes: south 10 and north 20 give 15.
            float centerLatitude = (mSouth + mNorth) / 2;
            // When west is greater than east the box crosses the 180° meridian, so 360 is added to
            // east before averaging: west 170, east -170 gives (190 + 170) / 2 = 180, and west
            // 170, east -160 gives 185, passed on unwrapped. West 10, east 20 gives the plain mean
            // 15.
            float centerLongitude = ((!(mWest <= mEast) ? mEast + 360 : mEast) + mWest) / 2; //dateline handling

            Location center = new Location("");
            center.setLatitude(centerLatitude);
            center.setLongitude(centerLongitude);
            return center;
        }
    }

    @Override
    public Bounds getBounds()
    {
        // Expects a comma-separated string ordered south, west, north, east; "59.8,10.6,60.0,10.9"
        // gives south 59.8 and east 10.9. Fewer than four parts throws
        // ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, extra
        // parts are ignored, and spaces around numbers are tolerated. An absent key gives null.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("bounds");

        if (element != null && element != JsonNull.INSTANCE)
        {
            String declaration =  element.getAsString();

            String[] bounds = declaration.split(",");

            return new Bounds(
                    Float.valueOf(bounds[0]),
                    Float.valueOf(bounds[1]),
                    Float.valueOf(bounds[2]),
                    Float.valueOf(bounds[3])
            );
        } else
            return null;
    }

    @Override
    public String getUri()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("uri");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    public static void addUri(JsonObject source, Uri uri)
    {
        if (uri != null)
            source.add("uri", new JsonPrimitive(uri.toString()));
    }

    @Override
    public boolean isOfflineAvailable()
    {
        // Only the presence of a non-null "fileUri" value is checked; its contents are not
        // inspected.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("fileUri");

        return element != null && element != JsonNull.INSTANCE;
    }

    @Override
    public String getRoute()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("route");

        // Unlike the other getters, this checks isJsonPrimitive first, so an object, array or JSON
        // null under "route" gives null instead of throwing.
        JsonPrimitive primitive = element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;

        return primitive != null ? primitive.getAsString() : null;
    }
}
