/*
 * Tests CSCSMetadata, which turns a card's data blocks into a CSCSCardInfo and into a render map
 * keyed in lower case. card() builds CardData with tagged text at scheme block 0, a JPEG at block
 * 1 and two integration blocks. response() builds the server form, with Base64 data stores that
 * transformCardDataResponse turns into the same block layout. The tests pin name, expiry,
 * qualification, test, custom field, photo and integration parsing, the rule that a card is valid
 * through its expiry day, and rejection of card data with no block 0. SkillGuardMetadataTest
 * reuses PHOTO and response().
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataApplet;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataDataStore;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;

@RunWith(RobolectricTestRunner.class)
public class CSCSMetadataTest {
    /**
     * A real 4x3 JPEG written by ImageIO, so getPhoto can decode it and report its width.
     */
    public static final byte[] PHOTO = jpeg();

    private final CSCSMetadata metadata = new CSCSMetadata();

    /**
     * Each tag closes with "</>". A Back line is split on '|' into name, expiry, exam code and
     * extra info. A Custom Field is split on '|' into label and value.
     */
    static String xml(String expiry) {
        return "<RegNo>01234567</><Title>Mr</><Initial>J</><Firstname>John</><Surname>Smith</>"
                + "<ExpiryDate>" + expiry + "</><Colour>Gold</><Scheme>CSCS</>"
                + "<Back><Line>Supervisor|31/12/2030|X1|extra</><Line>First Aid</></Back>"
                + "<Tests><Line>HS&amp;E 2024</></Tests><Custom><Field>Site No. 2|North</></Custom>";
    }

    /**
     * The expiry is a parameter so tests can build cards that expire today, yesterday or far in
     * the future.
     */
    public static CardData card(String expiry) {
        CardData cardData = new CardData();
        cardData.scheme.identifier = "cscs";
        cardData.addSchemeDataBlock(0, "text/sml", xml(expiry).getBytes(StandardCharsets.UTF_8));
        cardData.addSchemeDataBlock(1, "image/jpeg", PHOTO);
        // The XML block for "citb-ctr" yields an empty integration value, while the plain-text
        // "coursesight" block yields its text.
        cardData.addIntegrationDataBlock("citb-ctr", 0, "text/xml", "<Ctr/>".getBytes(StandardCharsets.UTF_8));
        cardData.addIntegrationDataBlock("coursesight", 0, "text/plain", "TOKEN-1".getBytes(StandardCharsets.UTF_8));
        return cardData;
    }

    @Test
    public void getCardInfoReadsTheSchemeBlockPhotoAndIntegrations() throws Exception {
        CSCSCardInfo info = (CSCSCardInfo) metadata.getCardInfo(card("31/12/2099"));

        assertEquals("cscs", info.getSchemeId());
        assertEquals("01234567", info.getCardNo());
        assertEquals("John Smith", info.getFullName());
        assertFalse(info.hasExpired());
        // The dd/MM/yyyy expiry from the tagged text is parsed into a Date, and formatting it as
        // yyyy-MM-dd shows the day, month and year survived.
        assertEquals("2099-12-31", new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(info.getExpiryDate()));
        assertEquals(2, info.cscsQualifications.size());
        CSCSQualification supervisor = info.cscsQualifications.get(0);
        assertEquals("Supervisor", supervisor.name);
        assertEquals("31/12/2030", new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(supervisor.expiryDate));
        assertEquals("X1", supervisor.examCode);
        assertEquals("extra", supervisor.extraInfo);
        // The "First Aid" line has no '|' fields, so its qualification has no expiry date.
        assertNull(info.cscsQualifications.get(1).expiryDate);
        // The "&amp;" entity is kept as written; the test list is not unescaped.
        assertEquals(Collections.singletonList("HS&amp;E 2024"), info.tests);
        assertEquals("Site No. 2", info.getCustomFields().get(0).name);
        assertEquals("North", info.getCustomFields().get(0).value);
        assertArrayEquals(PHOTO, info.photoData);
        // The photo bytes decode to the 4-pixel-wide image built in jpeg().
        assertEquals(4, info.getPhoto().getWidth());
        assertEquals(2, info.integrations.size());
        assertEquals("citb-ctr", info.integrations.get(0).identifier);
        assertEquals("", info.integrations.get(0).value);
        assertEquals("coursesight", info.integrations.get(1).identifier);
        assertEquals("TOKEN-1", info.integrations.get(1).value);
    }

    @Test
    public void getRenderDataGivesTheRenderMap() throws Exception {
        HashMap<String, String> map = metadata.getRenderData(card("31/12/2099"));

        // fullname joins title, initial and surname, initialsurname leaves out the title, and
        // firstnamesurname uses the first name.
        assertEquals("Mr J Smith", map.get("fullname"));
        assertEquals("J Smith", map.get("initialsurname"));
        assertEquals("John Smith", map.get("firstnamesurname"));
        assertEquals("01234567", map.get("regno"));
        assertEquals("Gold", map.get("colour"));
        // The photo is hex text with two characters per byte, beginning with the JPEG start bytes
        // in upper case.
        assertEquals(2 * PHOTO.length, map.get("photo").length());
        assertTrue(map.get("photo").startsWith("FFD8FF"));
        // Lists are written as "[{a}{b}]", and a qualification with no expiry gives an empty "{}".
        assertEquals("[{Supervisor}{First Aid}]", map.get("qualificationslist"));
        assertEquals("[{31/12/2030}{}]", map.get("qualificationsexpirylist"));
        assertEquals("[{31/12/2030}{}]", map.get("qualificationsexpirylistalt"));
        // The month-year form uses the short English month name.
        assertEquals("Dec 2099", map.get("expirydatemonthyear"));
        assertEquals("31/12/2099", map.get("expirydateddmmyyyy"));
        // The expired and cancelled flags are the strings "0" or "1".
        assertEquals("0", map.get("expired"));
        assertEquals("0", map.get("cancelled"));
        // Worked example: the label "Site No. 2" becomes the key suffix "siteno", lower-cased with
        // spaces, the full stop and the digit removed.
        assertEquals("Site No. 2", map.get("customlabel_siteno"));
        assertEquals("North", map.get("customvalue_siteno"));
    }

    @Test
    public void aCardIsValidThroughItsExpiryDayAndExpiredAfterIt() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        String today = format.format(new Date());
        // One day in milliseconds is 24 × 3600 × 1000 = 86,400,000. Going back that far gives
        // yesterday's date text.
        String yesterday = format.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

        // A card expiring today is not yet expired; one that expired yesterday is, in both the
        // render map and the card info.
        assertEquals("0", metadata.getRenderData(card(today)).get("expired"));
        assertFalse(metadata.getCardInfo(card(today)).hasExpired());
        assertEquals("1", metadata.getRenderData(card(yesterday)).get("expired"));
        assertTrue(metadata.getCardInfo(card(yesterday)).hasExpired());
    }

    @Test
    public void transformCardDataResponseMakesCardDataTheMetadataReads() throws Exception {
        CardData cardData = metadata.transformCardDataResponse(response(xml("31/12/2099"), PHOTO), "cscs");

        CSCSCardInfo info = (CSCSCardInfo) metadata.getCardInfo(cardData);
        assertEquals("cscs", info.getSchemeId());
        assertEquals("01234567", info.cscsRegNo);
        assertArrayEquals(PHOTO, info.photoData);
        // transformCardDataResponse puts the XML store at block 0 typed "text/sml" and the image
        // store at block 1 typed "image/jpeg", which is the layout getCardInfo reads.
        assertEquals("text/sml", cardData.scheme.getDataBlock(0).type);
        assertEquals("image/jpeg", cardData.scheme.getDataBlock(1).type);
    }

    @Test
    public void transformCardDataResponseWithoutAnImageStoreGivesCardDataWithoutAPhoto() throws Exception {
        CardDataResponse response = response(xml("31/12/2099"), PHOTO);
        // With no image stores, the transform must still succeed and the card info has no photo
        // data.
        response.primaryApplet.imageDataStores = Collections.emptyList();

        CSCSCardInfo info = (CSCSCardInfo) metadata.getCardInfo(metadata.transformCardDataResponse(response, "cscs"));
        assertEquals("01234567", info.cscsRegNo);
        assertNull(info.photoData);
    }

    @Test(expected = CardDataException.class)
    public void cardDataWithoutTheSchemeBlockIsRejected() throws Exception {
        CardData cardData = new CardData();
        cardData.addSchemeDataBlock(1, "image/jpeg", PHOTO);
        // Only the photo block is present, so getCardInfo must throw CardDataException.
        metadata.getCardInfo(cardData);
    }

    /**
     * Builds the response form that transformCardDataResponse takes, with each data store holding
     * its bytes Base64-encoded.
     */
    public static CardDataResponse response(String xml, byte[] photo) {
        CardDataResponse response = new CardDataResponse();
        response.primaryApplet = new CardDataApplet();
        response.primaryApplet.xmlDataStores = Collections.singletonList(store(xml.getBytes(StandardCharsets.UTF_8)));
        response.primaryApplet.imageDataStores = Collections.singletonList(store(photo));
        return response;
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Wraps the checked IOException so jpeg() can run in a static field initialiser.
            throw new IllegalStateException(e);
        }
    }

    private static CardDataDataStore store(byte[] data) {
        CardDataDataStore store = new CardDataDataStore();
        store.dataStore = Base64.getEncoder().encodeToString(data);
        return store;
    }
}
