package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

/**
 * The card's answers (Base64) to one sync operation, named as the operation was.
 */
public class NFCOperationResponse {
    // Capitalised names are the serialized field names of the request body
    public String Name;
    public String Transaction;
    public List<String> ApduResponses;
}
