/*
 * Builds a JSON array of stored quiz results, each with its attached contexts, by reading the
 * local database. The constructor pulls an optional object URI and context URI out of the caller's
 * selection arguments. Visiting the "quizresult" object creates the root select on the quiz result
 * table, filtered by object URI. Visiting "quizresult.context" then left-joins the context table
 * to that select and filters it by context URI, so "quizresult" must be visited first.
 * getResultAsJsonArray runs the select and folds the joined rows back into one JSON object per
 * quiz result.
 */
package travel.opas.client.model.quizresults.download;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.ModelQuizResults;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.model.v1_2.download.db.ADbModelVisitor;
import travel.opas.client.model.v1_2.download.db.AModelReader1_2;
import travel.opas.client.util.Log;

public class ModelQuizResultsReader extends AModelReader1_2 {

    private static final String LOG_TAG = ModelQuizResultsReader.class.getSimpleName();
    private SelectOperation mRootSelectionOperation;
    private String mSelectedObjectUri;
    private String mSelectedContextUri;
    private String mContextAlias;

    public ModelQuizResultsReader(ContentProviderContext contentProviderContext, IModel model,
            String selection, String[] selectionArgs) {
        // The raw selection is not handed to the base class; filtering is rebuilt from the two
        // extracted URIs when the objects are visited.
        super(contentProviderContext, model, null, null);
        if (selection != null && selectionArgs != null && selectionArgs.length > 0) {
            if (selection.startsWith("object_uri")) {
                mSelectedObjectUri = selectionArgs[0];
            }
            else if (selection.startsWith("context_uri")) {
                mSelectedContextUri = selectionArgs[0];
            }
            // XXX maybe we might want to really use many values
            if (selectionArgs.length > 1) {
                // indexOf(...) > 0 only matches a column named after the start of the selection,
                // so the second argument never overwrites the column already taken from the first.
                if (mSelectedObjectUri == null && selection.indexOf("object_uri") > 0) {
                    mSelectedObjectUri = selectionArgs[1];
                }
                if (mSelectedContextUri == null && selection.indexOf("context_uri") > 0) {
                    mSelectedContextUri = selectionArgs[1];
                }
            }
        }
    }

    @Override
    public void visitObject(IModel.IModelObject obj) {
        // Lets a cancelled provider request abort the model walk before any select is built.
        mProviderContext.throwIfCancelled();

        final String objPath = obj.getPath();
        if (objPath.equals("quizresult")) {

            // Without an object URI, every quiz result row with a non-null object_uri is selected.
            if (mSelectedObjectUri != null) {
                mRootSelectionOperation = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(),
                        mModel.findNodeByPath("quizresult"), "object_uri", mSelectedObjectUri, null);
            }
            else {
                mRootSelectionOperation = SelectOperation.createWhereNotNullOperation(mProviderContext.getReadableDatabase(),
                        mModel.findNodeByPath("quizresult"), "object_uri", null);
            }
        }
        else if (objPath.equals("quizresult.context")) {
            // The join is built from the root object's reference columns, which link each context
            // row to its quiz result row.
            IModel.IModelObject quizResultObj = mModel.findObject("quizresult");
            final Pair<String, String> foreignKeyColumn = ADbModelVisitor.getColumnsForRef(quizResultObj);
            final String rootTableName = AModelDbHelper.getTableName(quizResultObj);
            List<String> cols = new LinkedList<String>();
            cols.add("json");
            final String contextTableName = AModelDbHelper.getTableName((IModel.IModelObject) quizResultObj
                    .findChild("context"));
            // The returned alias is kept because the context columns are later read from each
            // result row under this alias rather than under the table name.
            mContextAlias = mRootSelectionOperation.appendLeftOuterJoin(contextTableName,
                    foreignKeyColumn.second, rootTableName, foreignKeyColumn.first, cols);
            // A context URI narrows the join to that one context; otherwise only rows with a
            // non-null context_uri are kept.
            if (mSelectedContextUri != null) {
                mRootSelectionOperation.extendSelectionWithColumnIn(mContextAlias, "context_uri",
                        new String[]{mSelectedContextUri});
            }
            else {
                mRootSelectionOperation.extendSelectionWithColumnNotNull(mContextAlias,
                        "context_uri");
            }
        }
    }

    @Override
    protected boolean isOneToOneRel(IModel.IModelObject leftObj, IModel.IModelObject rightObj) {
        // Always false, so no relation in this model is treated as one-to-one.
        return false;
    }

    @Override
    protected JsonArray selectLinkTarget(IModel.IModelLink link, IModel.IModelRel toLinkRef,
            IModel.IModelObject linkingObj, JsonObject linkingObjJson, Pair<String, String> linkCol,
            SelectOperation parentOp) {
        // Links are not followed by this reader; it always returns null.
        return null;
    }

    @Override
    public List<Uri> getResultAsUriList() {
        // Only the JSON form of the result is produced; this always returns null.
        return null;
    }

    @Override
    public JsonArray getResultAsJsonArray() {
        // An empty array is returned when the root select was never built or matched no rows.
        JsonArray results = new JsonArray();
        if (mRootSelectionOperation != null) {
            mProviderContext.execute(mRootSelectionOperation, false);
            final List<Map<String, ContentValues>> rawResults = mRootSelectionOperation.get();
            if (rawResults != null && !rawResults.isEmpty()) {
                // maps quiz result uri to its JSON object
                final HashMap<String, JsonObject> result = new HashMap<String, JsonObject>();
                final Gson gson = new Gson();
                for (Map<String, ContentValues> row : rawResults) {
                    // get quiz result JSON string value from the quiz result table
                    ContentValues rowValues = row.get(AModelDbHelper.getTableName(Models.mInstance
                            .getModel(ModelQuizResults.class).findObject("quizresult")));
                    final String jsonStr = rowValues.getAsString("json");
                    if (jsonStr != null) {
                        final JsonElement quiz = gson.fromJson(jsonStr, JsonElement.class);
                        final String objectUri = quiz.getAsJsonObject()
                                .getAsJsonPrimitive("uri").getAsString();
                        // try to get existing quiz result by uri from cache map,
                        // if not found, use newly created object, cache it in results map
                        JsonObject quizObj = result.get(objectUri);
                        if (quizObj == null) {
                            quizObj = quiz.getAsJsonObject();
                            results.add(quiz);
                            result.put(objectUri, quizObj);
                        }
                        // get context JSON string value from the joined context table
                        rowValues = row.get(mContextAlias);
                        final String jsonStrContext = rowValues.getAsString("json");
                        if (jsonStrContext != null) {
                            final JsonElement context = gson.fromJson(jsonStrContext,
                                    JsonElement.class);
                            // get or create context array of the quiz result object
                            JsonElement contextElement = quizObj.get("context");
                            JsonArray contextRel;
                            // If the stored quiz result JSON already carries a "context" member,
                            // new contexts are appended to it; Gson throws if that member is not
                            // an array.
                            if (contextElement == null) {
                                contextRel = new JsonArray();
                                quizObj.add("context", contextRel);
                            }
                            else {
                                contextRel = contextElement.getAsJsonArray();
                            }
                            contextRel.add(context);
                        }
                        else {
                            Log.e(LOG_TAG, "quiz result context JSON column value not found");
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "quiz result JSON column value not found");
                    }
                }
            }
        }
        return results;
    }
}
