/*
 * Wraps a city's JSON data and exposes its title; addUri is a separate static helper that writes a
 * uri string property into a caller's JsonObject.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ICity;

public class JsonCity extends JsonRoot implements ICity {

	public static void addUri(JsonObject jsonObject, Uri uri) {
		// A null uri adds no uri key at all.
		if (uri != null) {
			jsonObject.add("uri", new JsonPrimitive(uri.toString()));
		}
	}

	public JsonCity(JsonElement data, IModel model) {
		super(data, model);
	}

	@Override
	public String getTitle() {
		return getStringProperty("title");
	}
}
