package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Stored by its ordinal: add new constants at the end only.
 */
public enum enumSyncErrorCode {
    INTERNAL_ERROR,
    OFFLINE,
    SERVER_UNAVAILABLE,
    SERVER_ERROR,
    UNAUTHORISED,
    CLIENT_ERROR
}
