/*
 * Returns the instance identifier the server assigned to a newly registered device.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class RegisterClientResponse extends BaseHttpResponse {
    public String appInstanceIdentifier;
}
