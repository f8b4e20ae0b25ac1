package travel.opas.client.download.cp.operations.delete;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.AModel;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

/**
 * Операция для удаления строк с заданным значением ключа из таблицы связи.
 * Если задана целевая таблица (см. {@link #setTarget(AModel, IModel.IModelNode, String)}),
 * то для каждой удаленной строки проверяется, ссылаются ли на целевую запись
 * другие связи. Целевые строки без других ссылок попадают в
 * {@link #getTargetRowsToDelete()}, остальные - в {@link #getNotDeletedRows()}.
 */
public class RelRowDeleteOperation implements IContentProviderOperation {
    private final static String LOG_TAG = "RelRowDeleteOperation";

    private final SQLiteDatabase mDatabase;

    private final String mRelTable;
    private final String mSourceColumn;
    private final String mTargetColumn;
    private String mSourceKeyVal;
    
    private String mTargetTable;
    private String mTargetKeyColumn;

    private List<ContentValues> mDeleteValues = new ArrayList<>();
    private List<ContentValues> mNotDeletedValues = new ArrayList<>();

    /**
     * The first entry is always the relation being deleted from. setTarget appends the other
     * relations that point at the target table.
     */
    private List<SelectResult> mSelectResults = new LinkedList<>();

    /**
     * Конструктор операции удаления из таблицы связи.
     * 
     * @param model
     *          {@link AModel}, описывающая схему
     * @param db
     *          SQLiteDatabase, в которой выполнить операцию
     * @param sourceLink
     *          ссылка из модели, родительский узел которой запоминается в результате
     * @param relationToDelete
     *          связь, из таблицы которой удаляются строки
     * @param sourceColumn
     *          имя поля в таблице связи, по которому ищутся удаляемые строки
     * @param sourceTargetColumn
     *          имя поля в таблице связи, которое ссылается на целевую таблицу
     * @param sourceKeyVal
     *          значение ключа, для которого выполняется удаление
     */
    public RelRowDeleteOperation(AModel model, SQLiteDatabase db, IModel.IModelLink sourceLink, IModel.IModelRel relationToDelete, 
            String sourceColumn, String sourceTargetColumn, String sourceKeyVal) {
        mDatabase = db;
        String parentPath = AModel.getParentPath(sourceLink.getPath());
        SelectResult r = new SelectResult();
        IModel.IModelObject modelObject = (IModel.IModelObject)model.findNodeByPath(parentPath);
        r.mLinkParentNode = modelObject;
        r.mRel = relationToDelete;
        // This relation is checked too, so other rows in it that still hold the same target key
        // keep that target from being deleted.
        mSelectResults.add(r);
        
        mRelTable = AModelDbHelper.getTableName(relationToDelete);
        mSourceColumn = sourceColumn;
        mTargetColumn = sourceTargetColumn;
        mSourceKeyVal = sourceKeyVal;
        Log.d(LOG_TAG, "Create a new delete operation for the table %s", mRelTable);
    }

    /**
     * Установить целевую таблицу. Из всех связей модели, кроме удаляемой,
     * выбираются те, которые ссылаются на заданную целевую таблицу; их таблицы
     * проверяются при выполнении операции.
     * 
     * @param model
     *          {@link AModel}, описывающая схему
     * @param targetTable
     *          целевая таблица для проверки ссылок
     * @param targetKeyColumn
     *          имя ключевого поля в целевой таблице
     */
    public void setTarget(AModel model, IModel.IModelNode targetTable, String targetKeyColumn) {
        // найти все таблицы, которые в rel ссылаются на нашу таблицу
        mTargetTable = AModelDbHelper.getTableName(targetTable);
        // Must be called before execute, or execute only deletes relation rows. A second call
        // appends the matching relations again.
        mTargetKeyColumn = targetKeyColumn;
        for (AModel.ModelObject o: model.getObjects()) {
            findLinksToTarget(model, o);
        }        
    }
    
    private void findLinksToTarget(AModel model, AModel.ModelObject modelObject) {
        for (AModel.ModelLink l: modelObject.getLinks()) {
            if (l.isDownloadable()) {
                IModel.IModelNode relNode = model.findNodeByPath(l.getRef());
                IModel.IModelRel rel = (IModel.IModelRel)model.findNodeByPath(relNode.getName());
                // The relation being deleted from is skipped because the constructor already added
                // it.
                if (!AModelDbHelper.getTableName(rel).equals(mRelTable)) {
                    String targetTable = AModelDbHelper.getTableName(model.findNodeByPath(rel.getRef(l.getTargetField())));
                    if (targetTable.equals(mTargetTable)) {
                        SelectResult r = new SelectResult();
                        r.mLinkParentNode = (IModel.IModelObject)model.findNodeByPath(AModel.getParentPath(l.getPath()));
                        r.mRel = rel;
                        mSelectResults.add(r);
                    }
                }
            }
        }
        for (AModel.ModelObject mo: modelObject.getObjects()) {
            findLinksToTarget(model, mo);
        }
    }
    
    /**
     * @return Строки целевой таблицы, на которые не осталось других ссылок
     */
    public List<ContentValues> getTargetRowsToDelete() {
        return mDeleteValues;
    }
    
    /**
     * @return Строки целевой таблицы, на которые ссылаются другие связи
     */
    public List<ContentValues> getNotDeletedRows() {
        return mNotDeletedValues;
    }
    
    /**
     * Удалить строки с заданным ключом из таблицы связи. Если задана целевая таблица,
     * для каждой удаленной строки выполнить выборку из связанных таблиц и распределить
     * целевую строку между списками для удаления и не подлежащих удалению.
     *
     * @return false, если в таблице связи не найдено строк с заданным ключом
     */
    @Override
    public boolean execute() {
        Cursor fromSingleTable = null;
        Cursor relCursor = null;
        try {
            fromSingleTable = selectFromTable(mRelTable, mSourceColumn, mSourceKeyVal);
            // With no matching rows nothing is deleted and both lists stay untouched.
            if (fromSingleTable.getCount() == 0) {
                return false;
            }
            // The relation table must have an "id" column. Rows are deleted one at a time by their
            // own id.
            int idColIdx = fromSingleTable.getColumnIndex("id");
            int contentsColIdx = fromSingleTable.getColumnIndex(mTargetColumn);
            while (fromSingleTable.moveToNext()) {
                String id = fromSingleTable.getString(idColIdx);
                String contentsForeignKey = fromSingleTable.getString(contentsColIdx);
                
                // Deleting before the reference check keeps this row from counting as a reference
                // to its own target.
                int deleted = deleteFromTable(mRelTable, "id", id);
                // Exactly one row must go per id. Anything else throws IllegalArgumentException,
                // and rows deleted earlier in the loop stay deleted.
                if (deleted != 1) {
                    fromSingleTable.close();
                    throw new IllegalArgumentException(String.format("Delete from relation table %s unsuccessful",
                            mRelTable));
                }

                if (mTargetTable == null) { // Целевая таблица не задана, проверка ссылок не нужна
                    continue;
                }
                
                boolean relationExists = false;
                Iterator<SelectResult> iter = mSelectResults.iterator();
                while (iter.hasNext()) {
                    SelectResult res = iter.next();
                    String relTable = AModelDbHelper.getTableName(res.mRel);
                    // Every relation table is searched by the same column name as the relation
                    // being deleted from.
                    relCursor = selectFromTable(relTable, mTargetColumn, contentsForeignKey);
                    List<ContentValues> cvs = new LinkedList<>();
                    if (relCursor.moveToFirst()) {
                        do {
                            ContentValues cv = getValuesFromCursor(relCursor);
                            cvs.add(cv);
                        } while (relCursor.moveToNext());
                        relationExists = true;
                    }
                    // Replaced for every deleted row, so after execute each mCv holds only the
                    // references found for the last key checked.
                    res.mCv = cvs;
                    relCursor.close();
                }
                // Поиск строки в целевой таблице
                relCursor = selectFromTable(mTargetTable, mTargetKeyColumn, contentsForeignKey);
                if (relCursor.moveToNext()) {
                    ContentValues cv = getValuesFromCursor(relCursor);
                    if (!relationExists) {
                        mDeleteValues.add(cv);    
                    } else {
                        mNotDeletedValues.add(cv);
                    }
                    relCursor.close();
                } else {
                    // A missing target row is only logged, and the loop goes on with the next
                    // relation row.
                    Log.e(LOG_TAG, "Could not find a row in target table %s, key val %s", mTargetTable, contentsForeignKey);
                    relCursor.close();
                }
            }
        } finally {
            // Cursors may already be closed inside the loop or before the throw, hence the
            // isClosed checks.
            if (fromSingleTable != null && !fromSingleTable.isClosed()) {
                fromSingleTable.close();
            }
            if (relCursor != null && !relCursor.isClosed()) {
                relCursor.close();
            }
        }
        return true;
    }
    
    /**
     * Every column is read with getString, so values come back as strings whatever their SQLite
     * type.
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
        String where = SqlHelper.format("%s=?", selection);
        String[] whereArg = new String[] {selectionValue};

        return SqlHelper.query(mDatabase, tableName, where, whereArg);
    }
    
    private int deleteFromTable(String tableName, String selection, String selectionValue) {
        String where = SqlHelper.format("%s=?", selection);
        String[] whereArg = new String[]{selectionValue};
        
        return SqlHelper.delete(mDatabase, tableName, where, whereArg);
    }

    @Override
    public void rollback() {
    }

    @Override
    public void finish() {
    }

    public static class SelectResult {
        public IModel.IModelObject mLinkParentNode;
        public IModel.IModelRel mRel;
        public List<ContentValues> mCv = new LinkedList<>();
    }
}
