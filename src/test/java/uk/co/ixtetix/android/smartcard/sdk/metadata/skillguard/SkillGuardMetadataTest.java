/*
 * Tests SkillGuardMetadata in the same way as CSCSMetadataTest. Tagged text at block 0 and the
 * shared JPEG at block 1 are parsed into a SkillGuardCardInfo and into a render map keyed in lower
 * case. The server response form from CSCSMetadataTest.response goes through
 * transformCardDataResponse into card data that getCardInfo reads. An empty image store list gives
 * no photo, and card data without block 0 is rejected.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.skillguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadataTest;

@RunWith(RobolectricTestRunner.class)
public class SkillGuardMetadataTest {
    private static final byte[] PHOTO = CSCSMetadataTest.PHOTO;
    /**
     * A SuspendedDate is present, so "suspended" renders as "1". RenderVersion supplies the "logo"
     * value. There are two custom fields.
     */
    private static final String XML = "<SkillSafeNo>SG123</><Firstname>Jo</><Surname>Bloggs</><IssueNumber>3</>"
            + "<ExpiryDate>31/12/2099</><SuspendedDate>01/01/2024</><PrimaryJobRole>Welder</><RenderVersion>v2</>"
            + "<Custom><Field>Site No. 2|North</><Field>Crew|A</></Custom>";

    private final SkillGuardMetadata metadata = new SkillGuardMetadata();

    private static CardData card() {
        CardData cardData = new CardData();
        cardData.scheme.identifier = "skillguard";
        cardData.addSchemeDataBlock(0, "text/sml", XML.getBytes(StandardCharsets.UTF_8));
        cardData.addSchemeDataBlock(1, "image/jpeg", PHOTO);
        cardData.addIntegrationDataBlock("citb-ctr", 0, "text/xml", new byte[] {1});
        return cardData;
    }

    @Test
    public void getCardInfoReadsTheSchemeBlockAndPhoto() throws Exception {
        SkillGuardCardInfo info = (SkillGuardCardInfo) metadata.getCardInfo(card());

        assertEquals("SG123", info.getCardNo());
        // The full name joins first name and surname.
        assertEquals("Jo Bloggs", info.getFullName());
        assertEquals("Welder", info.primaryJobRole);
        assertFalse(info.hasExpired());
        assertEquals(2, info.getCustomFields().size());
        assertEquals("Crew", info.getCustomFields().get(1).name);
        assertArrayEquals(PHOTO, info.photoData);
    }

    @Test
    public void getRenderDataGivesTheRenderMap() throws Exception {
        HashMap<String, String> map = metadata.getRenderData(card());

        assertEquals("SG123", map.get("skillsafeno"));
        assertEquals("Jo", map.get("firstname"));
        assertEquals("Bloggs", map.get("surname"));
        assertEquals("3", map.get("issuenumber"));
        // "expires" keeps the dd/MM/yyyy text as it appears on the card.
        assertEquals("31/12/2099", map.get("expires"));
        assertEquals("Welder", map.get("jobrole"));
        assertEquals(2 * PHOTO.length, map.get("photo").length());
        assertEquals("v2", map.get("logo"));
        assertEquals("1", map.get("suspended"));
        assertEquals("0", map.get("expired"));
        // Custom keys come from the labels: "Site No. 2" gives "siteno" and "Crew" gives "crew".
        assertEquals("North", map.get("customvalue_siteno"));
        assertEquals("A", map.get("customvalue_crew"));
    }

    @Test
    public void transformCardDataResponseMakesCardDataTheMetadataReads() throws Exception {
        CardData cardData = metadata.transformCardDataResponse(CSCSMetadataTest.response(XML, PHOTO), "skillguard");

        SkillGuardCardInfo info = (SkillGuardCardInfo) metadata.getCardInfo(cardData);
        // The identifier passed to the transform becomes the card data's scheme identifier.
        assertEquals("skillguard", cardData.scheme.identifier);
        assertEquals("SG123", info.skillSafeNo);
        assertArrayEquals(PHOTO, info.photoData);
    }

    @Test
    public void transformCardDataResponseWithoutAnImageStoreGivesCardDataWithoutAPhoto() throws Exception {
        CardDataResponse response = CSCSMetadataTest.response(XML, PHOTO);
        response.primaryApplet.imageDataStores = Collections.emptyList();

        SkillGuardCardInfo info = (SkillGuardCardInfo) metadata.getCardInfo(metadata.transformCardDataResponse(response, "skillguard"));
        assertEquals("SG123", info.skillSafeNo);
        // With no image store the transform still succeeds and the card info carries no photo
        // data.
        assertNull(info.photoData);
    }

    @Test(expected = CardDataException.class)
    public void cardDataWithoutTheSchemeBlockIsRejected() throws Exception {
        // Empty CardData has no block 0, so getCardInfo must throw CardDataException.
        metadata.getCardInfo(new CardData());
    }
}
