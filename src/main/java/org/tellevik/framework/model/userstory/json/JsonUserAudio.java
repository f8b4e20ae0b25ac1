/*
 * Wraps a JSON object that describes the audio attached to a user story, and reads its uuid, file
 * name, display name and url as string properties. The nested Builder fills a new JsonObject field
 * by field and then wraps it. Every instance is bound to the ModelUserStory model taken from the
 * shared Models registry.
 */
package org.tellevik.framework.model.userstory.json;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.userstory.IUserAudio;
import org.tellevik.framework.model.userstory.ModelUserStory;

public class JsonUserAudio extends JsonRoot implements IUserAudio {

	public JsonUserAudio(JsonElement data) {
		super(data, Models.<ModelUserStory>getInstance().getModel(ModelUserStory.class));
	}

	@Override public String getFileName() {
		return getStringProperty("file_name");
	}

	@Override public String getDisplayName() {
		return getStringProperty("display_name");
	}

	@Override public String getUUID() {
		return getStringProperty("uuid");
	}

	@Override public String getUrl() {
		return getStringProperty("url");
	}


	public static class Builder {

		private JsonObject mObject;

		public Builder(final String uuid, final String displayName, final String fileName) {
			mObject = new JsonObject();
			mObject.addProperty("uuid", uuid);
			mObject.addProperty("file_name", fileName);
			mObject.addProperty("display_name", displayName);
		}

		public Builder setUrl(final String url) {
			// A null or empty url is skipped, so the "url" key stays absent instead of holding an
			// empty value.
			if (!TextUtils.isEmpty(url)) mObject.addProperty("url", url);
			return this;
		}

		public JsonUserAudio create() {
			return new JsonUserAudio(mObject);
		}

	}

}
