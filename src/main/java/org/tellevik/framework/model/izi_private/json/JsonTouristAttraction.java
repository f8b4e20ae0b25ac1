/*
 * Wraps JSON for a tourist attraction as an ITouristAttraction, adding no accessors beyond
 * JsonRoot and binding to the ModelIziPrivate model looked up at construction.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ITouristAttraction;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonTouristAttraction extends JsonRoot implements ITouristAttraction {
    public JsonTouristAttraction(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelIziPrivate.class));
    }
}
