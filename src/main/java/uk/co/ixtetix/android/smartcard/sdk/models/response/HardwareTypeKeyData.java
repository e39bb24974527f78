package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class HardwareTypeKeyData {
    /** The key set, encrypted to the device's key (RSA/ECB/PKCS1), Base64. */
    public String keyData;
    public int version;
}
