package example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;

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
        } finally {
            server.stop();
        }
    }

    private static void print(String call, Object value) {
        System.out.println(call + ": " + Host.show(value));
    }
}
