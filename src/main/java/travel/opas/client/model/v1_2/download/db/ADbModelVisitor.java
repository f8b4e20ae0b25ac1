/*
 * Base for visitors that read downloaded model content back from the database. It holds the
 * content provider context and model that subclasses share, plus a cancel flag. Its static helpers
 * derive column names from an object's primary key: the key name for INTEGER or STRING keys,
 * otherwise "id". Reference columns are the table name, an underscore and that key. Other helpers
 * split dotted node paths and walk Gson trees along them. visitComplete is a no-op hook.
 */
package travel.opas.client.model.v1_2.download.db;

import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.tellevik.core2.IModel;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelProperty;
import org.tellevik.core2.IModel.IModelProperty.Type;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.db.AModelDbHelper;

public abstract class ADbModelVisitor implements IModel.IModelVisitor {
    protected final ContentProviderContext mProviderContext;
    protected final IModel mModel;
    /**
     * Set only by cancelVisiting and read back by isCanceled; nothing here clears it.
     */
    private boolean mCanceled;

    protected ADbModelVisitor(ContentProviderContext providerContext, IModel model) {
        mProviderContext = providerContext;
        mModel = model;
    }

    @SuppressWarnings("unused")
    @Override
    public void visitComplete(IModelObject object) {

    }

    /**
     * With an INTEGER or STRING primary key, e.g. key "id" on table T, returns ("T_id", jobj's
     * "id" primitive). With no key or another key type it returns ("id", null).
     */
    protected static Pair<String, JsonPrimitive> getRefKey(IModelObject object, JsonObject jobj) {
        Type type = Type.INTEGER;
        IModelProperty key = object.getPrimaryKey();
        String name = null;
        if (key != null) {
            name = key.getName();
            type = key.getPropertyType();
        }
        Pair<String, JsonPrimitive> result;
        if (key != null && (type == Type.INTEGER || type == Type.STRING)) {
            String refCol = AModelDbHelper.getTableName(object) + "_" + name;

            result = new Pair<String, JsonPrimitive>(refCol, jobj.getAsJsonPrimitive(name));
        } else {
            result = new Pair<String, JsonPrimitive>("id", null);
        }
        return result;
    }

    /**
     * Takes the last dot-separated segment, so "city.location" gives "location"; a path without
     * dots comes back whole.
     */
    protected static String getNodeName(String path) {
        String parts[] = path.split("\\.");
        return parts[parts.length - 1];
    }

    /**
     * Cuts the name and its leading dot off the path: "city.location" (13 chars) minus "location"
     * plus the dot (9) leaves "city". The node must have a parent, since a bare root path gives a
     * negative end index and substring throws.
     */
    protected static String getNodeParentPath(IModelNode node) {
        int nlen = node.getName().length();
        int plen = node.getPath().length();
        return node.getPath().substring(0, plen - (nlen + 1));
    }

    protected static Pair<String, String> getColumnsForRef(IModelObject object) {
        return new Pair<String, String>(getPrimaryKeyColumn(object), getRefColumn(object));
    }

    protected static String getRefColumn(IModelObject object) {
        String pk = getPrimaryKeyColumn(object);
        return AModelDbHelper.getTableName(object) + "_" + pk;
    }

    protected static String getPrimaryKeyColumn(IModelObject object) {
        IModelProperty key = object.getPrimaryKey();
        String pk;
        if (key != null && (key.getPropertyType() == Type.INTEGER || key.getPropertyType() == Type.STRING)) {
            pk = key.getName();
        } else {
            pk = "id";
        }
        return pk;
    }

    /**
     * True when path has exactly one more segment than maybeParentPath and contains it, e.g.
     * "city.map" under "city" but not "city.map.x" under "city".
     */
    protected static boolean isChildOf(String path, String maybeParentPath) {
        return path.split("\\.").length == maybeParentPath.split("\\.").length + 1 && path.contains(maybeParentPath);
    }

    /**
     * Resolves a dotted path inside obj, whose "_path" field names the segment that obj itself
     * stands for.
     */
    protected static JsonElement findElementByPath(String path, JsonObject obj) {
        String[] elements = path.split("\\.");

        String rootElement = obj.getAsJsonPrimitive("_path").getAsString();

        if (elements.length == 1) {
            if (rootElement.equals(path)) {
                return obj;
            }
            return null;
        } else {
            JsonObject current = null;
            // The walk starts at the segment equal to the root name, and a segment before that
            // returns null. With root "city", "city.map" returns obj.get("map") as is, whatever
            // its type.
            for (int i = 0; i < elements.length; i++) {
                String e = elements[i];
                if (rootElement.equals(e)) {
                    current = obj;
                } else if (current != null) {
                    JsonElement child = current.get(e);
                    if (child == null) {
                        return null;
                    } else {
                        if (i < elements.length - 1) { // we are not in the last path element, so it should be either JsonObject or single element JsonArray
                            if (child.isJsonObject()) {
                                current = child.getAsJsonObject();
                            } else if (child.isJsonArray() && child.getAsJsonArray().size() == 1) {
                                // The lone element must be an object; getAsJsonObject throws
                                // otherwise.
                                current = child.getAsJsonArray().get(0).getAsJsonObject();
                            } else {
                                return null;
                            }
                        } else {
                            return child;
                        }
                    }
                } else {
                    return null;
                }
            }
            // Reached only when the final segment equals the root name, so obj is returned.
            return current;
        }
    }

    /**
     * Flattens one level only: [[a,b],c] becomes [a,b,c], while arrays nested deeper stay as
     * arrays.
     */
    protected static JsonArray flattenArray(JsonArray array) {
        JsonArray flat = new JsonArray();
        for (JsonElement e : array) {
            if (e.isJsonArray()) {
                JsonArray inner = e.getAsJsonArray();
                for (JsonElement elem : inner) {
                    flat.add(elem);
                }
            } else {
                flat.add(e);
            }
        }
        return flat;
    }

    public void cancelVisiting() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

}
