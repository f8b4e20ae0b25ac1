/*
 * Shows a help layout inside a platform AlertDialog whose single OK button dismisses the fragment.
 */
package travel.opas.client.ui.qrcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import travel.opas.client.R;

public class QRCodeReaderHelpFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        // A null root is passed because the dialog supplies the parent, so layout params on the
        // XML root are ignored.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qrcode_reader_help, null);

        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the fragment, not just the dialog, also removes it from the fragment
                // manager.
                dismiss();
            }
        }).create();
        // Zero spacing on every side lets the help view fill the dialog without the default
        // padding.
        dialog.setView(view, 0, 0, 0, 0);
        return dialog;
    }
}
