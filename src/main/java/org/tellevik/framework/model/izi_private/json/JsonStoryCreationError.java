/*
 * Wraps an error returned for story creation, reading its code string through JsonRoot and binding
 * to the ModelIziPrivate model from the shared Models instance.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonStoryCreationError extends JsonRoot {

    public String getCode() {
        return getStringProperty("code");
    }

    public JsonStoryCreationError(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelIziPrivate.class));
    }
}
