/*
 * Confirms quitting a tour and hands the answer to the target fragment through a direct
 * onActivityResult call. Quit sends RESULT_OK; the cancel button and cancellation send
 * RESULT_CANCELED. All three go through sendResult, which is silent without a target. The caller
 * must set the target fragment and request code, because the class offers no factory.
 */
package travel.opas.client.ui.tour.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

/**
 * Asks whether to quit the tour. The target fragment gets onActivityResult with the target request
 * code: RESULT_OK for quit, RESULT_CANCELED for cancel or back, so it can show the dialog again.
 */
public class QuitTourConfirmationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_quit_tour_title)
                .setMessage(R.string.dialog_quit_tour_message)
                .setPositiveButton(R.string.dialog_quit_tour_quit, new DialogInterface.OnClickListener() {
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
        // A button press dismisses rather than cancels, so back or an outside touch reports here
        // and nothing reports twice.
        sendResult(Activity.RESULT_CANCELED);
    }

    private void sendResult(int resultCode) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The code passed back is the one given to setTargetFragment, and the data intent is
            // null.
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
