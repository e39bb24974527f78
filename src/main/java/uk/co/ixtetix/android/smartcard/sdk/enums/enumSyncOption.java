package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * SYNC syncs the card with the server and then gets its data from there, NO_SYNC reads the card
 * offline, SYNC_ONLY only syncs it.
 */
public enum enumSyncOption {
    SYNC,
    NO_SYNC,
    SYNC_ONLY
}
