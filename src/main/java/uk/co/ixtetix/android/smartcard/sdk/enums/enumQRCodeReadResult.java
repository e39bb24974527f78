/*
 * The outcomes that ReadCardByQRCodeTaskResult.qrCodeReadResult reports for a QR read.
 */
package uk.co.ixtetix.android.smartcard.sdk.enums;

public enum enumQRCodeReadResult {
    SUCCESS,
    SERVER_REJECTED,
    RETRY_LATER,
    QRCODE_EXPIRED,
    QRCODE_UNAUTHORISED,
    SERVICE_ERROR,
    OFFLINE
}
