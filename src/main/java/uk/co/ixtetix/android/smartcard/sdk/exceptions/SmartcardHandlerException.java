package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * An NFC operation on the card failed.
 */
public class SmartcardHandlerException extends Exception {

    public SmartcardHandlerException(String message) {
        super(message);
    }

    public SmartcardHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
