package uk.co.ixtetix.android.smartcard.sdk.common.response;

import java.util.List;

/**
 * A card's data as the vircarda server returns it (JSON).
 */
public class CardDataResponse {
    public String serialNumber;
    public CardDataApplet primaryApplet;
    public List<CardDataApplet> secondaryApplets;
    public List<CardDataApplet> thirdPartyApplets;
}
