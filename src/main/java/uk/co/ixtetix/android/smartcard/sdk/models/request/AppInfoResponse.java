package uk.co.ixtetix.android.smartcard.sdk.models.request;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * The app's versions as the management server holds them (semantic versions).
 */
public class AppInfoResponse extends BaseHttpResponse {
    public String requiredVersion;
    public String desiredVersion;
}
