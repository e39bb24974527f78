package uk.co.ixtetix.android.smartcard.sdk.models.carddatav1;

import java.util.ArrayList;
import java.util.List;

/**
 * A card's applets and their data stores, as read for a QR code from the server's card data.
 */
public class CardData {
    public String Serial;
    public long LastUpdated;
    public AppletData PrimaryApplet;
    public List<AppletData> SecondaryApplets = new ArrayList<>();
    public List<AppletData> ThirdPartyApplets = new ArrayList<>();
}
