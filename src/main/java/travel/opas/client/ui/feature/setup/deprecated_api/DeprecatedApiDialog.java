/*
 * Shows a dialog that the user cannot cancel, saying the API in use is deprecated, with an update
 * button and a continue button. Each button passes its click, with this fragment's tag, to the
 * hosting activity through IDialogListener. The activity then decides what updating or continuing
 * means.
 */
package travel.opas.client.ui.feature.setup.deprecated_api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class DeprecatedApiDialog extends DialogFragment {
    private static final String LOG_TAG = DeprecatedApiDialog.class.getSimpleName();

    public static DeprecatedApiDialog newInstance() {
        return new DeprecatedApiDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateDialog() called");
        // Cancel is turned off on both the fragment and the builder, so back presses and outside
        // taps cannot close the dialog. The two buttons are the only way out.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.dlg_deprecated_api_title)
                .setMessage(R.string.dlg_deprecated_api_text)
                .setPositiveButton(R.string.btn_deprecated_api_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Positive button click");

                        // The hosting activity must implement IDialogListener; if it does not,
                        // this cast throws ClassCastException when the button is tapped.
                        final IDialogListener dialogListener = (IDialogListener) getActivity();
                        dialogListener.doPositiveClick(getTag());
                    }
                })
                .setNegativeButton(R.string.btn_deprecated_api_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Negative button click");

                        final IDialogListener dialogListener = (IDialogListener) getActivity();
                        // getTag() returns the tag given to show(), which lets the listener tell
                        // this dialog apart from others it handles.
                        dialogListener.doNegativeClick(getTag());
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.v(LOG_TAG, "onDismiss() called");
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.v(LOG_TAG, "onCancel() called");
        super.onCancel(dialog);
    }
}
