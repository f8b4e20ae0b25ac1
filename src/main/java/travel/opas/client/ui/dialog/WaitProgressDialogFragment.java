package travel.opas.client.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import travel.opas.client.R;

/**
 * A modal "please wait" dialog with an indeterminate progress, shown while a background task
 * runs. The user can't cancel it; the host dismisses it when the task ends.
 */
public class WaitProgressDialogFragment extends DialogFragment {

    public static WaitProgressDialogFragment getInstance() {
        WaitProgressDialogFragment fragment = new WaitProgressDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity(), R.style.Theme_AlertDialog)
                .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_wait_progress, null))
                .create();
    }
}
