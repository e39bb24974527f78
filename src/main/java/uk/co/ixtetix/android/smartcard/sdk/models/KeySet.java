package uk.co.ixtetix.android.smartcard.sdk.models;

import java.util.Arrays;

/**
 * A card key set of one version: the 16-byte static encryption (session) key and MAC key that the
 * secure channel derives its session keys from.
 */
public class KeySet {
    public int version;
    public byte[] sessionKey;
    public byte[] macKey;

    /**
     * @param decrypted the key set as decrypted from the scheme: encryption key (16 bytes)
     *                  followed by the MAC key (16 bytes).
     */
    public static KeySet create(byte[] decrypted, int version) {
        if (decrypted == null || decrypted.length < 32) {
            throw new IllegalArgumentException("A key set holds a 16-byte encryption key and a 16-byte MAC key.");
        }
        KeySet keySet = new KeySet();
        keySet.version = version;
        keySet.sessionKey = Arrays.copyOfRange(decrypted, 0, 16);
        keySet.macKey = Arrays.copyOfRange(decrypted, 16, 32);
        return keySet;
    }
}
