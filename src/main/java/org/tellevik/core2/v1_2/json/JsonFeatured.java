/*
 * Exposes a featured entry's uuid, title, category, sub_title and type strings from the wrapped
 * JSON object, each returning null when the key is absent or JSON null. Its "images" array is
 * turned into JsonFeaturedImage wrappers built with the same model. The static addUri writes into
 * a caller-supplied object rather than the wrapped one.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IFeatured;
import org.tellevik.core2.v1_2.IFeaturedImage;

public class JsonFeatured extends JsonRoot implements IFeatured
{
    public JsonFeatured(JsonElement element, IModel model)
    {
        super(element, model);
    }

    @Override
    public String getUuid()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("uuid");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getTitle()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("title");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getCategory()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("category");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getSubTitle()
    {
        // The JSON key is "sub_title" with an underscore, unlike the method name.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("sub_title");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getType()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("type");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public ArrayList<IFeaturedImage> getImages()
    {
        ArrayList<IFeaturedImage> rv;

        // A new list on every call, one wrapper per element in array order; an absent key gives an
        // empty list, and a non-array value makes getAsJsonArray throw.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("images");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray imgs = element.getAsJsonArray();

            rv = new ArrayList<>(imgs.size());

            for (int i = 0; i < imgs.size(); i++)
            {
                rv.add(new JsonFeaturedImage(imgs.get(i), getModel()));
            }
        }
        else
            rv = new ArrayList<>(0);

        return rv;
    }

    /**
     * A null uri leaves the source unchanged; otherwise any existing "uri" key is replaced by
     * uri.toString().
     */
    public static void addUri(JsonObject source, Uri uri)
    {
        if (uri != null)
            source.add("uri", new JsonPrimitive(uri.toString()));
    }
}
