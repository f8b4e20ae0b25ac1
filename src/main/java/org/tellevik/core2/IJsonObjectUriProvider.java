package org.tellevik.core2;

import android.net.Uri;

import com.google.gson.JsonObject;

/**
 * Maps a model object, given by its model path and the objects it sits in, to a URI under the given
 * authority and the model's scheme.
 */
public interface IJsonObjectUriProvider {
    /**
     * call this to get the uri for any given json object
     *
     * @param authority the needed uri authority
     * @param root the top json object the object sits in (optional)
     * @param parent the json object directly holding the object (optional)
     * @param object the json object data
     * @param linkPath the model path of the field holding the object (optional)
     * @param objectPath the model path of the object, such as "mtgobject.content"
     * @return the uri
     */
    public Uri getObjectUri(String authority, JsonObject root, JsonObject parent, JsonObject object,
                            String linkPath, String objectPath);
}
