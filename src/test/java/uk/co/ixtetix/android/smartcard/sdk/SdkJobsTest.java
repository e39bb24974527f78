package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.Gson;

import example.Host;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScriptsAndKeys;

/**
 * Init, status and scheme update against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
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

    private enumSmartcardClientErrorType init(InitTaskParams params, HashMap<String, String> options) throws Exception {
        SmartcardClientResult<?> r = Host.await(h -> Wiring.init(app, h, params, options));
        return r.getError() == null ? null : r.getError().getSmartcardClientErrorType();
    }

    private enumConnectionStatus status() throws Exception {
        return Host.<GetStatusTaskResult>await(h -> Wiring.getStatus(app, h)).getResult().getConnectionStatus();
    }

    @Test
    public void initRegistersSyncsThenUpdatesTheRegistration() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        assertTrue(Wiring.initialised);
        assertEquals(1, server.instances.size());
        IRealmManager realm = Wiring.realm();
        assertEquals(2, realm.getSchemeInfoList(false).size());
        assertEquals(2, realm.getIntegrationInfoList().size());
        assertEquals(2, realm.getRenderImageCount());
        assertEquals(2, realm.getSchemeInfo("cscs", false).getRenderItemCount());
        // the scheme's key set came encrypted to this device's key
        HardwareTypeScriptsAndKeys jcop = new Gson().fromJson(realm.getSchemeConfig("cscs").physicalReadMetadataJSON, HardwareTypeScriptsAndKeys.class);
        byte[] keySet = new byte[32];
        for (int i = 0; i < 32; i++)
            keySet[i] = (byte) i;
        assertArrayEquals(keySet, KeyStoreHelper.decryptData(app, Host.appParams(app).apiKey, jcop.keys.get(0).data.keyData));

        server.calls.clear();
        assertNull(init(Host.appParams(app), null));
        assertTrue(Wiring.initialised);
        assertEquals(1, server.instances.size());
        assertEquals(1, server.instances.values().iterator().next().get("updates").getAsInt());
        assertFalse(server.calls.contains("POST /apps/pelnoto-android/instances"));
        // the scheme sync goes on in the background after the result
        for (long end = System.currentTimeMillis() + 10000; !server.calls.contains("GET /integrations") && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }

    @Test
    public void initRefusesUnknownAppsAndKeysAndBadOrOldVersions() throws Exception {
        InitTaskParams params = Host.appParams(app);
        params.apiKey = "b3RoZXIta2V5LTAxMjM0NTY3ODk=";
        assertEquals(enumSmartcardClientErrorType.UNAUTHORISED, init(params, Host.fresh()));
        params = Host.appParams(app);
        params.appIdentifierName = "other-app";
        assertEquals(enumSmartcardClientErrorType.UNAUTHORISED, init(params, Host.fresh()));
        params = Host.appParams(app);
        params.appVersion = "1.2";
        assertEquals(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, init(params, Host.fresh()));
        params.appVersion = "0.9.0";
        assertEquals(enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE, init(params, Host.fresh()));
        assertFalse(Wiring.initialised);
    }

    @Test
    public void statusIsGoodAndNoOnlineVirtualWithoutVircarda() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        assertEquals(enumConnectionStatus.GOOD, status());
        server.stopVircarda();
        assertEquals(enumConnectionStatus.NO_ONLINE_VIRTUAL, status());
    }

    @Test
    public void schemeUpdateBringsAChangedScheme() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        server.schemes.get("cscs").addProperty("name", "CSCS renamed");
        server.schemes.get("cscs").addProperty("dateLastUpdated", "2025-06-01T00:00:00");

        assertNull(Host.await(h -> Wiring.updateSchemeConfig(app, h)).getError());
        assertEquals("CSCS renamed", Wiring.realm().getSchemeInfo("cscs", false).getSchemeName());
    }

    @Test
    public void appInfoUnreachableIsAServerErrorNotUnauthorised() {
        server.stopVircarda();
        DeviceInitTask task = new DeviceInitTask(app, null, null, new ManagementService(server.vircardaUrl(), app, null), null, null, null);
        try {
            task.fetchAppInfo("pelnoto-android");
            fail();
        } catch (InitExceptionEx e) {
            assertEquals(enumSmartcardClientErrorType.SERVER_ERROR, e.getSmartcardClientErrorType());
        }
    }
}
