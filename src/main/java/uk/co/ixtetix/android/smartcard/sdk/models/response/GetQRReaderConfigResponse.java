/*
 * QR reader settings from the server: its current UTC time and a time-warning threshold in
 * seconds.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class GetQRReaderConfigResponse extends BaseHttpResponse {
    /** UTC, yyyy-MM-ddTHH:mm:ss[.SSS]Z. */
    public String serverDateTimeUTC;
    public long timeWarningThresholdSeconds;
}
