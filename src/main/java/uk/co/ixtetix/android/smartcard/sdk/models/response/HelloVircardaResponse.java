package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Status only.
 */
public class HelloVircardaResponse extends BaseHttpResponse {
}
