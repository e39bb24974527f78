package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class VirtualKeyData {
    public String name;
    /** An AES key encrypted to the device's key, Base64. */
    public String key;
    /** Base64. */
    public String iv;
    /** An RSA public key's modulus and exponent, Base64. */
    public String modulus;
    public String exponent;
}
