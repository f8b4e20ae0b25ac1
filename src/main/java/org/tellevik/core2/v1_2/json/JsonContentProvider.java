/*
 * Exposes a content provider's "uuid" and "name" strings from the wrapped JSON object, read fresh
 * on each call; an absent key or JSON null gives null.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContentProvider;

public class JsonContentProvider
        extends JsonRoot
        implements IContentProvider
{
    public JsonContentProvider(JsonElement element, IModel model)
    {
        super(element, model);
    }

    @Override
    public String getUuid()
    {
        // An object or array value under "uuid" would make getAsString throw rather than return
        // null.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("uuid");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getName()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("name");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

}
