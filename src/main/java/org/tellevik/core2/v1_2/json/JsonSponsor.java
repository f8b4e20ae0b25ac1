/*
 * Reads sponsor fields from the JSON element returned by getData, treating it as an object. Each
 * getter looks up one key and converts its value. When the key is absent or holds JSON null, the
 * getter returns a fallback instead.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.ISponsor;

public class JsonSponsor extends JsonRoot implements ISponsor {

	public JsonSponsor(JsonElement data, IModel model) {
		super(data, model);
	}

	@Override
	public String getName() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement name = jo.get("name");
		if (name != null && name != JsonNull.INSTANCE)
			return name.getAsString();
		return null;
	}

	@Override
	public String getWebsite() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement website = jo.get("website");
		if (website != null && website != JsonNull.INSTANCE)
			return website.getAsString();
		return null;
	}

	@Override
	public int getOrder() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement order = jo.get("order");
		if (order != null && order != JsonNull.INSTANCE)
			return order.getAsInt();
		// A missing or JSON-null "order" yields -1, so callers get a number even when no order is
		// stored.
		return -1;
	}

	@Override
	public IMedia getLogo() {
		JsonObject jo = getData(JsonElement.class).getAsJsonObject();
		JsonElement images = jo.get("images");
		if (images != null && images != JsonNull.INSTANCE) {
			// The first image is used as the logo
			for (JsonElement v: images.getAsJsonArray()) {
				// Returns on the first pass, so only the first element becomes the logo; an empty
				// array falls through to null.
				return new JsonMedia(v, getModel());
			}
		}
		return null;
	}
}
