package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * The vircarda server's answer to a read token: on SUCCESS the card data (Base64 AES cipher text
 * with the request's IV) and its signature (Base64); on REJECTED the reason.
 */
public class GetCardDataFromReadTokenResponse extends BaseHttpResponse {
    public enum Result {SUCCESS, REJECTED, RETRY_LATER}

    public Result result;
    public String rejectionReason;
    public String cardData;
    public String cardDataSignature;

    public Result getResult() {
        return result;
    }
}
