/*
 * Checked exception for card sync failures that can carry an enumCardSyncErrorReasonCode beside
 * the message and an optional cause.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;

public class CardSyncException extends Exception
{
    /**
     * Stays null when a constructor without a reason code is used, so callers of
     * getCardSyncErrorCode must handle null.
     */
    private enumCardSyncErrorReasonCode errorCode;

    public enumCardSyncErrorReasonCode getCardSyncErrorCode() {
        return errorCode;
    }

    public CardSyncException(String message) {
        super(message);
    }

    public CardSyncException(String message, enumCardSyncErrorReasonCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode see enumCardSyncErrorReasonCode for a list of codes.
     */
    public CardSyncException(String message, enumCardSyncErrorReasonCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CardSyncException(String message, Throwable cause)
    {
        super(message, cause);

    }
}
