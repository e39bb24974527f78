package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

/**
 * One operation of a sync plan: the APDUs (Base64) that the server sends to the card.
 */
public class NFCSyncOperation {
    public String name;
    public String transaction;
    public List<String> apduCommands;
}
