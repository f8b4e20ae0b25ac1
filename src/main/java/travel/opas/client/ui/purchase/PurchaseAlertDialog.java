/*
 * Builds an alert dialog reporting a purchase failure: newInstance maps a result code to a message
 * resource stored in the arguments, and onCreateDialog reads it back under the same key.
 */
package travel.opas.client.ui.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class PurchaseAlertDialog extends DialogFragment {

	private static final String LOG_TAG = PurchaseAlertDialog.class.getSimpleName();

	public static PurchaseAlertDialog newInstance(int purchaseResult) {
        PurchaseAlertDialog frag = new PurchaseAlertDialog();

		// Fallback message, kept for code 7 and any unmatched code.
		int resId = R.string.dialog_purchase_internal_error;
		// maps the purchase result code to the message shown in the dialog
		switch (purchaseResult) {
			case 2:
				resId = R.string.dialog_purchase_billing_unavailable;
				break;
			case 3:
				resId = R.string.dialog_purchase_item_unavailable;
				break;
			case 6:
				resId = R.string.dialog_purchase_billing_error;
				break;
			case 7:
				// keeps the internal error message
				break;
			case 8:
				resId = R.string.dialog_purchase_database_error;
				break;
			case 9:
				resId = R.string.dialog_purchase_unknown_host;
				break;
			// Unknown codes are logged yet still yield a dialog with the fallback message.
			default:
				Log.e(LOG_TAG, "Unexpected purchase result code " + purchaseResult);
				break;
		}

        Bundle args = new Bundle();
        // Stored in the arguments, not a field, so the message survives the fragment being
        // recreated.
        args.putInt("text", resId);
        frag.setArguments(args);
        return frag;
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The positive button has a null listener, so tapping OK only dismisses the dialog.
		Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_purchase_title)
                .setMessage(getArguments().getInt("text"))
                .setIcon(R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
		return dialog;
    }
}
