package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;

/**
 * View over one entry of a content's "references": an object linked from another one, with its
 * type, provider and a title and images per language.
 */
public class JsonMTGObjectReference extends JsonRoot implements IMTGObjectReference {

    public JsonMTGObjectReference(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public String getUuid() {
        return getStringProperty("uuid");
    }

    @Override
    public String getType() {
        return getStringProperty("type");
    }

    @Override
    public String getCategory() {
        return getStringProperty("category");
    }

    /**
     * The content in the given language, or null when the reference has none in it.
     */
    @Override
    public IMTGObjectReferenceContent getContent(String language) {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("content");
        if (element != null && element != JsonNull.INSTANCE) {
            for (JsonElement e : element.getAsJsonArray()) {
                JsonContent content = new JsonContent(e, getModel());
                if (language != null && language.equals(content.getLanguage())) {
                    return content;
                }
            }
        }
        return null;
    }

    @Override
    public IContentProvider getContentProvider() {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("content_provider");
        return element != null && element != JsonNull.INSTANCE ? new JsonContentProvider(element, getModel()) : null;
    }

    @Override
    public boolean isMuseum() {
        return "museum".equals(getType());
    }

    /**
     * As for JsonMTGObject, quests are the tours whose playback type is "quest".
     */
    @Override
    public boolean isTour() {
        return "tour".equals(getType()) && !"quest".equals(getStringProperty("playback_type"));
    }

    @Override
    public boolean isQuest() {
        return "tour".equals(getType()) && "quest".equals(getStringProperty("playback_type"));
    }
}
