/*
 * Wraps a short bookmark JSON record holding a remote uuid, version, language and target object
 * uuid, and reads each field through JsonRoot property getters. getInstance builds a record with
 * only uuid and version, bound to the ModelIziPrivate model, and toString renders a short debug
 * label.
 */
package org.tellevik.framework.model.izi_private.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IRemoteCompactBookmark;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;

public class JsonCompactRemoteBookmark extends JsonRoot implements IRemoteCompactBookmark {

    @Override
    public String getLanguage() {
        return getStringProperty("language");
    }

    @Override
    public String getRemoteID() {
        return getStringProperty("uuid");
    }

    @Override
    public String getMTGObjectUUID() {
        return getStringProperty("mtg_object_uuid");
    }

    @Override
    public int getVersion() {
        return getIntProperty("version");
    }

    @Override
    public String toString() {
        String strUuid = "bookmark shortcut:";
        String remoteId = getRemoteID();
        if (remoteId != null) {
            strUuid += "uuid " + remoteId;
        }
        int remoteVersion = getVersion();
        // Version is shown only when positive: uuid "a" with version 3 gives "bookmark
        // shortcut:uuid a, version3", with no space before the number, while version 0 leaves that
        // part out.
        if (remoteVersion > 0) {
            strUuid += ", version" + remoteVersion;
        }
        return strUuid;
    }

    /**
     * Language and mtg_object_uuid are not set here, so their getters read keys that are absent
     * from the new record.
     */
    public static JsonCompactRemoteBookmark getInstance(final String remoteID, int remoteVersion) {
        JsonObject rb = new JsonObject();
        rb.addProperty("uuid", remoteID);
        rb.addProperty("version", remoteVersion);
        return new JsonCompactRemoteBookmark(rb, Models.mInstance.getModel(ModelIziPrivate.class));
    }

    public JsonCompactRemoteBookmark(JsonElement element, IModel model) {
        super(element, model);
    }

}
