/*
 * Describes a failed QR scan with an error code and the original QR result. When the failure wraps
 * an MTGObjectExError, it also carries that error.
 */
package travel.opas.client.data.museum.search;

import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.util.QRCodeUtils;

public class MuseumQrResultError {

    private int mErrorCode;
    private QRCodeUtils.QRCodeResult mQrCodeResult;
    /**
     * Stays null for errors built with the int constructor.
     */
    private MTGObjectExError mObjectExError;

    public MuseumQrResultError(int errorCode, QRCodeUtils.QRCodeResult qrCodeResult) {
        mErrorCode = errorCode;
        mQrCodeResult = qrCodeResult;
    }

    public MuseumQrResultError(MTGObjectExError exError, QRCodeUtils.QRCodeResult qrCodeResult) {
        // Every error built from an MTGObjectExError gets code 6, whatever exError holds.
        mErrorCode = 6;
        mObjectExError = exError;
        mQrCodeResult = qrCodeResult;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public QRCodeUtils.QRCodeResult getQrCodeResult() {
        return mQrCodeResult;
    }

    public MTGObjectExError getExError() {
        return mObjectExError;
    }
}
