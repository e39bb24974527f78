package uk.co.ixtetix.android.smartcard.sdk.common.response;

/**
 * One data store of an applet; dataStore holds its bytes in Base64.
 */
public class CardDataDataStore {
    public int index;
    public String dataStore;
}
