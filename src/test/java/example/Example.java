package example;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;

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
            Intent card = Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS));
            print("read card (no sync)", Host.await(h -> SmartcardClient.readCard(app, h, card, enumSyncOption.NO_SYNC)));
            print("read card (sync)", Host.await(h -> SmartcardClient.readCard(app, h, card, enumSyncOption.SYNC)));
            print("validate card", Host.await(h -> SmartcardClient.validateCard(app, h, card)));
        } finally {
            server.stop();
        }
    }

    private static void print(String call, Object value) {
        System.out.println(call + ": " + Host.show(value));
    }
}
