package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * The outer JSON of a dynamic QR code: the scheme id (si) and the encrypted payload (dt).
 */
public class QRCodeJSONHeaderValues {
    public String si;
    public String dt;
}
