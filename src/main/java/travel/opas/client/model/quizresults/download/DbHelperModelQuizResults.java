/*
 * Builds the SQLite schema for the quiz results model. The base helper creates tables node by node
 * and calls onCreateTable for each one. Nodes named quizresult and quiz get a CREATE TABLE
 * statement built from the supplied columns plus a UNIQUE(uri) ON CONFLICT IGNORE clause. Every
 * other node falls back to the base implementation, and root tables get no parent columns.
 */
package travel.opas.client.model.quizresults.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.framework.model.quizresults.ModelQuizResults;

import travel.opas.client.download.db.AModelDbHelper;

public class DbHelperModelQuizResults extends AModelDbHelper {

    public DbHelperModelQuizResults(Context context, ModelQuizResults model) {
        super(context, model, true);
    }

    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode rootNode) {
        // no parent columns
        return new LinkedList<>();
    }

    /**
     * Creates the table for the given node; the quiz result and quiz tables get a unique URI constraint.
     */
    @Override
    protected void onCreateTable(SQLiteDatabase db, String tablename, List<String> rootTableColumns, IModel.IModelNode node, IModel.IModelNode parentNode) {
        if(node.getName().equals("quizresult")) {
            // create quiz result table
            StringBuilder sqlcreate = new StringBuilder();
            // Columns are joined with ", " and the UNIQUE clause is appended after a comma, so the
            // list must be non-empty and must contain a column named uri; e.g. columns [_id
            // INTEGER, uri TEXT] give CREATE TABLE t(_id INTEGER, uri TEXT, UNIQUE(uri) ON
            // CONFLICT IGNORE).
            sqlcreate.append("CREATE TABLE ").append(tablename).append("(");
            boolean first = true;
            for(String col : rootTableColumns) {
                if(!first) {
                    sqlcreate.append(", ");
                }
                sqlcreate.append(col);
                first = false;
            }
            // constraint for quiz result's URI
            sqlcreate.append(", UNIQUE(").append("uri")
            .append(") ON CONFLICT IGNORE)");
            // With ON CONFLICT IGNORE, SQLite silently skips an insert whose uri already exists,
            // so the first stored row for a URI is kept.
            db.execSQL(sqlcreate.toString());
        }
        else if(node.getName().equals("quiz")) {
            // create quiz table
            StringBuilder sqlcreate = new StringBuilder();
            sqlcreate.append("CREATE TABLE ").append(tablename).append("(");
            boolean first = true;
            for(String col : rootTableColumns) {
                if(!first) {
                    sqlcreate.append(", ");
                }
                sqlcreate.append(col);
                first = false;
            }
            // constraint for quiz's URI
            sqlcreate.append(", UNIQUE(").append("uri")
            .append(") ON CONFLICT IGNORE)");
            // Same statement as the quizresult branch, so quiz rows are also deduplicated by uri.
            db.execSQL(sqlcreate.toString());
        }
        else {
            // create others tables
            super.onCreateTable(db, tablename, rootTableColumns, node, parentNode);
        }
    }

}
