package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Reachability of the management (physical) and vircarda (virtual) servers.
 */
public enum enumConnectionStatus {
    UNKNOWN,
    GOOD,
    NO_ONLINE_PHYSICAL,
    NO_ONLINE_VIRTUAL,
    UNAVAILABLE,
    OFFLINE
}
