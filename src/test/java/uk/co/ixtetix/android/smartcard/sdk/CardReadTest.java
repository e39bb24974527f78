/*
 * Runs readCard and validateCard on NFC intents built by Cards.tapped around a card object, after
 * InitialisedSdk has initialised the SDK. The read tests vary the sync option: NO_SYNC reads the
 * card only, SYNC uses the server's data and falls back to the card, and SYNC_ONLY fails when the
 * server fails. server.calls records each request, so a test can check that no sync request was
 * made. The key tests change Cards.KEYS bytes to make either side of the authentication fail.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;

import example.Cards;
import example.Host;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ContactlessCard;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * readCard and validateCard over NFC with the stand-in card, after init against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadTest extends InitialisedSdk {
    /**
     * Runs readCard through Host.await and returns the whole result, so a test can check either
     * the error or the result.
     */
    private SmartcardClientResult<ReadCardTaskResult> read(Intent intent, enumSyncOption option) throws Exception {
        return Host.await(h -> SmartcardClient.readCard(app, h, intent, option));
    }

    private static String block(CardData data, int index) {
        return new String(data.scheme.getDataBlock(index).data, StandardCharsets.UTF_8);
    }

    @Test
    public void readWithoutSyncReadsTheCardThroughTheSchemeScriptAndItsIntegrations() throws Exception {
        // With NO_SYNC every value comes from the card: block 0 equals Cards.SML, and both
        // integrations are read through the scheme script.
        SmartcardClientResult<ReadCardTaskResult> r = read(Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS)), enumSyncOption.NO_SYNC);
        assertNull(r.getError());
        CardData data = r.getResult().getCardData();
        assertEquals("cscs", data.scheme.identifier);
        assertEquals(Cards.SML, block(data, 0));
        assertEquals("image/jpeg", data.scheme.getDataBlock(1).type);
        assertEquals(2, data.integrations.size());
        assertEquals("citb-ctr", data.integrations.get(0).identifier);
        assertEquals("COURSE-TOKEN-42", new String(data.integrations.get(1).dataBlocks.get(0).data, StandardCharsets.UTF_8));
        assertNull(r.getResult().getSchemeIntegrationReadException());
        assertFalse(r.getResult().isCardSynced());
        assertFalse(server.calls.contains("POST /smartcards/sync"));
    }

    @Test
    public void readWithSyncReturnsTheServersCardData() throws Exception {
        // With SYNC the card data comes from the server. Its block 0 ends in the "|synced" marker
        // that the card's own SML lacks.
        SmartcardClientResult<ReadCardTaskResult> r = read(Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS)), enumSyncOption.SYNC);
        assertNull(r.getError());
        assertTrue(r.getResult().isCardSynced());
        assertNull(r.getResult().getCardSyncException());
        assertTrue(block(r.getResult().getCardData(), 0).endsWith("|synced</></Back>"));
        assertEquals("citb-ctr", r.getResult().getCardData().integrations.get(0).identifier);
    }

    @Test
    public void anUnknownCardFailsTheSync() throws Exception {
        ContactlessCard card = Cards.cscs(Cards.UNKNOWN, Cards.KEYS);
        // With SYNC_ONLY an unknown card gives no result, only a SERVER_ERROR whose message
        // carries the HTTP status [404].
        SmartcardClientResult<ReadCardTaskResult> r = read(Cards.tapped(card), enumSyncOption.SYNC_ONLY);
        assertEquals(enumSmartcardClientErrorType.SERVER_ERROR, r.getError().getSmartcardClientErrorType());
        assertTrue(r.getError().getFullErrorMessage().contains("[404]"));
        // With SYNC the read falls back to the card, and the result names the sync error.
        r = read(Cards.tapped(card), enumSyncOption.SYNC);
        // The sync error is kept in the result as UNKNOWN_CARD, and the data is exactly what the
        // card holds.
        assertEquals(enumCardSyncErrorReasonCode.UNKNOWN_CARD, r.getResult().getCardSyncException().getCardSyncErrorCode());
        assertFalse(r.getResult().isCardSynced());
        assertEquals(Cards.SML, block(r.getResult().getCardData(), 0));
    }

    @Test
    public void validateReturnsTheCplcTheAidAndTheValidateScriptsData() throws Exception {
        Intent intent = Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS));
        SmartcardClientResult<ValidateCardTaskResult> r = Host.await(h -> SmartcardClient.validateCard(app, h, intent));
        assertNull(r.getError());
        ValidateCardTaskResult v = r.getResult();
        // The CPLC is returned as the whole response: the tag prefix, the CPLC, then the status
        // word.
        assertEquals("9F7F2A" + Cards.KNOWN + "9000", ByteUtils.byteArrayToHexString(v.getCplc()));
        assertEquals("F0435343530001", ByteUtils.byteArrayToHexString(v.getAid()));
        // One checksum for each applet the script selects.
        assertEquals(3, v.getAppletCheckSums().size());
        // Each checksum keeps the trailing status word of its applet response.
        assertTrue(ByteUtils.byteArrayToHexString(v.getAppletCheckSums().get(0)).endsWith("9000"));
    }

    @Test
    public void aCardWithOtherKeysFailsAuthentication() throws Exception {
        // Cloning keeps the shared Cards.KEYS array unchanged for the other tests.
        byte[] keys = Cards.KEYS.clone();
        keys[20] ^= 0x10;
        // The card refuses the host's cryptogram: an unknown card.
        SmartcardClientResult<ReadCardTaskResult> r = read(Cards.tapped(Cards.cscs(Cards.KNOWN, keys)), enumSyncOption.NO_SYNC);
        assertEquals(enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD, r.getError().getSmartcardClientErrorType());
        // Byte 20 stays flipped, so the second read uses keys that differ in two bytes.
        keys[3] ^= 0x10;
        // The host refuses the card's cryptogram: an NFC operation failed.
        r = read(Cards.tapped(Cards.cscs(Cards.KNOWN, keys)), enumSyncOption.NO_SYNC);
        assertEquals(enumSmartcardClientErrorType.READ_CARD_ERROR, r.getError().getSmartcardClientErrorType());
    }

    @Test
    public void anIntentWithoutATagIsAnError() throws Exception {
        // The intent has no EXTRA_TAG. Both readCard and validateCard report this as
        // READ_CARD_ERROR rather than throwing.
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        assertEquals(enumSmartcardClientErrorType.READ_CARD_ERROR, read(intent, enumSyncOption.NO_SYNC).getError().getSmartcardClientErrorType());
        assertEquals(enumSmartcardClientErrorType.READ_CARD_ERROR, Host.<ValidateCardTaskResult>await(h -> SmartcardClient.validateCard(app, h, intent)).getError().getSmartcardClientErrorType());
    }
}
