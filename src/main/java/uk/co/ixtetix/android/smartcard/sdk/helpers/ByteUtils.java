/*
 * Static conversions between byte arrays, hex strings, Base64 strings, plain strings and Android
 * bitmaps, plus a linear subarray search. The Base64 helpers use android.util.Base64, and the hex
 * and search helpers are plain loops with no shared state.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Utility functions
 */
public class ByteUtils {


    /**
     * Null or empty input returns null; malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static byte[] base64StringToByteArray(String base64String) {
        if (TextUtils.isEmpty(base64String)) {
            return null;
        }
		return Base64.decode(base64String, Base64.DEFAULT);
	}

    /**
     * Convert Base64 String to Hex String
     */
    public static String base64StringToHexString(String base64String) {
        // Only null is checked here: an empty string decodes to an empty array and gives "".
        if (base64String == null)
            return null;
        return byteArrayToHexString(Base64.decode(base64String, Base64.DEFAULT));
    }

    public static boolean byteArrayContainsByteArray(byte[] data, byte[] search){
        int i = indexOfbyteArrayInByteArray(data, search);

        if (i > -1){
            return true;
        }

        return false;

    }

	public static String byteArrayToBase64(byte[] data)
	{
		// Base64.DEFAULT breaks lines every 76 characters and ends with a newline, unlike the
		// NO_WRAP output of stringToBase64.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	public static Bitmap byteArrayToBitmap(byte[] image) {		
		// Null or empty input returns null, and decodeByteArray also returns null when the bytes
		// are not a decodable image.
		if ((image == null) || (image.length == 0)) return null;
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}
	
	public static String byteArrayToHexString(byte[] bytes) {
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF stops sign extension: byte -1 becomes 255, so v >>> 4 and v & 0x0F
	        // both index 'F' and give "FF".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Decodes with the platform default charset.
        return new String(bytes);
    }

	public static byte[] hexStringToByteArray(String hex) {

        // Null input or input shorter than two characters returns null.
        if (hex == null || hex.length() < 2) {
            return null;
        }

		int length = hex.length();

        // remove the '-' char if required.
        if (length > 2) {
            // Dashed input is recognised only by a dash at index 2, so "0A-1B-2C" becomes "0A1B2C"
            // with six characters.
            if (hex.charAt(2) == '-') {
                hex = hex.replace("-", "");
                length = hex.length();
            }
        }

        // An odd count cannot form whole bytes, so "ABC" returns null.
        if (length % 2 == 1) {
            return null;
        }

        byte[] data = new byte[length / 2];

		for (int i = 0; i < length; i += 2) {
			// The high digit is shifted left four bits and the low digit added: "1F" gives 1 << 4
			// plus 15, which is 31.
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Naive search that returns the first match index, for example 2 for {3,4} in {1,2,3,4}; it
	 * returns -1 when smallArray is longer than bigArray and 0 for an empty smallArray.
	 */
	public static int indexOfbyteArrayInByteArray(final byte[] bigArray, final byte[] smallArray) {
		for(int i = 0; i < (bigArray.length - smallArray.length) + 1; i++){
			boolean found = true;
			for (int j = 0; j < smallArray.length; j++){
				if (bigArray[i+j] != smallArray[j]){
					found = false;
					break;
				}
			}

			if (found) {
				return i;
			}
		}

		return -1;
	}

	public static String stringToBase64(String string) {
		// NO_WRAP yields a single line with no trailing newline.
		return Base64.encodeToString(ByteUtils.stringToByteArray(string), Base64.NO_WRAP);
	}

	public static byte[] stringToByteArray(String string) {
        if (string == null)  {
            return null;
        }
        // Encodes with the platform default charset.
        return string.getBytes();
	}


    /**
     * Convert Base64 String to Hex String, falling back to defHexString
     */
    public static String base64StringToHexString(String base64String, String defHexString) {

        // Null or empty input returns the caller's default instead of decoding.
        if (TextUtils.isEmpty(base64String)) {
            return defHexString;
        }

        String sHexData = byteArrayToHexString(Base64.decode(base64String, Base64.DEFAULT));

        if (sHexData == null) {
            return defHexString;
        }
        return sHexData;
    }

    public static String base64ToString(String base64String) {
        byte[] bytes = new byte[0];

        try {
            // UTF-8 is a charset every Java platform must support, so the input bytes are the
            // string's UTF-8 form.
            bytes = Base64.decode(base64String.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        return new String(bytes);
    }
}
