/*
 * Builds a confirmation dialog for deleting downloads. It stores an item count in the base
 * dialog's arguments and uses that count to choose between an "all downloads" message and a
 * pluralised count message.
 */
package travel.opas.client.ui.download;

import android.os.Bundle;

import travel.opas.client.R;
import travel.opas.client.ui.base.dialog.ADeleteConfirmationDialog;
import travel.opas.client.util.Log;

public class DeleteDownloadsDialog extends ADeleteConfirmationDialog {

    private static final String LOG_TAG = DeleteDownloadsDialog.class.getSimpleName();

    public static DeleteDownloadsDialog newInstance( int itemsCount) {
        Log.v(LOG_TAG, "newInstance() called: items_count=[%s]", itemsCount > 0 ? Integer.toString(itemsCount) : "all");
        DeleteDownloadsDialog dialog = new DeleteDownloadsDialog();
        // Any count of zero or less is stored as -1, which getMessage reads as all downloads; for
        // example 0 becomes -1, while 3 is kept as 3.
        Bundle arguments = ADeleteConfirmationDialog.createArguments(itemsCount > 0 ? itemsCount : -1);

        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    protected String getMessage() {
        int itemsCount = getItemsCount();

        // For a stored 3, the plural resource gets 3 twice: once to pick the quantity form and
        // once as the format argument.
        return itemsCount == -1 ? getString(R.string.dialog_delete_all_downloads_message)
            : getResources().getQuantityString(R.plurals.dialog_delete_downloads_message, itemsCount,
                itemsCount);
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
        return R.string.dialog_delete_downloads_title;
    }
}
