/*
 * Confirms resetting a tour's progress and reports the answer to the fragment given to
 * newInstance. It calls that fragment's onActivityResult with the request code also given there.
 * The reset button sends RESULT_OK; the cancel button, back and an outside touch send
 * RESULT_CANCELED. Every outcome passes through sendResult, which does nothing when the target is
 * gone.
 */
package travel.opas.client.ui.tour.playback.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

/**
 * Asks whether to reset the tour's progress. The parent gets onActivityResult under requestCode:
 * RESULT_OK for reset, RESULT_CANCELED for cancel or back.
 */
public class ResetTourConfirmationDialog extends DialogFragment {

    /**
     * Stores the parent and the code as the target fragment and target request code; sendResult
     * reads them back through getTargetFragment and getTargetRequestCode.
     */
    public static ResetTourConfirmationDialog newInstance(Fragment parent, int requestCode) {
        ResetTourConfirmationDialog dialog = new ResetTourConfirmationDialog();
        dialog.setTargetFragment(parent, requestCode);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_reset_tour_title)
                .setMessage(R.string.dialog_reset_tour_message)
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Buttons dismiss without cancelling, so this covers only back or an outside touch, and
        // each outcome is reported once.
        sendResult(Activity.RESULT_CANCELED);
    }

    private void sendResult(int resultCode) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The parent tells this answer apart from its other results by the request code; the
            // data intent is always null.
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
