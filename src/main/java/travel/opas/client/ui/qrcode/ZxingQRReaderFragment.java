/*
 * Runs a QRHelper scanner built with orientation, display rotation and the screen rectangle of a
 * frame view measured after the first layout pass. On resume it checks camera permission, then
 * either resumes the helper through a posted runnable or requests permission or shows the settings
 * dialog. Decoded text goes to QRCodeHandler behind a progress dialog that its onError or onFinish
 * callback hides. When the override argument is set, decoded text goes straight to the host
 * activity instead. After an error the helper restarts scanning with a delay.
 */
package travel.opas.client.ui.qrcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.qrcode.QRCodeHandler;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.qrcode.IQRResult;
import travel.opas.qrcode.QRHelper;

public class ZxingQRReaderFragment extends Fragment implements IQRResult, QRCodeHandler.IQRCodeHandlerListener {
    private static final String LOG_TAG = ZxingQRReaderFragment.class.getSimpleName();
    /**
     * Prefixed with the class name so the key cannot clash with other argument keys.
     */
    private static final String ARGS_BUNDLE_OVERRIDE_QR_HANDLER = ZxingQRReaderFragment.class.getSimpleName() + "#ARGS_BUNDLE_OVERRIDE_QR_HANDLER";

    /**
     * When true, decoded text skips QRCodeHandler and goes straight to the host activity.
     */
    private boolean mOverrideQrHandler;
    private ProgressDialog mProgress;

    /**
     * Null until the first global layout of the frame view. resumeCamera passes whatever value is
     * current at that moment.
     */
    private Rect mFrameRect;
    private QRHelper mQrHelper;
    /**
     * Bound to the looper of the thread that creates the fragment, where both posted runnables
     * run.
     */
    private final Handler mHandler = new Handler();

    private IQRCodeReaderActivity mQrCodeReaderActivity;

    /**
     * The flag is stored in arguments so it survives fragment recreation.
     */
    public static ZxingQRReaderFragment newInstance(boolean overrideQrHandler) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_BUNDLE_OVERRIDE_QR_HANDLER, overrideQrHandler);
        ZxingQRReaderFragment f = new ZxingQRReaderFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, which routes results through QRCodeHandler.
        mOverrideQrHandler = getArguments().getBoolean(ARGS_BUNDLE_OVERRIDE_QR_HANDLER, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IQRCodeReaderActivity) {
            mQrCodeReaderActivity = (IQRCodeReaderActivity) context;
        } else {
            throw new RuntimeException("Activity must implement IQrCodeReaderActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mQrCodeReaderActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView() called");
        return inflater.inflate(R.layout.fragment_qr_reader, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated() called");
        super.onActivityCreated(savedInstanceState);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The helper gets the activity, two integer values as given, this fragment as result
        // listener, the portrait flag and the display rotation.
        mQrHelper = new QRHelper(getActivity(), 2131362694, 2131363160, this, portrait, display.getRotation());

        // Wait for the layout to get the frame position on the screen.
        final View frame = getActivity().findViewById(2131362326);
        // If the frame view is missing, mFrameRect stays null.
        if (frame != null) {
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the measurement run only once.
                    frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int[] location = new int[2];
                    frame.getLocationOnScreen(location);

                    // Built from screen position and size. For example, a 400x400 frame at (40,
                    // 300) gives Rect(40, 300, 440, 700).
                    mFrameRect = new Rect(location[0], location[1], location[0] + frame.getWidth(), location[1] + frame.getHeight());
                }
            });
        }
    }

    @Override
    public void onResume() {
        Log.v(LOG_TAG, "onResume() called");
        super.onResume();

        if (PermissionsUtils.isCameraPermissionGranted(getContext())) {
            resumeCamera();
        } else {
            // Same choice as the Google reader: request when rationale applies or there is no
            // host, otherwise show the settings dialog once per tag.
            final boolean needShowRationale = shouldShowRequestPermissionRationale(PermissionsUtils.cameraPermission()) || PreferencesHelper.getInstance(getContext()).isFirstCameraPermissionRequest();
            if (needShowRationale || mQrCodeReaderActivity == null) {
                Log.i(LOG_TAG, "Request camera permission.");
                // Request code 15 is matched in onRequestPermissionsResult.
                requestPermissions(new String[] { PermissionsUtils.cameraPermission() }, 15);
            } else {
                Log.i(LOG_TAG, "Show rationale settings dialog.");
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                String fragmentTag = "camera_permission_dialog";
                Fragment dialogFragment = fragmentManager.findFragmentByTag(fragmentTag);
                if (dialogFragment == null) {
                    CameraPermissionForQRReaderDialogFragment.getInstance().show(fragmentManager, fragmentTag);
                }
            }
        }
    }

    private void resumeCamera() {
        Log.i(LOG_TAG, "resumeCamera()");
        if (mHandler != null) {
            if (mQrHelper != null) {
                // Posting defers the helper's resume to a later message instead of running it
                // inside the calling lifecycle method.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The frame rectangle is refreshed before every helper resume.
                        mQrHelper.setFrameRect(mFrameRect);
                        mQrHelper.onResume();
                    }
                }, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 15 && grantResults.length > 0) {
            // Cleared after any answer, so later denials lead to the settings dialog.
            PreferencesHelper.getInstance(getContext()).setFirstCameraPermissionRequest(false);

            if (PermissionsUtils.isCameraPermissionGranted(getContext())) {
                Log.d(LOG_TAG, "Camera permission granted.");
                resumeCamera();
                if (mQrCodeReaderActivity != null) {
                    mQrCodeReaderActivity.onCameraPermission();
                }
            } else {
                Log.w(LOG_TAG, "Camera permission denied.");
                // A denial closes the activity.
                getActivity().finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause() called");
        super.onPause();
        // The helper is paused only with permission, as resumeCamera is only called after
        // permission is confirmed.
        if (PermissionsUtils.isCameraPermissionGranted(getContext())) {
            if (mHandler != null) {
                if (mQrHelper != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mQrHelper.onPause();
                        }
                    }, 1);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy() called");
        if (mQrHelper != null) {
            // The helper is dismissed before the fragment's own destruction completes.
            mQrHelper.dismiss();
        }

        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    private void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setIndeterminate(true);
        mProgress.setMessage(getString(R.string.getting_data));
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null) {
            // Dismissal can throw if the window is already gone. The exception is logged and the
            // reference is cleared either way.
            try {
                mProgress.dismiss();
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.w(LOG_TAG, e);
            }
            mProgress = null;
        }
    }

    @Override
    public void onQRCode(String text, QRHelper source) {
        // The progress dialog is shown before routing in both branches.
        showProgress();
        if (!mOverrideQrHandler) {
            // The handler reports back through onError or onFinish on this fragment.
            new QRCodeHandler(getActivity(), true).handle(text, this);
        } else if (mQrCodeReaderActivity != null) {
            mQrCodeReaderActivity.onQrCode(text);
        }
    }

    @Override
    public void onError(String text) {
        hideProgress();
        if (mQrHelper != null) {
            // Hides progress, then has the helper resume scanning after a delay so a new code can
            // be read.
            mQrHelper.restartScanDelayed();
        }
    }

    @Override
    public void onFinish() {
        // A successful handling only hides the progress dialog.
        hideProgress();
    }
}
