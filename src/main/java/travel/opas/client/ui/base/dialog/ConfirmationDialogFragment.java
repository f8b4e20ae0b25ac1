/*
 * Generic confirmation dialog built from four string resource ids that getInstance stores in the
 * arguments. The positive button reports Activity.RESULT_OK to the target fragment. The negative
 * button, back or an outside touch reports RESULT_CANCELED. Result data is always null.
 * onCreateDialog expects the arguments bundle created by getInstance.
 */
package travel.opas.client.ui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

/**
 * Fragment, which shows a confirmation dialog with the given title, message and buttons.
 * The target fragment is notified about what thing has been pressed by calling
 * <code>onActivityResult(ThisFragment.getTargetRequestCode(), resultCode, resultData)</code>,
 * where resultCode is <code>Activity.RESULT_OK</code> if the positive button was pressed, or
 * <code>Activity.RESULT_CANCELED</code> otherwise.
 */
public class ConfirmationDialogFragment extends DialogFragment {

	/**
	 * Keys are prefixed with the class simple name so they do not clash with other entries in a
	 * shared bundle.
	 */
	private static final String ARGS_EXTRA_TITLE_RES_ID = ConfirmationDialogFragment.class.getSimpleName() + "#ARGS_EXTRA_TITLE_RES_ID";
	private static final String ARGS_EXTRA_MESSAGE_RES_ID = ConfirmationDialogFragment.class.getSimpleName() + "#ARGS_EXTRA_MESSAGE_RES_ID";
	private static final String ARGS_EXTRA_POSITIVE_RES_ID = ConfirmationDialogFragment.class.getSimpleName() + "#ARGS_EXTRA_POSITIVE_RES_ID";
	private static final String ARGS_EXTRA_NEGATIVE_RES_ID = ConfirmationDialogFragment.class.getSimpleName() + "#ARGS_EXTRA_NEGATVIE_RES_ID";

	public static ConfirmationDialogFragment getInstance(final int titleResId, final int messageResId, final int positiveResId, final int negativeResId) {
		final Bundle args = new Bundle();
		args.putInt(ARGS_EXTRA_TITLE_RES_ID, titleResId);
		args.putInt(ARGS_EXTRA_MESSAGE_RES_ID, messageResId);
		args.putInt(ARGS_EXTRA_POSITIVE_RES_ID, positiveResId);
		args.putInt(ARGS_EXTRA_NEGATIVE_RES_ID, negativeResId);
		final ConfirmationDialogFragment f = new ConfirmationDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int titleResId = args.getInt(ARGS_EXTRA_TITLE_RES_ID);
		final int messageResId = args.getInt(ARGS_EXTRA_MESSAGE_RES_ID);
		final int positiveResId = args.getInt(ARGS_EXTRA_POSITIVE_RES_ID);
		final int negativeResId = args.getInt(ARGS_EXTRA_NEGATIVE_RES_ID);
		// Uses the app's R.style.Theme_AlertDialog, whereas the other dialogs here use the
		// activity's default theme.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AlertDialog);
		builder
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onConfirm();
						dialog.dismiss();
					}
				})
				.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onCancel();
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * Button clicks close the dialog through dismiss, which does not reach this method, so each
	 * close produces exactly one result.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onCancel();
	}

	/**
	 * With no target fragment set, the confirmation is not delivered anywhere.
	 */
	private void onConfirm() {
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
		}
	}

	private void onCancel() {
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
	}
}
