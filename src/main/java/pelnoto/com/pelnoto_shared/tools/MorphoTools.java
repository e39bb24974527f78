package pelnoto.com.pelnoto_shared.tools;

/**
 * The USB ids of the fingerprint sensors this library drives: every product of the sensor's two
 * USB vendor ids.
 */
public class MorphoTools {
    private static final int[] SUPPORTED_VENDOR_IDS = {0x079B, 0x225D};

    public static boolean isSupported(int vendorId, int productId) {
        for (int supported : SUPPORTED_VENDOR_IDS) {
            if (vendorId == supported) {
                return true;
            }
        }
        return false;
    }
}
