/*
 * Storage permission dialog that keeps the base class's empty hooks, supplying only the permission
 * name.
 */
package travel.opas.client.ui.base.dialog;

import travel.opas.client.R;

public class StoragePermissionDialogFragment extends APermissionDialogFragment {

	public static StoragePermissionDialogFragment getInstance() {
		StoragePermissionDialogFragment ret = new StoragePermissionDialogFragment();
		// Non-cancelable at the fragment level as well as the dialog level.
		ret.setCancelable(false);
		return ret;
	}

	@Override
	protected CharSequence[] getPermissionsNames() {
		return new CharSequence[] { getString(R.string.permission_dialog_storage_permission_name) };
	}
}
