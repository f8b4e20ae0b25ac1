/*
 * Exposes a trigger zone read from a JSON object, either as a polygon-corner string or as a circle
 * given by latitude, longitude and radius. Each getter reads one key and falls back to null or 0
 * when the key is absent or JSON null.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ITriggerZone;

public class JsonTriggerZone extends JsonRoot implements ITriggerZone {
	public JsonTriggerZone(JsonElement data, IModel model) {
		super(data, model);
	}

	@Override
	public String getPolygonCorners() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement geopoints = jo.get("polygon_corners");
		if (geopoints != null && geopoints != JsonNull.INSTANCE)
			return geopoints.getAsString();
		return null;
	}

	@Override
	public float getCircleLatitude() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement lat = jo.get("circle_latitude");
		if (lat != null && lat != JsonNull.INSTANCE)
			return lat.getAsFloat();
		// A missing coordinate reads as 0, the same value as a real zero.
		return 0;
	}

	@Override
	public float getCircleLongitude() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement lon = jo.get("circle_longitude");
		if (lon != null && lon != JsonNull.INSTANCE)
			return lon.getAsFloat();
		return 0;
	}

	@Override
	public float getCircleRadius() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement rad = jo.get("circle_radius");
		if (rad != null && rad != JsonNull.INSTANCE)
			return rad.getAsFloat();
		return 0;
	}

	@Override
	public boolean isCircle() {
		// Only the radius decides this. For example, a radius of 25.0 gives true, while an absent,
		// null, zero or negative radius gives false even if latitude and longitude are set.
		if (getCircleRadius() > 0)
			return true;
		else
			return false;
	}
}
