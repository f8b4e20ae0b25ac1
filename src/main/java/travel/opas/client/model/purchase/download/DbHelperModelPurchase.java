/*
 * Creates and upgrades the SQLite tables for the purchase model, with no parent columns and a
 * uniqueness rule on uri, so a second row with the same uri replaces the first. Table creation
 * joins the column definitions supplied by the base helper, and the upgrade path adds the pending
 * column to databases created at version 1.
 */
package travel.opas.client.model.purchase.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.framework.model.purchase.ModelPurchase;

import travel.opas.client.download.db.AModelDbHelper;

public class DbHelperModelPurchase extends AModelDbHelper {

    public DbHelperModelPurchase(Context context, ModelPurchase model) {
        super(context, model, false);
    }

    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode schemeObjectRecord) {
        // An empty list means no parent-linking columns are added to any table of this model.
        return new LinkedList<>();
    }

    @Override
    protected void onCreateTable(SQLiteDatabase db, String tableName,
                                 List<String> columnDefinitions, IModel.IModelNode node,
                                 IModel.IModelNode parentNode) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(tableName);
        sb.append("(");
        boolean isFirst = true;
        // Definitions are joined with ", ", so ["a TEXT", "b INTEGER"] for table t becomes "CREATE
        // TABLE t(a TEXT, b INTEGER, UNIQUE(uri) ON CONFLICT REPLACE)".
        for (String def : columnDefinitions) {
            if (!isFirst) {
                sb.append(", ");
            }
            sb.append(def);
            if (isFirst) {
                isFirst = false;
            }
        }
        // The column list must include one named uri. ON CONFLICT REPLACE turns an insert with an
        // existing uri into a replacement of that row.
        sb.append(", UNIQUE(");
        sb.append("uri");
        sb.append(") ON CONFLICT REPLACE)");

        db.execSQL(sb.toString());
    }

    @Override
    protected boolean addForeignKey(IModel.IModelNode node, IModel.IModelNode referencedNode) {
        return true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade runs first, so the record table exists before it is altered below.
        super.onUpgrade(db, oldVersion, newVersion);

        // Only databases at version 1 lacked the pending column. The statement is "ALTER TABLE
        // <record table> ADD COLUMN " followed by the column text from constructPropertyColumn,
        // run only for the property named pending.
        if (oldVersion == 1) {
            IModel.IModelObject mo = mModel.findObject("record");
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(mo.getName());
            sb.append(" ADD COLUMN ");
            for (IModel.IModelProperty mp : mo.getProperties()) {
                if ("pending".equals(mp.getName())) {
                    String statementPart = constructPropertyColumn(mp, null);
                    db.execSQL(sb + statementPart);
                }
            }
        }
    }
}
