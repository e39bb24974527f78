/*
 * Checks that TripleDES.encrypt output decrypts back to the exact input bytes. Without an IV the
 * check goes through TripleDES.decrypt. With an IV it goes through the JDK's own
 * DESede/CBC/PKCS5Padding cipher, which fixes the padding and chaining that encrypt must use when
 * given an IV.
 */
package uk.co.ixtetix.android.smartcard.sdk.des;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class TripleDESTest {
    /**
     * 48 hex digits give a 24-byte key, the three-key length that DESede and SecretKeySpec take
     * here.
     */
    private static final byte[] KEY = ByteUtils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F1011121314151617");
    /**
     * Ten bytes is not a multiple of the 8-byte DES block, so encryption must pad to 16 bytes and
     * decryption must strip exactly those 6 bytes to get the array back.
     */
    private static final byte[] DATA = "ten bytes!".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void dataEncryptedWithoutAnIvDecryptsWhole() throws Exception {
        assertArrayEquals(DATA, TripleDES.decrypt(TripleDES.encrypt(DATA, KEY), KEY));
    }

    @Test
    public void dataEncryptedWithAnIvKeepsItsPaddedLastBlock() throws Exception {
        byte[] iv = ByteUtils.hexStringToByteArray("0102030405060708");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // Decrypting with the JDK cipher rather than TripleDES.decrypt means the test passes only
        // if encrypt used CBC with this IV and PKCS5 padding, so the padded last block comes back
        // whole.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(iv));
        assertArrayEquals(DATA, cipher.doFinal(TripleDES.encrypt(DATA, KEY, iv)));
    }
}
