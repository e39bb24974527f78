/*
 * Checked exception holding a message, optionally wrapping the underlying cause.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * A card could not be rendered.
 */
public class CardRenderException extends Exception {

    public CardRenderException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace stays attached.
     */
    public CardRenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
