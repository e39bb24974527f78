package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import io.realm.RealmConfiguration;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;
import uk.co.ixtetix.android.smartcard.sdk.implementation.RealmManager;
import uk.co.ixtetix.android.smartcard.sdk.implementation.VircardaService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.realm.modules.SDKRealmModule;

/**
 * Runs the SDK's init, status and scheme update tasks wired as SmartcardClient wires them, for the
 * example and the tests, while SmartcardClient stays out of the build: it also builds the card
 * read, QR, search and render tasks, which do not compile yet.
 */
public final class Wiring {
    public static boolean initialised;
    private static String apiKey;

    private Wiring() {
    }

    public static IRealmManager realm() {
        RealmManager realm = new RealmManager(new RealmConfiguration.Builder().name("sdk.config.realm")
                .modules(new SDKRealmModule()).encryptionKey(KeyStoreHelper.deriveKey(apiKey)).schemaVersion(0L).build());
        realm.init();
        return realm;
    }

    private static ManagementService management(Context context) {
        SDKConfigDTO config = realm().getSDKConfig();
        return new ManagementService(LoaderSDK.decodeString(30), context, config != null ? config.applicationId : null);
    }

    private static VircardaService vircarda(Context context) {
        return new VircardaService(context, LoaderSDK.decodeString(31), apiKey);
    }

    public static void init(Context context, ISmartcardClientEventHandler<?> handler, InitTaskParams params, HashMap<String, String> options) {
        LoaderSDK.loadNativeLibrary();
        apiKey = params.apiKey;
        initialised = false;
        new DeviceInitTask(context, handler, realm(), management(context), () -> initialised = true, options, vircarda(context))
                .initialize(params);
    }

    public static void getStatus(Context context, ISmartcardClientEventHandler<?> handler) {
        new StatusTask(context, handler, vircarda(context), management(context), null).checkConnections(initialised);
    }

    public static void updateSchemeConfig(Context context, ISmartcardClientEventHandler<?> handler) {
        new SchemeUpdateTask(context, handler, management(context), null, realm(), vircarda(context)).updateSchemes();
    }
}
