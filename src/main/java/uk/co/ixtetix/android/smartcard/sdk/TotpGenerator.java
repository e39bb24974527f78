package uk.co.ixtetix.android.smartcard.sdk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes for registration: the code for a 30-second step of the given time,
 * from an HMAC of the step number followed by the app identifier. The management server computes
 * the same code from the same identifier, key and time.
 */
public class TotpGenerator {
    static final long STEP_MILLIS = 30000;

    /**
     * @return the code of {@code digits} decimal digits, or -1 when the hash algorithm is not
     * available.
     */
    public static int generate(String appIdentifier, byte[] key, long timeInMillis, int digits, String hashAlgorithm) {
        try {
            Mac mac = Mac.getInstance(hashAlgorithm);
            mac.init(new SecretKeySpec(key, hashAlgorithm));
            mac.update(ByteBuffer.allocate(8).putLong(timeInMillis / STEP_MILLIS).array());
            byte[] hash = mac.doFinal(appIdentifier.getBytes(StandardCharsets.UTF_8));

            // Dynamic truncation: four bytes from the offset given by the last byte's low nibble.
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return binary % (int) Math.pow(10, digits);
        } catch (Exception e) {
            return -1;
        }
    }
}
