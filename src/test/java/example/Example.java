package example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.Wiring;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;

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
            print("init", Host.await(h -> Wiring.init(app, h, Host.appParams(app), Host.fresh())));
            print("initialised", Wiring.initialised);
            print("status", Host.await(h -> Wiring.getStatus(app, h)));
            IRealmManager realm = Wiring.realm();
            print("schemes", realm.getSchemeInfoList(false));
            print("integrations", realm.getIntegrationInfoList());
            print("render images", realm.getRenderImageCount());
        } finally {
            server.stop();
        }
    }

    private static void print(String call, Object value) {
        System.out.println(call + ": " + Host.show(value));
    }
}
