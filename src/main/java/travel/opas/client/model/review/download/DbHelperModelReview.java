/*
 * Builds the SQLite table that stores reviews, with a uniqueness rule on parent_uri, and turns off
 * the foreign-key and parent-column hooks. The column definitions arrive from the caller, and this
 * class only shapes the final CREATE TABLE statement.
 */
package travel.opas.client.model.review.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.AModel;

import travel.opas.client.download.db.AModelDbHelper;

/**
 * This is helper for create/update the reviews model database's table.
 */
public class DbHelperModelReview extends AModelDbHelper {


    public DbHelperModelReview(Context context, AModel model) {
        super(context, model, true);
    }

    /*
     * @see travel.opas.client.download.db.AModelDbHelper#onCreateTable(android.database.sqlite.SQLiteDatabase, java.lang.String,
     * java.util.List, org.tellevik.core2.IModel.IModelNode, org.tellevik.core2.IModel.IModelNode)
     */
    @Override
    protected void onCreateTable(SQLiteDatabase db, String tableName, List<String> columns, IModel.IModelNode node, IModel.IModelNode nodeParent) {
        StringBuilder sb = new StringBuilder();
        // Joins the given column definitions with commas. For example, table reviews with columns
        // "a TEXT" and "b TEXT" becomes CREATE TABLE reviews(a TEXT, b TEXT, UNIQUE(parent_uri) ON
        // CONFLICT REPLACE).
        sb.append("CREATE TABLE ").append(tableName).append("(");
        // The flag keeps a separator from being written before the first column only.
        boolean isFirst = true;
        for (String column : columns) {
            if (!isFirst) {
                sb.append(", ");
            }
            sb.append(column);
            if (isFirst) {
                isFirst = false;
            }
        }
        // With SQLite's ON CONFLICT REPLACE, an insert whose parent_uri already exists deletes the
        // old row first, so the table keeps at most one review per parent. The columns must
        // include parent_uri or the statement fails.
        sb.append(", UNIQUE(").append("parent_uri").append(") ON CONFLICT REPLACE)");
        db.execSQL(sb.toString());
    }


    /*
     * @see travel.opas.client.download.db.AModelDbHelper#addForeignKey(org.tellevik.core2.IModel.IModelNode, org.tellevik.core2.IModel.IModelNode)
     */
    @Override
    protected boolean addForeignKey(IModel.IModelNode node, IModel.IModelNode parent) {
        // Answers false for every node and parent pair.
        return false;
    }

    /*
     * @see travel.opas.client.download.db.AModelDbHelper#constructParentTableColumns(org.tellevik.core2.IModel.IModelNode)
     */
    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode node) {
        // Adds no parent-table columns for any node.
        return new LinkedList<String>();
    }
}
