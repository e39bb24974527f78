package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * The exception a handler receives inside a SmartcardClientError.
 */
public class SmartcardClientException extends Exception {

    public SmartcardClientException(String message) {
        super(message);
    }

    public SmartcardClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
