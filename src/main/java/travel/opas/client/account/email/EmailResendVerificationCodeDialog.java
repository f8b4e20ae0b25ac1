/*
 * Dialog asking the user to confirm sending a new verification code to the email address it is
 * given. It reports back only to its target fragment. The positive button sends RESULT_OK with the
 * request code set at creation to that fragment's onActivityResult and then closes the dialog. The
 * other button only closes it.
 */
package travel.opas.client.account.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

public class EmailResendVerificationCodeDialog extends AppCompatDialogFragment {

    private static final String EXTRA_EMAIL = "extra_email";


    /**
     * If there is no target fragment, neither button closes the dialog. The positive case falls
     * through into the dismiss case, so the result is delivered before the dialog closes.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                switch (v.getId()) {
                    case R.id.main_buttons_positive:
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
     * The email goes into the arguments bundle so it survives recreation of the dialog. The target
     * fragment and request code are stored by setTargetFragment.
     */
    public static EmailResendVerificationCodeDialog getInstance(Fragment targetFragment, int requestCode, String email) {
        EmailResendVerificationCodeDialog dialog = new EmailResendVerificationCodeDialog();
        dialog.setTargetFragment(targetFragment, requestCode);
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_EMAIL, email);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_resend_verification_code, null);

        TextView description = dialogView.findViewById(R.id.dialog_resend_code_description);
        // The description string is a format pattern, and the email fills its placeholder.
        description.setText(String.format(getString(R.string.email_resend_verification_code_description), getArguments().getString(EXTRA_EMAIL)));
        dialogView.findViewById(R.id.dialog_resend_verification_code_dont_resend).setOnClickListener(mClickListener);
        dialogView.findViewById(R.id.main_buttons_positive).setOnClickListener(mClickListener);

        // The buttons come from the inflated layout, so the builder adds none of its own.
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.email_resend_verification_code_title)
                .create();
    }
}
