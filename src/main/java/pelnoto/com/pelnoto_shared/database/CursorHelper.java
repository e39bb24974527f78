/*
 * Static helpers read one SQLite cursor column and turn it into a string or byte array according
 * to the column's stored type, and they convert between 16-byte GUID blobs and hex text. The
 * string readers share one mapping: NULL becomes "<null>", integer, float and text values come
 * back through getString, a blob becomes "<blob>", and any other type becomes "<err>". The Get__
 * methods only delegate to these readers, and the column index must be valid for the cursor's
 * current row.
 */
package pelnoto.com.pelnoto_shared.database;

import android.database.Cursor;

import java.nio.ByteBuffer;

public class CursorHelper {

    /**
     * _integer, _datetime and _text apply the same mapping, and an SQL NULL yields a marker string
     * rather than Java null.
     */
    public static String _integer(Cursor cursor, int column) {
        String s;
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_NULL:
                s = "<null>";
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_STRING:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                s = "<blob>";
                break;
            default:
                s = "<err>";
                break;
        }
        return s;
    }

    /**
     * Expects the 36-character dashed form. The byte pairs of the first three groups are reversed
     * and the dashes are dropped, giving 32 hex digits: "00112233-4455-6677-8899-AABBCCDDEEFF"
     * gives "33221100554477668899AABBCCDDEEFF". A shorter string makes substring throw.
     */
    public static String GuidToHexString(String s) {
        return String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                s.substring(6, 8),
                s.substring(4, 6),
                s.substring(2, 4),
                s.substring(0, 2),
                s.substring(11, 13),
                s.substring(9, 11),
                s.substring(16, 18),
                s.substring(14, 16),
                s.substring(19, 21),
                s.substring(21, 23),
                s.substring(24, 26),
                s.substring(26, 28),
                s.substring(28, 30),
                s.substring(30, 32),
                s.substring(32, 34),
                s.substring(34, 36));
    }
    /**
     * Inverse of the string overload: bytes 0-3, 4-5 and 6-7 are written in reverse order and
     * bytes 8-15 in order, grouped 8-4-4-4-12 with dashes. The array needs at least 16 bytes, and
     * %02X prints a negative byte as its unsigned value, so -1 shows as FF.
     */
    public static String GuidToHexString(byte[] bytes) {

        try {
            return String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                    bytes[3], bytes[2], bytes[1], bytes[0],
                    bytes[5], bytes[4],
                    bytes[7], bytes[6],
                    bytes[8], bytes[9],
                    bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
        } catch (Exception ex) {
            // The exception is rethrown unchanged, so a short array still reaches the caller as an
            // index exception.
            throw ex;
        }
    }
    /**
     * Writes all 16 bytes in stored order with no dashes and no reordering, so bytes 00 through 0F
     * give "000102030405060708090A0B0C0D0E0F".
     */
    public static String GuidToQueryString(byte[] bytes) {

        return String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                bytes[0], bytes[1], bytes[2], bytes[3],
                bytes[4], bytes[5],
                bytes[6], bytes[7],
                bytes[8], bytes[9],
                bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
    }

    public static SimeioSyncDB_GUID_Wrapper Get__GUIDWrapper(Cursor cursor, int column) {
        return _guidWrapper(cursor,column);
    }
    /**
     * Returns null for any non-blob column, NULL included, and for a blob whose length is not 16.
     */
    public static SimeioSyncDB_GUID_Wrapper _guidWrapper(Cursor cursor, int column)
    {

        SimeioSyncDB_GUID_Wrapper wrapper = new SimeioSyncDB_GUID_Wrapper();
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_BLOB:
                byte[] GUID = cursor.getBlob(column);
                if (GUID.length != 16){
                    return null;
                }
                // The blob is copied into a fresh 16-byte array, and the length check above makes
                // sure put fills it exactly.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
                buffer.put(GUID);

                wrapper.setByteGUID(buffer.array());
                break;
            default:
                wrapper = null;
                break;
        }
        return wrapper;
    }

    public static String _datetime(Cursor cursor, int column) {
        String s;
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_NULL:
                s = "<null>";
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_STRING:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                s = "<blob>";
                break;
            default:
                s = "<err>";
                break;
        }
        return s;
    }

    /**
     * Only blob columns yield bytes; every other type, NULL included, gives null.
     */
    public static byte[] _byteArray(Cursor cursor, int column) {
        byte[] s;
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_BLOB:
                s = cursor.getBlob(column);
                break;
            default:
                s = null;
                break;
        }
        return s;
    }

    public static String _text(Cursor cursor, int column) {
        String s;
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_NULL:
                s = "<null>";
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_STRING:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                s = "<blob>";
                break;
            default:
                s = "<err>";
                break;
        }
        return s;
    }

    /**
     * Text columns are returned as stored. Only 16-byte blobs are converted to the dashed form
     * through GuidToHexString, and blobs of any other length become "<blob>".
     */
    public static String _guid(Cursor cursor, int column) {
        String s;
        int nType = cursor.getType(column);
        switch (nType) {
            case Cursor.FIELD_TYPE_NULL:
                s = "<null>";
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_STRING:
                s = cursor.getString(column);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                byte[] GUID = cursor.getBlob(column);

                if (GUID.length != 16) {
                    s = "<blob>";
                    break;
                }
                s = GuidToHexString(GUID);
                break;
            default:
                s = "<err>";
                break;
        }
        return s;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "1aFF" gives {0x1A,
     * (byte)0xFF}. The input must have even length, because an odd length makes charAt(i + 1)
     * throw on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Identity, sint32 and uint1 columns are all read through the same integer mapping.
     */
    public static String Get__identity(Cursor cursor, int column) {
        return _integer(cursor,column);
    }

    public static String Get__sint32(Cursor cursor, int column) {
        return _integer(cursor,column);
    }

    public static String Get__uint1(Cursor cursor, int column) {
        return _integer(cursor,column);
    }

    public static String Get__datetime(Cursor cursor, int column) {
        return _datetime(cursor,column);
    }

    public static String Get__text(Cursor cursor, int column) {
        return _text(cursor,column);
    }

    public static String Get__guid(Cursor cursor, int column){
        return _guid(cursor,column);
    }
    public static byte[] Get__byteArray(Cursor cursor, int column){
        return _byteArray(cursor,column);
    }
}
