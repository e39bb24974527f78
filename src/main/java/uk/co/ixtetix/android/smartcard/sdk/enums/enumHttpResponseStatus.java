package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Outcome of an HTTP call: 2xx, 400 and other 4xx, 401, 403, 5xx, a timeout, or no network.
 */
public enum enumHttpResponseStatus {
    SUCCESS,
    BAD_REQUEST,
    UNAUTHORISED,
    FORBIDDEN,
    SERVER_ERROR,
    TIMEOUT,
    OFFLINE
}
