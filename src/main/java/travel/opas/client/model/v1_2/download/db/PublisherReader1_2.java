/*
 * Reads a stored publisher and its related records back from the local database as JSON. Walking
 * the model through visitObject registers the root under a caller-supplied select, joins
 * content_provider into that same select, and gives each other included object its own one-to-many
 * selection. getResultAsJsonArray then runs the root select once, rebuilds one nested JSON object
 * per result row from the per-path json columns, and runs the queued link selections. Link targets
 * are found by reading ids from a relation table and loading media or content_provider rows by
 * primary key.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

public class PublisherReader1_2 extends AModelReader1_2 {
    private static final String LOG_TAG = "PublisherReader1_2";
    /**
     * Select supplied by the caller for the root rows; if it is null, visiting the root throws.
     */
    private SelectOperation mBaseSelect;
    /**
     * Alias under which the root's columns appear in each row returned by mBaseSelect.
     */
    private String mBaseAlias;

    protected PublisherReader1_2(ContentProviderContext providerContext, IModel model, Set<String> includePaths, Set<String> excludePaths, SelectOperation baseSelect, String baseAlias) {
        super(providerContext, model, includePaths, excludePaths);
        mBaseSelect = baseSelect;
        mBaseAlias = baseAlias;
    }

    @Override
    public void visitObject(IModelObject object) {
        // Checked on every visited node, so a cancelled read stops during the walk and not after
        // it.
        mProviderContext.throwIfCancelled();

        if (!shouldInclude(object)) {
            return;
        }

        // ensureObjectsSelected later looks this root selection up under the literal key
        // "publisher".
        if ("publisher".equals(object.getName())) {
            if (mBaseSelect == null) {
                throw new RuntimeException("Can's select root objects");
            }
            putSelection(object.getPath(), mBaseAlias, mBaseSelect);
        } else {
            // The parent is found by path to decide whether this child can share the parent's rows
            // or needs a separate query.
            IModelObject parent = (IModelObject) mModel.findNodeByPath(ADbModelVisitor.getNodeParentPath(object));
            if (isOneToOneRel(parent, object)) {
                appendObjectToSelection(object);
            } else {
                createOneToManySelection(object);
            }
        }
    }

    @Override
    public JsonArray getResultAsJsonArray() {
        // Objects are read before links are run; each step runs only once, so repeated calls
        // return the same array.
        ensureObjectsSelected();
        ensureLinksSelected();
        return mResultsArray;
    }

    private void ensureObjectsSelected() {
        if (!mObjectsSelected) {
            // If nothing was registered or nothing is stored under "publisher", mResultsArray is
            // left as it was, and the flag is still set so the read is not retried.
            if (!mObjectsSelections.isEmpty()) {
                String root = "publisher";
                Selection selection = mObjectsSelections.get(root);
                if (selection != null) {
                    SelectOperation operation = selection.getOperation();
                    mProviderContext.execute(operation, false);
                    Gson gson = new Gson();
                    mResultsArray = readObjects(selection, gson);
                }
            }
            mObjectsSelected = true;
        }
    }

    private JsonArray readObjects(Selection selection, Gson gson) {

        JsonArray result = new JsonArray();

        Map<String, String> aliases = selection.getPathAliasMap();
        List<Map<String, ContentValues>> selectionResult = selection.getOperation().get();
        List<String> paths = selection.getPaths();
        // Reversing puts deeper paths before their parents; the list is reversed back before
        // returning so the selection's own order is kept for later callers.
        Collections.reverse(paths);
        for (Map<String, ContentValues> aliasedResult : selectionResult) {
            // Children come before their parents, so each parent collects the child elements pushed before it
            Stack<Pair<String, JsonElement>> stack = new Stack<>();
            for (String path : selection.getPaths()) {
                String alias = aliases.get(path);
                ContentValues cv = aliasedResult.get(alias);
                // A null json column skips this path, so nothing is pushed or attached for it.
                String json = cv.getAsString("json");
                if (json != null) {
                    JsonElement element = gson.fromJson(json, JsonElement.class);
                    // Only an object can take children: each stacked element whose path is a child
                    // of this path is popped and added as a field named after that child node.
                    // Example: with the publisher path and its content_provider child, the child
                    // is visited and pushed first, then the publisher pops it and stores it under
                    // the content_provider name.
                    while (element.isJsonObject() && !stack.isEmpty()) {
                        Pair<String, JsonElement> last = stack.peek();
                        if (ADbModelVisitor.isChildOf(last.first, path)) {
                            stack.pop();
                            String name = ADbModelVisitor.getNodeName(last.first);
                            element.getAsJsonObject().add(name, last.second);
                        } else {
                            break;
                        }
                    }
                    stack.push(new Pair<>(path, element));
                }
            }
            // The top element is the last one pushed, normally the root with its children
            // attached, and it becomes one result entry; a row whose json columns are all null
            // adds nothing.
            if (!stack.isEmpty()) {
                result.add(stack.pop().second);
            } else {
                Log.d(LOG_TAG, "No objects ready");
            }
        }
        Collections.reverse(paths);
        return result;
    }

    private void ensureLinksSelected() {
        if (!mLinksSelected) {
            // Runs each queued link selection in the order it was added; the flag keeps this to a
            // single run.
            for (Runnable runnable : mLinksSelections) {
                runnable.run();
            }
            mLinksSelected = true;
        }
    }

    @Override
    public List<Uri> getResultAsUriList() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isOneToOneRel(IModelObject parent, IModelObject child) {
        String childName = child.getName();
        // Only content_provider directly under publisher counts as one-to-one, so it is joined
        // into the root select; any other child gets a separate one-to-many selection.
        return "publisher".equals(parent.getName()) && "content_provider".equals(childName);
    }

    @Override
    protected JsonArray selectLinkTarget(IModelLink link, IModelRel rel, IModelObject targetObject, JsonObject sourceObj, Pair<String, String> refPair, SelectOperation select) {
        JsonArray targets = null;
        // The relation select is executed here, and each returned row is read through the relation
        // table's name.
        mProviderContext.execute(select, false);
        List<Map<String, ContentValues>> list = select.get();
        List<String> ids = new ArrayList<>(list.size());
        // Collects, from each row of the relation table, the id column named by
        // refPair.second.
        for (Map<String, ContentValues> stringContentValuesMap : list) {
            ContentValues contentValues = stringContentValuesMap.get(AModelDbHelper.getTableName(rel));
            String id = contentValues.getAsString(refPair.second);
            ids.add(id);
        }
        // With no ids, or with a target that is neither media nor content_provider, null is
        // returned, not an empty array.
        if (!ids.isEmpty()) {
            if ("media".equals(targetObject.getName())) {
                targets = selectMedia(targetObject, ids);
            } else if ("content_provider".equals(targetObject.getName())) {
                targets = selectContentProvider(targetObject, ids);
            }
        }
        return targets;
    }


    private JsonArray selectMedia(IModelObject media, List<String> ids) {
        // Loads the media rows whose primary key is one of the collected ids and returns each
        // row's json column parsed as an object; rows whose json is null or parses to null are
        // dropped.
        SelectOperation operation = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(),
                media,
                media.getPrimaryKey().getName(),
                ids.toArray(new String[ids.size()]),
                null);
        mProviderContext.execute(operation, false);
        List<Map<String, ContentValues>> list = operation.get();
        JsonArray result = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> item : list) {
            ContentValues contentValues = item.get(AModelDbHelper.getTableName(media));
            String json = contentValues.getAsString("json");
            if (json != null) {
                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                if (jsonObject != null) {
                    result.add(jsonObject);
                }
            }
        }
        return result;
    }

    private JsonArray selectContentProvider(IModelObject contentProvider, List<String> ids) {
        // Works like selectMedia, but reads the content_provider table and returns its parsed json
        // objects.
        SelectOperation operation = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(),
                contentProvider,
                contentProvider.getPrimaryKey().getName(),
                ids.toArray(new String[ids.size()]),
                null);
        mProviderContext.execute(operation, false);
        List<Map<String, ContentValues>> list = operation.get();
        JsonArray result = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> item : list) {
            ContentValues contentValues = item.get(AModelDbHelper.getTableName(contentProvider));
            String json = contentValues.getAsString("json");
            if (json != null) {
                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                if (jsonObject != null) {
                    result.add(jsonObject);
                }
            }
        }
        return result;
    }
}
