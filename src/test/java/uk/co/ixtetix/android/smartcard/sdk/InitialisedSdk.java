package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertNull;

import android.content.Context;
import example.Host;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** The SDK's job tests start from here: the stand-in servers running and the SDK initialised against them. */
public abstract class InitialisedSdk {
    protected final Context app = RuntimeEnvironment.getApplication();
    protected StandInServer server;

    @Before
    public void start() throws Exception {
        server = Host.start();
        assertNull(Host.await(h -> SmartcardClient.init(app, h, Host.appParams(app), Host.fresh())).getError());
    }

    @After
    public void stop() {
        server.stop();
    }
}
