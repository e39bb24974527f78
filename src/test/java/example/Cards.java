package example;

import android.content.Intent;
import android.nfc.NfcAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import standin.CardIsoDep;
import standin.ContactlessCard;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * The stand-in CSCS cards of the example and the tests, and the intent that NFC hands the app when
 * one is tapped.
 */
public final class Cards {
    /** The key set of the servers' CSCS data (encryption key, MAC key). */
    public static final byte[] KEYS = ByteUtils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
    /** The CPLC of the card that the servers' data knows (stubs/server/data/cards/cscs-01999999.json). */
    public static final String KNOWN = "4790503400000000000012345678000000000000000000000000000000000000000000000000000000AB";
    public static final String UNKNOWN = "4790503400000000000087654321000000000000000000000000000000000000000000000000000000CD";
    public static final String SML = "<RegNo>01999999</><Title>Ms</><Initial>A</><Firstname>Ada</><Surname>Lovelace</>"
            + "<ExpiryDate>31/12/2099</><Colour>Gold</><Scheme>CSCS</><Back><Line>Supervisor|31/12/2030|X1|card</></Back>";

    private Cards() {
    }

    /** A CSCS card: the scheme's applet (SML, photo) and the CITB test and CourseSight applets. */
    public static ContactlessCard cscs(String cplc, byte[] keys) throws Exception {
        return cscs(cplc, keys, SML);
    }

    /** The same with other SML. */
    public static ContactlessCard cscs(String cplc, byte[] keys, String sml) throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return new ContactlessCard(ByteUtils.hexStringToByteArray(cplc), keys, 1)
                .applet("F0435343530001", sml.getBytes(StandardCharsets.UTF_8), photo.toByteArray())
                .applet("F0435343530002", "<Tests><Line>HS&amp;E 2024</></Tests>".getBytes(StandardCharsets.UTF_8))
                .applet("F0435343530003", "COURSE-TOKEN-42".getBytes(StandardCharsets.UTF_8));
    }

    public static Intent tapped(ContactlessCard card) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, CardIsoDep.present(card));
    }
}
