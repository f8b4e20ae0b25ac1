/*
 * Shows a titled alert built from a custom layout with two buttons. One reports a positive click
 * and the other a negative click, both with tag user_not_authorized_dialog, to the hosting context
 * cast to IDialogListener. Either button then dismisses the dialog.
 */
package travel.opas.client.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class UserNotAuthorizedDialogFragment extends AppCompatDialogFragment {


    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The host context must implement IDialogListener or this cast throws. The null check
            // only covers a detached fragment that has no context.
            IDialogListener listener = (IDialogListener) getContext();

            switch (view.getId()) {
                case R.id.user_not_authorized_go_to_preferences:
                    if (listener != null) {
                        listener.doPositiveClick("user_not_authorized_dialog");
                    }
                    dismiss();
                    break;
                case R.id.user_not_authorized_cancel:
                    if (listener != null) {
                        listener.doNegativeClick("user_not_authorized_dialog");
                    }
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public static UserNotAuthorizedDialogFragment getInstance() {
        return new UserNotAuthorizedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the builder's setView attaches it to the dialog.
        final View view = inflater.inflate(R.layout.dialog_user_not_authorized_error, null);
        view.findViewById(R.id.user_not_authorized_cancel).setOnClickListener(mClickListener);
        view.findViewById(R.id.user_not_authorized_go_to_preferences).setOnClickListener(mClickListener);
        return new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.user_not_authorised_dialog_title).create();
    }

}
