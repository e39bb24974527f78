/*
 * One applet of the server's card data response: its AID, load name, and XML and image data
 * stores.
 */
package uk.co.ixtetix.android.smartcard.sdk.common.response;

import java.util.List;

public class CardDataApplet {
    public String aid;
    public String appletLoadName;
    public List<CardDataDataStore> xmlDataStores;
    public List<CardDataDataStore> imageDataStores;
}
