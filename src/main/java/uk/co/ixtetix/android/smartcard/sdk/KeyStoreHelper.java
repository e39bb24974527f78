/*
 * Turns an API key into a 64-byte key and manages one RSA key pair per caller alias in a
 * password-protected Store. Every store call rebuilds the store, the entry alias and the entry
 * password from LoaderSDK strings plus the caller's alias, so generating, reading, decrypting with
 * and deleting a pair only reach the same entry when the alias matches. Decryption sizes its RSA
 * blocks from keySize, the same field used when a pair is generated.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.scytale.Crypto;
import com.yakivmospan.scytale.KeyProps;
import com.yakivmospan.scytale.Store;

class KeyStoreHelper {
    /**
     * RSA modulus length in bits, read both when a pair is generated and by createCrypto to size
     * decryption blocks, so the two must agree for any stored pair.
     */
    static int keySize = 2048;

    /**
     * Returns null for a null key. A key of 64 or more characters is used directly, cut to its
     * first 64. A shorter key is placed at the end after filler bytes from the base key: a
     * 40-character key gives position 24, so result[0..23] comes from the base key and
     * result[24..63] holds the API key's bytes.
     */
    static byte[] deriveKey(String apiKey) {
        if (apiKey == null)
            return null;

        if (apiKey.length() == 64) {
            return apiKey.getBytes();
        }

        if (apiKey.length() > 64) {
            return apiKey.substring(0, 64).getBytes();
        }

        byte[] key = LoaderSDK.readNativeBytes(6);
        byte[] nativeValue = ByteUtils.stringToByteArray(LoaderSDK.getNativeString());

        // Overwrite the start of the base key with up to 8 bytes of the native value
        if (nativeValue != null)
            for (int i = 0; i < (nativeValue.length > 8 ? 8 : nativeValue.length); i++)
                key[i] = nativeValue[i];

        // Number of filler bytes needed so that the API key ends exactly at byte 64.
        int position = 64 - apiKey.length();

        byte[] result = new byte[64];
        byte[] inputBytes = apiKey.getBytes();

        // Pad the front with the base key, then append the API key
        for (int i = 0; i < position; i++)
            result[i] = key[i];

        int inputPointer = 0;

        for (int i = position; i < 64; i++) {
            result[i] = inputBytes[inputPointer++];
        }

        return result;
    }

    static boolean hasKeyPair(Context context, String alias) {
        return getKeyPair(context, alias) != null;
    }

    static String getPublicKeyBase64(Context context, String alias) {
        return ByteUtils.byteArrayToBase64(generatePublicKey(context, alias));
    }

    /**
     * Generates a new pair on every call, with a certificate valid from now for 20 years.
     * getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo encoding, which
     * getPublicKeyBase64 then Base64-encodes.
     */
    private static byte[] generatePublicKey(Context context, String alias) {
        Store store = createStore(context);

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 20);

        // The store alias and password both come from the caller's alias with different prefixes;
        // getKeyPair and deleteKey must build them the same way.
        String realAlias = concatAlias(LoaderSDK.decodeString(4), alias);
        char[] password = concatAlias(LoaderSDK.decodeString(5), alias).toCharArray();

        KeyProps keyProps = new KeyProps.Builder()
                .setAlias(realAlias)
                .setPassword(password)
                .setKeySize(keySize)
                .setKeyType("RSA")
                .setSerialNumber(BigInteger.ONE)
                .setSubject(new X500Principal("CN=" + LoaderSDK.decodeString(4) + " CA Certificate"))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setBlockModes("ECB")
                .setEncryptionPaddings("PKCS1Padding")
                .setSignatureAlgorithm("SHA256WithRSAEncryption")
                .build();

        KeyPair keyPair = store.generateAsymmetricKey(keyProps);
        return keyPair.getPublic().getEncoded();
    }

    /**
     * Builds the alias and password the same way generatePublicKey does; hasKeyPair treats a null
     * return as no pair.
     */
    private static KeyPair getKeyPair(Context context, String alias) {
        return createStore(context).getAsymmetricKey(concatAlias(LoaderSDK.decodeString(4), alias),
                concatAlias(LoaderSDK.decodeString(5), alias).toCharArray());
    }

    /**
     * Decrypts with the private key of this alias's pair, so that pair must already have been
     * generated.
     */
    static byte[] decryptData(Context context, String alias, String encryptedData) {
        KeyPair keyPair = getKeyPair(context, alias);
        Crypto crypto = createCrypto();
        return crypto.decryptToBytes(encryptedData, keyPair.getPrivate(), false);
    }

    /**
     * Deleting needs only the entry alias; the password prefix plays no part.
     */
    static void deleteKey(Context context, String alias) {
        Store store = createStore(context);
        store.deleteKey(concatAlias(LoaderSDK.decodeString(4), alias));
    }

    @NonNull
    private static Store createStore(Context context) {
        return new Store(context, LoaderSDK.decodeString(2) , LoaderSDK.decodeString(3).toCharArray());
    }

    private static String concatAlias(@NonNull String prefix, @NonNull String postfix) {
        return prefix + postfix;
    }

    @NonNull
    private static Crypto createCrypto() {
        // For 2048 bits, keyBytes is 256; subtracting the 11 bytes of PKCS#1 v1.5 padding overhead
        // gives 245, the largest input one RSA block can carry, next to the 256-byte ciphertext
        // block.
        int keyBytes = keySize / 8;
        return new Crypto("RSA/ECB/PKCS1Padding", keyBytes - 11, keyBytes);
    }
}
