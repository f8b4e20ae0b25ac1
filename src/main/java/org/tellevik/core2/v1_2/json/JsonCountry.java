/*
 * Wraps a country JSON object whose title is read through the base class's getStringProperty,
 * while the static addUri writes a "uri" key into a separate caller-supplied object and does
 * nothing when the uri is null.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ICountry;

public class JsonCountry
        extends JsonRoot
        implements ICountry
{

    public JsonCountry(JsonElement element, IModel model)
    {
        super(element, model);
    }

    public static void addUri(JsonObject source, Uri uri)
    {
        if (uri != null)
            source.add("uri", new JsonPrimitive(uri.toString()));
    }

    @Override
    public String getTitle()
    {
        return getStringProperty("title");
    }
}
