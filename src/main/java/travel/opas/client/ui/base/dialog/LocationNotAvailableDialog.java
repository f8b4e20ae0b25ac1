/*
 * Tells the user that location is not available and offers to open the system location-source
 * settings. The title and message come from the arguments, with built-in defaults. The dialog
 * sends no result to other components; cancel only dismisses it.
 */
package travel.opas.client.ui.base.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import travel.opas.client.R;

public class LocationNotAvailableDialog extends DialogFragment {

	private static final String ARGS_EXTRA_TITLE_RES_ID = LocationNotAvailableDialog.class.getSimpleName() + "#ARGS_EXTRA_TITLE_RES_ID";
	private static final String ARGS_EXTRA_MESSAGE_RES_ID = LocationNotAvailableDialog.class.getSimpleName() + "#ARGS_EXTRA_MESSAGE_RES_ID";

	public static LocationNotAvailableDialog newInstance(final int titleResId, final int messageResId) {
		final Bundle args = new Bundle();
		args.putInt(ARGS_EXTRA_TITLE_RES_ID, titleResId);
		args.putInt(ARGS_EXTRA_MESSAGE_RES_ID, messageResId);
		final LocationNotAvailableDialog f = new LocationNotAvailableDialog();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// Falls back to the default when there are no arguments or the key is absent. For example,
		// an instance made with the bare constructor shows the default title and message.
		final int titleResId = args == null ? R.string.dlg_tour_location_not_available_title : args.getInt(ARGS_EXTRA_TITLE_RES_ID, R.string.dlg_tour_location_not_available_title);
		final int messageResId = args == null ? R.string.dlg_tour_location_not_available_message : args.getInt(ARGS_EXTRA_MESSAGE_RES_ID, R.string.dlg_tour_location_not_available_message);
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(R.string.dlg_tour_location_not_available_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Starts the system location-source settings screen, then closes the
						// dialog.
						getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Dismisses through the fragment, which also removes it from its fragment
						// manager.
						dismiss();
					}
				})
				.create();
	}
}
