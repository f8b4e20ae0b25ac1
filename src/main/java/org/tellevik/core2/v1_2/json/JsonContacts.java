/*
 * Reads contact details for one record from its JSON data, with each getter looking up one key in
 * the top-level object. Every getter returns null both when the key is absent and when it holds
 * JSON null, so callers cannot tell the two apart. Each call fetches the data again, and nothing
 * is kept between getters.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContacts;

public class JsonContacts extends JsonRoot implements IContacts {

	public JsonContacts(JsonElement data, IModel model) {
		super(data, model);
	}

	@Override
	public String getPhoneNumber() {
		// getAsJsonObject throws IllegalStateException when the data is not a JSON object, and
		// every getter here relies on that same call.
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement phoneNumber = contacts.get("phone_number");
		// A numeric value is returned as its text, e.g. 5 gives "5"; a nested object value makes
		// getAsString throw UnsupportedOperationException.
		return phoneNumber != null && phoneNumber != JsonNull.INSTANCE ? phoneNumber.getAsString() : null;
	}

	@Override
	public String getWebSite() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement website = contacts.get("website");
		// The value is returned as stored, with no check of its form as a web address.
		return website != null && website != JsonNull.INSTANCE ? website.getAsString() : null;
	}

	@Override
	public String getCountry() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement country = contacts.get("country");
		return country != null && country != JsonNull.INSTANCE ? country.getAsString() : null;
	}

	@Override
	public String getCity() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement city = contacts.get("city");
		return city != null && city != JsonNull.INSTANCE ? city.getAsString() : null;
	}

	@Override
	public String getAddress() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement address = contacts.get("address");
		return address != null && address != JsonNull.INSTANCE ? address.getAsString() : null;
	}

	@Override
	public String getPostCode() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement postcode = contacts.get("postcode");
		// The key is postcode, one word, although the method is named getPostCode.
		return postcode != null && postcode != JsonNull.INSTANCE ? postcode.getAsString() : null;
	}

	@Override
	public String getState() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement state = contacts.get("state");
		return state != null && state != JsonNull.INSTANCE ? state.getAsString() : null;
	}

	@Override
	public String getFacebook() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement facebook = contacts.get("facebook");
		return facebook != null && facebook != JsonNull.INSTANCE ? facebook.getAsString() : null;
	}

	@Override
	public String getTwitter() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement twitter = contacts.get("twitter");
		return twitter != null && twitter != JsonNull.INSTANCE ? twitter.getAsString() : null;
	}

	@Override
	public String getInstagram() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement instagram = contacts.get("instagram");
		return instagram != null && instagram != JsonNull.INSTANCE ? instagram.getAsString() : null;
	}

	@Override
	public String getGooglePlus() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement googleplus = contacts.get("googleplus");
		// The key is googleplus, with no separator.
		return googleplus != null && googleplus != JsonNull.INSTANCE ? googleplus.getAsString() : null;
	}

	@Override
	public String getVK() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement vk = contacts.get("vk");
		return vk != null && vk != JsonNull.INSTANCE ? vk.getAsString() : null;
	}

	@Override
	public String getYoutube() {
		JsonObject contacts = getData(JsonElement.class).getAsJsonObject();
		JsonElement youtube = contacts.get("youtube");
		return youtube != null && youtube != JsonNull.INSTANCE ? youtube.getAsString() : null;
	}
}
