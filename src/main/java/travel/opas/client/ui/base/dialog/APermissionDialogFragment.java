/*
 * Shows an alert that lists permission names supplied by a subclass and offers to open this app's
 * system details settings or to cancel. Either button dismisses the fragment and then calls a hook
 * that subclasses may override. Back and outside touches are disabled on the dialog, so it closes
 * only through these two buttons.
 */
package travel.opas.client.ui.base.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public abstract class APermissionDialogFragment extends DialogFragment {

	private final static String LOG_TAG = APermissionDialogFragment.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message is the base string, a space, then the names joined by ", ". For example,
		// names "A" and "B" give "<message> A, B".
		StringBuffer messageSB = new StringBuffer(getString(R.string.permission_dialog_message)).append(' ');
		messageSB.append(TextUtils.join(", ", getPermissionsNames()));

		Dialog result = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.permission_dialog_title))
				.setMessage(messageSB)
				.setPositiveButton(R.string.permission_dialog_settings_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(LOG_TAG, "Launch Settings");
						// The "package:" URI points the settings screen at this application's own
						// details page.
						getActivity().startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getContext().getPackageName())));
						dismiss();
						onSettingsPress();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w(LOG_TAG, "Cancel");
						dismiss();
						onCancelPress();
					}
				})
				.create();
		// With both cancel paths off, each close goes through a button and therefore through one
		// of the two hooks.
		result.setCanceledOnTouchOutside(false);
		result.setCancelable(false);
		return result;
	}

	protected abstract CharSequence[] getPermissionsNames();

	/**
	 * Empty by default; subclasses override it to react after the settings screen has been
	 * launched.
	 */
	protected void onSettingsPress() {
	}

	protected void onCancelPress() {
	}
}
