package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * The text of a static QR code.
 */
public class GetStaticQRCodeDataRequest {
    public String qrData;

    public GetStaticQRCodeDataRequest(String qrData) {
        this.qrData = qrData;
    }
}
