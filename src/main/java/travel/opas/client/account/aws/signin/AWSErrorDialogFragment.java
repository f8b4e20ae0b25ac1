/*
 * Shows a titled error dialog with a message and two buttons, try again and cancel, and tells the
 * host activity which one was tapped. The message is passed through the fragment arguments under
 * "extra_message": getInstance sets it and onCreateDialog reads it back. onAttach casts the host
 * to IDialogListener, and onDetach clears it. Each button calls the listener only if it is still
 * set, and then closes the dialog. Both callbacks pass the tag "aws_error_dialog_fragment" to
 * identify this dialog.
 */
package travel.opas.client.account.aws.signin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class AWSErrorDialogFragment extends AppCompatDialogFragment {

    private IDialogListener mDialogListener;

    /**
     * The message is kept in the arguments Bundle, so it is restored when the framework recreates
     * the fragment.
     */
    public static AWSErrorDialogFragment getInstance(final String errorMessage) {
        AWSErrorDialogFragment fragment = new AWSErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("extra_message", errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This throws ClassCastException if the host activity does not implement IDialogListener.
        mDialogListener = (IDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the view goes into the AlertDialog through setView, not into
        // a container.
        View dialogContent = inflater.inflate(R.layout.dialog_aws_error, null);

        TextView textViewDescription = (TextView) dialogContent.findViewById(R.id.text_view_description);
        textViewDescription.setText(getArguments().getString("extra_message"));

        dialogContent.findViewById(R.id.button_dialog_try_again).setOnClickListener(mClickListener);
        dialogContent.findViewById(R.id.button_dialog_cancel).setOnClickListener(mClickListener);

        return new AlertDialog.Builder(getActivity()).setView(dialogContent).setTitle(R.string.aws_error_dialog_title).create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mDialogListener = null;
    }

    // ==========================================================================
    // Inner Classes and Interfaces
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.button_dialog_try_again: {
                    // The listener is null after onDetach, so the callback is skipped but the
                    // dialog still closes.
                    if (mDialogListener != null) {
                        mDialogListener.doPositiveClick("aws_error_dialog_fragment");
                    }
                    dismiss();
                    break;
                }
                // This is the last case, so it needs no break. Any other view id does nothing.
                case R.id.button_dialog_cancel: {
                    if (mDialogListener != null) {
                        mDialogListener.doNegativeClick("aws_error_dialog_fragment");
                    }
                    dismiss();
                }

            }
        }
    };
}
