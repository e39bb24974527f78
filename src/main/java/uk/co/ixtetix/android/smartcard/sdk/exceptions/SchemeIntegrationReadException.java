package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * An integration's data could not be read from the card; the scheme's own read still stands.
 */
public class SchemeIntegrationReadException extends Exception {

    public SchemeIntegrationReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
