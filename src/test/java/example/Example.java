package example;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadataTest;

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
            print("initialised", SmartcardClient.isInitialised());
            print("status", Host.await(h -> SmartcardClient.getStatus(app, h)));
            print("scheme list", SmartcardClient.getSchemeList());
            Intent tapped = Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS));
            print("read card (no sync)", Host.await(h -> SmartcardClient.readCard(app, h, tapped, enumSyncOption.NO_SYNC)));
            print("read card (sync)", Host.await(h -> SmartcardClient.readCard(app, h, tapped, enumSyncOption.SYNC)));
            print("validate card", Host.await(h -> SmartcardClient.validateCard(app, h, tapped)));
            // a card's render map (from the test card data) drawn with the scheme's render items
            HashMap<String, String> renderMap = new CSCSMetadata().getRenderData(CSCSMetadataTest.card("31/12/2099"));
            SmartcardClientResult<RenderCardTaskResult> card = Host.await(h ->
                    SmartcardClient.renderCard(app, h, new RenderCardTaskParams("cscs", renderMap)));
            RenderCardTaskResult sides = card.getResult();
            print("render card", card.getError() != null ? card : String.format("front %dx%d, back %dx%d",
                    sides.getCardFront().getWidth(), sides.getCardFront().getHeight(),
                    sides.getCardBack().getWidth(), sides.getCardBack().getHeight()));
        } finally {
            server.stop();
        }
    }

    private static void print(String call, Object value) {
        System.out.println(call + ": " + Host.show(value));
    }
}
