/*
 * Static conversions between hex text, base64 text, plain strings and byte arrays, plus a search
 * for one byte array inside another. The base64 methods decode with android.util.Base64, and
 * several pass the decoded bytes to byteArrayToHexString, so their hex output is uppercase with
 * two characters per byte. The methods treat null or empty input differently: some return null,
 * one returns an empty string, and some return a default the caller supplies.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Accepts plain hex or hyphen-separated pairs. For example, "0A-FF" loses its hyphens to
     * become "0AFF", which gives the bytes 0x0A and (byte)0xFF, since 15<<4 plus 15 is 255. Null
     * input, one-character input and odd-length input all give null.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        byte[] byteArray = null;
        if(hexString != null && hexString.length()>=2) {
            int length = hexString.length();
            if(length>2) {
                // Check that the 3rd character is a hyphen ( '-' )
                char hyphen = hexString.charAt(2);
                // Hyphens are removed only when the third character is one; in any other case the
                // string is read as it stands.
                if(hyphen == '-'){
                    // Assume hexString is in the format aa-bb-cc-dd, and that all values are hex values
                    hexString = hexString.replace("-","");
                    length = hexString.length();
                }
            }
            // Each byte takes two digits, so the length after any hyphens are removed must be
            // even.
            if(length % 2 == 1)
                return null;

            byteArray = new byte[length/2];
            for(int i=0; i < length; i+=2){
                // The high digit is shifted four bits left and the low digit is added, and then
                // the sum is narrowed to a signed byte.
                byteArray[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                        + Character.digit(hexString.charAt(i+1), 16));
            }
        }
        return byteArray;
    }

    public static byte[] base64StringToByteArray(String base64String){
        // Empty input gives null
        if ( TextUtils.isEmpty( base64String ) )
            return null;
        return Base64.decode(base64String, Base64.DEFAULT);

    }

    /**
     * Only null is screened out here, so an empty string decodes to an empty array and gives an
     * empty hex string.
     */
    public static String base64StringToHexString(String base64String){
        if(base64String==null)
            return null;
        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
        return byteArrayToHexString(bytes);
    }

    /**
     * Decodes a base64 string and returns its bytes as a hex string.
     * @param base64String the base64 input
     * @param hexOnError returned when the input is empty
     * @return the hex string
     */
    public static String base64StringToHexString(String base64String, String hexOnError){
        // Null counts as empty here, so null input also returns hexOnError without decoding.
        if(TextUtils.isEmpty(base64String))
            return hexOnError;
        String hexString = hexOnError;
        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
        String tempHexString = byteArrayToHexString(bytes);
        if(tempHexString!=null)
            hexString = tempHexString;
        return hexString;
    }

    public static byte[] stringToByteArray(String str){
        // getBytes() uses the platform default charset, which is the same charset
        // byteArrayToString uses to turn the bytes back into text.
        return str == null ? null : str.getBytes();
    }

    /**
     * Encodes with NO_WRAP, so the result has no line breaks, unlike byteArrayToBase64, whose
     * DEFAULT flag adds them.
     */
    public static String stringToBase64(String str){
        byte[] source = stringToByteArray(str);
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static String byteArrayToBase64(byte[] bytes){
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * @return a string. If input bytes is null, an empty string will be returned.
     */
    public static String byteArrayToString(byte[] bytes){
        if(bytes==null)
            return "";
        return new String(bytes);
    }
    /**
     * Each byte is masked to the range 0..255 so that negative bytes index the table correctly.
     * For example, (byte)0xFF becomes 255, which splits into 15 and 15 and gives "FF".
     */
    public static String byteArrayToHexString(byte[] bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static String base64ToString(String text) {
        // Starts as an empty array, so if UTF-8 encoding were rejected the method would return an
        // empty string instead of failing.
        byte[] bytes = new byte[0];
        try {
            bytes = Base64.decode(text.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            // TODO log error somewhere
        }
        return new String(bytes);
    }

    /**
     * Attempts to base64Decode value and return hex bytes of a string.
     */
    private static String base64ToHexString(String value, String defaultValue) {
        // Follows the same steps as the public base64StringToHexString(String, String), so empty
        // or null input returns defaultValue.
        if(TextUtils.isEmpty(value))
            return defaultValue;
        String returnValue = defaultValue;
        byte[] base64ToBytes = Base64.decode(value, Base64.DEFAULT);
        String tempValue = byteArrayToHexString(base64ToBytes);
        if(tempValue!=null)
            returnValue = tempValue;
        return returnValue;
    }

    public static boolean byteArrayContainsByteArray(byte[] completeArray, byte[] subArray){
        int idx = indexOfbyteArrayInByteArray(completeArray, subArray);
        return idx>-1;
    }
    /**
     * Returns the first index at which subArray occurs, or -1. For example, searching {1,2,3,2,3}
     * for {2,3} gives 1. An empty subArray matches at 0. A subArray longer than completeArray
     * makes the loop bound negative, so the loop never runs and the result is -1.
     */
    public static int indexOfbyteArrayInByteArray(byte[] completeArray, byte[] subArray){
        int idx = -1;
        // Stops at the last start position that still leaves room for the whole of subArray.
        for (int i = 0; i <= completeArray.length - subArray.length; ++i) {
            boolean matched = true;
            for (int j = 0; j < subArray.length; ++j) {
                if (completeArray[i + j] != subArray[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                idx = i;
                break;
            }
        }
        return idx;
    }
}
