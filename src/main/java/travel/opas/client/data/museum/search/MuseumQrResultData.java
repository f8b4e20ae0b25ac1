/*
 * Holds the outcome of a QR scan that resolved to something: its status and the original QR
 * result, plus the found object when the status is MUSEUM_OBJECT. Instances come only from the
 * three factory methods, each of which sets the status.
 */
package travel.opas.client.data.museum.search;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.util.QRCodeUtils;

public class MuseumQrResultData {

    public enum Status {
        EXTERNAL_LINK,
        INTERNAL_LINK,
        MUSEUM_OBJECT
    }

    /**
     * Set only by createMuseumObjectData, and null for both link statuses.
     */
    private IMTGObject mFoundObject;
    private Status mStatus;
    private QRCodeUtils.QRCodeResult mQrCodeResult;

    /**
     * Private, so every instance goes through a factory and always has a status.
     */
    private MuseumQrResultData() {
    }

    public static MuseumQrResultData createMuseumObjectData(IMTGObject foundObject, QRCodeUtils.QRCodeResult qrCodeResult) {
        MuseumQrResultData data = new MuseumQrResultData();
        data.mStatus = Status.MUSEUM_OBJECT;
        data.mFoundObject = foundObject;
        data.mQrCodeResult = qrCodeResult;
        return data;
    }

    public static MuseumQrResultData createInternalLinkData(QRCodeUtils.QRCodeResult qrCodeResult) {
        MuseumQrResultData data = new MuseumQrResultData();
        data.mStatus = Status.INTERNAL_LINK;
        data.mQrCodeResult = qrCodeResult;
        return data;
    }

    public static MuseumQrResultData createExternalLinkData(QRCodeUtils.QRCodeResult qrCodeResult) {
        MuseumQrResultData data = new MuseumQrResultData();
        data.mStatus = Status.EXTERNAL_LINK;
        data.mQrCodeResult = qrCodeResult;
        return data;
    }

    public Status getStatus() {
        return mStatus;
    }

    public IMTGObject getFoundObject() {
        return mFoundObject;
    }

    public QRCodeUtils.QRCodeResult getQrCodeResult() {
        return mQrCodeResult;
    }

}
