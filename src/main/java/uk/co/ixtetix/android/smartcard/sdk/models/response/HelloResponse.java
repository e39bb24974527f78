/*
 * Answer to a hello call, carrying the server's current time as text.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class HelloResponse extends BaseHttpResponse {
    /** UTC, yyyy-MM-ddTHH:mm:ss[.SSS]Z. */
    public String serverTime;
}
