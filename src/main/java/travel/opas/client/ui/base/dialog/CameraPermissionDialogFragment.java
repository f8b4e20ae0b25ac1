/*
 * Camera variant of the permission dialog. Both the settings and the cancel choice finish the host
 * activity with no exit animation.
 */
package travel.opas.client.ui.base.dialog;

import travel.opas.client.R;

public class CameraPermissionDialogFragment extends APermissionDialogFragment {

	public static CameraPermissionDialogFragment getInstance() {
		CameraPermissionDialogFragment ret = new CameraPermissionDialogFragment();
		// Sets the fragment itself as non-cancelable, on top of the dialog flags set in the base
		// class.
		ret.setCancelable(false);
		return ret;
	}

	@Override
	protected CharSequence[] getPermissionsNames() {
		return new CharSequence[] { getString(R.string.permission_dialog_camera_permission_name) };
	}

	@Override
	protected void onSettingsPress() {
		getActivity().finish();
		// overridePendingTransition(0, 0) right after finish suppresses the closing animation.
		getActivity().overridePendingTransition(0, 0);
	}

	@Override
	protected void onCancelPress() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}
}
