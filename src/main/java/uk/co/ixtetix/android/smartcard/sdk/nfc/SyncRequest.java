package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * Request model for the data synchronisation web method.
 */
public class SyncRequest {

    /**
     * The sync plan value.
     */
    public String SyncPlan;

    /**
     * The base 64 encoded AID, or null if none was supplied.
     */
    public String AID;

    /**
     * The collected operation responses from the smart card.
     */
    public List<NFCOperationResponse> Operations;

    /**
     * Creates an instance of a synchronisation operation.
     */
    public SyncRequest(byte[] aid) {
        if (aid != null) {
            AID = ByteUtils.byteArrayToBase64(aid);
            AID = AID.replace("\n", "");
        }
        Operations = new ArrayList<>();
    }
}
