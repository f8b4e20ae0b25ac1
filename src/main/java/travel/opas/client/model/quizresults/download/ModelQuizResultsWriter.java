/*
 * Stores a downloaded quiz result document, with its contexts and optional quiz, by enqueuing
 * database insert operations while the model is walked. The root data is one JSON object with a
 * "quizresult" member, which holds a "context" array, and may have a "quiz" member. visitObject
 * enqueues the quiz result row, then one row per context, then the quiz row. It keeps each
 * operation so later rows can take their foreign key from a parent row id that is known only once
 * the parent has been inserted. visitLink for "quizresult.context.quiz" relates each context whose
 * context_uri equals the quiz URI to the quiz row. This relies on the same writer having already
 * visited "quizresult" and "quizresult.context".
 */
package travel.opas.client.model.quizresults.download;

import android.content.ContentValues;
import android.util.Pair;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.insert.PendingLongValInsertOperation;
import travel.opas.client.download.cp.operations.insert.RelationInsertOperation;
import travel.opas.client.download.cp.operations.insert.RowInsertOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.model.v1_2.download.db.ADbModelVisitor;
import travel.opas.client.model.v1_2.download.db.ModelWriter1_2;
import travel.opas.client.util.Log;

public class ModelQuizResultsWriter extends ADbModelVisitor {

    private static final String LOG_TAG = ModelWriter1_2.class.getSimpleName();
    /**
     * Set only when the "quiz" object is visited; visitLink reads it from a nested writer to get
     * the quiz row's insert operation.
     */
    private RowInsertOperation mQuizInsertOperation;
    // map which holds path to save operation mapping
    private Map<String, RowInsertOperation> mPathOperations;
    /**
     * Keyed by each context's index in the "context" array, so visitLink can find the row
     * operation for the context at the same index.
     */
    private SparseArray<RowInsertOperation> mContextOperations;
    /**
     * The downloaded document whose JSON every visit method reads.
     */
    private final IDataRoot mRoot;

    protected ModelQuizResultsWriter(ContentProviderContext contentProviderContext, IModel model,
            IDataRoot dataRoot) {
        super(contentProviderContext, model);
        mPathOperations = new HashMap<String, RowInsertOperation>();
        mContextOperations = new SparseArray<RowInsertOperation>();
        mRoot = dataRoot;
    }

    @Override
    public void visitLink(IModel.IModelLink link) {
        // Lets a cancelled provider request stop the walk before more operations are enqueued.
        mProviderContext.throwIfCancelled();
        // get ref to model relation definition
        final String relRef = link.getRef();
        IModel.IModelRel toRel = mModel.findRel(relRef);
        final String path = link.getPath();
        // load json data
        if ("quizresult.context.quiz".equals(path)) {

            JsonElement json = mRoot.getData(JsonElement.class);
            JsonArray contextArray = json.getAsJsonObject().getAsJsonObject("quizresult")
                    .getAsJsonArray("context");
            final int size = contextArray.size();
            // The quiz member may be missing; that is only an error once a context actually refers
            // to a quiz.
            JsonObject quizObj = json.getAsJsonObject().getAsJsonObject("quiz");
            RowInsertOperation rootOp = null;
            for (int i = 0; i < size; i++) {
                JsonObject context = contextArray.get(i).getAsJsonObject();
                final String contextUri = context.getAsJsonPrimitive("context_uri")
                        .getAsString();
                // Contexts marked "nocontext" have no quiz, so no relation is created for them.
                if (contextUri != null && !contextUri.equals("nocontext")) {
                    if (quizObj == null) {
                        throw new IllegalArgumentException(
                                "a context has a quiz URI but the quiz object not found, context URI=" + contextUri);
                    }
                    final String quizObjectUri = quizObj.getAsJsonPrimitive("uri")
                            .getAsString();
                    if (contextUri.equals(quizObjectUri)) {
                        // The quiz row is enqueued once, through a nested writer visiting only the
                        // "quiz" node, and then reused. Example: context URIs {Q, "nocontext", Q}
                        // with quiz URI Q visit the quiz node at index 0 and create relations for
                        // indexes 0 and 2.
                        if (rootOp == null) {
                            ModelQuizResultsWriter rootVisitor = new ModelQuizResultsWriter(
                                    mProviderContext, mModel, mRoot);
                            final IModel.IModelNode quizNode = mModel.findNodeByPath("quiz");
                            quizNode.visit(rootVisitor);
                            rootOp = rootVisitor.mQuizInsertOperation;
                        }
                        // The context's row operation comes from this writer's own map, filled
                        // when "quizresult.context" was visited.
                        final RowInsertOperation relOp = this.mContextOperations.get(i);
                        createRelationOp(toRel, context, quizObj, relOp, rootOp,
                                false);
                    }
                    else {
                        throw new IllegalArgumentException(
                                "a context has a URI but it's not equal to the quiz URI, context URI="
                                        + contextUri
                                        + " quiz URI=" + quizObjectUri);
                    }
                }
            }
        }
        else {
            // Only the context-to-quiz link is written; any other link is logged and skipped.
            Log.e(LOG_TAG, "Not processed link=%s", link.getName());
        }
    }

    /**
     * Creates relation (foreign key insert) operation for specified relation, objects details and
     * DB insertion operations
     *
     * @param toRel
     * @param firstObjJson
     * @param secondObjJson
     * @param firstObjOp
     * @param secondObjOp
     * @param skipIfExist pass true if relation entry should be skipped if it already exists in DB
     */
    private void createRelationOp(IModel.IModelRel toRel, JsonObject firstObjJson,
            JsonObject secondObjJson, RowInsertOperation firstObjOp, RowInsertOperation secondObjOp,
            boolean skipIfExist) {

        // The two ends of the relation are model paths, resolved to nodes so their table names and
        // key columns can be found.
        final String ref1 = toRel.getRef1();
        final String ref2 = toRel.getRef2();

        IModel.IModelNode firstObj = mModel.findNodeByPath(ref1);
        IModel.IModelNode secondObj = mModel.findNodeByPath(ref2);

        if (!firstObj.isObject() || !secondObj.isObject()) {
            throw new IllegalArgumentException(String.format(
                    "Attempting to create a relation to non-object, from %s to %s", ref1, ref2));
        }

        RowInsertOperation insertOp;
        // first table name, from FK table
        String fkTableName = AModelDbHelper.getTableName((IModel.IModelObject) firstObj);
        // second table name, to which FK relation exists if exist
        final String refTableName = AModelDbHelper.getTableName((IModel.IModelObject) secondObj);
        final Pair<String, JsonPrimitive> firstRefPk = ADbModelVisitor.getRefKey((IModel.IModelObject) firstObj,
                firstObjJson);
        final Pair<String, JsonPrimitive> secondRefPk = ADbModelVisitor.getRefKey((IModel.IModelObject) secondObj,
                secondObjJson);
        ContentValues values = new ContentValues();
        // The operation type depends on which ends are keyed by "id", a row id known only after
        // that end's insert runs. Each pending end gets its row id from that end's insert
        // operation, written into a "<table>_id" column. Any end with another key gets its key
        // value written directly.
        if ("id".equals(firstRefPk.first) && "id".equals(secondRefPk.first)) {
            // insert on second operation should be executed after first
            // relation insertion use references to these operations
            final RelationInsertOperation relOp = new RelationInsertOperation(
                    mProviderContext.getWritableDatabase());
            // With both ends keyed by row id, both columns are filled from the two insert
            // operations once they have run.
            relOp.setFirstRefColumn(fkTableName + "_id", firstObjOp);
            relOp.setSecondRefColumn(refTableName + "_id", secondObjOp);
            insertOp = relOp;
        }
        else if ("id".equals(firstRefPk.first)) {
            // create new pending value reference used for pending relation operation
            final PendingLongValInsertOperation relOp = new PendingLongValInsertOperation(
                    mProviderContext.getWritableDatabase());
            insertOp = relOp;
            putColumnValue(secondRefPk, values);
            // The variable is reused to hold the column name, e.g. table "quiz" gives column
            // "quiz_id".
            fkTableName = fkTableName + "_id";
            relOp.setPendingColumn(fkTableName, firstObjOp);
            if (skipIfExist) {
                // The skip check only covers the literal key value, since the pending row id is
                // not known yet.
                insertOp.setSkipIfExist(values);
            }
        }
        else if ("id".equals(secondRefPk.first)) {
            // create new pending value reference used for pending relation operation
            final PendingLongValInsertOperation relOp = new PendingLongValInsertOperation(
                    mProviderContext.getWritableDatabase());
            insertOp = relOp;
            putColumnValue(firstRefPk, values);
            fkTableName = refTableName + "_id";
            relOp.setPendingColumn(fkTableName, secondObjOp);
            if (skipIfExist) {
                insertOp.setSkipIfExist(values);
            }
        }
        else {
            // Neither end needs a row id, so a plain row of both key values is enough.
            insertOp = new RowInsertOperation(mProviderContext.getWritableDatabase());
            putColumnValue(firstRefPk, values);
            putColumnValue(secondRefPk, values);
            if (skipIfExist) {
                insertOp.setSkipIfExist(values);
            }
        }

        // The relation's own table is the target, not either object's table.
        insertOp.setTableName(toRel);
        insertOp.setContentValues(values);
        // enqueue database insert operation
        mProviderContext.enqueue(insertOp);
    }

    private void putColumnValue(Pair<String, JsonPrimitive> refPk, ContentValues values) {
        // String keys are stored as text; any other primitive is stored as an int.
        if (refPk.second.isString()) {
            values.put(refPk.first, refPk.second.getAsString());
        }
        else {
            values.put(refPk.first, refPk.second.getAsInt());
        }
    }

    @Override
    public void visitObject(IModel.IModelObject obj) {
        mProviderContext.throwIfCancelled();
        // save only downloadable objects
        if (!obj.isDownloadable()) {
            return;
        }
        // load json data from related root node
        JsonElement json = mRoot.getData(JsonElement.class);
        final String objPath = obj.getPath();
        if (objPath.equals("quizresult")) {
            JsonObject quizresultJson = json.getAsJsonObject().getAsJsonObject(objPath);
            // define and insert quiz result object to DB
            ContentValues values = new ContentValues();
            // filter json object
            values.put("json", JsonUtils.getPlainObject(
                    quizresultJson.getAsJsonObject(), obj).toString());
            final String quizresultUri = quizresultJson
                    .getAsJsonPrimitive("uri").getAsString();
            final String objectUri = quizresultJson
                    .getAsJsonPrimitive("object_uri").getAsString();
            // The quiz result URI becomes the primary key, and object_uri is stored in its own
            // column for lookups by the object it belongs to.
            values.put(obj.getPrimaryKey().getName(), quizresultUri);
            values.put("object_uri", objectUri);
            RowInsertOperation op = new RowInsertOperation(mProviderContext.getWritableDatabase());
            op.setTableName(obj);
            op.setContentValues(values);
            mProviderContext.enqueue(op);
            // set created insert operation
            mPathOperations.put(objPath, op);
        }
        else if (objPath.equals("quizresult.context")) {
            // load json data from related root node
            JsonObject quizresultJson = json.getAsJsonObject().getAsJsonObject("quizresult");
            final String parentPath = ADbModelVisitor.getNodeParentPath(obj);
            IModel.IModelObject parentNode = (IModel.IModelObject) mModel.findNodeByPath(parentPath);
            // get json array of related context values
            JsonArray relJson = quizresultJson.getAsJsonArray("context");
            final int size = relJson.size();
            for (int i = 0; i < size; i++) {
                JsonObject value = relJson.get(i).getAsJsonObject();
                final String uriValue = value.getAsJsonPrimitive("context_uri")
                        .getAsString();
                // values is the full row, while refCheckValues holds only the identifying columns,
                // the context URI and parent key, used to skip a duplicate row.
                ContentValues values = new ContentValues();
                ContentValues refCheckValues = new ContentValues();
                values.put("context_uri", uriValue);
                refCheckValues.put("context_uri", uriValue);
                // filter json object
                values.put("json", JsonUtils.getPlainObject(
                        value.getAsJsonObject(), obj).toString());
                // find column name and value for referenced table;
                // a row id reference has to be resolved from the parent insert operation

                boolean needsPendingValue = false;
                // The parent key is the same for every element, because it comes from the quiz
                // result JSON, not from the context.
                final Pair<String, JsonPrimitive> refKeyPair = ADbModelVisitor.getRefKey(parentNode, quizresultJson);
                // if parent PK is 'id', the referenced row id is only known after the parent insert
                if ("id".equals(refKeyPair.first) || refKeyPair.first == null) {
                    needsPendingValue = true;
                }
                else {
                    JsonPrimitive refKeyValueObj = refKeyPair.second;
                    if (refKeyValueObj.isString()) {
                        values.put(refKeyPair.first, refKeyValueObj.getAsString());
                        refCheckValues.put(refKeyPair.first, refKeyValueObj.getAsString());
                    }
                    else if (refKeyValueObj.isNumber()) {
                        values.put(refKeyPair.first, refKeyValueObj.getAsInt());
                        refCheckValues.put(refKeyPair.first, refKeyValueObj.getAsInt());
                    }
                    else {
                        // A key value that is neither a string nor a number cannot be written
                        // directly, so the row falls back to the parent row id.
                        needsPendingValue = true;
                    }
                }
                RowInsertOperation op;
                if (needsPendingValue) {
                    op = new PendingLongValInsertOperation(
                            mProviderContext.getWritableDatabase());
                    // The parent operation exists only if "quizresult" was visited earlier by this
                    // writer; otherwise no row id can be resolved and the walk fails.
                    final RowInsertOperation fkInsertOp = mPathOperations.get(parentNode.getPath());
                    if (fkInsertOp != null) {
                        String fkTableName = AModelDbHelper.getTableName(parentNode);
                        ((PendingLongValInsertOperation) op).setPendingColumn(
                                fkTableName + "_id", fkInsertOp);
                        ((PendingLongValInsertOperation) op).setSkipIfExist();
                    }
                    else {
                        throw new RuntimeException(
                                "No parent operation defined for row id reference column");
                    }
                }
                else {
                    op = new RowInsertOperation(mProviderContext.getWritableDatabase());
                    // A context row with the same context URI and parent key already in the table
                    // is not inserted again.
                    op.setSkipIfExist(refCheckValues);
                }
                op.setTableName(obj);
                op.setContentValues(values);
                mProviderContext.enqueue(op);
                // set created insert operation
                mContextOperations.put(i, op);
            }
        }
        else if (objPath.equals("quiz")) {
            // load json data from related root node
            JsonObject quizJson = json.getAsJsonObject().getAsJsonObject("quiz");
            // Without a quiz member, no row is written and mQuizInsertOperation stays null.
            if (quizJson != null) {
                // insert quiz object to DB
                ContentValues values = new ContentValues();
                // filter json object
                values.put("json", JsonUtils.getPlainObject(
                        quizJson.getAsJsonObject(), obj).toString());
                final String quizUri = quizJson
                        .getAsJsonPrimitive("uri").getAsString();
                values.put(obj.getPrimaryKey().getName(), quizUri);
                RowInsertOperation op = new RowInsertOperation(mProviderContext
                        .getWritableDatabase());
                op.setTableName(obj);
                op.setContentValues(values);
                mProviderContext.enqueue(op);
                // set created insert operation
                mQuizInsertOperation = op;
            }
        }
        else {
            Log.e(LOG_TAG, "Not processed object=%s", obj.getName());
        }
    }

    /**
     * Relations are not written from here; the only one handled is created through visitLink.
     */
    @Override
    public void visitRel(IModel.IModelRel rel) {
        // do nothing
    }

    /**
     * Properties are written as part of each object's JSON column, so they need no separate visit.
     */
    @Override
    public void visitProperty(IModel.IModelProperty prop) {
        // do nothing
    }
}
