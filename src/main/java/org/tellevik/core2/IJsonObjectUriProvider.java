package org.tellevik.core2;

import android.net.Uri;

import com.google.gson.JsonObject;

/**
 * Maps a model object, given by its class name and primary key, to a URI under the given scheme
 * and authority.
 */
public interface IJsonObjectUriProvider {
    /**
     * call this to get the uri for any given json object
     *
     * @param objectName the json object class name
     * @param primaryKey the json object with the primary key only
     * @param object the full json object data (optional)
     * @param extra the full json object data from extra object (optional)
     * @param uriScheme the needed uri scheme
     * @param uriAuthority the needed uri authority
     * @return the uri
     */
    public Uri getObjectUri(String objectName, JsonObject primaryKey, JsonObject object, JsonObject extra,
                            String uriScheme, String uriAuthority);
}
