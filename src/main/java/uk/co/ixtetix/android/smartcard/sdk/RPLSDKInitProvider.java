/*
 * Content provider used only for startup: Android creates registered providers before the
 * Application's onCreate, so onCreate here loads the SDK native library and initialises Realm
 * without any call from the app. Every data operation is a no-op returning null or zero.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import io.realm.Realm;

import timber.log.Timber;

public final class RPLSDKInitProvider extends ContentProvider {

    private final static String logTag = "SCSDK_" + SmartcardClient.class.getSimpleName();

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info == null) {
            throw new NullPointerException("RPLSDKInitProvider ProviderInfo cannot be null.");
        }
        // Rejects a manifest authority equal to this class's full name, which the error message
        // attributes to a missing applicationId; a null ProviderInfo is rejected above.
        if ("uk.co.ixtetix.android.smartcard.sdk.RPLSDKInitProvider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a " +
                    "missing applicationId variable in your application's build.gradle.");
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // Native load failures are swallowed inside loadNativeLibrary, so startup continues and
        // Realm is still initialised.
        LoaderSDK.loadNativeLibrary();
        Timber.d("%s - SDK library initialisation complete (via content provider).", logTag);
        Realm.init(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
