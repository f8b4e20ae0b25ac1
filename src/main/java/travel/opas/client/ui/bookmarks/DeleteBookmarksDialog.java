/*
 * Confirmation dialog for deleting bookmarks; the base dialog takes its title, message, button
 * labels and log tag from the overrides here. The count given to newInstance goes into the
 * arguments and comes back through getItemsCount, where -1 means that all bookmarks are deleted.
 */
package travel.opas.client.ui.bookmarks;

import travel.opas.client.R;
import travel.opas.client.ui.base.dialog.ADeleteConfirmationDialog;
import travel.opas.client.util.Log;

/**
 * A dialog, which asks user to acknowledge deletion of bookmarks
 *
 */

public class DeleteBookmarksDialog extends ADeleteConfirmationDialog {
    private static final String LOG_TAG = DeleteBookmarksDialog.class.getSimpleName();

    /**
     * Factory method to create the dialog
     * @param itemsCount number of bookmarks to delete
     * @return new instance of the dialog
     */
    public static DeleteBookmarksDialog newInstance(int itemsCount) {

        // A count of -1 is logged as "all"; any other count is logged as its number.
        Log.v(LOG_TAG, "newInstance() called: items_count=[%s]", itemsCount == -1 ? "all" : Integer.toString(itemsCount));
        DeleteBookmarksDialog instance = new DeleteBookmarksDialog();
        instance.setArguments(createArguments(itemsCount));
        return instance;
    }

    @Override
    protected String getMessage() {
        // Example: a count of 3 picks the plural form for 3 and fills it with 3; a count of -1
        // uses the separate delete-all message instead.
        int itemsCount = getItemsCount();
        return itemsCount == -1 ?
                getString(R.string.dialog_delete_all_bookmarks_message) :
                getResources().getQuantityString(R.plurals.dialog_delete_bookmarks_message, itemsCount, itemsCount);
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected int getNegativeButtonStringId() {
        return R.string.cancel;
    }

    @Override
    protected int getPositiveButtonStringId() {
        return R.string.delete;
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_delete_bookmarks_title;
    }
}
