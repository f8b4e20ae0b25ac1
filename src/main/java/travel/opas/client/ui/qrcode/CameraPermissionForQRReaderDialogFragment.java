/*
 * Shows a non-cancelable permission dialog that names the camera permission. Its settings and
 * cancel actions both close the hosting activity with no exit animation, overriding hooks of its
 * base dialog class.
 */
package travel.opas.client.ui.qrcode;

import travel.opas.client.R;
import travel.opas.client.ui.base.dialog.APermissionDialogFragment;

/**
 * Do not forget finish activity on settings menu press.
 */
public class CameraPermissionForQRReaderDialogFragment extends APermissionDialogFragment {
    public static CameraPermissionForQRReaderDialogFragment getInstance() {
        CameraPermissionForQRReaderDialogFragment frag = new CameraPermissionForQRReaderDialogFragment();
        // The dialog cannot be dismissed by back press or an outside tap, so the user must pick
        // one of its actions.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    protected CharSequence[] getPermissionsNames() {
        return new CharSequence[] {
                getString(R.string.permission_dialog_camera_permission_name),
        };
    }

    @Override
    protected void onSettingsPress() {
        getActivity().finish();
        // Passing zero for both animations right after finish suppresses the activity's exit
        // transition.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    protected void onCancelPress() {
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }
}
