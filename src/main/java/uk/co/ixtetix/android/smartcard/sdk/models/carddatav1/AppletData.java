/*
 * One applet: its AID and name as bytes, plus XML and photo stores.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.carddatav1;

import java.util.List;

public class AppletData {
    public byte[] AID;
    public byte[] AppletName;
    public List<DataStore> XmlDataList;
    public List<DataStore> PhotoDataList;
}
