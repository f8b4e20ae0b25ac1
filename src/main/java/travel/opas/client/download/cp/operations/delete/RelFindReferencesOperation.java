/*
 * Finds the rows in relation tables that refer to a given key in a target table. The constructor
 * walks the model's object tree once and records every downloadable link whose relation points at
 * the target table. execute() then queries each recorded relation table for rows where the given
 * column equals the key. It keeps only the relations that returned rows, together with those rows,
 * and getResult() exposes them. Nothing is written to the database, so rollback() and finish()
 * have nothing to undo.
 */
package travel.opas.client.download.cp.operations.delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;

public class RelFindReferencesOperation implements IContentProviderOperation {

    /**
     * Table name resolved from the target node. It is compared against each link's target table
     * while the model is walked.
     */
    private final String mTargetTable;
    private final String mTargetColumn;
    private final String mTargetKeyValue;
    private final SQLiteDatabase mDatabase;
    
    /**
     * Candidates filled by the constructor, one entry per matching link. mResult receives the
     * entries that execute() finds rows for, and it is never cleared, so a second execute()
     * appends them again.
     */
    private List<SelectResult> mRels = new LinkedList<>();
    private List<SelectResult> mResult = new LinkedList<>();
    
    public RelFindReferencesOperation(Model1_2 model, SQLiteDatabase db, IModel.IModelNode targetTable, String targetColumn, String targetKeyValue) {
        mDatabase = db;
        mTargetTable = AModelDbHelper.getTableName(targetTable);
        mTargetColumn = targetColumn;
        mTargetKeyValue = targetKeyValue;
        
        // найти все таблицы, которые в rel ссылаются на нашу таблицу
        // из найденных таблиц дернуть записи, которые имеют targetColumn, равный targetKeyValue
        // если записи найдены, добавить их в result
        
        for (AModel.ModelObject o: model.getObjects()) {
            // Only top-level objects are visited here; findLinksToTarget recurses into nested
            // objects itself.
            findLinksToTarget(model, o);
        }      
    }
    
    private void findLinksToTarget(Model1_2 model, AModel.ModelObject modelObject) {
        for (AModel.ModelLink l: modelObject.getLinks()) {
            if (l.isDownloadable()) {
                // The link's ref leads to a node whose name is the path of the relation node, so
                // two lookups are needed to reach the IModelRel.
                IModel.IModelNode relNode = model.findNodeByPath(l.getRef());
                IModel.IModelRel rel = (IModel.IModelRel)model.findNodeByPath(relNode.getName());
                // The link's target field is translated through the relation into a model path,
                // and that node's table name decides whether this link points at our target.
                String targetTable = AModelDbHelper.getTableName(model.findNodeByPath(rel.getRef(l.getTargetField())));
                if (targetTable.equals(mTargetTable)) {
                    SelectResult r = new SelectResult();
                    // The parent of the link's path is the model object that owns the link.
                    r.mLinkParentNode = (IModel.IModelObject)model.findNodeByPath(AModel.getParentPath(l.getPath()));
                    r.mRel = rel;
                    r.mRelSourceField = rel.getRef(l.getSourceField());
                    mRels.add(r);
                }
            }
        }
        // Recursing into child objects finds links at any nesting depth.
        for (AModel.ModelObject mo: modelObject.getObjects()) {
            findLinksToTarget(model, mo);
        }
    }
    
    @Override
    public boolean execute() {
        Cursor c = null;
        try {
            for (SelectResult res : mRels) {
                String relTable = AModelDbHelper.getTableName(res.mRel);
                // The same column name is used for every relation table, so each recorded relation
                // table is expected to have it.
                c = selectFromTable(relTable, mTargetColumn, mTargetKeyValue);
                if (c.moveToFirst()) {
                    List<ContentValues> cvs = new LinkedList<>();
                    if (c.moveToFirst()) {
                        do {
                            ContentValues cv = getValuesFromCursor(c);
                            cvs.add(cv);
                        } while (c.moveToNext());
                    }
                    // Only relations with at least one matching row reach mResult. For example,
                    // with three candidate relations and matches in one, getResult() holds one
                    // entry.
                    res.mCv = cvs;
                    mResult.add(res);
                }
                c.close();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return true;
    }
    
    /**
     * Copies every column of the current row as a string, keyed by column name.
     */
    private ContentValues getValuesFromCursor(Cursor c) {
        String[] colNames = c.getColumnNames();
        ContentValues cv = new ContentValues(colNames.length);
        for (String colName : colNames) {
            int colIdx = c.getColumnIndex(colName);
            if (colIdx >= 0) {
                cv.put(colName, c.getString(colIdx));
            }
        }
        return cv;
    }
    
    private Cursor selectFromTable(String tableName, String selection, String selectionValue) {
        // The column name is formatted into the SQL text, and the key is passed as a bound
        // argument.
        String where = SqlHelper.format("%s=?", selection);
        String[] whereArg = new String[]{selectionValue};
        
        return SqlHelper.query(mDatabase, tableName, where, whereArg);
    }

    @Override
    public void rollback() {
    }

    @Override
    public void finish() {
    }
    
    /**
     * Returns the internal list itself, which is empty until execute() has run.
     */
    public List<SelectResult> getResult() {
        return mResult;
    }
    
    public static class SelectResult {
        public IModel.IModelObject mLinkParentNode;
        public IModel.IModelRel mRel;
        public String mRelSourceField;
        public List<ContentValues> mCv = new LinkedList<>();
    }
}
