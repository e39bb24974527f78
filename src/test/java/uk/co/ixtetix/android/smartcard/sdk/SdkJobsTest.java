/*
 * Covers init, getStatus and updateSchemeConfig against the server that Host.start() runs. It does
 * not extend InitialisedSdk, because several tests need init to fail or take other params. Each
 * test therefore starts the server and calls init itself, and stop shuts it down. The init helper
 * reduces a result to its error type, or to null on success. The tests change server.schemes,
 * server.apps and server.failing, or stop the service behind vircardaUrl, to steer the client.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonObject;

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
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;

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
        SmartcardClientResult<?> r = Host.await(h -> SmartcardClient.init(app, h, params, options));
        // Null means init succeeded. Any error is reduced to its type so tests can compare it
        // directly.
        return r.getError() == null ? null : r.getError().getSmartcardClientErrorType();
    }

    private enumConnectionStatus status() throws Exception {
        return Host.<GetStatusTaskResult>await(h -> SmartcardClient.getStatus(app, h)).getResult().getConnectionStatus();
    }

    @Test
    public void initRegistersSyncsThenUpdatesTheRegistration() throws Exception {
        // The first init, with Host.fresh() options, registers one instance and syncs 2 schemes, 2
        // integrations, 3 library images and 10 cscs render items.
        assertNull(init(Host.appParams(app), Host.fresh()));
        assertTrue(SmartcardClient.isInitialised());
        assertEquals(1, server.instances.size());
        SDKSchemeList list = SmartcardClient.getSchemeList();
        assertEquals(2, list.getSchemeInfoList().size());
        assertEquals(2, list.getIntegrationInfoList().size());
        assertEquals(3, list.getImageLibraryCount());
        assertEquals(10, SmartcardClient.getScheme("cscs").getRenderItemCount());

        // Clearing the record means the later check sees only the second init's requests. That
        // init, with null options, updates the existing registration once instead of posting a new
        // one.
        server.calls.clear();
        assertNull(init(Host.appParams(app), null));
        assertTrue(SmartcardClient.isInitialised());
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
        // A different API key and an unknown app name are both refused as UNAUTHORISED.
        params.apiKey = "b3EuRNDgc0S0JGYdEsS8SBM0PMo=";
        assertEquals(enumSmartcardClientErrorType.UNAUTHORISED, init(params, Host.fresh()));
        params = Host.appParams(app);
        params.appIdentifierName = "other-app";
        assertEquals(enumSmartcardClientErrorType.UNAUTHORISED, init(params, Host.fresh()));
        params = Host.appParams(app);
        // The params object is reused. "1.2" is refused as a bad parameter, while "0.9.0" is well
        // formed but out of date, and after all four failures the SDK is still not initialised.
        params.appVersion = "1.2";
        assertEquals(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, init(params, Host.fresh()));
        params.appVersion = "0.9.0";
        assertEquals(enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE, init(params, Host.fresh()));
        assertFalse(SmartcardClient.isInitialised());
    }

    @Test
    public void statusIsGoodAndNoOnlineVirtualWithoutVircarda() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        assertEquals(enumConnectionStatus.GOOD, status());
        // With that service stopped, the status goes from GOOD to NO_ONLINE_VIRTUAL.
        server.stopVircarda();
        assertEquals(enumConnectionStatus.NO_ONLINE_VIRTUAL, status());
    }

    @Test
    public void schemeUpdateBringsAChangedScheme() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        // The later dateLastUpdated is what lets updateSchemeConfig bring in the new name.
        server.schemes.get("cscs").addProperty("name", "CSCS renamed");
        server.schemes.get("cscs").addProperty("dateLastUpdated", "2025-06-01T00:00:00");

        assertNull(Host.await(h -> SmartcardClient.updateSchemeConfig(app, h)).getError());
        assertEquals("CSCS renamed", SmartcardClient.getScheme("cscs").getSchemeName());
    }

    @Test
    public void schemeUpdateWithANewSchemeTheServerFailsToGiveIsAnErrorAndStillSyncsTheIntegrations() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        // The deep copy keeps the added scheme from sharing JSON objects with skillguard. The
        // scheme is then listed for the app, and its fetch is made to fail.
        JsonObject added = server.schemes.get("skillguard").deepCopy();
        added.addProperty("identifier", "added");
        server.schemes.put("added", added);
        server.apps.get("pelnoto-android").getAsJsonArray("schemes").add("added");
        server.failing.add("GET /schemes/added/all");
        // Clearing the record lets the GET /integrations check show that integrations were still
        // synced after the scheme fetch failed.
        server.calls.clear();

        SmartcardClientResult<?> r = Host.await(h -> SmartcardClient.updateSchemeConfig(app, h));
        assertNotNull(r.getError());
        assertEquals(enumSmartcardClientErrorType.SERVER_ERROR, r.getError().getSmartcardClientErrorType());
        assertTrue(server.calls.contains("GET /integrations"));
    }

    @Test
    public void schemeRenderResourcesThatFailLeaveTheBaseImagesSynced() throws Exception {
        // Stopping that service before init leaves init successful. The 3 base images are still
        // synced and no sync error code is recorded.
        server.stopVircarda();
        assertNull(init(Host.appParams(app), Host.fresh()));
        assertEquals(3, SmartcardClient.getSchemeList().getImageLibraryCount());
        assertNull(SmartcardClient.getSchemeList().getLastSyncErrorCode());
    }

    @Test
    public void reInitWhileAppInfoFailsGivesTheErrorInTheResult() throws Exception {
        assertNull(init(Host.appParams(app), Host.fresh()));
        server.failing.add("GET /apps/pelnoto-android");

        // When app info fails on a re-init, the result carries no error. Instead the failure sits
        // in the result's initException, as a SERVER_ERROR.
        SmartcardClientResult<InitTaskResult> r = Host.await(h -> SmartcardClient.init(app, h, Host.appParams(app), null));
        assertNull(r.getError());
        assertEquals(enumSmartcardClientErrorType.SERVER_ERROR, ((InitExceptionEx) r.getResult().initException).getSmartcardClientErrorType());
    }

    @Test
    public void appInfoUnreachableIsAServerErrorNotUnauthorised() {
        server.stopVircarda();
        // Builds DeviceInitTask directly, with a ManagementService aimed at the stopped
        // vircardaUrl. fetchAppInfo is then expected to throw InitExceptionEx typed SERVER_ERROR,
        // so fail() runs only if it returns.
        DeviceInitTask task = new DeviceInitTask(app, null, null, new ManagementService(server.vircardaUrl(), app, null), null, null, null);
        try {
            task.fetchAppInfo("pelnoto-android");
            fail();
        } catch (InitExceptionEx e) {
            assertEquals(enumSmartcardClientErrorType.SERVER_ERROR, e.getSmartcardClientErrorType());
        }
    }
}
