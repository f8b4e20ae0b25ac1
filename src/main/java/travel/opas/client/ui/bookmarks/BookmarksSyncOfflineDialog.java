package travel.opas.client.ui.bookmarks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

/**
 * A dialog which tells the user that bookmarks can be synchronized only while online
 */
public class BookmarksSyncOfflineDialog extends DialogFragment {
    public static final String FRAGMENT_TAG = BookmarksSyncOfflineDialog.class.getSimpleName();

    /**
     * Creates the new instance of the dialog
     * @param initiator reference to the fragment, which initiated the dialog to appear; it gets the
     *                  OK click as {@link IDialogListener#doPositiveClick(String)}
     */
    public static BookmarksSyncOfflineDialog newInstance(final Fragment initiator) {
        BookmarksSyncOfflineDialog dialog = new BookmarksSyncOfflineDialog();
        dialog.setTargetFragment(initiator, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.bookmarks_sync_offline_dialog_message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final IDialogListener initiator = (IDialogListener) getTargetFragment();
                        if (initiator != null) {
                            initiator.doPositiveClick(getTag());
                        }
                    }
                })
                .create();
    }
}
