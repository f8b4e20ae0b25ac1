/*
 * Location permission dialog. Both the settings and the cancel choice finish the host activity
 * without an exit animation.
 */
package travel.opas.client.ui.base.dialog;

import travel.opas.client.R;

public class LocationPermissionDialogFragment extends APermissionDialogFragment {

	public static LocationPermissionDialogFragment getInstance() {
		LocationPermissionDialogFragment ret = new LocationPermissionDialogFragment();
		// Makes the fragment non-cancelable, as well as the dialog the base class builds.
		ret.setCancelable(false);
		return ret;
	}

	@Override
	protected CharSequence[] getPermissionsNames() {
		return new CharSequence[] { getString(R.string.permission_dialog_location_permission_name) };
	}

	@Override
	protected void onSettingsPress() {
		getActivity().finish();
		// Clearing the pending transition right after finish removes the closing animation.
		getActivity().overridePendingTransition(0, 0);
	}

	@Override
	protected void onCancelPress() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}
}
