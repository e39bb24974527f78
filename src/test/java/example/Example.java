package example;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelnoto.com.pelnoto_shared.CSCS.CSCSCard;
import standin.CardDataRoutes;
import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;

/**
 * The example (README): the host's part, then the SDK's calls, printing what they return. Run with
 * {@code mvn -q test -Dtest=Example}; each job adds its call here.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandInServer server = Host.start();
        try {
            print("init", Host.await(h -> SmartcardClient.init(app, h, Host.appParams(app), Host.fresh())));
            // Printed right after init so the run shows whether initialisation took effect.
            print("initialised", SmartcardClient.isInitialised());
            Host.Listener listener = new Host.Listener();
            // The CSCSCard wrapper reports to the listener rather than through Host.await.
            CSCSCard.newInstance(app, listener).initializeCSCS();
            print("CSCSCard init", listener.await(1));
            print("status", Host.await(h -> SmartcardClient.getStatus(app, h)));
            print("scheme list", SmartcardClient.getSchemeList());
            // Built once and reused for the unsynced and synced reads, the validation and the
            // CSCSCard read, all on the card whose CPLC the server's data knows.
            Intent tapped = Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS));
            print("read card (no sync)", Host.await(h -> SmartcardClient.readCard(app, h, tapped, enumSyncOption.NO_SYNC)));
            print("read card (sync)", Host.await(h -> SmartcardClient.readCard(app, h, tapped, enumSyncOption.SYNC)));
            print("validate card", Host.await(h -> SmartcardClient.validateCard(app, h, tapped)));
            // the app's read through CSCSCard: the render map, then the front and back
            CSCSCard cscs = CSCSCard.newInstance(app, listener);
            // Cleared so that calls recorded during the initialisation above are not counted with
            // those of this read.
            listener.calls.clear();
            cscs.readCSCSCard(tapped, true);
            // The regno is looked up in the rendered card info that this read produced.
            print("CSCSCard read", listener.await(2) + ", regno " + cscs.getCardDetails("regno", cscs.getRenderedCardInfo()));
            // the card data jobs, on the stand-in server's cards (stubs/server/data/cards)
            SmartcardClientResult<CardSearchTaskResult> found = Host.await(h -> SmartcardClient.cardSearch(app, h,
                    new CardSearchTaskParams("cscs", Collections.singletonMap("Surname", "Smith"))));
            // Each card the search returns is printed as its SML block.
            for (CardData card : found.getResult().getResultList())
                print("card search Surname=Smith", sml(card));
            // the first card found, drawn with the scheme's render items
            HashMap<String, String> renderMap = new CSCSMetadata().getRenderData(found.getResult().getResultList().get(0));
            SmartcardClientResult<RenderCardTaskResult> rendered = Host.await(h ->
                    SmartcardClient.renderCard(app, h, new RenderCardTaskParams("cscs", renderMap)));
            RenderCardTaskResult sides = rendered.getResult();
            // On error the whole result is printed; the sides' sizes are read only in the branch
            // without an error.
            print("render card", rendered.getError() != null ? rendered : String.format("front %dx%d, back %dx%d",
                    sides.getCardFront().getWidth(), sides.getCardFront().getHeight(),
                    sides.getCardBack().getWidth(), sides.getCardBack().getHeight()));
            SmartcardClientResult<IntegrationSearchTaskResult> citb = Host.await(h -> SmartcardClient.integrationSearch(app, h,
                    new IntegrationSearchTaskParams("citb-ctr", "cscs", Collections.singletonMap("RegNo", "01234567"))));
            // The MIME decoder also accepts line breaks in the Base64 text, and the decoded bytes
            // are read in the platform's default charset.
            print("integration search citb-ctr RegNo=01234567", new String(Base64.getMimeDecoder().decode(citb.getResult().getResponse())));
            // A validation result is built by hand from the CPLC the server stores for that card,
            // so the next call runs without a tapped card; both responses end in the status word
            // 9000.
            ValidateCardTaskResult validated = new ValidateCardTaskResult(ByteUtils.hexStringToByteArray("9F7F2A"
                    + server.cards.get("cscs-01234567").get("cplc").getAsString() + "9000"),
                    ByteUtils.hexStringToByteArray("F0435343530001"), List.of(ByteUtils.hexStringToByteArray("1A2B3C4D5E6F70819000")));
            SmartcardClientResult<GetValidatedCardDataTaskResult> data = Host.await(h -> SmartcardClient.getValidatedCardData(app, h, validated));
            print("validated card data", "sync required " + data.getResult().isCardSyncRequired + ", " + sml(data.getResult().cardData));
            readQr(app, "static", "CSCS:0E0F1011");
            readQr(app, "dynamic", CardDataRoutes.dynamicQr(server, "cscs-01234567", System.currentTimeMillis()));
        } finally {
            server.stop();
        }
    }

    private static void readQr(Context app, String kind, String code) throws Exception {
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(code);
        // The read is stamped with the current time before the call.
        params.cardReadInfo.cardReadSwipeDateTime = new Date();
        ReadCardByQRCodeTaskResult r = Host.<ReadCardByQRCodeTaskResult>await(h -> SmartcardClient.readCardByQRCode(app, h, params)).getResult();
        // The member part is printed only when the result carries member info.
        print("QR code read (" + kind + ")", r.qrCodeReadResult + (r.qrCodeMemberInfo == null ? "" : ", member "
                + r.qrCodeMemberInfo.fullName + " " + r.qrCodeMemberInfo.cscsNumber) + ", " + sml(r.cardData));
    }

    /** The card data's SML block. */
    private static String sml(CardData card) {
        // A null card prints as null; otherwise data block 0 is decoded as UTF-8.
        return card == null ? null : new String(card.scheme.getDataBlock(0).data, StandardCharsets.UTF_8);
    }

    private static void print(String call, Object value) {
        // Strings print as they are; every other value goes through Host.show.
        System.out.println(call + ": " + (value instanceof String ? value : Host.show(value)));
    }
}
