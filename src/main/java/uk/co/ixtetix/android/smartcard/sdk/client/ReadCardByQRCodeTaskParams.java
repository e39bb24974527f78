package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * A QR code to read, with where and when it was read. hasQRAlreadyBeenRead rejects codes that are
 * not static; forceOfflineMode skips the server.
 */
public class ReadCardByQRCodeTaskParams {
    public String qrCodeString;
    public boolean hasQRAlreadyBeenRead;
    public boolean forceOfflineMode;
    public CardReadInfo cardReadInfo = new CardReadInfo();

    public ReadCardByQRCodeTaskParams(String qrCodeString) {
        this.qrCodeString = qrCodeString;
    }
}
