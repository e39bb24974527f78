/*
 * Runs card search, integration search, getValidatedCardData and readCardByQRCode through
 * SmartcardClient against the server that InitialisedSdk starts and initialises before every test.
 * Each job goes through Host.await, which passes a handler h to the SmartcardClient call and
 * returns its SmartcardClientResult. Some tests first change server.cards or server.schemes to
 * steer the client into another path. The stop method inherited from InitialisedSdk shuts the
 * server down afterwards.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonArray;

import example.Host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardDataRoutes;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * Card search, integration search, validated card data and QR code reads against the stand-in
 * servers' cards.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDataJobsTest extends InitialisedSdk {
    /** The card's registration number, from its SML block. */
    private static String regNo(CardData card) {
        // Data block 0 holds the card's SML text. The cut starts 7 characters after "<RegNo>"
        // (that tag's length) and ends at the first "</>", so RegNo must be the first element
        // closed that way: "<RegNo>01234567</>..." gives "01234567".
        String sml = new String(card.scheme.getDataBlock(0).data, StandardCharsets.UTF_8);
        return sml.substring(sml.indexOf("<RegNo>") + 7, sml.indexOf("</>"));
    }

    /**
     * Searches scheme "cscs" by surname and maps each card found to its registration number,
     * keeping the order the server returns.
     */
    private List<String> search(String surname) throws Exception {
        SmartcardClientResult<CardSearchTaskResult> r = Host.await(h -> SmartcardClient.cardSearch(app, h,
                new CardSearchTaskParams("cscs", Collections.singletonMap("Surname", surname))));
        List<String> found = new ArrayList<>();
        for (CardData card : r.getResult().getResultList())
            found.add(regNo(card));
        return found;
    }

    @Test
    public void cardSearchFindsTheCardsWithThatSurname() throws Exception {
        // The lower-case "smith" is expected to match both the John Smith and the Jane Smith
        // cards. An unknown surname gives an empty list, not an error.
        assertEquals(List.of("01234567", "07654321"), search("smith"));
        assertEquals(List.of(), search("Nobody"));
    }

    @Test
    public void integrationSearchGivesTheCitbBlock() throws Exception {
        SmartcardClientResult<IntegrationSearchTaskResult> r = Host.await(h -> SmartcardClient.integrationSearch(app, h,
                new IntegrationSearchTaskParams("citb-ctr", "cscs", Collections.singletonMap("RegNo", "01234567"))));
        // The integration response is Base64 text, and the MIME decoder also accepts line breaks
        // inside it.
        String citb = new String(Base64.getMimeDecoder().decode(r.getResult().getResponse()), StandardCharsets.UTF_8);
        assertTrue(citb, citb.startsWith("<Test><Code>HSE-OP</>"));
    }

    private SmartcardClientResult<GetValidatedCardDataTaskResult> validated(String cplc, String checksum) throws Exception {
        // Builds the shape validateCard returns, as CardReadTest checks it: the CPLC response is
        // "9F7F2A", then the CPLC hex, then the "9000" status word. It also carries the AID bytes
        // and a single applet checksum.
        ValidateCardTaskResult card = new ValidateCardTaskResult(ByteUtils.hexStringToByteArray("9F7F2A" + cplc + "9000"), ByteUtils.hexStringToByteArray("F0435343530001"),
                List.of(ByteUtils.hexStringToByteArray(checksum)));
        return Host.await(h -> SmartcardClient.getValidatedCardData(app, h, card));
    }

    @Test
    public void validatedCardDataByCplcAsksForASyncWhenTheAppletsChanged() throws Exception {
        // Uses the CPLC the server holds for card cscs-01234567, so the lookup finds that card.
        String cplc = server.cards.get("cscs-01234567").get("cplc").getAsString();
        // The two checksums differ only in one byte, 81 against 82. With the first, the card data
        // comes back without a sync request; with the second, a sync is required.
        GetValidatedCardDataTaskResult same = validated(cplc, "1A2B3C4D5E6F70819000").getResult();
        assertEquals("01234567", regNo(same.cardData));
        assertFalse(same.isCardSyncRequired);
        assertTrue(validated(cplc, "1A2B3C4D5E6F70829000").getResult().isCardSyncRequired);
        // Swapping every 'B' for 'C' gives a CPLC no card has. The call then returns an error of
        // type READ_CARD_UNKNOWN_CARD instead of a result.
        assertEquals(enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD,
                validated(cplc.replace('B', 'C'), "9000").getError().getSmartcardClientErrorType());
    }

    private ReadCardByQRCodeTaskResult readQr(String code, boolean offline) throws Exception {
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(code);
        // Sets the swipe time to now. The undated read further down shows what happens to an aged
        // token without it.
        params.cardReadInfo.cardReadSwipeDateTime = new Date();
        params.forceOfflineMode = offline;
        // The explicit type argument is needed because the chained getResult() gives await no
        // target type to infer from.
        return Host.<ReadCardByQRCodeTaskResult>await(h -> SmartcardClient.readCardByQRCode(app, h, params)).getResult();
    }

    @Test
    public void qrCodeReadsStaticAndDynamicCodes() throws Exception {
        // A static code is "CSCS:" followed by hex that the server resolves. The unknown
        // "CSCS:FFFF" is rejected by the server.
        ReadCardByQRCodeTaskResult r = readQr("CSCS:0E0F1011", false);
        assertEquals(enumQRCodeReadResult.SUCCESS, r.qrCodeReadResult);
        assertEquals("07654321", regNo(r.cardData));
        assertEquals(enumQRCodeReadResult.SERVER_REJECTED, readQr("CSCS:FFFF", false).qrCodeReadResult);

        // A dynamic code is made for a given time. One made 11 minutes earlier (11 × 60000 =
        // 660000 ms before now) comes back as QRCODE_EXPIRED when the swipe time is set.
        long now = System.currentTimeMillis();
        r = readQr(CardDataRoutes.dynamicQr(server, "cscs-01234567", now), false);
        assertEquals(enumQRCodeReadResult.SUCCESS, r.qrCodeReadResult);
        assertEquals("01234567", regNo(r.cardData));
        assertEquals("citb-ctr", r.cardData.integrations.get(0).identifier);
        assertEquals("John Smith", r.qrCodeMemberInfo.fullName);
        assertEquals("01234567", r.qrCodeMemberInfo.cscsNumber);
        assertEquals(enumQRCodeReadResult.QRCODE_EXPIRED,
                readQr(CardDataRoutes.dynamicQr(server, "cscs-01234567", now - 11 * 60000), false).qrCodeReadResult);
        // without the time of the read the server finds the read token expired
        ReadCardByQRCodeTaskParams undated = new ReadCardByQRCodeTaskParams(CardDataRoutes.dynamicQr(server, "cscs-01234567", now - 11 * 60000));
        // The same old code without a swipe time is reported as SERVER_REJECTED with the server's
        // own message, not as QRCODE_EXPIRED.
        r = Host.<ReadCardByQRCodeTaskResult>await(h -> SmartcardClient.readCardByQRCode(app, h, undated)).getResult();
        assertEquals(enumQRCodeReadResult.SERVER_REJECTED, r.qrCodeReadResult);
        assertEquals("The read token has expired.", r.serverRejectionReasonMessage);

        // With forceOfflineMode set the result is OFFLINE and carries no card data, yet it still
        // names the member.
        r = readQr(CardDataRoutes.dynamicQr(server, "cscs-07654321", now), true);
        assertEquals(enumQRCodeReadResult.OFFLINE, r.qrCodeReadResult);
        assertNull(r.cardData);
        assertEquals("Jane Smith", r.qrCodeMemberInfo.fullName);
    }

    @Test
    public void qrCodeReadOfACardWithoutAPhotoGivesItsDataAndOfACardWithoutDataIsAnError() throws Exception {
        long now = System.currentTimeMillis();
        ReadCardByQRCodeTaskResult r = readQr(CardDataRoutes.dynamicQr(server, "cscs-01999999", now), false);
        assertEquals(enumQRCodeReadResult.SUCCESS, r.qrCodeReadResult);
        assertEquals("01999999", regNo(r.cardData));
        // This card has no photo: data block 1 is absent, but the read still succeeds.
        assertNull(r.cardData.scheme.getDataBlock(1));

        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(CardDataRoutes.dynamicQr(server, "cscs-07654321", now));
        // The server's copy of the card is emptied after the params are built and before the read.
        // The read therefore gets a card with no data blocks, which the client reports as an
        // INTERNAL_ERROR error rather than as a result.
        server.cards.get("cscs-07654321").getAsJsonObject("data").getAsJsonObject("scheme").add("dataBlocks", new JsonArray());
        SmartcardClientResult<ReadCardByQRCodeTaskResult> noData = Host.await(h -> SmartcardClient.readCardByQRCode(app, h, params));
        assertEquals(enumSmartcardClientErrorType.INTERNAL_ERROR, noData.getError().getSmartcardClientErrorType());
    }

    @Test
    public void qrCodeReadForASchemeWithoutAnIntegrationListLeavesTheIntegrationsOut() throws Exception {
        // The later dateLastUpdated lets updateSchemeConfig pick up the scheme without its
        // integration list. The read after that gives an empty integrations list, not null.
        server.schemes.get("cscs").remove("integrations");
        server.schemes.get("cscs").addProperty("dateLastUpdated", "2025-06-01T00:00:00");
        assertNull(Host.await(h -> SmartcardClient.updateSchemeConfig(app, h)).getError());

        ReadCardByQRCodeTaskResult r = readQr(CardDataRoutes.dynamicQr(server, "cscs-01234567", System.currentTimeMillis()), false);
        assertEquals(enumQRCodeReadResult.SUCCESS, r.qrCodeReadResult);
        assertTrue(r.cardData.integrations.isEmpty());
    }
}
