package travel.opas.qrcode;

/**
 * Receives the text of each QR code that a {@link QRHelper} decodes, on the main thread. Scanning stops after a
 * code until {@link QRHelper#restartScanDelayed()}.
 */
public interface IQRResult {
    void onQRCode(String text, QRHelper source);
}
