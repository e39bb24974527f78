package uk.co.ixtetix.android.smartcard.sdk.interfaces;

/**
 * Lets the init task tell SmartcardClient that the SDK is ready for use.
 */
public interface ISDKEvents {
    void SDKInitialised();
}
