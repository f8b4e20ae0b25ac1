/*
 * Builds a delete-confirmation alert whose title, message, button labels and log tag come from
 * subclass hooks, and whose item count comes from the fragment arguments. Pressing the positive
 * button reports Activity.RESULT_OK to the target fragment. Pressing the negative button, or
 * cancelling with back or an outside touch, reports RESULT_CANCELED. Both results carry a copy of
 * the arguments as Intent extras. Subclasses must set a bundle made by createArguments before the
 * dialog is created, or getItemsCount throws.
 */
package travel.opas.client.ui.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.util.Log;

/**
 * Fragment, which shows a dialog to confirm deletion of an item.
 * The target fragment is notified about what thing has been pressed by calling
 * <code>onActivityResult(ThisFragment.getTargetRequestCode(), resultCode, resultData)</code>,
 * where resultCode is <code>Activity.RESULT_OK</code> if DELETE thing was pressed, or
 * <code>Activity.RESULT_CANCELED</code> otherwise.
 */
public abstract class ADeleteConfirmationDialog extends DialogFragment {

	/**
	 * Subclass factories pass this bundle to setArguments; the key must stay identical to the one
	 * read in getItemsCount.
	 */
	protected static Bundle createArguments(final int itemsCount) {
		final Bundle args = new Bundle();
		args.putInt("travel.opas.client.extra.ITEMS_COUNT", itemsCount);
		return args;
	}

	protected final int getItemsCount() {
		final int ret;
		final Bundle args = getArguments();
		// The containsKey check is needed because getInt returns 0 for a missing key, which could
		// not be told apart from a real count of zero.
		if (args != null && args.containsKey("travel.opas.client.extra.ITEMS_COUNT")) {
			ret = args.getInt("travel.opas.client.extra.ITEMS_COUNT");
		} else {
			throw new IllegalArgumentException("item count not set");
		}
		return ret;
	}

	protected abstract int getTitleId();

	protected abstract int getPositiveButtonStringId();

	protected abstract int getNegativeButtonStringId();

	protected abstract String getMessage();

	protected abstract String getLogTag();

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final int itemsCount = getItemsCount();
		// A count of -1 is logged as "all"; any other value is logged as its decimal string.
		Log.v(getLogTag(), "onCreateDialog() called: items_count=[%s]", itemsCount == -1? "all" : Integer.toString(itemsCount));
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_alert)
				.setMessage(getMessage())
				.setPositiveButton(getPositiveButtonStringId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onDelete();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getNegativeButtonStringId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onCancel();
						dialog.dismiss();
					}
				});
		final int titleId = getTitleId();
		// A title id of 0 or below leaves the dialog without a title, so a subclass can return 0
		// to skip it.
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}

	/**
	 * Back presses and outside touches arrive here and go to the same callback as the negative
	 * button. Button clicks close the dialog with dismiss, which does not trigger cancel, so the
	 * target gets one result per close.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onCancel();
	}

	private void onDelete() {
		Log.v(getLogTag(), "onDelete() called");
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			final Intent i = new Intent();
			final Bundle args = getArguments();
			// Copying the arguments lets the target read the item count and any subclass extras
			// from the result Intent.
			if (args != null) {
				i.putExtras(args);
			}
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
		} else {
			Log.w(getLogTag(), "onDelete() called. Target fragment is null");
		}
	}

	private void onCancel() {
		Log.v(getLogTag(), "onCancel() called");
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			final Intent i = new Intent();
			final Bundle args = getArguments();
			if (args != null) {
				i.putExtras(args);
			}
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, i);
		} else {
			Log.w(getLogTag(), "onCancel() called. Target fragment is null");
		}
	}
}
