/*
 * Builds SQL selects over the reference model while the model is visited, then runs them and turns
 * the stored JSON columns into a JsonArray of mtgobject_reference objects with their children
 * nested inside. visitObject registers the supplied base select for the reference root and joins
 * content rows onto it. Every other included object either joins its parent's select or gets its
 * own one-to-many select. getResultAsJsonArray then reads root rows, runs child selects per parent
 * row, nests joined objects by path, merges rows that share a uuid, wraps single content into
 * arrays and finally runs the queued link tasks.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.tellevik.core2.IModel;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

public class MtgObjectReferenceReader1_2 extends AModelReader1_2 {
    private static final String LOG_TAG = "MtgObjectReferenceReader1_2";
    /**
     * Select for the root reference rows, supplied by the caller; visiting the root object fails
     * if it is null.
     */
    private SelectOperation mBaseSelect;
    /**
     * Alias of the root table inside mBaseSelect, registered against the root path so readObjects
     * can find its columns in each row map.
     */
    private String mBaseAlias;
    /**
     * Languages that joined content rows must match; null or empty leaves content unfiltered by
     * language.
     */
    private final String[] mLanguages;

    public MtgObjectReferenceReader1_2(ContentProviderContext providerContext, IModel model, Set<String> includePaths, Set<String> excludePaths, SelectOperation mtgObjectRefSelect,
                                       String mtgObjectRefSelectionAlias, String[] languages) {
        super(providerContext, model, includePaths, excludePaths);
        mBaseSelect = mtgObjectRefSelect;
        mBaseAlias = mtgObjectRefSelectionAlias;
        mLanguages = languages;
    }

    @Override
    public void visitObject(IModel.IModelObject object) {
        // Checked first so a cancelled download stops the model walk at the next object.
        mProviderContext.throwIfCancelled();

        if (!shouldInclude(object)) return;

        if ("mtgobject_reference".equals(object.getName())) {
            if (mBaseSelect == null) throw new RuntimeException("Can's select root objects");
            putSelection(object.getPath(), mBaseAlias, mBaseSelect);
        } else if ("content".equals(object.getName())) {
            appendContentToMtgSelection(object);
        } else {
            IModel.IModelObject parent = (IModel.IModelObject) mModel.findNodeByPath(getNodeParentPath(object));
            // One-to-one children join into the parent's select and arrive in the same row; any
            // other child gets its own select, which readObjects runs once per parent row.
            if (!isOneToOneRel(parent, object))
                createOneToManySelection(object);
            else
                appendObjectToSelection(object);
        }
    }

    @Override
    public JsonArray getResultAsJsonArray() {
        // Order matters: ensureContent does nothing until objects have been selected, and the link
        // tasks run only after the result array is built.
        ensureObjectsSelected();
        ensureContent();
        ensureLinksSelected();
        return mResultsArray;
    }

    private void ensureObjectsSelected() {
        // The flag is set even when no root selection exists, so the query runs at most once and
        // later calls reuse mResultsArray.
        if (!mObjectsSelected) {
            if (!mObjectsSelections.isEmpty()) {
                Selection rootSelection = mObjectsSelections.get("mtgobject_reference");
                if (rootSelection != null) {
                    SelectOperation operation = rootSelection.getOperation();
                    mProviderContext.execute(operation, false);
                    Gson gson = new Gson();
                    mResultsArray = readObjects(rootSelection, gson);
                }
            }
            mObjectsSelected = true;
        }
    }

    private void ensureLinksSelected() {
        if (!mLinksSelected) {
            // Each queued task runs once; mLinksSelected keeps a second getResultAsJsonArray call
            // from repeating them.
            for (Runnable task : mLinksSelections)
                task.run();
            mLinksSelected = true;
        }
    }

    /**
     * Each row of the executed operation yields one JSON element: the columns of every joined path
     * are parsed, one-to-many children are fetched and attached, and joined children are nested
     * into their parents before the outermost element goes to the result.
     */
    private JsonArray readObjects(Selection rootSelection, Gson gson) {
        JsonArray result = new JsonArray();
        Map<String, String> pathAliasMap = rootSelection.getPathAliasMap();
        List<Map<String, ContentValues>> list = rootSelection.getOperation().get();
        List<String> paths = rootSelection.getPaths();
        // The path list is reversed in place and restored before returning; the stack nesting
        // below only attaches entries pushed earlier, so child paths must come before their
        // parents.
        Collections.reverse(paths);
        for (Map<String, ContentValues> map : list) {
            Stack<Pair<String, JsonElement>> stack = new Stack<>();
            for (String path : rootSelection.getPaths()) {
                ContentValues cv = map.get(pathAliasMap.get(path));
                String json = cv.getAsString("json");
                // A left outer join with no matching row leaves json null, so that path adds
                // nothing to this row.
                if (json == null) continue;
                JsonElement element = gson.fromJson(json, JsonElement.class);
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // Content JSON receives the row id from the joined id column that
                    // appendContentToMtgSelection selects.
                    if ("content".equals(getNodeName(object.getAsJsonPrimitive("_path").getAsString()))) {
                        object.addProperty("id", cv.getAsInteger("id").intValue());
                    }
                    Map<String, Selection> childrenSelections = findChildrenSelection(path);
                    for (String name : childrenSelections.keySet()) {
                        Selection childSelection = childrenSelections.get(name);
                        SelectOperation op = childSelection.getOperation();
                        // The child select is bound to the current parent row through getFutureVal
                        // and executed again, so one child query runs per parent row and its rows
                        // are read recursively.
                        op.setFutureVal(getFutureVal((IModel.IModelObject) mModel.findNodeByPath(path), cv));
                        mProviderContext.execute(op, false);
                        JsonArray arr = readObjects(childSelection, gson);
                        // An empty child result adds no property; a non-empty one is flattened and
                        // stored under the child's node name.
                        if (arr != null && arr.size() > 0)
                            object.add(name, flattenArray(arr));
                    }
                }

                // Nests already read child objects into the current one
                while (element.isJsonObject() && !stack.isEmpty()) {
                    Pair<String, JsonElement> peek = stack.peek();
                    if (isChildOf(peek.first, path)) {
                        peek = stack.pop();
                        String peekNodeName = getNodeName(peek.first);
                        element.getAsJsonObject().add(peekNodeName, peek.second);
                    } else break;
                }
                stack.push(new Pair<>(path, element));
            }
            // The element left on top of the stack is the outermost one read for the row; an empty
            // stack means every path had null json.
            if (!stack.isEmpty()) {
                JsonElement peek = stack.pop().second;
                boolean canBeAdded = true;
                if (peek.isJsonObject()) {
                    JsonPrimitive primitive = peek.getAsJsonObject().getAsJsonPrimitive("_path");
                    String path = primitive.getAsString();
                    // Root references are not appended directly: rows sharing a uuid, such as one
                    // per language from the content join, are folded into one object.
                    if ("mtgobject_reference".equals(path)) {
                        canBeAdded = false;
                        JsonPrimitive primitiveUUID = peek.getAsJsonObject().getAsJsonPrimitive("uuid");
                        String uuid = primitiveUUID.getAsString();
                        boolean added = false;
                        // Merges content of rows with the same uuid into one object
                        for (JsonElement res : result) {
                            JsonObject obj = res.getAsJsonObject();
                            String resUUID = obj.getAsJsonPrimitive("uuid").getAsString();
                            if (uuid.equals(resUUID)) {
                                added = true;
                                JsonArray contentArr;
                                JsonElement contentElem = obj.get("content");
                                JsonElement peekContent = peek.getAsJsonObject().get("content");
                                // Example: row 1 for uuid A adds A with content {en}; row 2 for A
                                // turns that into [{en}] and appends its own content, giving
                                // [{en},{de}].
                                if (!contentElem.isJsonArray()) {
                                    contentArr = new JsonArray();
                                    contentArr.add(contentElem);
                                    obj.remove("content");
                                    obj.add("content", contentArr);
                                } else {
                                    contentArr = contentElem.getAsJsonArray();
                                }
                                if (peekContent.isJsonArray())
                                    contentArr.addAll(peekContent.getAsJsonArray());
                                else
                                    contentArr.add(peekContent);
                                break;
                            }
                        }
                        // A uuid seen for the first time is added here; canBeAdded stays false so
                        // it is not added twice.
                        if (!added) {
                            result.add(peek);
                        }
                    }
                }

                // Elements whose _path is not the root, and non-object elements, go straight into
                // the result.
                if (canBeAdded) {
                    result.add(peek);
                }
            } else {
                Log.d(LOG_TAG, "No objects ready");
            }
        }
        Collections.reverse(paths);
        return result;
    }

    /**
     * Collects every registered selection whose key isChildOf accepts for this path, keyed by the
     * key's node name, which becomes the property name in the parent JSON.
     */
    private Map<String, Selection> findChildrenSelection(String path) {
        Map<String, Selection> result = new HashMap<>();
        for (String key : mObjectsSelections.keySet()) {
            if (isChildOf(key, path)) {
                result.put(getNodeName(key), mObjectsSelections.get(key));
            }
        }
        return result;
    }

    private void ensureContent() {
        if (!mObjectsSelected) return;

        JsonArray drop = new JsonArray();
        for (JsonElement element : mResultsArray) {
            JsonObject obj = element.getAsJsonObject();
            // A reference with a single content row keeps content as a bare object after
            // readObjects; wrapping it here makes single-row and merged references both expose
            // content as an array.
            JsonElement mtgobjectRef = findElementByPath("mtgobject_reference.content", obj);
            if (mtgobjectRef != null && mtgobjectRef.isJsonObject()) {
                JsonArray array = new JsonArray();
                array.add(mtgobjectRef);
                obj.remove("content");
                obj.add("content", array);
            }
        }

        for (JsonElement item : drop)
            mResultsArray.remove(item);
    }

    @Override
    public List<Uri> getResultAsUriList() {
        // This reader only produces JSON output.
        throw new UnsupportedOperationException();
    }

    @Override
    protected JsonArray selectLinkTarget(IModel.IModelLink link, IModel.IModelRel rel, IModel.IModelObject linkTarget, JsonObject jsonObject, Pair<String, String> relColumns, SelectOperation select) {
        JsonArray targetJsonArray = null;
        // Runs the rel-table select supplied by the caller, then resolves the collected target ids
        // with a second query on the target table.
        mProviderContext.execute(select, false);

        List<Map<String, ContentValues>> resultList = select.get();
        List<String> targetIds = new ArrayList<>(resultList.size());
        for (Map<String, ContentValues> map : resultList) {
            // Target ids come from the rel table's second column, one per row.
            targetIds.add(map.get(AModelDbHelper.getTableName(rel)).getAsString(relColumns.second));
        }
        // With no target ids, or a target other than media or content_provider, the method returns
        // null.
        if (!targetIds.isEmpty()) {
            if ("media".equals(linkTarget.getName())) {
                targetJsonArray = selectMedia(linkTarget, targetIds);
            } else if ("content_provider".equals(linkTarget.getName())) {
                targetJsonArray = selectContentProvider(linkTarget, targetIds);
            }
        }
        return targetJsonArray;
    }

    /**
     * Loads the target rows whose primary key is in targetIds and parses each json column; rows
     * with null json, or JSON that Gson parses to null, are left out.
     */
    private JsonArray selectMedia(IModel.IModelObject linkTarget, List<String> targetIds) {
        SelectOperation op = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkTarget, linkTarget.getPrimaryKey().getName(),
                targetIds.toArray(new String[targetIds.size()]), null);
        mProviderContext.execute(op, false);
        List<Map<String, ContentValues>> resultList = op.get();
        JsonArray arr = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> map : resultList) {
            ContentValues cv = map.get(AModelDbHelper.getTableName(linkTarget));
            String json = cv.getAsString("json");
            if (json != null) {
                JsonObject obj = gson.fromJson(json, JsonObject.class);
                if (obj != null)
                    arr.add(obj);
            }
        }
        return arr;
    }

    /**
     * Same query and parsing as selectMedia, applied to the content provider target.
     */
    private JsonArray selectContentProvider(IModel.IModelObject linkTarget, List<String> targetIds) {
        SelectOperation op = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkTarget, linkTarget.getPrimaryKey().getName(),
                targetIds.toArray(new String[targetIds.size()]), null);
        mProviderContext.execute(op, false);
        List<Map<String, ContentValues>> resultList = op.get();
        JsonArray arr = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> map : resultList) {
            ContentValues cv = map.get(AModelDbHelper.getTableName(linkTarget));
            String json = cv.getAsString("json");
            if (json != null) {
                JsonObject obj = gson.fromJson(json, JsonObject.class);
                if (obj != null)
                    arr.add(obj);
            }
        }
        return arr;
    }

    @Override
    protected boolean isOneToOneRel(IModel.IModelObject object, IModel.IModelObject target) {
        String name = target.getName();
        // Only content_provider and location under mtgobject_reference count as one-to-one; every
        // other parent-child pair, including these names under another parent, is read through its
        // own select.
        if ("mtgobject_reference".equals(object.getName())) {
            if ("content_provider".equals(name))
                return true;
            if ("location".equals(name))
                return true;
        }
        return false;
    }

    private void appendContentToMtgSelection(IModel.IModelObject contentObject) {
        IModel.IModelObject mtgObj = mModel.findObject("mtgobject_reference");
        // The content's parent path must already have a selection, which visitObject creates when
        // it reaches the reference root.
        Selection mtgObjSelection = findSelection(getNodeParentPath(contentObject));
        SelectOperation op = mtgObjSelection.getOperation();
        Pair<String, String> rel = ADbModelVisitor.getColumnsForRef(mtgObj);
        List<String> columns = new LinkedList<>();
        columns.add("id");
        columns.add("json");
        String parentAlias = mtgObjSelection.getPathAliasMap().get(mtgObj.getPath());
        // A left outer join keeps references without matching content; id and json are the only
        // content columns readObjects uses.
        String contentAlias = op.appendLeftOuterJoin(AModelDbHelper.getTableName(contentObject), rel.second, parentAlias, rel.first, columns);

        // The filter applies to the joined content alias only, so each matching content row gives
        // its own result row, which readObjects later merges by uuid.
        if (mLanguages != null && mLanguages.length > 0)
            op.extendSelectionWithColumnIn(contentAlias, "language", mLanguages);

        // Registering the path with its alias lets readObjects find the content columns in each
        // row.
        mtgObjSelection.addPath(contentObject.getPath(), contentAlias);
    }
}
