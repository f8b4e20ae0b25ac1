/*
 * Shows a dialog for typing a quiz answer and passes the trimmed text to the target fragment
 * through IDialogListener.doPositiveClick. getInstance stores an optional preset answer and the
 * target fragment. With a preset answer the field shows it read-only, and otherwise the user types
 * freely. The OK button and the Enter key both go through doOk, which rejects empty or
 * whitespace-only input with a toast and keeps the dialog open. The dialog cannot be cancelled by
 * back or outside touch, so Cancel is the only way to close it without an answer.
 */
package travel.opas.client.ui.base.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class QuizAnswerDialog extends DialogFragment {

	private ViewGroup mDialogView;

	/**
	 * The fragment must implement IDialogListener, or the cast in doOk fails. A null targetAnswer
	 * leaves the field editable.
	 */
	public static QuizAnswerDialog getInstance(Fragment fragment, String targetAnswer) {
		QuizAnswerDialog dialog = new QuizAnswerDialog();
		Bundle args = new Bundle();
		args.putString("extra_answer", targetAnswer);
		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, 0);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Window window = getDialog().getWindow();
		// Opens the soft keyboard as soon as the dialog window appears.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Kept in a field so doOk can find the input again later.
		mDialogView = (ViewGroup) inflater.inflate(R.layout.dialog_quiz_answer, null);
		final EditText input = (EditText) mDialogView.findViewById(R.id.edit_text);

		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Reacting only on ACTION_UP makes one Enter press call doOk once, not on both key
				// down and key up.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					doOk();
					return true;
				}
				return false;
			}
		});

		String answer = getArguments() != null ? getArguments().getString("extra_answer") : null;

		input.setText(answer);
		// A null answer leaves the field editable. A preset answer can only be confirmed.
		input.setEnabled(answer == null);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_quiz_enter_title)
				.setView(mDialogView)
				.setCancelable(false)
				.setPositiveButton(R.string.dlg_quiz_enter_button_ok, new DialogInterface.OnClickListener() {

					// Placeholder listener, so the button is created. Its real click handling is
					// set in onShow.
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				})
				.create();

		// Buttons get their own listeners so the positive one doesn't auto-dismiss on empty input
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Skips doOk when the fragment is no longer attached to an activity.
						if (getActivity() == null) {
							return;
						}
						doOk();
					}
				});
				button = d.getButton(AlertDialog.BUTTON_NEGATIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		});
		return dialog;
	}

	private void doOk() {
		EditText input = (EditText) mDialogView.findViewById(R.id.edit_text);
		CharSequence text = input.getText();
		// For example, "  " is not empty here, but it trims to length 0, so isEmpty becomes true
		// and the toast is shown.
		boolean isEmpty = text == null || text.length() == 0;
		if (!isEmpty) {
			String value = text.toString().trim();
			if (value.length() > 0) {
				// Only a non-blank trimmed value reaches the target before the dialog is
				// dismissed.
				IDialogListener target = (IDialogListener) getTargetFragment();
				target.doPositiveClick(value);
				dismiss();
			} else {
				isEmpty = true;
			}
		}
		if (isEmpty) {
			Toast.makeText(getActivity(), R.string.dlg_quiz_enter_toast_empty, Toast.LENGTH_SHORT).show();
		}
	}
}
