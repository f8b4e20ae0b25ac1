/*
 * Reads a permission name from the intent each time the activity starts, then shows the location
 * or camera permission dialog for it; for any other value, including a missing extra, it logs an
 * error and finishes.
 */
package travel.opas.client.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import travel.opas.client.ui.base.dialog.CameraPermissionDialogFragment;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragment;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;

public class PermissionDeniedActivity extends FragmentActivity {
    private static final String LOG_TAG = PermissionDeniedActivity.class.getSimpleName();

    @Override protected void onStart() {
        super.onStart();
        String permission = getIntent().getStringExtra(
                "travel.opas.client.ui.base.dialog.PermissionDeniedActivity.EXTRA_ARGS_PERMISSION");
        FragmentManager fm = getSupportFragmentManager();
        // Calling equals on the expected name keeps a null extra from throwing, so it falls
        // through to the error branch.
        if (PermissionsUtils.locationPermission().equals(permission)) {
            Log.w(LOG_TAG, "Location permission via settings dialog.");
            // The tag lookup keeps a second dialog from being shown when onStart runs again while
            // the first is still attached.
            if (fm.findFragmentByTag("location_permission_dialog") == null) {
                LocationPermissionDialogFragment.getInstance().show(fm, "location_permission_dialog");
            }
        } else if (PermissionsUtils.cameraPermission().equals(permission)) {
            Log.w(LOG_TAG, "Camera permission via settings dialog.");
            if (fm.findFragmentByTag("camera_permission_dialog") == null) {
                CameraPermissionDialogFragment.getInstance().show(fm, "camera_permission_dialog");
            }
        } else {
            Log.e(LOG_TAG, "Unprocessed permission:" + permission);
            finish();
        }
    }
}
