/*
 * Checks that Crypto, built for AES/CBC/PKCS5Padding, returns null rather than throwing when asked
 * to decrypt one fixed stored string.
 */
package uk.co.ixtetix.android.smartcard.sdk.scytale;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import javax.crypto.spec.SecretKeySpec;

public class CryptoTest {
    @Test
    public void storedTextWithoutItsIvSeparatorDecryptsToNull() {
        assertNull(new Crypto("AES/CBC/PKCS5Padding").decrypt("bm7yo1HzOTMkbJ7h", new SecretKeySpec(new byte[16], "AES")));
    }
}
