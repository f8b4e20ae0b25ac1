/*
 * Drives the camera QR reader end to end. The CAMERA permission is granted and
 * QRCodeReaderActivity is built. The test then reaches by reflection into its qr_reader fragment's
 * helper for the Camera it opened. A made-up NV21 preview frame holding a QR code of a browse link
 * is fed to that camera's preview callback. The test then checks the activity started next:
 * MTGObjectDetailsActivity, with the link as its data and the QRCode activation type extra. The
 * playback service bound before each test is destroyed after it.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static travel.opas.client.ui.museum.MuseumTestSupport.FREE_MUSEUM;
import static travel.opas.client.ui.museum.MuseumTestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.ui.museum.MuseumTestSupport;

/** A code read by the camera QR reader. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderTest {
    /**
     * Set fresh in prepareDevice before each test and destroyed in endPlaybackService after it.
     */
    private PlaybackService mPlaybackService;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.start();
    }

    @Before
    public void prepareDevice() {
        TestDevice.prepare();
        mPlaybackService = MuseumTestSupport.bindServices(RuntimeEnvironment.getApplication());
    }

    @After
    public void endPlaybackService() {
        mPlaybackService.onDestroy();
        // Runs whatever is still queued on the main looper after the service's destruction, so it
        // does not spill into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBrowseCodeReadByTheCameraOpensTheObject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Built from the authority the app's own request builder reports, so the link points at
        // the same host the app talks to.
        String link = "https://" + new RequestBuilderModel1_2(app).getCurrentAuthority() + "/browse/" + FREE_MUSEUM;
        QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class, new Intent(app, QRCodeReaderActivity.class)).setup().get();
        // mQrHelper is private to the fragment, and its mCamera field is only filled once a camera
        // is open, which is why it is polled for.
        Object helper = ReflectionHelpers.getField(reader.getSupportFragmentManager().findFragmentByTag("qr_reader"), "mQrHelper");
        // waited for without laying the reader out anew: its frame rect was taken at the window's own size
        waitFor(null, () -> ReflectionHelpers.getField(helper, "mCamera") != null);

        Camera camera = ReflectionHelpers.getField(helper, "mCamera");
        // Hands the frame to the preview callback registered on that camera, as a real preview
        // frame would arrive.
        shadowOf(camera).invokePreviewCallback(frame(link, 640, 480));
        // The started activity is polled for rather than read at once.
        waitFor(null, () -> shadowOf(reader).peekNextStartedActivity() != null);

        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(MTGObjectDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getDataString());
        assertEquals("QRCode", opened.getStringExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE"));
    }

    /** A camera preview frame (NV21) showing the QR code of the text in its middle, dark on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma at half the size, so
        // 640x480 needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the whole frame starts as plain white.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // A 200-pixel code fits in 640x480 with a margin: left = (640-200)/2 = 220, top =
        // (480-200)/2 = 140.
        int size = 200;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (code.get(x, y)) {
                    // Only luma bytes are written: code pixel (x, y) goes to row top+y, column
                    // left+x, and 0 makes it black while chroma stays neutral.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
