package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * Card data is missing or cannot be read as the scheme's metadata expects.
 */
public class CardDataException extends Exception {

    public CardDataException(String message) {
        super(message);
    }

    public CardDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
