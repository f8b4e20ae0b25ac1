/*
 * Deletes stored quiz results as a model visitor. The constructor reads a quiz URI and an optional
 * context URI out of a SQL-style selection, and the visit callbacks turn them into delete
 * operations queued on the shared ContentProviderContext, which the caller then drains. Without a
 * context URI the whole quizresult row is removed; with one, only the matching context rows go,
 * unless the quiz has a single context, in which case the whole row goes. Links named quiz are
 * followed from the affected context rows so that the linked quiz rows are queued for deletion
 * too.
 */
package travel.opas.client.model.quizresults.download;

import android.content.ContentValues;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.AModel;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.delete.RelRowDeleteOperation;
import travel.opas.client.download.cp.operations.delete.RowDeleteOperation;
import travel.opas.client.download.cp.operations.select.RowSelectOperation;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.model.v1_2.download.db.ADbModelVisitor;
import travel.opas.client.util.Log;

public class ModelQuizResultsDeleter extends ADbModelVisitor {

    private static final String LOG_TAG = ModelQuizResultsReader.class.getSimpleName();

    private String mSelectedQuizUri;
    private String mSelectedContextUri;
    /**
     * Built when the quizresult object is visited and reused by the context branch, so the
     * quizresult object has to be visited before its context child.
     */
    private RowDeleteOperation mQuizDeleteOperation;

    /**
     * Only the order of the names in the selection is inspected, not the operators, and only the
     * first two args are read. "uri=? AND context_uri=?" with args [q, c] gives quiz q and context
     * c. "context_uri=? AND uri=?" with args [c, q] gives the same, because "uri" is found inside
     * "context_uri" at index 8. A selection naming only context_uri leaves the quiz URI null and
     * is rejected, as are a null selection and an empty argument array.
     */
    public ModelQuizResultsDeleter(ContentProviderContext providerContext, IModel model, String selection, String[] selectionArgs) {
        super(providerContext, model);
        if(selection != null && selectionArgs != null && selectionArgs.length > 0) {
            if(selection.startsWith("uri")) {
                mSelectedQuizUri = selectionArgs[0];
            }
            else if(selection.startsWith("context_uri")) {
                mSelectedContextUri = selectionArgs[0];
            }
            if(selectionArgs.length > 1) {
                if(mSelectedQuizUri == null && selection.indexOf("uri") > 0) {
                    mSelectedQuizUri = selectionArgs[1];
                }
                if(mSelectedContextUri == null && selection.indexOf("context_uri") > 0) {
                    mSelectedContextUri = selectionArgs[1];
                }
            }
        }
        if(mSelectedQuizUri == null) {
            throw new IllegalArgumentException("the selection quiz URI not specified");
        }
    }

    @Override
    public void visitObject(IModel.IModelObject iModelObject) {
        // stop if operation was cancelled
        if(isCanceled()) {
            return;
        }
        mProviderContext.throwIfCancelled();
        String path = iModelObject.getPath();
        if(path.equals("quizresult")) {
            // add operation to delete quiz result
            mQuizDeleteOperation = RowDeleteOperation.createWhereColumnEqualsOperation(mProviderContext.getWritableDatabase(), iModelObject, "uri", mSelectedQuizUri);
            if(mSelectedContextUri == null) {
                mProviderContext.enqueue(mQuizDeleteOperation);
            }
        }
        else if(path.equals("quizresult.context") && mSelectedContextUri != null) {
            ContentValues values = new ContentValues(1);
            values.put("context_uri", mSelectedContextUri);
            // execute select operation
            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(mProviderContext.getReadableDatabase(), iModelObject, values);
            mProviderContext.execute(selectOp, false);
            if(selectOp.getResult().size() > 0) {
                // check there are more than one context with the current quiz URI
                IModel.IModelObject result = mModel.findObject("quizresult");
                Pair<String, String> quizRef = getColumnsForRef(result);
                // Counts the context rows whose quiz reference column (the second of the pair from
                // getColumnsForRef) equals the selected quiz URI; e.g. a quiz answered in two
                // contexts gives 2, so only the selected context's row is deleted and the quiz
                // result stays.
                SelectOperation contextSelectOp = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(), iModelObject, quizRef.second, mSelectedQuizUri, null);
                mProviderContext.execute(contextSelectOp, false);
                if(contextSelectOp.get().size() > 1) {
                    Log.d(LOG_TAG, "Quiz results has more than one context, delete the required only");
                    String contextTable = AModelDbHelper.getTableName(iModelObject);
                    String contextPk = getPrimaryKeyColumn(iModelObject);
                    List<String> columns = new LinkedList<>();
                    columns.add(contextPk);
                    columns.add("context_uri");
                    // Re-selects those rows, projecting only the primary key and context_uri, so
                    // that each match can be deleted by its primary key.
                    SelectOperation quizContextsOp = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(), iModelObject, quizRef.second, mSelectedQuizUri, columns);
                    mProviderContext.execute(quizContextsOp, false);
                    for(Map<String, ContentValues> row : quizContextsOp.get()) {
                        // Each result row maps table names to values, so the context table's entry
                        // holds the projected columns.
                        ContentValues contextRow = row.get(contextTable);
                        if(mSelectedContextUri.equals(contextRow.getAsString("context_uri"))) {
                            RowDeleteOperation op = RowDeleteOperation.createWhereColumnEqualsOperation(mProviderContext.getWritableDatabase(), iModelObject, contextPk, contextRow.getAsString(contextPk));
                            mProviderContext.enqueue(op);
                        }
                    }
                }
                else {
                    Log.d(LOG_TAG, "Quiz results has one context only, delete the whole quiz result instance");
                    // quiz results has one context only: delete the whole quiz result instance
                    mProviderContext.enqueue(mQuizDeleteOperation);
                }
            }
            else {
                // No context row has that context_uri, so nothing is queued here.
                Log.d(LOG_TAG, "Context not found, contextUri=%s", mSelectedContextUri);
            }
        }
    }

    @Override
    public void visitLink(IModel.IModelLink link) {
        // stop if operation was cancelled
        if(isCanceled()) {
            return;
        }
        mProviderContext.throwIfCancelled();
        String path = link.getName();
        // Only the link named quiz is handled.
        if(path.equals("quiz")) {
            // get link's database columns
            IModel.IModelObject resultsObj = mModel.findObject("quizresult");
            Pair<String, String> quizResultsQuizRef = getColumnsForRef(resultsObj);
            IModel.IModelObject contextObj = (IModel.IModelObject) resultsObj.findChild("context");
            List<String> contextPK = new LinkedList<>();
            contextPK.add(getPrimaryKeyColumn(contextObj));
            SelectOperation selectOp = null;
            // A quiz-wide delete selects every context of the quiz. A context delete selects by
            // context_uri and adds the quiz reference column to the projection, so the loop can
            // drop rows that belong to other quizzes.
            if(mSelectedContextUri == null) {
                selectOp = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(), contextObj, quizResultsQuizRef.second, mSelectedQuizUri, contextPK);
            }
            else {
                contextPK.add(quizResultsQuizRef.second);
                selectOp = SelectOperation.createWhereEqualsOperation(mProviderContext.getReadableDatabase(), contextObj, "context_uri", mSelectedContextUri, contextPK);
            }
            // execute select operation
            mProviderContext.execute(selectOp, false);
            List<Map<String, ContentValues>> result = selectOp.get();
            // reference columns of the context and quiz objects
            IModel.IModelObject quizObj = mModel.findObject("quiz");
            String refUri = link.getRef();
            IModel.IModelRel ref = mModel.findRel(refUri);
            String contextRefColumn = getRefColumn(contextObj);
            String quizRefColumn = getRefColumn(quizObj);
            String objTablename = AModelDbHelper.getTableName(contextObj);
            for(Map<String, ContentValues> map : result) {
                // Skips context rows that share the context_uri but belong to another quiz; e.g.
                // when quizzes q1 and q2 both have context c, deleting q1/c keeps q2's link.
                if(mSelectedContextUri != null && !mSelectedQuizUri.equals(map.get(objTablename).getAsString(quizResultsQuizRef.second))) {
                    continue;
                }
                String contextPkValue = map.get(objTablename).getAsString(getPrimaryKeyColumn(contextObj));
                // The rel delete is executed at once rather than queued, because its
                // getTargetRowsToDelete result is read right below to queue deletion of the linked
                // quiz rows.
                RelRowDeleteOperation deleteOp = new RelRowDeleteOperation((AModel) mModel, mProviderContext.getWritableDatabase(), link, ref, contextRefColumn, quizRefColumn, contextPkValue);
                deleteOp.setTarget((AModel) mModel, quizObj, getPrimaryKeyColumn(quizObj));
                mProviderContext.execute(deleteOp, false);
                // delete the linked target rows
                for(ContentValues targetRow : deleteOp.getTargetRowsToDelete()) {
                    // The quiz object is resolved through the rel's ref for the link's target
                    // field, and each target row is deleted by that object's primary key.
                    String quizPath = ref.getRef(link.getTargetField());
                    IModel.IModelObject quiz = mModel.findObject(quizPath);
                    String pk = getPrimaryKeyColumn(quiz);
                    RowDeleteOperation op = RowDeleteOperation.createWhereColumnEqualsOperation(mProviderContext.getWritableDatabase(), quiz, pk, targetRow.getAsString(pk));
                    mProviderContext.enqueue(op);
                }
            }
        }
    }

    /**
     * Properties and rels need no work; deletion is driven by objects and links only.
     */
    @Override
    public void visitProperty(IModel.IModelProperty iModelProperty) {
    }

    @Override
    public void visitRel(IModel.IModelRel iModelRel) {
    }

}
