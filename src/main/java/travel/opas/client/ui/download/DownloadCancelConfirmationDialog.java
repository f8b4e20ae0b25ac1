/*
 * Asks the user to confirm cancelling a download and reports the answer to the target fragment
 * through IDialogListener. It passes the dialog's tag so the listener can tell which dialog
 * answered.
 */
package travel.opas.client.ui.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class DownloadCancelConfirmationDialog extends DialogFragment {

    public static DownloadCancelConfirmationDialog newInstance(Fragment parent) {
        DownloadCancelConfirmationDialog dialog = new DownloadCancelConfirmationDialog();
        // The parent becomes the target fragment that both buttons call back. It has to implement
        // IDialogListener, or the casts in the click handlers throw ClassCastException; request
        // code 0 is not read anywhere here.
        dialog.setTargetFragment(parent, 0);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_cancel_download_title)
            .setMessage(R.string.dialog_cancel_download_message)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IDialogListener targetFragment = (IDialogListener) getTargetFragment();
                    // The listener is called only when a target fragment is still attached; with
                    // no target, the click reports nothing to any listener.
                    if (targetFragment != null) {
                        targetFragment.doPositiveClick(getTag());
                        dismiss();
                    }
                }
            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IDialogListener targetFragment = (IDialogListener) getTargetFragment();
                    if (targetFragment != null) {
                        // Reports the "no" answer under the same tag the positive branch uses, so
                        // one listener can tell both answers of this dialog apart from other
                        // dialogs.
                        targetFragment.doNegativeClick(getTag());
                        dismiss();
                    }
                }
            })
            .create();
    }
}
