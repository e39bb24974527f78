package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Why the server could not sync a card.
 */
public enum enumCardSyncErrorReasonCode {
    UNKNOWN_CARD,
    UNKNOWN_CARD_TYPE,
    CARD_IN_WRONG_STATE,
    SYNC_TIMED_OUT,
    UPSTREAM_DATA_UNAVAILABLE,
    SERVICE_FAILURE
}
