/*
 * Runs a capture loop between the camera, a decode thread and the main thread. onResume opens the
 * camera and the decode thread; the preview starts once the camera is open and the surface exists,
 * whichever happens second. Each frame is requested with a one-shot callback, its decode is posted
 * to the decode thread, and the result comes back to the main thread. There a miss asks for the
 * next frame and a hit stops the loop, so at most one frame is in flight. mScanning and a null
 * mCamera drop late results that arrive after a hit or after onPause.
 */
package travel.opas.qrcode;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The app's QR reader: runs the back camera's preview in the given SurfaceView and decodes its frames with Zxing,
 * one frame at a time on a background thread, until a QR code is read. The code goes to the {@link IQRResult} on
 * the main thread and scanning stops until {@link #restartScanDelayed()}. The viewfinder view is shown while the
 * camera runs. Only the part of a frame under the frame rect (screen coordinates) is decoded, when one is set.
 */
public class QRHelper implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String LOG_TAG = QRHelper.class.getSimpleName();
    /**
     * Two seconds pass between restartScanDelayed and the next frame request.
     */
    private static final long RESTART_SCAN_DELAY_MS = 2000;

    private final SurfaceView mPreviewView;
    private final View mViewfinderView;
    private final IQRResult mListener;
    private final boolean mPortrait;
    private final int mRotation;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the decode thread, and only for one frame at a time.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    private Camera mCamera;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private boolean mSurfaceReady;
    /**
     * Cleared when a code is found and on pause; results that arrive while it is false are
     * dropped.
     */
    private boolean mScanning;
    private Rect mFrameRect;

    public QRHelper(FragmentActivity activity, int previewViewId, int viewfinderViewId, IQRResult listener, boolean portrait, int rotation) {
        mPreviewView = (SurfaceView) activity.findViewById(previewViewId);
        mViewfinderView = activity.findViewById(viewfinderViewId);
        mListener = listener;
        mPortrait = portrait;
        mRotation = rotation;
        mPreviewView.getHolder().addCallback(this);
    }

    public void setFrameRect(Rect frameRect) {
        mFrameRect = frameRect;
    }

    public void onResume() {
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open opens the first back-facing camera; it returns null when there is none
            // and throws when the camera can't be opened.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Cannot open the camera", e);
        }
        if (mCamera == null) {
            return;
        }
        mCamera.setDisplayOrientation(getDisplayOrientation());
        mDecodeThread = new HandlerThread(LOG_TAG);
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        // When the surface is not ready yet, surfaceCreated starts the preview instead.
        if (mSurfaceReady) {
            startPreview();
        }
        mViewfinderView.setVisibility(View.VISIBLE);
        mScanning = true;
        mCamera.setOneShotPreviewCallback(this);
    }

    public void onPause() {
        // A restart still pending from restartScanDelayed is cancelled so it cannot fire into a
        // later session.
        mMainHandler.removeCallbacks(mRestartScan);
        mScanning = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            // Quitting drops queued decodes. A decode that is already running still posts its
            // result, and onDecoded ignores it because mCamera is now null.
            mDecodeThread.quit();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
    }

    public void dismiss() {
        onPause();
        // Unregistering keeps later surface events from starting a preview through this helper.
        mPreviewView.getHolder().removeCallback(this);
    }

    public void restartScanDelayed() {
        // Repeated calls push the restart back, so only the last call fires, two seconds after it
        // was made.
        mMainHandler.removeCallbacks(mRestartScan);
        mMainHandler.postDelayed(mRestartScan, RESTART_SCAN_DELAY_MS);
    }

    private final Runnable mRestartScan = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null) {
                mScanning = true;
                mCamera.setOneShotPreviewCallback(QRHelper.this);
            }
        }
    };

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mScanning || data == null || mDecodeHandler == null) {
            return;
        }
        // The size and the crop are taken before the post, so the decode thread reads neither the
        // camera nor the views.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        final Rect crop = getCropRect(width, height);
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height, crop);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(text);
                    }
                });
            }
        });
    }

    private void onDecoded(String text) {
        if (mCamera == null || !mScanning) {
            return;
        }
        if (text != null) {
            mScanning = false;
            mListener.onQRCode(text, this);
        } else {
            // A frame without a code asks for the next frame; this request is what keeps the scan
            // going.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private String decode(byte[] data, int width, int height, Rect crop) {
        try {
            // The source reads the luminance bytes at the start of the frame, inside the crop. A
            // crop that doesn't fit the frame throws IllegalArgumentException, which counts as no
            // code.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, crop.left, crop.top, crop.width(), crop.height(), false);
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, so no state carries over to the next frame.
            mReader.reset();
        }
    }

    /**
     * The frame rect in preview frame coordinates; the whole frame without a frame rect. In portrait the camera's
     * frames lie across the screen, so the axes swap.
     */
    private Rect getCropRect(int width, int height) {
        Rect full = new Rect(0, 0, width, height);
        int viewWidth = mPreviewView.getWidth();
        int viewHeight = mPreviewView.getHeight();
        if (mFrameRect == null || mFrameRect.isEmpty() || viewWidth == 0 || viewHeight == 0) {
            return full;
        }
        int[] location = new int[2];
        mPreviewView.getLocationOnScreen(location);
        Rect r = new Rect(mFrameRect);
        r.offset(-location[0], -location[1]);
        // Example in portrait: a 1280×720 frame, a 720×1280 view at the screen origin and a frame
        // rect of (110,390)-(610,890) give the crop (390,110)-(890,610), which is 500×500.
        // Multiplying before dividing keeps integer precision.
        Rect crop = mPortrait
                ? new Rect(r.top * width / viewHeight, r.left * height / viewWidth, r.bottom * width / viewHeight, r.right * height / viewWidth)
                : new Rect(r.left * width / viewWidth, r.top * height / viewHeight, r.right * width / viewWidth, r.bottom * height / viewHeight);
        // intersect clips the crop to the frame; when they don't overlap, or the clipped crop is
        // empty, the whole frame is decoded.
        return crop.intersect(full) && !crop.isEmpty() ? crop : full;
    }

    private int getDisplayOrientation() {
        int sensorOrientation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Without a back camera the sensor orientation stays 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensorOrientation = info.orientation;
                break;
            }
        }
        // mRotation counts quarter turns. With a sensor at 90, rotation 0 gives 90, rotation 1
        // gives 0, and rotation 3 gives (90 − 270 + 360) % 360 = 180. Adding 360 keeps the result
        // non-negative for rotations 0 to 3.
        return (sensorOrientation - mRotation * 90 + 360) % 360;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(LOG_TAG, "Cannot start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the camera is not open yet, onResume starts the preview later.
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The preview starts again in surfaceCreated once a new surface exists.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
