package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;
import uk.co.ixtetix.android.smartcard.sdk.implementation.VircardaService;

@RunWith(RobolectricTestRunner.class)
public class StatusTaskTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = Host.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private enumConnectionStatus status() throws Exception {
        GetStatusTaskResult r = Host.<GetStatusTaskResult>await(h -> new StatusTask(app, h,
                new VircardaService(app, LoaderSDK.decodeString(31), "key"),
                new ManagementService(LoaderSDK.decodeString(30), app, null), null).checkConnections(true)).getResult();
        return r.getConnectionStatus();
    }

    @Test
    public void goodWhileBothServersAnswerAndNoOnlineVirtualWithoutVircarda() throws Exception {
        LoaderSDK.loadNativeLibrary();
        assertEquals(enumConnectionStatus.GOOD, status());
        server.stopVircarda();
        assertEquals(enumConnectionStatus.NO_ONLINE_VIRTUAL, status());
    }
}
