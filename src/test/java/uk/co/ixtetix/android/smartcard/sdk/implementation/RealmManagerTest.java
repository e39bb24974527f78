/*
 * Exercises RealmManager against an encrypted Realm store under Robolectric. Each manager() call
 * builds a new RealmManager on the same named configuration and initialises it. A value written
 * through one instance and read through another therefore shows it reached the store. The @Before
 * clears the store so each test starts empty. The tests cover SDK config, scheme and integration
 * configs, AID/ATR resolvers with weighting, sync status, render images, deletion, and rejected
 * writes that leave earlier data in place. Ids stored in upper case are found and listed in lower
 * case.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import io.realm.RealmConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.modules.SDKRealmModule;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;

@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {
    /**
     * These AID bytes are stored Base64-encoded as each scheme's primary AID, and raw bytes are
     * used for the AID lookups.
     */
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 0x62, 3, 1};

    /**
     * Built as SmartcardClient.createRealmManager builds it, under a name of its own so that the
     * SDK's store in the same process is left alone; the key stands in for deriveKey(apiKey).
     */
    private static IRealmManager manager() {
        // The same name, module and schema version in every call make every instance open the one
        // store file.
        RealmConfiguration config = new RealmConfiguration.Builder().name("realm-manager-test.realm")
                .modules(new SDKRealmModule()).encryptionKey(new byte[64]).schemaVersion(0L).build();
        IRealmManager realmManager = new RealmManager(config);
        // Each instance is initialised before it is returned, so no test uses a manager that has
        // not been through init.
        realmManager.init();
        return realmManager;
    }

    private static SDKConfigDTO sdkConfig(String publicMSKey, String friendlyName) {
        // Only the public MS key and friendly name vary. Passing null for the key makes the write
        // fail in the last test. The 7 is read back as lastServerConnectOfflineMaxDays.
        return new SDKConfigDTO("app-1", "pelnoto", "key", publicMSKey, "1.0.0", friendlyName, "hw", 5L, 7, "15", "Pixel");
    }

    /**
     * All fields are set so the scheme passes validation. renderItemsJSON holds two entries, which
     * gives a render item count of 2. A null name makes the write throw, as the last test shows.
     */
    private static SchemeConfigDTO scheme(String id, String name, boolean hidden) {
        SchemeConfigDTO dto = new SchemeConfigDTO(new RealmSchemeConfig());
        dto.id = id;
        dto.name = name;
        dto.isHidden = hidden;
        dto.schemeConfigurationJSON = "{}";
        dto.renderItemsJSON = "[{},{}]";
        dto.dateLastUpdated = "2024-01-02T03:04:05Z";
        dto.primaryAID = Base64.encodeToString(AID, Base64.NO_WRAP);
        return dto;
    }

    @Before
    public void clearStore() {
        // Clearing through a separate instance empties the shared store before each test.
        manager().clear();
    }

    @Test
    public void sdkConfigIsReadBackByANewManager() throws Exception {
        // Written through one instance and read through another, so the values must come from the
        // store.
        manager().addOrOverwriteSDKConfig(sdkConfig("ms-key", "till 1"));
        SDKConfigDTO read = manager().getSDKConfig();
        assertEquals("app-1", read.applicationId);
        assertEquals("ms-key", read.publicMSKey);
        assertEquals("till 1", read.friendlyName);
        assertEquals(7, read.lastServerConnectOfflineMaxDays);
    }

    @Test
    public void schemesAndIntegrationsAreListedAndHiddenOnesOnlyWhenAsked() throws Exception {
        IRealmManager realmManager = manager();
        realmManager.addOrUpdateSchemeConfig(scheme("CSCS", "CSCS card", false));
        realmManager.addOrUpdateSchemeConfig(scheme("staff", "A staff card", true));
        IntegrationConfigDTO integration = new IntegrationConfigDTO(new RealmIntegrationConfig());
        integration.id = "CITB-CTR";
        integration.name = "CITB";
        integration.fullIntegrationConfigJSON = "{}";
        realmManager.addOrUpdateIntegrationConfig(integration);

        // The scheme was stored as "CSCS" and is found as "cscs", so scheme ids are matched
        // without regard to case.
        SchemeInfo cscs = manager().getSchemeInfo("cscs", true);
        assertEquals("CSCS card", cscs.getSchemeName());
        assertEquals(2, cscs.getRenderItemCount());
        // With this flag getSchemeInfo returns null for the hidden scheme. The list calls below
        // include it only when passed true.
        assertNull(manager().getSchemeInfo("staff", true));
        assertEquals(Collections.singletonList("cscs"), ids(manager().getSchemeInfoList(false)));
        assertEquals(Arrays.asList("staff", "cscs"), ids(manager().getSchemeInfoList(true)));
        // The integration stored as "CITB-CTR" is listed with a lower-case id.
        assertEquals("citb-ctr", manager().getIntegrationInfoList().get(0).getIntegrationId());
    }

    @Test
    public void schemeAndResolversAreFoundByAid() throws Exception {
        IRealmManager realmManager = manager();
        realmManager.addOrUpdateSchemeConfig(scheme("cscs", "CSCS card", false));
        String aid = Base64.encodeToString(AID, Base64.NO_WRAP);
        // Stores ATR "3B8F" with weighting 5 for the AID under scheme "cscs".
        realmManager.refreshAIDATRs("cscs", Collections.singletonList(new ATRAID("3B8F", new String[]{aid}, 5)));
        // A lower weighting leaves the stored ATR; a higher one replaces it.
        realmManager.refreshAIDATRs("other", Collections.singletonList(new ATRAID("3B00", new String[]{aid}, 1)));
        // Weighting 1 is below 5, so the earlier ATR is still stored.
        assertEquals("3B8F", realmManager.getAIDATRResolvers().get(0).atr);
        // Weighting 9 beats 5, so "3B99" replaces the stored ATR even though it comes under
        // another scheme id.
        realmManager.refreshAIDATRs("other", Collections.singletonList(new ATRAID("3B99", new String[]{aid}, 9)));

        assertEquals("cscs", realmManager.getSchemeConfigPhysicalReadMetaDataByAID(AID).id);
        assertEquals("cscs", realmManager.getSchemeConfigsByAID(AID).get(0).id);
        // Still one resolver: entries for the same AID are replaced, not added.
        assertEquals(1, realmManager.getAIDATRResolvers().size());
        // The Base64 AID given to refreshAIDATRs comes back as raw bytes.
        assertArrayEquals(AID, realmManager.getAIDATRResolvers().get(0).aidBytes);
        assertEquals("3B99", realmManager.getAIDATRResolvers().get(0).atr);
    }

    @Test
    public void syncStatusKeepsItsErrorCodeAndIsReadUnderTheStoredId() throws Exception {
        IRealmManager realmManager = manager();
        realmManager.addOrUpdateSchemeConfig(scheme("CSCS", "CSCS card", false));
        // The failure is recorded under "CSCS" and read back under "cscs".
        realmManager.updateSyncStatusFailed("CSCS", "render items failed", enumSyncErrorCode.SERVER_ERROR);

        SyncStatusDTO status = manager().getSyncStatus("cscs");
        assertFalse(status.lastSyncSuccess);
        assertEquals("render items failed", status.lastError);
        assertEquals(enumSyncErrorCode.SERVER_ERROR, status.lastSyncErrorCode);
        // The scheme info reports the same error code as its sync status.
        assertEquals(enumSyncErrorCode.SERVER_ERROR, manager().getSchemeInfo("cscs", false).getLastSyncErrorCode());

        // A sync status can be kept for an id with no scheme config, and a null last argument is
        // accepted.
        realmManager.updateSyncStatusSuccess("base-render-images", "token-2", null);
        status = manager().getSyncStatus("base-render-images");
        assertTrue(status.lastSyncSuccess);
        assertEquals("token-2", status.deltaToken);
    }

    @Test
    public void renderImagesAreStoredReplacedByIdAndCounted() throws Exception {
        IRealmManager realmManager = manager();
        String first = UUID.randomUUID().toString();
        realmManager.addOrUpdateBaseRenderImages(Arrays.asList(image(first, "AAAA"), image(UUID.randomUUID().toString(), "BBBB")));
        // This reuses the first image's id, so it replaces that image: the count stays 2 and its
        // data becomes "CCCC".
        realmManager.addOrUpdateBaseRenderImages(Collections.singletonList(image(first, "CCCC")));

        assertEquals(2, manager().getRenderImageCount());
        assertEquals("CCCC", manager().getRenderImage(first).data);
        assertEquals(2, manager().getCardRenderImages().size());
    }

    @Test
    public void deletingASchemeRemovesItsSyncStatusOnly() throws Exception {
        IRealmManager realmManager = manager();
        realmManager.addOrUpdateSchemeConfig(scheme("cscs", "CSCS card", false));
        realmManager.addOrUpdateSchemeConfig(scheme("staff", "Staff card", false));
        realmManager.updateSyncStatusSuccess("cscs", null, null);
        realmManager.updateSyncStatusSuccess("staff", null, null);

        // Deleting by the upper-case id removes the scheme stored as "cscs" together with its sync
        // status.
        manager().deleteSchemeConfig("CSCS");

        assertNull(manager().getSchemeConfig("cscs"));
        assertNull(manager().getSyncStatus("cscs"));
        assertEquals(1, manager().getSchemeConfigCount());
        // The other scheme's sync status is left as it was.
        assertTrue(manager().getSyncStatus("staff").lastSyncSuccess);
    }

    @Test
    public void aMissingRequiredValueFailsTheStoreAndKeepsTheStoredData() throws Exception {
        IRealmManager realmManager = manager();
        realmManager.addOrOverwriteSDKConfig(sdkConfig("ms-key", "till 1"));
        // A null public MS key makes the overwrite throw SmartcardClientException. The checks
        // below show the stored config keeps both old values rather than being partly overwritten.
        assertThrows(SmartcardClientException.class, () -> realmManager.addOrOverwriteSDKConfig(sdkConfig(null, "till 2")));
        assertEquals("till 1", manager().getSDKConfig().friendlyName);
        assertEquals("ms-key", manager().getSDKConfig().publicMSKey);

        realmManager.addOrUpdateSchemeConfig(scheme("cscs", "CSCS card", false));
        // A null name makes the update throw ServerSyncException, and the stored scheme keeps its
        // earlier name.
        assertThrows(ServerSyncException.class, () -> realmManager.addOrUpdateSchemeConfig(scheme("cscs", null, true)));
        assertEquals("CSCS card", manager().getSchemeInfo("cscs", true).getSchemeName());
    }

    private static BaseRenderImage image(String id, String data) {
        BaseRenderImage image = new BaseRenderImage();
        image.id = id;
        image.data = data;
        return image;
    }

    private static List<String> ids(List<SchemeInfo> schemes) {
        // Reduces the schemes to their ids so a list comparison checks both membership and order.
        return schemes.stream().map(SchemeInfo::getSchemeId).collect(java.util.stream.Collectors.toList());
    }
}
