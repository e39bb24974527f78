package uk.co.ixtetix.android.smartcard.sdk.exceptions;

/**
 * Data from the server could not be stored.
 */
public class ServerSyncException extends Exception {

    public ServerSyncException(String message) {
        super(message);
    }

    public ServerSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
