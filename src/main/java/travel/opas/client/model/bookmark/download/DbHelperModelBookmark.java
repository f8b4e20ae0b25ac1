/*
 * Database helper for the bookmark model that changes how its tables are created and upgraded. The
 * record table gets a UNIQUE constraint on uri that replaces an existing row on conflict, and
 * every other table uses the parent helper's default. An upgrade runs the parent's upgrade first,
 * then adds record columns and the remote_object table step by step from the old version onward.
 * No parent-table columns are added for any node.
 */
package travel.opas.client.model.bookmark.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.framework.model.bookmark.ModelBookmark;

import travel.opas.client.download.db.AModelDbHelper;

public class DbHelperModelBookmark extends AModelDbHelper {

    //
    // CONSTRUCTOR
    //

    public DbHelperModelBookmark(Context context, ModelBookmark model) {
        super(context, model, false);
    }

    //
    // OVERRIDDEN
    //

    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode node) {
        return new LinkedList<>();
    }

    @Override
    protected boolean addForeignKey(IModel.IModelNode node, IModel.IModelNode parentNode) {
        return true;
    }

    @Override
    protected void onCreateTable(SQLiteDatabase db, String tableName, List<String> columns, IModel.IModelNode currNode, IModel.IModelNode parentNode) {
        switch (tableName) {
            case "record": {
                // For the columns "uri TEXT" and "status TEXT" this builds CREATE TABLE record(uri
                // TEXT, status TEXT, UNIQUE(uri) ON CONFLICT REPLACE), so inserting a row with an
                // existing uri replaces the old row.
                StringBuilder builder = new StringBuilder();
                builder.append("CREATE TABLE ");
                builder.append(tableName);
                builder.append("(");

                boolean firstProperty = true;
                // Columns are joined in list order, with ", " written before every column except
                // the first.
                for (String currProperty : columns) {
                    if (!firstProperty) {
                        builder.append(", ");
                    }
                    builder.append(currProperty);
                    if (firstProperty) {
                        firstProperty = false;
                    }
                }

                // Add constraint
                builder.append(", UNIQUE(")
                        .append("uri")
                        .append(") ON CONFLICT REPLACE)");

                db.execSQL(builder.toString());
                break;
            }
            default:
                super.onCreateTable(db, tableName, columns, currNode, parentNode);
                break;
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The parent's upgrade runs before the record steps below.
        super.onUpgrade(db, oldVersion, newVersion);
        // Only the last case has a break, so execution falls through. From oldVersion 1 every step
        // runs, and from 3 only the remoteId and remote_object steps run. Versions not listed
        // change nothing here.
        switch (oldVersion) {
            case 1:
                IModel.IModelObject recordNode = mModel.findObject("record");

                // The shared ALTER TABLE ... ADD COLUMN prefix is copied for each statement, so
                // each matching property gets its own statement.
                StringBuilder builder = new StringBuilder();
                builder.append("ALTER TABLE ");
                builder.append(recordNode.getName());
                builder.append(" ADD COLUMN ");

                // Status and dirty flag
                for (IModel.IModelProperty property : recordNode.getProperties()) {
                    if ("status".equals(property.getName())) {
                        // Only properties named status and dirty are added, with "added" and
                        // "true" as the second argument to constructPropertyColumn.
                        String propColumn = constructPropertyColumn(property, "added");
                        db.execSQL(new StringBuilder(builder).append(propColumn).toString());
                    } else if ("dirty".equals(property.getName())) {
                        String propColumn = constructPropertyColumn(property, "true");
                        db.execSQL(new StringBuilder(builder).append(propColumn).toString());
                    }
                }
            case 2:
                recordNode = mModel.findObject("record");

                builder = new StringBuilder();
                builder.append("ALTER TABLE ");
                builder.append(recordNode.getName());
                builder.append(" ADD COLUMN ");

                // Location and type
                for (IModel.IModelProperty property : recordNode.getProperties()) {
                    if ("location".equals(property.getName())) {
                        // location is added with a null second argument, and type with "true".
                        String propColumn = constructPropertyColumn(property, null);
                        db.execSQL(new StringBuilder(builder).append(propColumn).toString());
                    } else if ("type".equals(property.getName())) {
                        String propColumn = constructPropertyColumn(property, "true");
                        db.execSQL(new StringBuilder(builder).append(propColumn).toString());
                    }
                }
            case 3:
                recordNode = mModel.findObject("record");

                builder = new StringBuilder();
                builder.append("ALTER TABLE ");
                builder.append(recordNode.getName());
                builder.append(" ADD COLUMN ");

                // Remote id
                for (IModel.IModelProperty property : recordNode.getProperties()) {
                    if ("remoteId".equals(property.getName())) {
                        String propColumn = constructPropertyColumn(property, null);
                        db.execSQL(new StringBuilder(builder).append(propColumn).toString());
                    }
                }
            case 4:
                IModel.IModelNode recordParentNode = mModel.findObject("record");

                // Remote object
                IModel.IModelNode remoteObject = recordParentNode.findChild("remote_object");
                // The remote_object child of record is created by visitNodeOnCreate with record as
                // its parent node; this step closes the upgrade chain.
                visitNodeOnCreate(db, remoteObject, recordParentNode);

                break;
        }
    }
}
