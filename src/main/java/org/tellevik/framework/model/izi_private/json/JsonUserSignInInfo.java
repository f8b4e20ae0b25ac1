/*
 * Carries sign-in details as a JSON object made of an email and an identity provider name; the
 * factory builds the object and the constructor binds it to the ModelIziPrivate model.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonUserSignInInfo extends JsonRoot {

    /**
     * Neither argument is checked for null before it is added.
     */
    public static JsonUserSignInInfo createUserSignInInfo(final String email, final String identity_provider) {
        JsonObject obj = new JsonObject();
        obj.addProperty("email", email);
        obj.addProperty("identity_provider", identity_provider);
        return new JsonUserSignInInfo(obj);
    }

    public JsonUserSignInInfo(JsonElement data) {
        super(data, Models.mInstance.getModel(ModelIziPrivate.class));
    }
}
