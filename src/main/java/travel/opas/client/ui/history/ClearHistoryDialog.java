/*
 * Confirmation dialog for deleting history records. newInstance stores an item count in the
 * arguments through the base class, and getMessage reads it back to pick between a fixed clear-all
 * text and a plural message sized by that count. The other overrides supply the title, the button
 * labels and the log tag to the base dialog.
 */
package travel.opas.client.ui.history;

import android.os.Bundle;

import travel.opas.client.R;
import travel.opas.client.ui.base.dialog.ADeleteConfirmationDialog;
import travel.opas.client.util.Log;

public class ClearHistoryDialog extends ADeleteConfirmationDialog {
    private static final String LOG_TAG = ClearHistoryDialog.class.getSimpleName();

    /**
     * Creates new instance with argument items count
     *
     * @param items_count items count - -1 means all
     * @return new instance
     */
    public static ClearHistoryDialog newInstance(int items_count) {
        // The -1 sentinel is logged as "all", so the log shows a clear-all request apart from a
        // selection.
        Log.v(LOG_TAG, "newInstance() called: items_count=[%s]", items_count == -1 ? "all" : Integer.toString(items_count));
        ClearHistoryDialog instance = new ClearHistoryDialog();
        Bundle args = ADeleteConfirmationDialog.createArguments(items_count);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected String getMessage() {
        // A count of 3 picks the plural form for three and puts 3 into the text; -1 never reaches
        // the plural resource, because it is not a real quantity.
        int items_count = getItemsCount();
        return items_count == -1 ? getString(R.string.dialog_clear_all_history_message) : getResources().
                getQuantityString(R.plurals.dialog_clear_history_message, items_count, items_count);
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_clear_history_title;
    }

    @Override
    protected int getPositiveButtonStringId() {
        return R.string.clear;
    }

    @Override
    protected int getNegativeButtonStringId() {
        return R.string.cancel;
    }
}
