package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Response model for the data synchronisation web method.
 */
public class SyncResponse extends BaseHttpResponse {

    /**
     * The updated sync plan.
     */
    public String syncPlan;

    /**
     * The sync operations to apply to the card.
     */
    public List<NFCSyncOperation> operations;


    public SyncResponse(String requestUrl, int responseCode, String responseBody) {
        super(requestUrl, responseCode, responseBody);
    }
}
