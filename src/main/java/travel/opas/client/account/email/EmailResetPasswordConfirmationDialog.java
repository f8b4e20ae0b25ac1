/*
 * Dialog asking the user to confirm a password reset, which reports the choice to its target
 * fragment. Confirming sends RESULT_OK with the request code given at creation to the target's
 * onActivityResult, then closes the dialog. The other button uses the same id as the resend
 * dialog's decline button and only closes the dialog.
 */
package travel.opas.client.account.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

public class EmailResetPasswordConfirmationDialog extends AppCompatDialogFragment {

    /**
     * If there is no target fragment, clicks do nothing. The reset case falls through into the
     * dismiss case, so the result is delivered before the dialog closes.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                switch (v.getId()) {
                    case R.id.button_reset_password:
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        // Fall through
                    case R.id.dialog_resend_verification_code_dont_resend:
                        dismiss();
                        break;
                }
            }
        }
    };

    /**
     * No arguments bundle is needed. Only the target fragment and request code are stored.
     */
    public static EmailResetPasswordConfirmationDialog getInstance(Fragment targetFragment, int requestCode) {
        EmailResetPasswordConfirmationDialog dialog = new EmailResetPasswordConfirmationDialog();
        dialog.setTargetFragment(targetFragment, requestCode);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_reset_password, null);

        dialogView.findViewById(R.id.dialog_resend_verification_code_dont_resend).setOnClickListener(mClickListener);
        dialogView.findViewById(R.id.button_reset_password).setOnClickListener(mClickListener);

        // The buttons come from the inflated layout, so the builder adds no buttons of its own.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.email_reset_password_confirmation_title)
                .create();
    }
}
