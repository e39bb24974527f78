/*
 * Upgrade advice carried by InitTaskResult.versionStatus, either advisory or mandatory.
 */
package uk.co.ixtetix.android.smartcard.sdk.enums;

public enum enumVersionStatus {
    SHOULD_UPGRADE,
    MUST_UPGRADE
}
