/*
 * Wraps a user-written story that is stored as a flat JSON object, and converts it into two other
 * shapes. The getters read fields directly, and on each call they build new JsonUserAudio and
 * JsonUserImage wrappers from the "audio" object and the "image" array. convertToMtgObject
 * rebuilds the story as a hidden, limited tourist_attraction under Model1_2, with a publisher, one
 * content item, media and a location. convertToTouristAttraction builds a smaller payload whose
 * status comes from preferences. The Builder writes the same keys the getters read, and most of
 * its setters drop null values.
 */
package org.tellevik.framework.model.userstory.json;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ITouristAttraction;
import org.tellevik.framework.model.izi_private.json.JsonTouristAttraction;
import org.tellevik.framework.model.userstory.IUserAudio;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.ModelUserStory;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.PreferencesHelper;

public class JsonUserStory extends JsonRoot implements IUserStory {

	public JsonUserStory(JsonElement data) {
		super(data, Models.<ModelUserStory>getInstance().getModel(ModelUserStory.class));
	}

	@Override public String getDescription() {
		return getStringProperty("desc");
	}

	@Override public String getUUID() {
		return getStringProperty("uuid");
	}

	@Override public String getTitle() {
		return getStringProperty("title");
	}

	@Override public String getContentProviderUUID() {
		return getStringProperty("content_provider_uuid");
	}

	@Override public String getLanguage() {
		return getStringProperty("language");
	}

	@Override public long getLastUpdated() {
		// An absent or JSON-null "last_updated" gives 0. Builder.setLastUpdated always writes this
		// key.
		JsonElement lastUpdatedElement = getData(JsonElement.class).getAsJsonObject().get("last_updated");
		return lastUpdatedElement != null && lastUpdatedElement != JsonNull.INSTANCE ? lastUpdatedElement.getAsLong() : 0;
	}

	@Override
	public String getPublishedUUID() {
		return getStringProperty("published_uuid");
	}

	@Override public String getPlace() {
		return getStringProperty("place");
	}

	@Override public String getStatus() {
		return getStringProperty("status");
	}

	@Override public String getPublishedStatus() {
		return getStringProperty("published_status");
	}

	@Override public String getPublishingErrorCode() {
		return getStringProperty("publishing_error_code");
	}

	@Override public String getProcessingErrors() {
		return getStringProperty("processing_errors");
	}

	@Override public double getLatitude() {
		// A missing coordinate reads as 0, which looks the same as a real 0. setLocation always
		// writes latitude and longitude together.
		JsonElement latElement = getData(JsonElement.class).getAsJsonObject().get("latitude");
		return latElement != null && latElement != JsonNull.INSTANCE ? latElement.getAsDouble() : 0;
	}

	@Override public double getLongitude() {
		JsonElement lonElement = getData(JsonElement.class).getAsJsonObject().get("longitude");
		return lonElement != null && lonElement != JsonNull.INSTANCE ? lonElement.getAsDouble() : 0;
	}

	@Override public IUserAudio getAudio() {
		// Returns null when "audio" is absent or JSON null, so callers such as both converters
		// must check for null.
		JsonElement audioElement = getData(JsonElement.class).getAsJsonObject().get("audio");
		return audioElement != null && audioElement != JsonNull.INSTANCE ? new JsonUserAudio(audioElement) : null;
	}

	@Override public List<IUserImage> getImages() {
		// Builds a new list on every call, in the stored array order. If the key is absent the
		// list is empty and never null. A present "image" must be a JSON array, because
		// getAsJsonArray throws otherwise.
		final List<IUserImage> list = new LinkedList<>();
		JsonElement imageElement = getData(JsonElement.class).getAsJsonObject().get("image");
		if (imageElement != null && imageElement != JsonNull.INSTANCE) {
			for (JsonElement imageJson : imageElement.getAsJsonArray()) {
				list.add(new JsonUserImage(imageJson));
			}
		}
		return list;
	}

	public String getPublisherUUID() {
		return getStringProperty("publisher_uuid");
	}

	public String getPublisherName() {
		return getStringProperty("publisher_name");
	}

	public String getPublisherLogoUUID() {
		// The key ends in "uid", not "uuid", and must match the key written by
		// Builder.setPublisherLogoUUID. The same holds for the publisher content provider key
		// below.
		return getStringProperty("publisher_brand_logo_uid");
	}

	public String getPublisherContentProviderUUID() {
		return getStringProperty("publisher_content_provider_uid");
	}

	@Override
	public IMTGObject convertToMtgObject(Context context) {
		// The request builder's current authority and the Model1_2 scheme together form the
		// content and audio URIs built below.
		final RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(context);
		final Model1_2 model = Models.getInstance().getModel(Model1_2.class);
		JsonObject item = new JsonObject();
		item.addProperty("uuid", getUUID());
		// The fixed type, status and hidden flag always mark the result as a hidden, limited
		// tourist attraction, whatever the story's own status says.
		item.addProperty("type", "tourist_attraction");
		item.addProperty("status", "limited");
		item.addProperty("hidden", true);
		// The languages array holds only the story's language, which matches the single content
		// item built below.
		JsonArray languages = new JsonArray();
		languages.add(getLanguage());
		item.add("languages", languages);
		JsonObject publisher = new JsonObject();
		String publisherTitle = getPublisherName();
		publisher.addProperty("uuid", getPublisherUUID());
		// An empty or missing publisher name is replaced by the localized unknown-publisher
		// string.
		publisher.addProperty("title", TextUtils.isEmpty(publisherTitle) ? context.getString(R.string.user_story_unknown_publisher) : publisherTitle);
		JsonArray publisherImages = new JsonArray();
		String publisherBrandLogo = getPublisherLogoUUID();
		// A brand_logo image with order 0 is added only when a logo uuid exists. Otherwise
		// "images" is still written, as an empty array.
		if (!TextUtils.isEmpty(publisherBrandLogo)) {
			JsonObject brandLogo = new JsonObject();
			brandLogo.addProperty("uuid", publisherBrandLogo);
			brandLogo.addProperty("order", 0);
			brandLogo.addProperty("type", "brand_logo");
			publisherImages.add(brandLogo);
		}
		publisher.add("images", publisherImages);
		JsonObject publisherContentProvider = new JsonObject();
		publisherContentProvider.addProperty("uuid", getPublisherContentProviderUUID());
		publisher.add("content_provider", publisherContentProvider);
		item.add("publisher", publisher);
		JsonObject contentItem = new JsonObject();
		String title = getTitle();
		// An empty title is replaced by the localized empty-draft title.
		contentItem.addProperty("title", TextUtils.isEmpty(title) ? context.getString(R.string.user_story_draft_empty_title) : title);
		contentItem.addProperty("desc", getDescription());
		contentItem.addProperty("language", getLanguage());
		// The content URI is built from the model scheme, the current authority, the story uuid
		// and the language.
		contentItem.addProperty("uri", UrisModel1_2.getContentUri(model.getScheme(), requestBuilder.getCurrentAuthority(), this.getUUID(), this.getLanguage()).toString());
		JsonArray contentItemImages = new JsonArray();
		for (IUserImage image : getImages()) {
			JsonObject contentItemImageItem = new JsonObject();
			contentItemImageItem.addProperty("uuid", image.getUUID());
			// The order is copied as stored, so an image with no "image_order" carries -1 here.
			contentItemImageItem.addProperty("order", image.getOrder());
			contentItemImageItem.addProperty("type", "story");
			contentItemImages.add(contentItemImageItem);
		}
		contentItem.add("images", contentItemImages);

		IUserMedia audio = getAudio();
		JsonArray contentItemAudios = new JsonArray();
		if (audio != null) {
			JsonObject contentItemAudioItem = new JsonObject();
			contentItemAudioItem.addProperty("uuid", audio.getUUID());
			// The audio entry gets the fixed order 1 and duration 10, not values taken from the
			// stored audio. fileUri holds the stored file name, and uri combines the story's
			// content provider uuid with the audio uuid.
			contentItemAudioItem.addProperty("order", 1);
			contentItemAudioItem.addProperty("type", "story");
			contentItemAudioItem.addProperty("fileUri", audio.getFileName());
			contentItemAudioItem.addProperty("uri", UrisModel1_2.getAudioUri(model.getScheme(), requestBuilder.getCurrentAuthority(), this.getContentProviderUUID(), audio.getUUID()).toString());
			contentItemAudioItem.addProperty("duration", 10);
			contentItemAudios.add(contentItemAudioItem);
		}
		// The "audio" array is always present and is empty when the story has no audio.
		contentItem.add("audio", contentItemAudios);

		// The content array holds exactly one item, the one built above.
		JsonArray content = new JsonArray();
		content.add(contentItem);
		item.add("content", content);
		JsonObject location = new JsonObject();
		location.addProperty("latitude", getLatitude());
		location.addProperty("longitude", getLongitude());
		item.add("location", location);
		// The story's own content_provider_uuid is used here, separate from the publisher's
		// content provider written earlier.
		JsonObject contentProvider = new JsonObject();
		contentProvider.addProperty("uuid", getContentProviderUUID());
		item.add("content_provider", contentProvider);

		return new JsonMTGObject(item, model);
	}

	@Override
	public ITouristAttraction convertToTouristAttraction(Context context) {
		final PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);
		JsonObject item = new JsonObject();
		// The status is "limited" when the preference for limited published stories is set, and
		// "published" otherwise. Unlike convertToMtgObject, no uuid, publisher or content provider
		// is written.
		item.addProperty("status", preferencesHelper.isPublishedStoriesAsLimited() ? "limited" : "published");
		item.addProperty("title", getTitle());
		item.addProperty("desc", getDescription());
		item.addProperty("language", getLanguage());
		JsonObject location = new JsonObject();
		location.addProperty("latitude", getLatitude());
		location.addProperty("longitude", getLongitude());
		item.add("location", location);
		IUserMedia audio = getAudio();
		if (audio != null) {
			JsonObject audioItem = new JsonObject();
			File file = new File(Uri.parse(audio.getFileName()).getPath());
			audioItem.addProperty("file_name", file.getName());
			audioItem.addProperty("url", audio.getUrl());
			// The "audio" key is left out entirely when there is no audio, while "images" below is
			// always written, even when it is empty.
			item.add("audio", audioItem);
		}
		JsonArray images = new JsonArray();
		for (IUserImage image : getImages()) {
			JsonObject imageItem = new JsonObject();
			imageItem.addProperty("order", image.getOrder());
			File file = new File(Uri.parse(image.getFileName()).getPath());
			imageItem.addProperty("file_name", file.getName());
			imageItem.addProperty("url", image.getUrl());
			images.add(imageItem);
		}
		item.add("images", images);
		return new JsonTouristAttraction(item);
	}

	/**
	 * Starts from uuid and language, the two values convertToMtgObject uses for the content URI.
	 * Most setters ignore null, and title and description also ignore empty strings.
	 */
	public static class Builder {

		private JsonObject mObject;

		public Builder(final String uuid, final String language) {
			mObject = new JsonObject();
			mObject.addProperty("uuid", uuid);
			mObject.addProperty("language", language);
		}

		public Builder setTitle(final String title) {
			if (!TextUtils.isEmpty(title)) mObject.addProperty("title", title);
			return this;
		}

		public Builder setDescription(final String description) {
			if (!TextUtils.isEmpty(description)) mObject.addProperty("desc", description);
			return this;
		}

		/**
		 * Location and last-updated are written without checks, so a 0 passed in is stored.
		 * Calling a setter again replaces the earlier value under the same key.
		 */
		public Builder setLocation(final double latitude, final double longitude) {
			mObject.addProperty("latitude", latitude);
			mObject.addProperty("longitude", longitude);
			return this;
		}

		public Builder setPlace(final String place) {
			if (place != null) mObject.addProperty("place", place);
			return this;
		}

		public Builder setLastUpdated(final long lastUpdated) {
			mObject.addProperty("last_updated", lastUpdated);
			return this;
		}

		public Builder setPublishedUUID(final String publishedUUID) {
			if (publishedUUID != null) mObject.addProperty("published_uuid", publishedUUID);
			return this;
		}

		public Builder setPublishedStatus(final String publishedStatus) {
			if (publishedStatus != null) mObject.addProperty("published_status", publishedStatus);
			return this;
		}

		public Builder setAudio(final JsonUserAudio audio) {
			// Stores the audio's JSON element under "audio", where getAudio later wraps it again.
			if (audio != null) mObject.add("audio", audio.getData(JsonElement.class));
			return this;
		}

		public Builder setImages(final List<JsonUserImage> images) {
			// The list must not be null because the loop reads it. An empty list leaves the
			// singular "image" key absent, so getImages then returns an empty list.
			final JsonArray array = new JsonArray();
			for (JsonUserImage image : images) {
				array.add(image.getData(JsonElement.class));
			}
			if (array.size() > 0) mObject.add("image", array);
			return this;
		}

		public Builder setStatus(final String status) {
			if (status != null) mObject.addProperty("status", status);
			return this;
		}

		public Builder setContentProviderUUID(final String contentProviderUUID) {
			if (contentProviderUUID != null) mObject.addProperty("content_provider_uuid", contentProviderUUID);
			return this;
		}

		public Builder setPublishingError(final String publishingError) {
			// The value is stored under "publishing_error_code", which getPublishingErrorCode
			// reads.
			if (publishingError != null) mObject.addProperty("publishing_error_code", publishingError);
			return this;
		}

		public Builder setProcessingErrors(final String processingErrors) {
			if (processingErrors != null) mObject.addProperty("processing_errors", processingErrors);
			return this;
		}

		public Builder setPublisherUUID(final String publisherUUID) {
			if (publisherUUID != null) mObject.addProperty("publisher_uuid", publisherUUID);
			return this;
		}

		public Builder setPublisherName(final String publisherName) {
			if (publisherName != null) mObject.addProperty("publisher_name", publisherName);
			return this;
		}

		public Builder setPublisherLogoUUID(final String publisherLogoUUID) {
			if (publisherLogoUUID != null) mObject.addProperty("publisher_brand_logo_uid", publisherLogoUUID);
			return this;
		}

		public Builder setPublisherContentProviderUUID(final String publisherContentProviderUUID) {
			if (publisherContentProviderUUID != null)
				mObject.addProperty("publisher_content_provider_uid", publisherContentProviderUUID);
			return this;
		}

		public JsonUserStory create() {
			return new JsonUserStory(mObject);
		}

	}

}
