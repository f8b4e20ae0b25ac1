/*
 * Wraps a JSON object that holds a publisher's uuid and content string, read through the
 * ModelUserStory model. The Builder sets the uuid when constructed and the content through a
 * chained setter before create.
 */
package org.tellevik.framework.model.userstory.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.userstory.IUserPublisher;
import org.tellevik.framework.model.userstory.ModelUserStory;

public class JsonUserPublisher extends JsonRoot implements IUserPublisher {

	public JsonUserPublisher(JsonElement data) {
		super(data, Models.<ModelUserStory>getInstance().getModel(ModelUserStory.class));
	}

	@Override public String getUUID() {
		return getStringProperty("uuid");
	}

	@Override public String getContent() {
		return getStringProperty("content");
	}

	public static class Builder {

		private JsonObject mObject;

		public Builder(final String uuid) {
			mObject = new JsonObject();
			mObject.addProperty("uuid", uuid);
		}

		public Builder setContent(final String content) {
			// Unlike the other builders, this setter does no null or emptiness check. Gson's
			// addProperty stores JsonNull for a null String.
			mObject.addProperty("content", content);
			return this;
		}

		public JsonUserPublisher create() {
			return new JsonUserPublisher(mObject);
		}

	}

}
