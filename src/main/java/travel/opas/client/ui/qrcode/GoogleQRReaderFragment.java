/*
 * Shows a camera preview on a SurfaceView and feeds its frames to a Google Play services barcode
 * detector limited to QR codes, passing each decoded value to the host activity. The camera source
 * is started only when the fragment has been resumed and the surface exists, from whichever of
 * onResume or surfaceCreated sees both, and only with camera permission. Without permission it
 * either asks the system or shows the settings dialog. mIsResumed is set in onResume, and
 * mSurfaceCreated is set and cleared by the surface callbacks. The source is stopped on pause and
 * released on destroy.
 */
package travel.opas.client.ui.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class GoogleQRReaderFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String LOG_TAG = GoogleQRReaderFragment.class.getSimpleName();

    /**
     * Rebuilt on every surfaceCreated. It is stopped but kept in onPause so onResume can restart
     * it, and released and nulled in onDestroy.
     */
    private CameraSource mCameraSource;
    private boolean mSurfaceCreated;
    private boolean mIsResumed;
    /**
     * Set in onAttach and nulled in onDetach, so every use checks for null.
     */
    private IQRCodeReaderActivity mQrCodeReaderActivity;
    private SurfaceView mSurfaceView;

    @Override
    public void onAttach(Context context) {
        Log.v(LOG_TAG, "onAttach() called");
        super.onAttach(context);
        // The host must implement the interface, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof IQRCodeReaderActivity) {
            mQrCodeReaderActivity = (IQRCodeReaderActivity) context;
        } else {
            throw new RuntimeException("Activity must implement IQrCodeReaderActivity interface");
        }
    }

    @Override
    public void onDetach() {
        Log.v(LOG_TAG, "onDetach() called");
        super.onDetach();
        mQrCodeReaderActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_qr_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSurfaceView = view.findViewById(R.id.surface);
        // Registering the callback makes surfaceCreated and surfaceDestroyed update
        // mSurfaceCreated and drive camera start.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        Log.v(LOG_TAG, "onResume() called");
        super.onResume();
        mIsResumed = true;
        // If the surface is not ready yet, surfaceCreated starts the camera instead once it
        // arrives.
        if (mSurfaceCreated) {
            if (PermissionsUtils.isCameraPermissionGranted(getContext())) {
                startCameraSource();
            }
        }
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause() called");
        super.onPause();
        if (mCameraSource != null) {
            // Stopping frees the camera while keeping the built source and detector for the next
            // onResume.
            mCameraSource.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG, "onDestroy()");
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }

        if (mSurfaceView != null) {
            // Unregisters so the holder no longer calls back into this destroyed fragment.
            mSurfaceView.getHolder().removeCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mSurfaceCreated = true;
        // Any source from an earlier surface is released before a new one is built, so only one
        // source holds the camera.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }

        mCameraSource = createCameraSource();

        // If not resumed yet, onResume starts the new source later.
        if (mIsResumed) {
            if (!PermissionsUtils.isCameraPermissionGranted(getContext())) {
                // True when the platform reports an earlier denial, or when the stored
                // first-request flag is still set. When both are false, the settings dialog is
                // shown instead of a system request.
                final boolean needShowRationale = shouldShowRequestPermissionRationale(PermissionsUtils.cameraPermission()) || PreferencesHelper.getInstance(getContext()).isFirstCameraPermissionRequest();
                if (needShowRationale || mQrCodeReaderActivity == null) {
                    Log.i(LOG_TAG, "Request camera permission.");
                    // Request code 15 is matched in onRequestPermissionsResult.
                    requestPermissions(new String[] { "android.permission.CAMERA" }, 15);
                } else {
                    Log.i(LOG_TAG, "Show rationale settings dialog.");
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    String fragmentTag = "camera_permission_dialog";
                    Fragment dialogFragment = fragmentManager.findFragmentByTag(fragmentTag);
                    // Looking up the tag keeps repeated surface creations from stacking several
                    // dialogs.
                    if (dialogFragment == null) {
                        CameraPermissionForQRReaderDialogFragment.getInstance().show(fragmentManager, fragmentTag);
                    }
                }
            } else {
                startCameraSource();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so onResume does not start the camera until a new surface is created.
        mSurfaceCreated = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, such as from an interrupted request, is passed to super like any
        // other request code.
        if (requestCode == 15 && grantResults.length > 0) {
            // Cleared after any answer, so a later denial leads to the settings dialog rather than
            // another request.
            PreferencesHelper.getInstance(getContext()).setFirstCameraPermissionRequest(false);

            if (PermissionsUtils.isCameraPermissionGranted(getContext())) {
                Log.i(LOG_TAG, "Camera permission granted.");
                startCameraSource();
                if (mQrCodeReaderActivity != null) {
                    mQrCodeReaderActivity.onCameraPermission();
                }
            } else {
                Log.w(LOG_TAG, "Camera permission denied.");
                // A denial closes the activity, since the reader cannot work without the camera.
                getActivity().finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private CameraSource createCameraSource() {
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.QR_CODE).build();

        QRCodeTrackerFactory qrCodeTrackerFactory = new QRCodeTrackerFactory();
        // MultiProcessor asks the factory for a separate tracker for each barcode it detects.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(qrCodeTrackerFactory).build());

        return new CameraSource.Builder(getContext(), barcodeDetector).setAutoFocusEnabled(true).build();
    }

    private void startCameraSource() {
        // Both the source and the view are required. Start failures are logged, not thrown,
        // leaving the preview inactive.
        if (mCameraSource != null && mSurfaceView != null) {
            try {
                mCameraSource.start(mSurfaceView.getHolder());
            } catch (Exception e) {
                Log.w(LOG_TAG, "unable to start camera source", e);
            }
        }
    }

    private class QRCodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            return new QRCodeTracker();
        }
    }

    /**
     * onUpdate fires for each frame in which its barcode is still detected, so the host can
     * receive the same value many times.
     */
    private class QRCodeTracker extends Tracker<Barcode> {

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
            super.onUpdate(detections, barcode);

            // Results are dropped while the help dialog tagged qr_code_reader_help is showing.
            if (getFragmentManager().findFragmentByTag("qr_code_reader_help") == null) {
                if (mQrCodeReaderActivity != null) {
                    mQrCodeReaderActivity.onQrCode(barcode.rawValue);
                }
            }
        }
    }
}
