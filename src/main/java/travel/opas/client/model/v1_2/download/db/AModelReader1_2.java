/*
 * Shared logic for readers that rebuild model objects as JSON from the database. During the visit,
 * subclasses register queries: a root's base query through putSelection, one-to-one children
 * left-joined into the parent's query, or a separate query whose key is read later from the
 * parent's result. Each Selection records which table alias serves which model path. Links are not
 * resolved while visiting; visitLink queues work that later finds source objects in mResultsArray,
 * queries the relation for each and attaches what selectLinkTarget returns.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IModel;
import org.tellevik.core2.IModel.IModelLink;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelProperty;
import org.tellevik.core2.IModel.IModelRel;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.FutureResultString;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.download.db.AModelDbHelper;

public abstract class AModelReader1_2 extends ADbModelVisitor {
    protected final Set<String> mIncludePaths;
    protected final Set<String> mExcludePaths;
    /**
     * Root JSON objects built from executed selections; getSourceObjects searches these, and link
     * targets are added into them in place.
     */
    protected JsonArray mResultsArray = new JsonArray();
    /**
     * Once true, putSelection refuses any new selection.
     */
    protected boolean mObjectsSelected;
    protected boolean mLinksSelected;
    /**
     * A map of base selection operation and a list of relsRelevant for each selection
     */
    protected Map<String, Selection> mObjectsSelections = new HashMap<>();

    /**
     * A deferred runnables to perform after all object selection completes
     */
    protected List<Runnable> mLinksSelections = new LinkedList<>();

    protected AModelReader1_2(ContentProviderContext providerContext, IModel model, Set<String> includePaths, Set<String> excludePaths) {
        super(providerContext, model);
        mIncludePaths = includePaths;
        mExcludePaths = excludePaths;
    }

    @SuppressWarnings("unused")
    @Override
    public void visitProperty(IModelProperty property) {

    }

    @Override
    public void visitLink(final IModelLink link) {
        mProviderContext.throwIfCancelled();
        if (!shouldInclude(link)) {
            return;
        }

        String relId = link.getRef();
        final IModel.IModelRel rel = mModel.findRel(relId);

        // In this case we can only defer relations selection until we have all base objects created
        mLinksSelections.add(new Runnable() {
            @Override
            public void run() {
                // The rel was resolved at visit time and is captured here, so only the query
                // waits.
                onLinkToObject(link, rel);
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void visitRel(IModelRel rel) {

    }

    /**
     * Returns the selected objects as a JSON array
     */
    public abstract JsonArray getResultAsJsonArray();

    public abstract List<Uri> getResultAsUriList();

    /**
     * The check for nodes which should be included through `includePaths`/`excludePaths` to be performed in the actual visitors
     */
    protected boolean shouldInclude(IModelNode node) {
        if (!node.isDownloadable()) {
            return false;
        }
        // A non-null include set wins and the exclude set is then ignored, so an empty include set
        // admits nothing; with both sets null every downloadable node passes.
        if (mIncludePaths != null) {
            return mIncludePaths.contains(node.getPath());
        } else if (mExcludePaths != null) {
            return !mExcludePaths.contains(node.getPath());
        }
        return true;
    }


    /**
     * Decides whether a child is joined into its parent's row; onLinkToObject also uses it to
     * store one link target instead of an array.
     */
    protected abstract boolean isOneToOneRel(IModelObject parent, IModelObject value);

    /**
     * Returns the target JSON objects for one source object; null or an empty array leaves that
     * source without the link field.
     */
    protected abstract JsonArray selectLinkTarget(IModelLink link, IModel.IModelRel rel, IModelObject targetObj, JsonObject sourceObj, Pair<String, String> refPair, SelectOperation relSelection);

    /**
     * The link's source and target field names map through the rel to model paths, and the source
     * objects at that path are read from mResultsArray.
     */
    private void onLinkToObject(IModelLink link, IModel.IModelRel rel) {
        String src = link.getSourceField();
        String tgt = link.getTargetField();
        String srcPath = rel.getRef(src);
        String tgtPath = rel.getRef(tgt);

        IModelObject srcObj = (IModelObject) mModel.findNodeByPath(srcPath);
        IModelObject tgtObj = (IModelObject) mModel.findNodeByPath(tgtPath);
        String srcPK = getPrimaryKeyColumn(srcObj);

        List<JsonObject> sources = getSourceObjects(srcPath); //all jsonArrays should be flatten here
        if (sources.isEmpty()) {
            return;
        }

        for (JsonObject src_obj : sources) {
            JsonPrimitive pk = src_obj.getAsJsonPrimitive(srcPK);
            String pkVal = pk.getAsString();
            // Sources with an empty key value get no link field.
            if (TextUtils.isEmpty(pkVal)) {
                continue;
            }


            Pair<String, String> srcRefPair = getColumnsForRef(srcObj);
            Pair<String, String> tgtRefPair = getColumnsForRef(tgtObj);

            List<String> relColumns = new ArrayList<>(2);
            relColumns.add(srcRefPair.second);
            relColumns.add(tgtRefPair.second);

            // Queries the rel for rows whose source reference column equals this key and returns
            // both reference columns. For a source table T keyed by id, the condition is T_id =
            // pkVal.
            SelectOperation relSelection = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(), rel, srcRefPair.second, pkVal, relColumns);
            JsonArray rel_objs = selectLinkTarget(link, rel, tgtObj, src_obj, tgtRefPair, relSelection);

            if (rel_objs != null && rel_objs.size() > 0) {
                // Many-valued links keep the whole array; one-to-one links keep only its first
                // element.
                if (!isOneToOneRel(srcObj, tgtObj)) {
                    src_obj.add(link.getName(), rel_objs);
                } else {
                    src_obj.add(link.getName(), rel_objs.get(0)); // get the first element
                }
            }
        }
    }

    /**
     * Collects each JSON object found at srcPath across the result roots. Gson's get returns the
     * stored instances, so fields added to them appear in mResultsArray. Paths that resolve to
     * nothing or to a primitive are skipped, and an array with a non-object element throws
     * IllegalArgumentException.
     */
    protected List<JsonObject> getSourceObjects(String srcPath) {
        List<JsonObject> sources = new LinkedList<>();

        for (JsonElement result : mResultsArray) {
            JsonObject root = result.getAsJsonObject();
            JsonElement src = ADbModelVisitor.findElementByPath(srcPath, root);

            if (src != null && src.isJsonObject()) {
                sources.add(src.getAsJsonObject());
            } else if (src != null && src.isJsonArray()) {

                JsonArray sourceArray = src.getAsJsonArray();
                for (JsonElement e : sourceArray) {
                    if (e.isJsonObject()) {
                        sources.add(e.getAsJsonObject());
                    } else {
                        throw new IllegalArgumentException("The relation source was not object");
                    }

                }
            }
        }
        return sources;
    }

    protected void appendObjectToSelection(IModelObject object) {
        appendObjectToSelection(object, null);
    }

    /**
     * Appends the object to the selection of its parent path by a left outer join
     *
     * @param object  to be appended to an existing selection
     * @param columns columns to select for the object, or null
     */
    protected void appendObjectToSelection(IModelObject object, List<String> columns) {
        // The parent's path must already belong to a registered selection; findSelection returns
        // null otherwise and getOperation fails.
        String parentPath = getNodeParentPath(object);
        IModelObject parentObject = (IModelObject) mModel.findNodeByPath(parentPath);

        Selection selection = findSelection(parentPath);
        SelectOperation parentSelection = selection.getOperation();
        String parAlias = selection.getPathAliasMap().get(parentPath);
        Pair<String, String> parRefPair = getColumnsForRef(parentObject);

        // construct the column list
        if (columns == null) {
            columns = new LinkedList<>();
        }

        // The caller's list is changed in place. "json" is added once, then the parent's reference
        // column and this object's primary-key column are appended.
        if (!columns.contains("json")) {
            columns.add("json");
        }
        columns.add(parRefPair.second);
        columns.add(getPrimaryKeyColumn(object));

        // Joins the object's table to the parent alias through the parent's reference and
        // primary-key columns; the returned alias labels this object's columns in each result row.
        String alias = parentSelection.appendLeftOuterJoin(AModelDbHelper.getTableName(object), parRefPair.second, parAlias, parRefPair.first, columns);

        // Registering the path in the parent's selection lets readObjects nest this object under
        // its parent; addPath keeps insertion order, so parents precede children.
        selection.addPath(object.getPath(), alias);
    }

    /**
     * This method assumes a 'one-to-many' relation
     *
     * @param object to be selected separately
     */
    protected void createOneToManySelection(IModelObject object) {
        // Create a separate selection
        String parentPath = getNodeParentPath(object);
        IModelObject parentObject = (IModelObject) mModel.findNodeByPath(parentPath);
        Selection parentSelection = findSelection(parentPath);
        // Rows are matched on the parent's reference column, e.g. T_id for a parent table T keyed
        // by id.
        String parRefCol = getRefColumn(parentObject);

        List<String> columns = new LinkedList<>();

        // Without a primary key the fallback "id" column is read explicitly.
        if (object.getPrimaryKey() == null) {
            columns.add("id");
        }
        columns.add("json");
        columns.add(parRefCol);

        // The comparison value is a future resolved from the parent selection's result, so it only
        // yields a key once that result exists.
        SelectOperation objectSelection = SelectOperation.createPendingWhereEqualsOperation(mProviderContext.getReadableDatabase(), object, parRefCol, getFutureVal(parentPath, parentObject, parentSelection), columns);
        // Becomes its own selection with the table name as alias; putSelection throws once objects
        // are selected or if the path is already held.
        putSelection(object.getPath(), AModelDbHelper.getTableName(object), objectSelection);
    }

    /**
     * Reads the parent's key from the first result row under the alias recorded for path. Later
     * rows are not consulted, and a missing or empty result yields null.
     */
    protected FutureResultString getFutureVal(final String path, final IModelObject obj, Selection parentSelection) {
        final Selection selection = parentSelection;
        return new FutureResultString() {

            @Override
            public String get() {
                SelectOperation op = selection.getOperation();
                String alias = selection.getPathAliasMap().get(path);
                List<Map<String, ContentValues>> result = op.get();
                Map<String, ContentValues> row = (result != null && result.size() > 0) ? result.get(0) : null;
                if (row != null && row.size() > 0) {
                    ContentValues vals = row.get(alias);
                    return vals.getAsString(getPrimaryKeyColumn(obj));
                }
                return null;
            }
        };
    }

    /**
     * Wraps values already at hand; the key is read from vals each time get runs.
     */
    protected FutureResultString getFutureVal(final IModelObject obj, final ContentValues vals) {
        return new FutureResultString() {

            @Override
            public String get() {
                return vals.getAsString(getPrimaryKeyColumn(obj));
            }
        };
    }

    /**
     * Linear scan that returns the first selection whose alias map holds the path, or null.
     */
    protected Selection findSelection(String pathToSelection) {
        for (Selection selection : mObjectsSelections.values()) {
            if (selection.mPathToAliasMap.containsKey(pathToSelection)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Starts a new selection rooted at path, stored in mObjectsSelections under that path.
     */
    protected void putSelection(String path, String aliasPrefix, SelectOperation selection) {
        if (mObjectsSelected) {
            throw new IllegalArgumentException(String.format("Attempting to add a selection for %s object after selections completed", path));
        }

        for (Selection sel : mObjectsSelections.values()) {
            if (sel.mPathToAliasMap.containsKey(path)) {
                throw new IllegalArgumentException(String.format("Adding selection for path already in the list, %s", path));
            }
        }

        Selection sel = new Selection(selection);
        sel.addPath(path, aliasPrefix);
        mObjectsSelections.put(path, sel);
    }

    /**
     * One query plus the model paths it yields: each path maps to the alias of its columns, and
     * mPathsSeq keeps the order they were added.
     */
    protected static class Selection {
        private final SelectOperation mSelectOp;
        private final Map<String, String> mPathToAliasMap = new HashMap<String, String>();
        private final List<String> mPathsSeq = new LinkedList<>(); // paths sequence

        public Selection(SelectOperation selection) {
            mSelectOp = selection;
        }

        public SelectOperation getOperation() {
            return mSelectOp;
        }

        public Map<String, String> getPathAliasMap() {
            return mPathToAliasMap;
        }

        public void addPath(String path, String aliasPrefix) {
            mPathToAliasMap.put(path, aliasPrefix);
            mPathsSeq.add(path);
        }

        /**
         * Returns the live list; readObjects reverses it in place and later restores it.
         */
        public List<String> getPaths() {
            return mPathsSeq;
        }

    }


}
