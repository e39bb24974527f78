/*
 * Wraps one key entry; its data holds the encrypted key set.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class HardwareTypeKey {
    public HardwareTypeKeyData data;
}
