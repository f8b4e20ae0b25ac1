/*
 * Wraps a JSON object for one image of a user story and exposes its uuid, file name, url and
 * display order. The Builder creates the object with the uuid, file name and order already set,
 * and adds the url only if one is given.
 */
package org.tellevik.framework.model.userstory.json;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.ModelUserStory;

public class JsonUserImage extends JsonRoot implements IUserImage {

	public JsonUserImage(JsonElement data) {
		super(data, Models.<ModelUserStory>getInstance().getModel(ModelUserStory.class));
	}

	@Override public String getFileName() {
		return getStringProperty("file_name");
	}

	@Override public String getUUID() {
		return getStringProperty("uuid");
	}

	@Override public int getOrder() {
		// An absent or JSON-null "image_order" gives -1 rather than an exception, so -1 means the
		// order is unknown. Any other value is read with getAsInt.
		JsonElement orderElement = getData(JsonElement.class).getAsJsonObject().get("image_order");
		return orderElement != null && orderElement != JsonNull.INSTANCE ? orderElement.getAsInt() : -1;
	}

	@Override public String getUrl() {
		return getStringProperty("url");
	}

	public static class Builder {

		private JsonObject mObject;

		public Builder(final String uuid, final String fileName, final int order) {
			mObject = new JsonObject();
			mObject.addProperty("uuid", uuid);
			mObject.addProperty("file_name", fileName);
			mObject.addProperty("image_order", order);
		}

		public Builder setUrl(final String url) {
			// A null or empty url leaves the key out, matching the audio builder.
			if (!TextUtils.isEmpty(url)) mObject.addProperty("url", url);
			return this;
		}

		public JsonUserImage createObject() {
			return new JsonUserImage(mObject);
		}

	}
}
