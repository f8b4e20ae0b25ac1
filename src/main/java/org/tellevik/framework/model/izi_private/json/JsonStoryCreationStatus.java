/*
 * Wraps a story creation status as IStoryCreationStatus, reading the status string from its JSON
 * data; the model is the ModelIziPrivate instance looked up from Models at construction.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IStoryCreationStatus;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonStoryCreationStatus extends JsonRoot implements IStoryCreationStatus {
    @Override
    public String getStatus() {
        return getStringProperty("status");
    }

    public JsonStoryCreationStatus(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelIziPrivate.class));
    }
}
