package uk.co.ixtetix.android.smartcard.sdk.scytale;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wrapper Class for Symmetric and Asymmetric Encryption and Decryption.
 * Instantiated with a cipher transformation; when the transformation is null the key's algorithm is used.
 */

public class Crypto extends ExceptionHandler  {
    private String transformation;
    // When both chunk sizes are zero the data is processed in a single pass, otherwise in chunks of the given size.
    private int encryptChunkSize = 0, decryptChunkSize = 0;

    public Crypto(@NonNull String transformation) {
        this.transformation = transformation;
    }

    /**
     * A single nonzero size switches both directions to chunked mode, so both sizes should be
     * positive when either is set.
     */
    public Crypto(@NonNull String transformation, int encryptChunkSize, int decryptChunkSize) {
        this.transformation = transformation;
        this.encryptChunkSize = encryptChunkSize;
        this.decryptChunkSize = decryptChunkSize;
    }

    /**
     * Symmetric Encryption. Pass Symmetric Key as @param secret.
     *
     * @param data The data String to Encrypt.
     * @param secret The corresponding Symmetric Key i.e. SecretKey.
     * @return IV and Data cipher text as "base64IV]base64DataCipher"
     */
    public String encrypt(@NonNull String data, @NonNull SecretKey secret) {
        return encrypt(data, secret, true);
    }


    /**
     * Symmetric Decryption.
     *
     * @param data The cipher text to Decrypt prefixed by IV like base64IV]base64DataCipher.
     * @param secret The corresponding Symmetric Key i.e. SecretKey.
     * @return The plaintext data.
     */
    public String decrypt(@NonNull String data, @NonNull SecretKey secret) {
        return decrypt(data, secret, true);
    }

    public byte[] decryptToBytes(@NonNull String data, @NonNull Key key, boolean isSymmetric) {
        byte[] finalResult = null;
        try {
            // A null transformation falls back to the key's algorithm name, for example "AES" for
            // an AES key.
            Cipher cipher = Cipher.getInstance(transformation == null ? key.getAlgorithm() : transformation);
            String cipherText;
            if (isSymmetric) {
                // The text before "]" is the Base64 IV and the text after it is the cipher text,
                // as written by encrypt. Base64 output never contains "]".
                String[] algorithmSpecPlusCipherText = data.split("]");
                String algorithmSpec = algorithmSpecPlusCipherText[0];
                cipherText = algorithmSpecPlusCipherText[1];
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(algorithmSpec, Base64.DEFAULT)));
            } else {
                cipherText = data;
                cipher.init(Cipher.DECRYPT_MODE, key);
            }

            byte[] cipherTextData = Base64.decode(cipherText, Base64.DEFAULT);
            finalResult = (encryptChunkSize == 0 && decryptChunkSize == 0) ? (runCipher(cipher, cipherTextData))
                    : runChunkedCipher(cipher, cipherTextData, decryptChunkSize);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException |
                IOException |
                InvalidAlgorithmParameterException |
                ArrayIndexOutOfBoundsException e) {
            // Failures go to onException and the method returns null.
            onException(e);
        }

        return finalResult;
    }

    /**
     * Asymmetric Encryption. Uses the public key of @param secret.
     *
     * @param data The data String to Encrypt.
     * @param secret The corresponding Asymmetric KeyPair.
     * @return The Cipher Text
     */
    public String encrypt(@NonNull String data, @NonNull KeyPair secret) {
        return encrypt(data, secret.getPublic(), false);
    }

    /**
     * Asymmetric Decryption. Uses the private key of @param secret.
     *
     * @param data The data String to Decrypt.
     * @param secret The corresponding Asymmetric KeyPair, containing the private key.
     * @return The plaintext data.
     */
    public String decrypt(@NonNull String data, @NonNull KeyPair secret) {
        return decrypt(data, secret.getPrivate(), false);
    }

    /**
     * Generic Encryption method which is called by the specific Symmetric or Asymmetric Hooks
     * i.e. encrypt(String data, SecretKey secret) or encrypt(String data, KeyPair secret).
     *
     * @param data The data String to Encrypt.
     * @param key The key to encrypt with.
     * @param isSymmetric Should the IV value be prefixed to the cipher text.
     * @return The cipher text, or an empty string if encryption fails.
     */

    public String encrypt(@NonNull String data, @NonNull Key key, boolean isSymmetric) {
        // On failure the result is empty, even if the IV prefix was built.
        String stringCipher = "";
        try {
            Cipher cipher = Cipher.getInstance(transformation == null ? key.getAlgorithm() : transformation);
            byte[] cipherText;
            // The symmetric path relies on init generating a fresh IV, which getIV reads back so
            // decrypt can reuse it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            if (isSymmetric) {
                byte[] algorithmSpec = cipher.getIV();
                // A 16-byte IV becomes 24 Base64 characters. Base64.DEFAULT also appends a
                // newline, which decode ignores.
                stringCipher = Base64.encodeToString(algorithmSpec, Base64.DEFAULT) + "]";
            }
            // UTF-8 is used here and in decrypt, so the round trip preserves non-ASCII text.
            byte[] plainTextData = data.getBytes("UTF-8");
            cipherText = (encryptChunkSize == 0 && decryptChunkSize == 0) ? (runCipher(cipher, plainTextData))
                    : runChunkedCipher(cipher, plainTextData, encryptChunkSize);

            stringCipher += Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException |
                IOException e) {
            onException(e);
            stringCipher = "";
        }

        return stringCipher;
    }

    /**
     * Generic Decryption method which is called by the specific Symmetric or Asymmetric Hooks
     * i.e. decrypt(String data, SecretKey secret) or decrypt(String data, KeyPair secret).
     *
     * @param data The Data String to Decrypt.
     * @param key The key to decrypt with.
     * @param isSymmetric Is the cipher text prefixed by the IV value.
     * @return The plaintext data, or null if decryption fails.
     */

    public String decrypt(@NonNull String data, @NonNull Key key, boolean isSymmetric) {
        String plainString = null;
        try {
            Cipher cipher = Cipher.getInstance(transformation == null ? key.getAlgorithm() : transformation);
            String cipherText;
            if (isSymmetric) {
                String[] algorithmSpecPlusCipherText = data.split("]");
                String algorithmSpec = algorithmSpecPlusCipherText[0];
                cipherText = algorithmSpecPlusCipherText[1];
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(algorithmSpec, Base64.DEFAULT)));
            } else {
                cipherText = data;
                cipher.init(Cipher.DECRYPT_MODE, key);
            }

            byte[] cipherTextData = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] plainTextData = (encryptChunkSize == 0 && decryptChunkSize == 0) ? (runCipher(cipher, cipherTextData))
                    : runChunkedCipher(cipher, cipherTextData, decryptChunkSize);

            // Decoded as UTF-8 to match the encoding used in encrypt.
            plainString = new String(plainTextData, "UTF-8");
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException |
                IOException |
                InvalidAlgorithmParameterException |
                ArrayIndexOutOfBoundsException e) {
            // Failures go to onException and the method returns null.
            onException(e);
        }

        return plainString;
    }

    private byte[] runCipher(@NonNull Cipher c, @NonNull byte[] input) throws IOException, IllegalBlockSizeException, BadPaddingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the stream runs the cipher's final step, including padding. The output must be
        // read only after close.
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, c);
        cipherOutputStream.write(input);
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Each chunk gets its own doFinal, so chunks are processed independently. The decrypt size
     * must therefore equal the cipher's output size per encrypted chunk. For example, with
     * 2048-bit RSA/PKCS1, a 600-byte input at chunk size 245 gives chunks of 245, 245 and 110
     * bytes, producing 3 × 256 = 768 bytes, so decryptChunkSize must be 256.
     */
    private byte[] runChunkedCipher(@NonNull Cipher c, @NonNull byte[] input, int chunkSize) throws IllegalBlockSizeException, BadPaddingException {
        byte[] resultBytes = new byte[0];
        // The first buffer is at most the input length. An empty input still produces one doFinal
        // over an empty array.
        byte[] intermediateChunk = new byte[input.length > chunkSize ? chunkSize : input.length];
        for(int i = 0; i < input.length;i++) {
            if(i > 0 && (i % chunkSize) == 0){
                resultBytes = concat(resultBytes, c.doFinal(intermediateChunk));
                // The next buffer is sized to the bytes remaining, so the last chunk is never
                // zero-padded.
                intermediateChunk = new byte[i+chunkSize > input.length ? input.length-i : chunkSize];
            }
            intermediateChunk[i%chunkSize] = input[i];
        }

        return concat(resultBytes,c.doFinal(intermediateChunk));
    }

    /**
     * Returns a new array holding input1 followed by input2. Neither argument is modified.
     */
    private byte[] concat(byte[] input1, byte[] input2) {
        byte[] outputBytes = new byte[input1.length+input2.length];
        for(int i=0;i<input1.length;i++) {
            outputBytes[i] = input1[i];
        }

        for(int i=0;i<input2.length;i++) {
            outputBytes[input1.length+i] = input2[i];
        }

        return outputBytes;
    }
}
