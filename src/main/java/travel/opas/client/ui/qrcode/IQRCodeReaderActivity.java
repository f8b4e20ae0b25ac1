/*
 * Callbacks a host activity implements to learn of camera-permission grants and receive decoded QR
 * strings.
 */
package travel.opas.client.ui.qrcode;

public interface IQRCodeReaderActivity {
    void onCameraPermission();
    void onQrCode(String qrCode);
}
