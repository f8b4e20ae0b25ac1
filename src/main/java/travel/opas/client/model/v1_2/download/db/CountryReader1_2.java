/*
 * Reads country objects from the database and rebuilds them as nested JSON. Visiting registers the
 * caller's base query for the object named "country" and left-joins its "location" and "map"
 * children into it; any other child is left out. The first getResultAsJsonArray call executes that
 * query, then assembles each row into one tree by parsing the "json" column for every path and
 * attaching children to parents. selectLinkTarget returns null, so no links are filled.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.tellevik.core2.IModel;
import org.tellevik.core2.IModel.IModelLink;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelRel;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.util.Log;

public class CountryReader1_2 extends AModelReader1_2 {
    private static final String LOG_TAG = CountryReader1_2.class.getSimpleName();
    private SelectOperation mBaseSelect;
    /**
     * Alias for the base query's own columns; readObjects finds the country's "json" column under
     * it.
     */
    private String mBaseAlias;

    protected CountryReader1_2(ContentProviderContext providerContext, IModel model, Set<String> includePaths, Set<String> excludePaths, SelectOperation baseSelect, String baseAlias) {
        super(providerContext, model, includePaths, excludePaths);
        mBaseSelect = baseSelect;
        mBaseAlias = baseAlias;
    }

    @Override
    public void visitObject(IModelObject object) {
        mProviderContext.throwIfCancelled();
        if (!shouldInclude(object)) {
            return;
        }

        String name = object.getName();
        // The selection is stored under this object's path but later fetched under "country", so
        // the root's path has to be exactly "country".
        if ("country".equals(name)) {
            if (mBaseSelect == null) {
                throw new RuntimeException("Can's select root objects");
            }

            putSelection(object.getPath(), mBaseAlias, mBaseSelect);
        } else {
            String parentPath = getNodeParentPath(object);
            IModelObject parent = (IModelObject) mModel.findNodeByPath(parentPath);
            // Only one-to-one children join the parent's query, which must already be registered.
            if (isOneToOneRel(parent, object)) {
                // append this selection to the parent selection
                appendObjectToSelection(object);
            }
        }
    }

    @Override
    public JsonArray getResultAsJsonArray() {
        // Selection happens once; repeated calls hand back the same array.
        ensureObjectsSelected();
        return mResultsArray;
    }

    @Override
    public List<Uri> getResultAsUriList() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isOneToOneRel(IModelObject parent, IModelObject child) {
        // Only "location" and "map" directly beneath "country" count as one-to-one.
        String name = child.getName();
        String parentName = parent.getName();

        boolean isOneToOne = false;
        if ("country".equals(parentName)) {
            switch (name) {
                case "location":
                case "map":
                    isOneToOne = true;
                    break;
            }
        }
        return isOneToOne;
    }

    private void ensureObjectsSelected() {
        if (mObjectsSelected) {
            return;
        }
        if (!mObjectsSelections.isEmpty()) {

            // execute the base selection
            Selection st = mObjectsSelections.get("country");
            if (st != null) {
                SelectOperation select = st.getOperation();
                mProviderContext.execute(select, false);

                // compose the result
                mResultsArray = readObjects(st, new Gson());
            }
        }
        // Marked done even with no selections, which caches the current array and blocks further
        // putSelection calls.
        mObjectsSelected = true;
    }

    private JsonArray readObjects(final Selection st, final Gson gson) {
        JsonArray array = new JsonArray();
        Map<String, String> paths = st.getPathAliasMap();
        List<Map<String, ContentValues>> resulSet = st.getOperation().get();
        List<String> orderedPaths = st.getPaths();
        // In-place reversal puts children before parents: [country, country.location, country.map]
        // becomes [country.map, country.location, country]. The loop iterates this list, and it is
        // reversed back before returning.
        Collections.reverse(orderedPaths);

        for (Map<String, ContentValues> resultRow : resulSet) {
            // we have to create an object out of the row
            Stack<Pair<String, JsonElement>> objStack = new Stack<>();
            for (String path : st.getPaths()) { // get objects in reverse order
                String alias = paths.get(path);
                ContentValues vals = resultRow.get(alias);
                String json = vals.getAsString("json");
                // No row from the left join for this path leaves "json" null, so the path is
                // skipped.
                if (json == null) {
                    continue;
                }
                JsonElement obj = gson.fromJson(json, JsonElement.class);
                // With the reversed order, map and then location are pushed, since location is not
                // map's parent; country then pops both and adds them under their names.
                while (obj.isJsonObject() && !objStack.isEmpty()) {
                    Pair<String, JsonElement> pe = objStack.peek();
                    if (isChildOf(pe.first, path)) {
                        objStack.pop();
                        String childName = getNodeName(pe.first);
                        obj.getAsJsonObject().add(childName, pe.second);
                    } else {
                        // next pair path does not belong to the current object path hierarchy, so just stop
                        break;
                    }
                }
                objStack.push(new Pair<>(path, obj));
            }

            if (objStack.isEmpty()) {
                Log.d(LOG_TAG, "No objects ready");
            } else {
                // Only the top entry is kept; it is the root when the root's json is present.
                Pair<String, JsonElement> result = objStack.pop();
                array.add(result.second);
            }
        }
        Collections.reverse(orderedPaths);
        return array;
    }

    @Override
    protected JsonArray selectLinkTarget(final IModelLink link, final IModelRel rel, final IModel.IModelObject targetObject, final JsonObject sourceObj, final Pair<String, String> refPair, final SelectOperation relSelection) {
        return null;
    }
}
