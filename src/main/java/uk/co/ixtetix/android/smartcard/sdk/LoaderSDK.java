/*
 * Loads the SDK's native library once per process and wraps its two native calls, decoding indexed
 * bytes as UTF-8.
 */
package uk.co.ixtetix.android.smartcard.sdk;

class LoaderSDK {

    private static boolean mLoaded = false;

    native static String tp411();

    native static byte[] xz12(int index);

    /**
     * Synchronized so concurrent callers load at most once; a failed load leaves mLoaded false, so
     * a later call retries.
     */
    static synchronized void loadNativeLibrary() {
        if (mLoaded) {
            return;
        }
        try {
            System.loadLibrary("sdk-loader-lib");
        } catch (Exception | UnsatisfiedLinkError e){
            return;
        }
        mLoaded = true;
    }

    static String decodeString(int index) {
        byte[] data = readNativeBytes(index);
        String val = "";

        // Null or empty native data, or a decode failure, yields an empty string.
        if (data!=null && data.length > 0) {
            try {
                val = new String(data, "UTF-8");
            } catch (Exception ex) {}
        }

        return val;
    }

    static String getNativeString() {
        return tp411();
    }

    static byte[] readNativeBytes(int index) {
        return xz12(index);
    }
}
