package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * Base of the errors a task raises while it works (see SmartcardExceptionEx).
 */
public class SmartcardException extends Exception {

    public SmartcardException(String message) {
        super(message);
    }

    public SmartcardException(String message, Throwable cause) {
        super(message, cause);
    }
}
