/*
 * Builds and migrates the SQLite schema for the 1.2 model on top of AModelDbHelper's generic table
 * creation. Table creation adds extra columns for each node before handing off to the base class.
 * Opening a database turns on foreign key enforcement. Upgrades reuse visitNodeOnCreate to create
 * only the tables for model nodes that the stored version lacks.
 */
package travel.opas.client.model.v1_2.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.db.AModelDbHelper;

public class DbHelperModel1_2 extends AModelDbHelper {

    public DbHelperModel1_2(Context context, Model1_2 model) {
        super(context, model, true);
    }

    @Override
    protected void onCreateTable(SQLiteDatabase db, String tableName, List<String> columns,
            IModel.IModelNode node, IModel.IModelNode parentNode) {
        // Only the node named content gets anchor_uri and status, while lock below goes into every
        // table; both are added before the base call so it receives them in columns.
        if (node.getName().equals("content")) {
            columns.add("anchor_uri TEXT");
            columns.add("status INTEGER");
        }
        columns.add("lock INTEGER");
        super.onCreateTable(db, tableName, columns, node, parentNode);
    }

    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode node) {
        // Returning an empty list means no parent-table columns are contributed for any node.
        return new LinkedList<String>();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This runs after the base open on each connection, because SQLite keeps foreign key
        // enforcement off per connection by default.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // each step falls through so that all later upgrade steps are applied too
        switch (oldVersion) {
            case 1: {
                IModel.IModelNode modelObjectNode = mModel.findObject("mtgobject");
                IModel.IModelNode modelReviewsNode = modelObjectNode.findChild("reviews");
                visitNodeOnCreate(db, modelReviewsNode, modelObjectNode);
            }
            case 2: {
                IModel.IModelNode modelRel = mModel.findRel("rel_mtgobject_to_sponsors");
                visitNodeOnCreate(db, modelRel, null);

                IModel.IModelNode modelSponsorsObject = mModel.findObject("sponsors");
                visitNodeOnCreate(db, modelSponsorsObject, null);

                modelRel = mModel.findRel("rel_sponsors_to_images");
                visitNodeOnCreate(db, modelRel, null);
            }
            case 3: {
                IModel.IModelNode modelMediaObject = mModel.findObject("mtgobject");
                IModel.IModelNode modelMediaContentNode = modelMediaObject.findChild("content");
                IModel.IModelNode modelMediaPlaybackNode = modelMediaContentNode.findChild("playback");
                IModel.IModelNode modelMediaSegmentsNode = modelMediaPlaybackNode.findChild("segments");
                visitNodeOnCreate(db, modelMediaSegmentsNode, modelMediaPlaybackNode);
            }
            case 4: {
                IModel.IModelNode modelRel = mModel.findRel("rel_mtgobject_to_city");
                visitNodeOnCreate(db, modelRel, null);

                IModel.IModelNode modelCityObject = mModel.findObject("city");
                visitNodeOnCreate(db, modelCityObject, null);

                modelRel = mModel.findRel("rel_mtgobject_to_country");
                visitNodeOnCreate(db, modelRel, null);

                IModel.IModelNode modelCountryObject = mModel.findObject("country");
                visitNodeOnCreate(db, modelCountryObject, null);
            }
            default: {

            }
        }
    }
}
