/*
 * Checks CursorHelper's column readers against one in-memory SQLite row. The row holds an integer,
 * a real, text, a NULL, a 16-byte blob and a 3-byte blob. The text getters show NULL as "<null>"
 * and a blob as "<blob>". The byte-array and GUID getters give null when the column has the wrong
 * type, and the GUID getters also give null for a blob of the wrong size. The GUID hex converters
 * are checked in both directions.
 */
package pelnoto.com.pelnoto_shared.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorHelperTest {
    /**
     * Bytes 0x00 to 0x0F in order, so the reordering in the GUID string is easy to see.
     */
    private static final byte[] GUID = CursorHelper.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");

    private SQLiteDatabase db;
    private Cursor cursor;

    @Before
    public void setUp() {
        // A null path gives an in-memory database that is gone once it is closed.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (id INTEGER, amount REAL, name TEXT, missing TEXT, guid BLOB, shortBlob BLOB)");
        // Both blobs are bound as parameters rather than written in the SQL.
        db.execSQL("INSERT INTO t VALUES (42, 1.5, 'Smith', NULL, ?, ?)", new Object[] { GUID, new byte[] { 1, 2, 3 } });
        cursor = db.rawQuery("SELECT * FROM t", null);
        // The cursor starts before the first row, so it must be moved before any column is read.
        cursor.moveToFirst();
    }

    @After
    public void tearDown() {
        cursor.close();
        db.close();
    }

    @Test
    public void readsEachColumnTypeAsText() {
        assertEquals("42", CursorHelper.Get__identity(cursor, 0));
        assertEquals("1.5", CursorHelper.Get__datetime(cursor, 1));
        assertEquals("Smith", CursorHelper.Get__text(cursor, 2));
        assertEquals("<null>", CursorHelper.Get__text(cursor, 3));
        // A blob read as sint32 gives the "<blob>" marker, not a number.
        assertEquals("<blob>", CursorHelper.Get__sint32(cursor, 5));
        assertArrayEquals(new byte[] { 1, 2, 3 }, CursorHelper.Get__byteArray(cursor, 5));
        assertNull(CursorHelper.Get__byteArray(cursor, 2));
    }

    @Test
    public void readsGuidsOnlyFromSixteenByteBlobs() {
        // The first three groups come out byte-reversed and the last eight bytes stay in order: 00
        // 01 02 03 becomes 03020100, 04 05 becomes 0504, and 06 07 becomes 0706.
        assertEquals("03020100-0504-0706-0809-0A0B0C0D0E0F", CursorHelper.Get__guid(cursor, 4));
        assertEquals("<blob>", CursorHelper.Get__guid(cursor, 5));
        assertArrayEquals(GUID, CursorHelper.Get__GUIDWrapper(cursor, 4).getByteGUID());
        // The 3-byte blob is not sixteen bytes, so no wrapper is made.
        assertNull(CursorHelper.Get__GUIDWrapper(cursor, 5));
        assertNull(CursorHelper.Get__GUIDWrapper(cursor, 2));
    }

    @Test
    public void convertsGuidsToAndFromHex() {
        String guid = CursorHelper.GuidToHexString(GUID);
        // Passing the dashed GUID string back in gives the 32 hex digits in their stored byte
        // order.
        assertEquals("000102030405060708090A0B0C0D0E0F", CursorHelper.GuidToHexString(guid));
        assertEquals("000102030405060708090A0B0C0D0E0F", CursorHelper.GuidToQueryString(GUID));
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, CursorHelper.hexStringToByteArray("0AFF"));
    }
}
