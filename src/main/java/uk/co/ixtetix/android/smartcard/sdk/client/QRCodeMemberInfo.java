package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * The card holder as the QR code itself names them.
 */
public class QRCodeMemberInfo {
    public String cscsNumber;
    public String fullName;
    public String scheme;
}
