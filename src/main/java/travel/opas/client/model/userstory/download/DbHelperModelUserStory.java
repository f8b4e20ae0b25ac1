/*
 * Table helper for the user stories model. It passes the context and model to AModelDbHelper with
 * the flag set to false and contributes no parent-table columns. Table creation otherwise follows
 * the base class.
 */
package travel.opas.client.model.userstory.download;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.AModel;

import travel.opas.client.download.db.AModelDbHelper;

/**
 * This is helper for create/update the user stories model database's table.
 */
class DbHelperModelUserStory extends AModelDbHelper {

    DbHelperModelUserStory(Context context, AModel model) {
        super(context, model, false);
    }

    /* (non-Javadoc)
     * @see travel.opas.client.download.db.AModelDbHelper#constructParentTableColumns(org.tellevik.core2.IModel.IModelNode)
     */
    @Override
    protected List<String> constructParentTableColumns(IModel.IModelNode node) {
        // Returns a fresh empty list for every node.
        return new LinkedList<String>();
    }


}
