/*
 * Drives SmartcardHandler over IsoDep under Robolectric. The CardIsoDep shadow routes each APDU to
 * a ContactlessCard that holds a CPLC, a 32-byte key set and applets. The order of calls matters:
 * connect, select an applet, authenticate with two triple-DES keys built from the key set, then
 * read records. A read before authentication throws. The tests also cover a key mismatch on either
 * key, the CPLC read, and building the serial number from CPLC bytes.
 */
package uk.co.ixtetix.android.smartcard.sdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.CardIsoDep;
import standin.ContactlessCard;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class SmartcardHandlerTest {
    /**
     * 32 bytes hold two 16-byte keys, at offsets 0 and 16, which tdes expands for authenticate.
     */
    static final byte[] KEYS = ByteUtils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
    static final byte[] AID = ByteUtils.hexStringToByteArray("F04353435300 01".replace(" ", ""));
    /**
     * 42 bytes, which matches the length byte 2A that the CPLC answer carries before the data.
     */
    static final byte[] CPLC = ByteUtils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728AB");
    /**
     * Each command asks for 0x80 = 128 bytes and the fourth byte counts up from 0 to 3. Worked
     * example: a 300-byte record comes back as 128 + 128 + 44 bytes, and the fourth command ends
     * the read.
     */
    static final String[] READ = {"80B0000080", "80B0000180", "80B0000280", "80B0000380"};

    private static SmartcardHandler connect(ContactlessCard card) throws Exception {
        // present() builds a tag for the card and IsoDep.get wraps it, so the handler sees an
        // ordinary IsoDep.
        SmartcardHandler handler = new SmartcardHandler(IsoDep.get(CardIsoDep.present(card)));
        assertTrue(handler.connect());
        return handler;
    }

    /** A 16-byte key as the 24-byte triple DES key K1,K2,K1. */
    private static byte[] tdes(byte[] keys, int from) {
        // Copying 24 bytes from an offset past byte 8 runs off the 32-byte array and pads with
        // zeros. Bytes 16 to 23 are then overwritten with the first 8 bytes, so no padding
        // survives.
        byte[] key = Arrays.copyOfRange(keys, from, from + 24);
        System.arraycopy(keys, from, key, 16, 8);
        return key;
    }

    @Test
    public void selectsAuthenticatesAndReadsARecordToItsEnd() throws Exception {
        byte[] record = new byte[300];
        Arrays.fill(record, (byte) 'x');
        SmartcardHandler handler = connect(new ContactlessCard(CPLC, KEYS, 1).applet("F0435343530001", record));

        // An AID the card does not hold makes selectApplet return false rather than throw.
        assertFalse(handler.selectApplet(ByteUtils.hexStringToByteArray("F0435343530002")));
        assertTrue(handler.selectApplet(AID));
        // The read is attempted before authentication and must throw.
        assertThrows(SmartcardHandlerException.class, () -> handler.sendReadDataAPDUs(READ, true));
        assertTrue(handler.authenticate(tdes(KEYS, 0), tdes(KEYS, 16)));
        // Three chunks of data, then "record not found" ends the read.
        assertArrayEquals(record, handler.sendReadDataAPDUs(READ, true));
    }

    @Test
    public void authenticationWithAnotherKeySetFails() throws Exception {
        byte[] otherKeys = KEYS.clone();
        // Byte 20 lies in the second 16-byte key, so only that key differs between card and host.
        otherKeys[20] ^= 0x10;
        SmartcardHandler handler = connect(new ContactlessCard(CPLC, otherKeys, 1).applet("F0435343530001", new byte[1]));
        assertTrue(handler.selectApplet(AID));
        // The card refuses the host's MAC ...
        assertFalse(handler.authenticate(tdes(KEYS, 0), tdes(KEYS, 16)));
        // Byte 3 lies in the first key, so now both keys differ and authenticate throws instead of
        // returning false.
        otherKeys[3] ^= 0x10;
        handler = connect(new ContactlessCard(CPLC, otherKeys, 1).applet("F0435343530001", new byte[1]));
        assertTrue(handler.selectApplet(AID));
        // ... and the host refuses the card's cryptogram.
        SmartcardHandler cardWithOtherEncKey = handler;
        assertThrows(SmartcardHandlerException.class, () -> cardWithOtherEncKey.authenticate(tdes(KEYS, 0), tdes(KEYS, 16)));
    }

    @Test
    public void readsTheCplcFromTheCardManager() throws Exception {
        SmartcardHandler handler = connect(new ContactlessCard(CPLC, KEYS, 1));
        byte[] cplc = handler.getCPLC();
        // getCPLC returns the whole answer: tag 9F7F, length 2A, the 42 CPLC bytes and status word
        // 9000.
        assertEquals("9F7F2A" + ByteUtils.byteArrayToHexString(CPLC) + "9000", ByteUtils.byteArrayToHexString(cplc));
        // The serial number is lower-case hex of CPLC bytes 0 to 3, 10 to 19 and 28 to 29.
        assertEquals("00010203" + "0a0b0c0d0e0f10111213" + "1c1d", handler.getSerialNumber());
    }

    @Test
    public void aCardWithoutAWholeCplcHasNoSerialNumber() throws Exception {
        // a card without a CPLC answers its read with an error status word
        SmartcardHandler handler = connect(new ContactlessCard(null, KEYS, 1));
        // A card with no CPLC gives null from both getCPLC and getSerialNumber rather than
        // throwing.
        assertNull(handler.getCPLC());
        assertNull(handler.getSerialNumber());
        // An 8-byte CPLC lacks bytes 10 to 29, so no serial number can be built and the result is
        // null.
        assertNull(connect(new ContactlessCard(Arrays.copyOf(CPLC, 8), KEYS, 1)).getSerialNumber());
    }
}
