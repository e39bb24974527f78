package uk.co.ixtetix.android.smartcard.sdk.realm.modules;

import io.realm.annotations.RealmModule;

import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmAIDATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSDKConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSyncStatus;

/**
 * The SDK's Realm module: the tables that the SDK's own Realm configuration holds.
 */
@RealmModule(classes = {RealmSchemeConfig.class, RealmSchemeATR.class, RealmRenderImage.class, RealmAIDATR.class,
        RealmIntegrationConfig.class, RealmSDKConfig.class, RealmSyncStatus.class})
public class SDKRealmModule {
}
