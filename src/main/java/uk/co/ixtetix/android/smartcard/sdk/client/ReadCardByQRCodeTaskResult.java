/*
 * The public, mutable outcome of a QR code read: a result code, server-rejection and failure
 * messages, the card data, the scanned string and the member details.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;

public class ReadCardByQRCodeTaskResult {
    public enumQRCodeReadResult qrCodeReadResult;
    public String serverRejectionReasonMessage;
    public String failureMessage;
    public CardData cardData;
    public String qrCodeString;
    public QRCodeMemberInfo qrCodeMemberInfo;
}
