/*
 * Checked exception, held by InitTaskResult.initException, with a message and an optional cause.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * An error during initialisation (see InitExceptionEx).
 */
public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }
}
